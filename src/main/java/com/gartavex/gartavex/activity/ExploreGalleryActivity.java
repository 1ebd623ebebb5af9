/*
 * Shows one map marker's details: a pager of gallery thumbnails, a small map centred on the
 * marker, its name and linkified description, an optional link button, a directions button and a
 * favorite toggle. Marker values come from the launching intent's extras, including a JSON string
 * under "data" that supplies the name, description, link and gallery URL. The gallery list arrives
 * through ExploreGalleryViewModel; setGallery swaps the shared galleryMedia list and refreshes the
 * pager adapter, whose ImageFragment pages call back into doOpenAtIndex with their position to
 * open a matching viewer. Favorite state arrives as a bit mask from ExploreFavoritesViewModel, and
 * every MapView lifecycle callback is forwarded from the activity's own.
 */
package com.gartavex.gartavex.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.tabs.TabLayout;
import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.ExploreFavoritesViewModel;
import com.gartavex.gartavex.ViewModels.ExploreGalleryViewModel;
import com.gartavex.gartavex.data.gallery.GalleryMedia;
import com.gartavex.gartavex.data.gallery.GalleryMediaAsset;
import com.gartavex.gartavex.themes.ThemeStore;
import com.gartavex.gartavex.utils.GalleryItem;
import com.gartavex.gartavex.utils.JSONUtils;
import com.gartavex.gartavex.utils.LinkTransformer;
import com.gartavex.gartavex.utils.PinFactory;
import com.gartavex.gartavex.view.buttons.FavoritesButton;
import com.gartavex.gartavex.view.buttons.SubmitButton;
import com.gartavex.gartavex.view.images.BorderedImageView;
import com.gartavex.gartavex.view.text.LabelView;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ExploreGalleryActivity extends BaseNetworkActivity {
    private ExploreGalleryViewModel model;

    private MapView mapView;
    private GoogleMap googleMap;
    private ViewPager imagePager;
    private ImageCollectionPagerAdapter adapter;
    private TabLayout imagePagerDots;
    private TextView body;
    private LabelView nameSubtitle;
    private SubmitButton getDirectionsButton;
    private SubmitButton websiteLinkButton;
    private FavoritesButton favoriteButton;
    private ExploreFavoritesViewModel favoriteModel;

    /**
     * Shared list behind the pager, the page fragments and doOpenAtIndex; all of their positions
     * index into it. It starts empty, so getCount returns 0 until a gallery loads, and setGallery
     * replaces it as a whole.
     */
    private List<GalleryMedia> galleryMedia = new ArrayList<>();
    private int mapIdent;
    private String layerID;
    private int tagID;
    private double latitude;
    private double longitude;
    private float zoom;
    private int icon;
    private int index;
    private int color;
    private JSONObject data;
    private String type;

    private String markerID;
    private String markerType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exploregallery);

        Bundle extras = getIntent().getExtras();
        this.mapIdent = extras.getInt("mapIdent");
        this.layerID = extras.getString("layerID");
        this.tagID = extras.getInt("tagID");
        // The map opens one zoom level closer than the value passed in, e.g. 12 becomes 13; a
        // missing "zoom" extra reads as 0 and becomes 1.
        this.zoom = extras.getFloat("zoom") + 1;
        this.latitude = extras.getDouble("latitude");
        this.longitude = extras.getDouble("longitude");
        // -1 means no drawable resource was given, so the map draws a numbered pin from index and
        // color instead.
        this.icon = extras.getInt("icon", -1);
        this.index = extras.getInt("index", -1);
        this.color = extras.getInt("color", Color.BLACK);
        this.type = extras.getString("type");
        this.markerType = extras.getString("marker_type");
        this.markerID = extras.getString("marker_id");

        String dataStr = extras.getString("data");
        JSONTokener tok = new JSONTokener(dataStr);
        try {
            // Only a JSONException is caught here.
            this.data = (JSONObject)tok.nextValue();
        } catch (JSONException e) {
            this.data = null;
        }

        nameSubtitle = findViewById(R.id.nameSubtitle);
        mapView = findViewById(R.id.mapView);
        body = findViewById(R.id.body);
        getDirectionsButton = findViewById(R.id.get_directions_button);
        websiteLinkButton = findViewById(R.id.link_button);

        // Setup observer for fragment gallery url loading
        model = new ViewModelProvider(this).get(ExploreGalleryViewModel.class);
        addFailureObserver(model);
        // The observer is registered before the current value is read, so both a result already
        // held by the ViewModel and a later one reach setGallery.
        model.getGalleryRecord().observe(this, new Observer<List<GalleryMedia>>() {
            @Override
            public void onChanged(List<GalleryMedia> mediaList) {
                setGallery(mediaList);
            }
        });
        // The adapter does not exist yet at this point, so setGallery only stores the list; the
        // adapter created below reads it on first layout.
        setGallery(model.getGalleryRecord().getValue());
        final JSONObject gallery = this.data.optJSONObject("gallery");
        // Without a "gallery" object no gallery URL is set, and the pager keeps whatever list it
        // already holds, possibly empty.
        if (gallery != null) {
            model.setGalleryURL(JSONUtils.getStringWithNull(gallery, "url"));
        }

        // Setup the ViewPager and adapter
        imagePager = findViewById(R.id.imagePager);
        adapter = new ImageCollectionPagerAdapter(getSupportFragmentManager());
        imagePager.setAdapter(adapter);
        imagePagerDots = findViewById(R.id.imagePagerDots);
        // The dot tabs mirror the pager's pages and its selected page.
        imagePagerDots.setupWithViewPager(imagePager);

        // Setup MapView
        mapView.onCreate(savedInstanceState);
        // The callback runs later, once the map is ready, and reads the latitude, longitude, zoom,
        // icon, index and color fields set above.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap gMap) {
                googleMap = gMap;

                LatLng position = new LatLng(latitude, longitude);
                CameraPosition.Builder cBuilder = new CameraPosition.Builder();
                cBuilder.zoom(zoom);
                cBuilder.target(position);
                CameraPosition camera = cBuilder.build();
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(camera));

                BitmapDescriptor image = null;
                // With no icon, the pin shows the index as text in the given color, e.g. index 3
                // gives a pin labelled "3"; with an icon, the resource is used.
                if (icon == -1) {
                    image = PinFactory.shared.createPin(Integer.toString(index), color);
                } else {
                    image = PinFactory.shared.createResourcePin(icon);
                }
                MarkerOptions opt = new MarkerOptions();
                opt.position(position);
                opt.icon(image);
                opt.alpha(1.f);

                googleMap.addMarker(opt);
            }
        });

        final String name = JSONUtils.getStringWithNull(data, "name");
        String desc = JSONUtils.getStringWithNull(data, "description");
        final String url = JSONUtils.getStringWithNull(data, "url");
        // Declared final so the click listener below can capture it; it is assigned only when a
        // url exists, which is the only case that installs the listener.
        final String url_type;
        nameSubtitle.setText(name);

        if (desc != null) {
            // The theme is applied before the text is set and links are added; refreshViews
            // reapplies it when the theme changes.
            ThemeStore.shared.getCurrentTheme().themify(body);
            body.setText(desc);
            LinkTransformer.addLinks(body);
        } else {
            body.setText("");
        }

        if (url != null) {
            // url_type may be missing; such links fall back to the website label
            url_type = JSONUtils.getStringWithNull(data, "url_type");
            // Matching ignores case, so "video" and "VIDEO" both count. The click listener repeats
            // these same checks in the same order, so the label and the screen that opens stay in
            // step.
            if ("Video".equalsIgnoreCase(url_type)) {
                websiteLinkButton.setText(R.string.label_video_link);
            } else if ("360 Video".equalsIgnoreCase(url_type)) {
                websiteLinkButton.setText(R.string.label_360_video_link);
            } else {
                websiteLinkButton.setText(R.string.label_website_link);
            }
            websiteLinkButton.setVisibility(View.VISIBLE);
            websiteLinkButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Properties props = new Properties();
                    props.put("marker_id", markerID);
                    props.put("marker_type", markerType);
                    props.put("marker_url", url);
                    // Each branch logs its own event name and sends the url to the viewer that
                    // matches the label chosen above.
                    if ("Video".equalsIgnoreCase(url_type)) {
                        analyticsTrack("Show Video", props);
                        Bundle bundle = new Bundle();
                        bundle.putString("url", url);
                        Intent intent = new Intent(ExploreGalleryActivity.this, VideoViewerActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else if ("360 Video".equalsIgnoreCase(url_type)) {
                        analyticsTrack("Show 360 Video", props);
                        Bundle bundle = new Bundle();
                        bundle.putString("url", url);
                        Intent intent = new Intent(ExploreGalleryActivity.this, Video360ViewerActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else {
                        analyticsTrack("Visit Website", props);
                        Intent intent = new Intent(ExploreGalleryActivity.this, WebViewActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("url", url);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            });
        } else {
            websiteLinkButton.setVisibility(View.GONE);
        }

        getDirectionsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Properties props = new Properties();
                props.put("marker_id", markerID);
                props.put("marker_type", markerType);
                // url is null here when the marker has no link.
                props.put("marker_url", url);
                analyticsTrack("Get Directions", props);
                // Builds a turn-by-turn navigation URI from the raw coordinates, for example
                // "google.navigation:q=47.6,-122.3". It needs an app that handles that scheme, or
                // the tap does nothing.
                String uri = "google.navigation:q=" + latitude + "," + longitude;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app handles the navigation scheme.
                }
            }
        });

        // The button must be found before the initial setFavoriteState call below, which
        // dereferences it.
        favoriteButton = findViewById(R.id.favoriteButton);

        favoriteModel = ViewModelProviders.of(this).get(ExploreFavoritesViewModel.class);
        this.addFailureObserver(favoriteModel);
        favoriteModel.getFavoriteLiveData().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer recommendedLiked) {
                setFavoriteState(recommendedLiked);
            }
        });
        // Applies a state already held by the ViewModel; a null value leaves the button unchanged.
        setFavoriteState(favoriteModel.getFavoriteLiveData().getValue());
        favoriteModel.setMapInfo(this.mapIdent, this.layerID, this.tagID);

        favoriteButton.setOnClickListener(view -> {
            // The button is not changed here; its look follows the favorite LiveData observer
            // above.
            favoriteModel.flipFavoriteState();
        });
    }

    // Theme infrastructure
    @Override
    protected void refreshViews() {
        // The description view is themed by hand in onCreate, so it must be themed again when the
        // theme changes.
        ThemeStore.shared.getCurrentTheme().themify(body);
        super.refreshViews();
    }

    /**
     * Bit 0 of state means liked and bit 1 means recommended; e.g. 3 sets both, 2 only
     * recommended, 0 neither. Null means no state yet and leaves the button as it is.
     */
    private void setFavoriteState(Integer state) {
        if (state == null) {
            return;
        }
        boolean liked = (state & 1) != 0;
        boolean recommended = (state & 2) != 0;
        this.favoriteButton.setLiked(liked);
        this.favoriteButton.setRecommended(recommended);
    }

    /**
     * Marker id and type attached to this screen's analytics.
     */
    protected Properties getScreenProperties() {
        Properties props = new Properties();
        props.put("marker_id", this.markerID);
        props.put("marker_type", this.markerType);
        return props;
    }

    // Pager based image tapping through images
    private void doOpenAtIndex(int index) {
        // index is a pager position into galleryMedia. An entry without an asset ignores the tap.
        final GalleryMedia galleryMedia = this.galleryMedia.get(index);
        final GalleryMediaAsset asset = galleryMedia.getAsset();
        if (asset == null) {
            return;
        }
        Properties props = new Properties();
        props.put("marker_id", this.markerID);
        props.put("marker_type", this.markerType);
        props.put("gallery_media_id", galleryMedia.getId());
        props.put("gallery_media_asset_format", asset.getFormat());
        props.put("gallery_media_asset_url", asset.getAssetUrl());

        this.analyticsTrack("Get Directions", props);

        // Opening of the images is currently as follows:
        //   1. If it is video or 360 video, open in the matching video player
        //   2. If it is direct link, open the URL in a web view
        //   3. If there is only 1 image, open with full screen image viewer
        //   4. Otherwise open up in the image gallery
        if (galleryMedia.isVideo()) {
            final Bundle bundle = new Bundle();
            bundle.putString("url", asset.getAssetUrl());
            final Intent intent = new Intent(this, VideoViewerActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (galleryMedia.isSpherical()) {
            final Bundle bundle = new Bundle();
            bundle.putString("url", asset.getAssetUrl());
            final Intent intent = new Intent(this, Video360ViewerActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (galleryMedia.isDirectLink()) {
            final Bundle bundle = new Bundle();
            bundle.putString("url", galleryMedia.getGalleryMediaURL());
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (this.galleryMedia.size() == 1) {
            final Bundle bundle = new Bundle();
            bundle.putString("title", asset.getTitle());
            bundle.putString("caption", asset.getCaption());
            bundle.putString("url", asset.getAssetUrl());
            final Intent intent = new Intent(this, ImageViewerActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            final Bundle bundle = new Bundle();
            // "selected" is the tapped item's position in the item list built below, which leaves
            // out videos and entries without an asset.
            int selected = 0;
            int position = -1;
            final ArrayList<GalleryItem> items = new ArrayList<>();
            // Spherical and direct-link entries are not skipped.
            for (GalleryMedia galleryMedia1 : this.galleryMedia) {
                position++;
                // include all non-video assets in the item list
                if (galleryMedia1.isVideo() || galleryMedia1.getAsset() == null) {
                    continue;
                }
                // For [image A, video B, image C] and a tap on index 2, A is added, B skipped, and
                // at position 2 items holds one entry, so selected is 1 and the gallery gets [A,
                // C]. The tapped entry is never skipped, since videos and asset-less entries left
                // earlier.
                if (position == index) {
                    selected = items.size();
                }
                items.add(new GalleryItem(
                        galleryMedia1.getAsset().getTitle(),
                        galleryMedia1.getAsset().getCaption(),
                        galleryMedia1.getAsset().getAssetUrl()));
            }
            if (items.size() > 0) {
                bundle.putInt("selected", selected);
                bundle.putParcelableArrayList("gallery", items);
                final Intent intent = new Intent(this, GalleryActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }


    // Main activity MapView lifecycle events
    @Override
    public void onStart() {
        super.onStart();
        // Each lifecycle override calls super and then forwards the same event to the MapView.
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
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
        mapView.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Drops the map reference once the MapView is destroyed.
        this.googleMap = null;
    }

    // Handle the setting of the gallery data here, rebuild views as needed etc.
    public void setGallery(List<GalleryMedia> galleryMedia) {

        // Nothing loaded yet
        if (galleryMedia == null) {
            // A null list means nothing loaded; the previous list stays in use.
            return;
        }

        this.galleryMedia = galleryMedia;
        // The adapter is null when this runs from onCreate before the pager is set up.
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    // Adapter and viewer fragment
    private class ImageCollectionPagerAdapter extends FragmentPagerAdapter {
        public ImageCollectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            GalleryMedia galleryMedia = ExploreGalleryActivity.this.galleryMedia.get(position);
            Fragment fragment = new ImageFragment();
            final Bundle args = new Bundle();
            args.putString("URL", galleryMedia.getThumbnailUrl());
            args.putString("Title", galleryMedia.getTitle());
            // Both video kinds get the play icon; DirectLink is set only for non-video entries, so
            // at most one of the two overlay icons shows.
            args.putBoolean("IsVideo", galleryMedia.isVideo() || galleryMedia.isSpherical());
            args.putBoolean("DirectLink", galleryMedia.isDirectLink() && !galleryMedia.isVideo() && !galleryMedia.isSpherical());
            args.putInt("Index", position);
            fragment.setArguments(args);
            return fragment;
        }
        @Override
        public int getCount() {
            return ExploreGalleryActivity.this.galleryMedia.size();
        }
    }

    /**
     * Static so the framework can recreate it from its arguments; its tap handler casts the host
     * to ExploreGalleryActivity, so it works only inside this activity.
     */
    public static class ImageFragment extends Fragment {
        private BorderedImageView imageView;
        private View playIcon;
        private View visitIcon;
        private LabelView titleView;
        private int index;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View rootView = inflater.inflate(R.layout.fragment_gallery, container, false);
            imageView = rootView.findViewById(R.id.imageView);
            playIcon = rootView.findViewById(R.id.videoPlay);
            visitIcon = rootView.findViewById(R.id.directLink);
            titleView = rootView.findViewById(R.id.titleView);
            return rootView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            final Bundle args = getArguments();
            final String url = args.getString("URL");
            if (url != null) {
                // Loading gallery in a pager tab view.
                imageView.loadUrlImage(url, true);
            }
            String title = args.getString("Title");
            if (title == null) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(title);
            }
            boolean isVideo = args.getBoolean("IsVideo");
            if (isVideo) {
                playIcon.setVisibility(View.VISIBLE);
            } else {
                playIcon.setVisibility(View.GONE);
            }
            boolean directLink = args.getBoolean("DirectLink");
            if (directLink) {
                visitIcon.setVisibility(View.VISIBLE);
            } else {
                visitIcon.setVisibility(View.GONE);
            }
            // Kept so the tap handler can report this page's position to doOpenAtIndex.
            this.index = args.getInt("Index");

            // Setup tap to open activity
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ExploreGalleryActivity)getActivity()).doOpenAtIndex(index);
                }
            });
        }
    }
}
