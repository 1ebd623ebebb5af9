/*
 * Shows a custom map result, passed in as JSON, on a Google map with one marker per point feature.
 * A horizontal pager holds one detail card for each marker. Markers and pager pages share the same
 * index order, so selecting a page opens that marker's info window, and tapping a marker scrolls
 * the pager to the page with the same unique ID. Toggling a favorite on a card redraws that
 * marker's pin and records the change through FavoriteAPI, which saves its state when the activity
 * is destroyed. The camera is fitted to the GeoJSON bounds only once the map is ready and the map
 * view has been laid out.
 */
package com.gartavex.gartavex.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.gartavex.gartavex.R;
import com.gartavex.gartavex.components.explore.FavoriteMarkerTag;
import com.gartavex.gartavex.components.explore.FavoritesPagerAdapter2;
import com.gartavex.gartavex.data.geojson.GSBoundary;
import com.gartavex.gartavex.data.geojson.GSFeature;
import com.gartavex.gartavex.data.geojson.GSFeatureCollection;
import com.gartavex.gartavex.data.geojson.GSPoint;
import com.gartavex.gartavex.data.geojson.GSPosition;
import com.gartavex.gartavex.data.geojson.GeoJSON;
import com.gartavex.gartavex.data.searchresult.CustomMapResult;
import com.gartavex.gartavex.utils.FavoriteAPI;
import com.gartavex.gartavex.utils.JSONUtils;
import com.gartavex.gartavex.utils.MapIconUtil;
import com.gartavex.gartavex.utils.PinFactoryCache;
import com.gartavex.gartavex.utils.URLDispatcher;
import com.gartavex.gartavex.view.GartavexMapView;
import com.gartavex.gartavex.view.text.LabelView;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Arrays;

public class FavoriteMapActivity extends BaseNetworkActivity {
    private GartavexMapView mapView;
    private ViewGroup detailsContainer;
    private ViewPager2 detailsPager;
    private LabelView textTitle;
    /**
     * Parsed from the required "json" extra; it supplies the title, the map icon and the GeoJSON
     * that the markers and bounds come from.
     */
    private CustomMapResult mapResult;
    /**
     * Becomes true on the first layout change of the map view; centerMap waits for it because
     * fitting a camera to bounds needs the view to have a size.
     */
    private boolean isMapResized;
    private GoogleMap googleMap;
    /**
     * Built by reloadMapMarkers and trimmed to point features, in the same order as the pager
     * pages.
     */
    private Marker [] markers;
    private FavoritesPagerAdapter2 detailsAdapter;
    private FavoriteAPI favoriteAPI;
    /**
     * Required and must be nonzero, otherwise the activity finishes; it keys the FavoriteAPI that
     * stores favorite changes.
     */
    private int workOrderID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites_map);

        mapView = findViewById(R.id.mapView);
        textTitle = findViewById(R.id.textTitle);
        detailsContainer = findViewById(R.id.details);

        // set up the pager
        detailsPager = findViewById(R.id.detailsPager);
        // Turning off clipping and adding side padding lets neighboring cards show at the edges.
        // The 15dp margin becomes pixels by scaling with density, so density 2.0 gives 30 px on
        // each side.
        detailsPager.setClipToPadding(false);
        detailsPager.setClipChildren(false);
        detailsPager.setOffscreenPageLimit(3);
        int defaultDipMargin = 15;
        int dp15px = (int) (getResources().getDisplayMetrics().density * (float) defaultDipMargin);
        detailsPager.setPadding(dp15px,0,dp15px,0);

        detailsAdapter = new FavoritesPagerAdapter2();
        detailsPager.setAdapter(detailsAdapter);
        // Keeps the map in step with the pager: the page index is used directly as a marker index.
        detailsPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                selectMarkerAtIndex(position);
            }
        });
        detailsAdapter.setCallback(detail -> {
            // pager item clicked
            FavoriteMarkerTag tag = (FavoriteMarkerTag) detail.getTag();
            openSummaryDetail(tag);
        });
        detailsAdapter.setFavoritesCallback((detail, isFavorite) -> {
            // favorite button clicked
            favoriteDetail(detail, isFavorite);
        });



        // get some required parameters
        Bundle intentData = getIntent().getExtras();
        // Each required extra is checked in turn, and the activity finishes before the map is set
        // up if one is missing, since later code depends on mapResult and favoriteAPI.
        if (intentData == null) {
            finish();
            return;
        }
        workOrderID = intentData.getInt("workOrderID");
        if (workOrderID == 0) {
            finish();
            return;
        }
        String jsonString = intentData.getString("json");
        if (jsonString == null) {
            finish();
            return;
        }
        JSONTokener tokener = new JSONTokener(jsonString);
        JSONObject json;
        try {
            // Any JSON parse error also ends the activity rather than showing an empty map.
            json = (JSONObject) tokener.nextValue();
        } catch (JSONException e) {
            finish();
            return;
        }
        mapResult = new CustomMapResult(json);

        textTitle.setText(mapResult.getName());
        favoriteAPI = new FavoriteAPI(workOrderID, this);

        // initialize Google Maps
        mapView.onCreate(savedInstanceState);
        // Marker listeners and marker creation happen only here, because googleMap is null until
        // this callback runs.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                FavoriteMapActivity.this.googleMap = googleMap;
                FavoriteMapActivity.this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // marker clicked
                        // select the matching pager item
                        FavoriteMarkerTag tag = (FavoriteMarkerTag) marker.getTag();
                        // Returning false keeps the map's default behavior of centering on the
                        // marker and opening its info window, after the pager has been moved to
                        // match.
                        if (tag == null) return false;
                        analyticsTrack("Tap Favorite Map Marker", tag.getAnalytics());
                        openSelected(marker);
                        return false;
                    }
                });
                FavoriteMapActivity.this.googleMap.setOnInfoWindowCloseListener(new GoogleMap.OnInfoWindowCloseListener() {
                    @Override
                    public void onInfoWindowClose(Marker marker) {
                        closeMarker();
                    }
                });
                // Camera fitting and markers are built once the map exists. If the layout has not
                // happened yet, centerMap returns early and the layout listener below fits the
                // camera later.
                reloadMapContents();
            }
        });

        mapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                // Any change in bounds, including the first layout, allows centering and refits
                // the camera. This covers the case where the map became ready before layout.
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    // map has changed dimensions
                    isMapResized = true;
                    centerMap();
                }

            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (mapView != null) {
            Bundle mapViewSaveState = new Bundle();
            mapView.onSaveInstanceState(mapViewSaveState);
            savedInstanceState.putBundle("mapViewSaveState",
                    mapViewSaveState);
        }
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
        mapView.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        if (favoriteAPI != null) {
            // Flushes favorite changes made on this screen; favoriteAPI is null when onCreate
            // finished early on bad extras.
            favoriteAPI.saveState();
        }
    }

    /**
     * Finds the tapped marker's position by comparing unique IDs, then scrolls the pager there.
     * The page change in turn calls selectMarkerAtIndex.
     */
    private void openSelected(Marker marker) {
        if (marker == null) return;
        FavoriteMarkerTag tag = (FavoriteMarkerTag) marker.getTag();

        // Walks every slot until the matching unique ID is found.
        for (int i = 0; i < markers.length; i += 1) {
            if (((FavoriteMarkerTag)markers[i].getTag()).getTagData().getUniqueID() == tag.getTagData().getUniqueID()) {
                // found the tag
                detailsPager.setCurrentItem(i, true);
                return;
            }
        }

    }

    private void closeMarker() {
        // previous marker was deselected
    }

    private void reloadMapContents() {
        centerMap();
        reloadMapMarkers();
    }

    /**
     * Both conditions must hold: the view has been measured and the map is ready. A margin of 0
     * lets the bounds reach the view edges.
     */
    private void centerMap() {
        if (!isMapResized) return;
        if (googleMap == null) return;
        int margin = 0;
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(GSBoundary.boundary(mapResult.getGeoJson()).getLatLngBounds(), margin);
        googleMap.moveCamera(update);
    }

    /**
     * Area-tour pins are drawn from an icon index and color, and other pins from a drawable
     * resource. Both come from the shared pin cache with favorite and recommended variants.
     */
    private BitmapDescriptor getIcon(FavoriteMarkerTag.IconID tagID, boolean isFavorite, boolean isRecommended) {
        if (tagID.areaTour) {
            return PinFactoryCache.shared.createIndexPin(tagID.iconIndex, tagID.iconColor, isFavorite, isRecommended);
        } else {
            return PinFactoryCache.shared.createResourcePin(tagID.resourceID, isFavorite, isRecommended);
        }
    }


    private void reloadMapMarkers() {

        // A result of 0 means the map's icon name matched no resource, so the generic custom pin
        // is used for features without their own icon.
        int customIconID = MapIconUtil.resourceForString(mapResult.getIcon());
        if (customIconID == 0) {
            customIconID = R.drawable.gartavex_custom;
        }

        GeoJSON geoJson = mapResult.getGeoJson();
        if (geoJson == null) return;
        if (!(geoJson instanceof GSFeatureCollection)) return;
        GSFeatureCollection featureCollection = (GSFeatureCollection) geoJson;

        // The array is sized to every feature, but non-point features are skipped, so it is
        // trimmed to the added markers before the adapter receives it.
        googleMap.clear();
        int length = featureCollection.getFeatures().size();
        markers = new Marker[length];
        int index = 0;

        for (GSFeature feature : featureCollection.getFeatures()) {
            GeoJSON geometry = feature.getGeometry();
            if (!(geometry instanceof GSPoint)) continue;
            JSONObject properties = feature.getProperties();
            String title = JSONUtils.getStringWithNull(properties, "name", "");

            FavoriteMarkerTag.IconID iconID;
            String markerIcon = JSONUtils.getStringWithNull(properties, "icon");
            // A feature icon that maps to a real resource uses it. One that maps only to the blank
            // resource is treated as an area tour, with index 0 and a color looked up by name. A
            // feature with no icon falls back to the map's own icon.
            if (markerIcon != null) {
                int resource = MapIconUtil.resourceForString(markerIcon);
                if (resource != R.drawable.gartavex_blank) {
                    iconID = new FavoriteMarkerTag.IconID(resource);
                } else {
                    // see if it's an area tour
                    int color = MapIconUtil.colorForIconName(markerIcon);
                    iconID = new FavoriteMarkerTag.IconID(0, color);
                }
            } else {
                iconID = new FavoriteMarkerTag.IconID(customIconID);
            }

            GSPosition position = ((GSPoint)geometry).getCoordinates();
            boolean isFavorite = JSONUtils.getBoolean(properties, "is_liked", false);
            boolean isRecommended = JSONUtils.getBoolean(properties, "is_recommended", false);
            BitmapDescriptor pin = getIcon(iconID, isFavorite, isRecommended);

            MarkerOptions markerOptions = new MarkerOptions();
            LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
            markerOptions.alpha(isFavorite ? 1.0f : 1.0f);
            markerOptions.position(latLng);
            markerOptions.title(title);
            markerOptions.icon(pin);

            Marker marker = googleMap.addMarker(markerOptions);
            // The tag carries the icon ID, the map result and the feature. Clicks, favorite
            // toggles and pin redraws read it, so every marker must have one.
            marker.setTag(new FavoriteMarkerTag(iconID, mapResult, feature));

            markers[index] = marker;
            index += 1;
        }

        // For example, 5 features of which 2 are lines give an array of length 5 with 3 filled
        // slots, trimmed here to 3 so the pager has no null entries.
        markers = Arrays.copyOf(markers, index);
        detailsAdapter.updateMarkers(markers);
    }

    /**
     * Deleted items open nothing. Otherwise both "url" and "url_type" must be present for the
     * dispatcher to open the item.
     */
    private void openSummaryDetail(FavoriteMarkerTag tag) {
        JSONObject properties = tag.getTagData().getProperties();
        if (properties.optBoolean("is_deleted")) {
            return;
        }

        // open the detail
        String url = JSONUtils.getStringWithNull(properties, "url");
        String urlType = JSONUtils.getStringWithNull(properties, "url_type");

        if (url != null && urlType != null) {
            URLDispatcher.shared.openURL(url, urlType, this);
        }
    }

    /**
     * Reads the adapter's copy of the markers and ignores out-of-range positions.
     */
    private void selectMarkerAtIndex(int markerIndex) {
        Marker [] markers = detailsAdapter.getMarkers();
        if (markers == null) return;
        if (markerIndex >= 0 && markerIndex < markers.length) {
            Marker marker = markers[markerIndex];


            marker.showInfoWindow();
        }
    }

    /**
     * Redraws the pin with the new favorite flag while keeping the recommended flag stored in the
     * feature, then passes the change to FavoriteAPI.
     */
    private void favoriteDetail( Marker detail, boolean isFavorite) {
        // favorite button pushed
        FavoriteMarkerTag tag = (FavoriteMarkerTag) detail.getTag();
        JSONObject properties = tag.getTagData().getProperties();

        BitmapDescriptor pin = getIcon(tag.getIconID(), isFavorite, JSONUtils.getBoolean(properties, "is_recommended", false));
        detail.setIcon(pin);

        favoriteAPI.setFavorite(tag, isFavorite);
    }
}
