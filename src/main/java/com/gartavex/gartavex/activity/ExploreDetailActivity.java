/*
 * Shows one map item on its own screen, using the values passed in the launching intent's extras.
 * onCreate reads those extras and parses the item's JSON, then fills the name, description and
 * link button and binds a favorites view model whose flag drives the favorite button. It also
 * places a single pin on an embedded MapView and wires the link and directions buttons, which
 * record an analytics event before starting another screen or app. The remaining overrides forward
 * each activity lifecycle event to the MapView, which needs them to draw and to release its
 * resources.
 */
package com.gartavex.gartavex.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.ExploreFavoritesViewModel;
import com.gartavex.gartavex.themes.ThemeStore;
import com.gartavex.gartavex.utils.JSONUtils;
import com.gartavex.gartavex.utils.LinkTransformer;
import com.gartavex.gartavex.utils.PinFactory;
import com.gartavex.gartavex.view.buttons.FavoritesButton;
import com.gartavex.gartavex.view.buttons.SubmitButton;
import com.gartavex.gartavex.view.text.LabelView;
import com.segment.analytics.Properties;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/*
Show details of an explore item
 */
public class ExploreDetailActivity extends BaseNetworkActivity {

    private TextView body;
    private LabelView nameSubtitle;
    private MapView mapView;
    private GoogleMap googleMap;
    private SubmitButton getDirectionsButton;
    private SubmitButton websiteLinkButton;
    /**
     * Together with layerID and tagID, handed to the view model so it can tell which item's
     * favorite state to follow.
     */
    private int mapIdent;
    private String layerID;
    private int tagID;
    private double latitude;
    private double longitude;
    private String type;
    private String markerType;
    private String markerID;
    private float mapZoom;
    /**
     * Holds -1 when the extra is absent, which switches the pin to the numbered style drawn from
     * index and color.
     */
    private int icon;
    private int index;
    private int color;
    private ExploreFavoritesViewModel model;
    /**
     * The item's parsed JSON, or null when the "data" extra fails to parse; name, description and
     * link are all read from it.
     */
    private JSONObject data;
    private FavoritesButton favoriteButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exploredetail);

        Bundle bundle = getIntent().getExtras();
        mapIdent = bundle.getInt("mapIdent");
        layerID = bundle.getString("layerID");
        tagID = bundle.getInt("tagID");
        // Bundle.getFloat gives 0 for a missing key, so a missing zoom opens the map at level 1.
        mapZoom = bundle.getFloat("zoom") + 1.0F; //zoom in one level further than the passed zoom
        latitude = bundle.getDouble("latitude");
        longitude = bundle.getDouble("longitude");
        icon = bundle.getInt("icon", -1);
        index = bundle.getInt("index", -1);
        color = bundle.getInt("color", Color.BLACK);
        type = bundle.getString("type");
        markerType = bundle.getString("marker_type");
        markerID = bundle.getString("marker_id");
        JSONTokener tokener = new JSONTokener(bundle.getString("data"));
        try {
            // The cast assumes the extra holds a JSON object.
            data = (JSONObject)tokener.nextValue();
        }
        catch (JSONException e) {
            data = null;
        }

        nameSubtitle = findViewById(R.id.nameSubtitle);
        mapView = findViewById(R.id.mapView);
        body = findViewById(R.id.body);
        getDirectionsButton = findViewById(R.id.get_directions_button);
        websiteLinkButton = findViewById(R.id.link_button);
        favoriteButton = findViewById(R.id.favoriteButton);

        model = ViewModelProviders.of(this).get(ExploreFavoritesViewModel.class);
        addFailureObserver(model);
        // The observer is attached before setMapInfo below, so any value the model posts once it
        // knows the item reaches the button.
        model.getFavoriteLiveData().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                setFavoriteState(integer);
            }
        });
        // Applies a value already held by the model straight away; before one exists this is null
        // and the button is left as it is.
        setFavoriteState(model.getFavoriteLiveData().getValue());

        model.setMapInfo(mapIdent, layerID, tagID);

        // Only asks the model to flip the state; the button is redrawn when the model posts the
        // new flag to the observer above.
        favoriteButton.setOnClickListener(view -> model.flipFavoriteState());
        // MapView must be given the saved state in onCreate before the map is requested, or it
        // will not draw.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // googleMap stays null until this callback runs, and is set back to null in
                // onDestroy.
                ExploreDetailActivity.this.googleMap = googleMap;
                LatLng poslatlng = new LatLng(latitude,longitude);
                CameraPosition.Builder cameraBuilder = new CameraPosition.Builder();
                cameraBuilder.zoom(mapZoom);
                cameraBuilder.target(poslatlng);
                CameraPosition position = cameraBuilder.build();
                ExploreDetailActivity.this.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));


                // With no icon extra, a pin labelled with the index is drawn in the passed color;
                // for example index 3 with no color extra gives a black pin labelled "3", and a
                // missing index gives "-1".
                BitmapDescriptor bitmap_description = icon == -1?
                        PinFactory.shared.createPin(Integer.toString(index), color) :
                        PinFactory.shared.createResourcePin(icon);
                MarkerOptions options = new MarkerOptions();
                options.position(poslatlng);
                options.icon(bitmap_description);
                options.alpha(1f);

                ExploreDetailActivity.this.googleMap.addMarker(options);
            }
        });

        String name = JSONUtils.getStringWithNull(data, "name");
        final String text = JSONUtils.getStringWithNull(data, "description");
        final String url = JSONUtils.getStringWithNull(data, "url");
        final String url_type = JSONUtils.getStringWithNull(data, "url_type");
        // These lookups may return null; the description and link branches below test for it.
        nameSubtitle.setText(name);
        if (text != null) {
            // The body is themed before its text is set, and links are added once the text is in
            // place.
            ThemeStore.shared.getCurrentTheme().themify(body);
            body.setText(text);
            LinkTransformer.addLinks(body);
        }
        else {
            body.setText("");
        }

        // url_type is matched ignoring case, so "video" and "VIDEO" both pick the video label,
        // "360 video" the 360 label, and anything else, or no type, the website label. The click
        // handler below repeats the same test, so the label always matches the screen it opens.
        if (url != null) {
            if (url_type != null) {
                if (url_type.equalsIgnoreCase("Video")) {
                    websiteLinkButton.setText(R.string.label_video_link);
                }
                else if (url_type.equalsIgnoreCase("360 Video")) {
                    websiteLinkButton.setText(R.string.label_360_video_link);
                }
                else {
                    websiteLinkButton.setText(R.string.label_website_link);
                }
            }
            else {
                websiteLinkButton.setText(R.string.label_website_link);
            }
            websiteLinkButton.setVisibility(View.VISIBLE);
            websiteLinkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Besides the marker fields that getScreenProperties also sends, the URL
                    // itself is logged here.
                    Properties properties = new Properties();
                    properties.put("marker_id", markerID);
                    properties.put("marker_type",markerType);
                    properties.put("marker_url",url);

                    if (url_type != null) {
                        if (url_type.equalsIgnoreCase("Video")){
                            analyticsTrack("Show Video", properties);
                            // The viewer gets only the URL, under the "url" key that each of the
                            // three target screens is given.
                            Intent intent = new Intent(ExploreDetailActivity.this, VideoViewerActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("url", url);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                        else if (url_type.equalsIgnoreCase("360 Video")) {
                            analyticsTrack("Show 360 Video", properties);
                            Intent intent = new Intent(ExploreDetailActivity.this, Video360ViewerActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("url", url);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                        else {
                            analyticsTrack("Visit Website", properties);
                            Intent intent = new Intent(ExploreDetailActivity.this, WebViewActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("url", url);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }
                    else {
                        analyticsTrack("Visit Website", properties);
                        Intent intent = new Intent(ExploreDetailActivity.this, WebViewActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("url", url);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            });
        }
        else {
            // GONE rather than INVISIBLE, so the hidden button takes no room in the layout.
            websiteLinkButton.setVisibility(View.GONE);
        }

        getDirectionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unlike the link event, this one carries no URL, only the marker's id and type.
                Properties properties = new Properties();
                properties.put("marker_id", markerID);
                properties.put("marker_type", markerType);
                analyticsTrack("Get Directions", properties);

                // Example: latitude 40.5 and longitude -73.9 give
                // "google.navigation:q=40.5,-73.9". It needs an app that handles that scheme, or
                // the tap does nothing.
                String uriStr =  "google.navigation:q="+latitude+","+longitude;
                Uri uri= Uri.parse(uriStr);

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app handles the navigation scheme.
                }
            }
        });
    }

    @Override
    protected void refreshViews() {
        // The body is re-themed because its theme was set on it directly in onCreate and does not
        // follow a later theme change by itself.
        ThemeStore.shared.getCurrentTheme().themify(body);
        super.refreshViews();
    }

    // bit 0: liked, bit 1: recommended
    private void setFavoriteState(Integer bitmaskFlag) {
        // The live data holds null until the model posts a state; the button is then left
        // unchanged.
        if (bitmaskFlag == null) { return; }
        
        // For example, a flag of 3 sets both liked and recommended, 2 only recommended, and 0
        // clears both.
        boolean isLiked = (bitmaskFlag & 1) != 0;
        boolean isRecommended = (bitmaskFlag & 2) != 0;
        favoriteButton.setLiked(isLiked);
        favoriteButton.setRecommended(isRecommended);
    }

    @Override
    protected Properties getScreenProperties() {
        // Both values come from the launch extras read in onCreate, so they are null if this runs
        // before onCreate or when the extras lack them.
        Properties properties = new Properties();
        properties.put("marker_id", markerID);
        properties.put("marker_type",markerType);

        return properties;
    }

    //Have to manually connect the life cycle map methods with the lifecycle of the activity
    @Override
    public void onStart() {
        super.onStart();
        // Each forward follows the matching super call, keeping the map in step with the activity.
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the MapView store its own state in the same bundle, which it reads back from the
        // mapView.onCreate call in onCreate.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Passed on so the map can free its cached data under memory pressure.
        mapView.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Clears the map reference once the view is destroyed, so the map is not reached after the
        // activity is gone.
        googleMap = null;
    }
}
