/*
 * Edits the commute filter of one explore map layer. A single-select segment picks the travel
 * mode, and a multi-value slider picks the contour minutes. Initial values come from the layer's
 * filters. Each change builds a new filter JSON, which ExploreMapModel turns into a polygon URL
 * that the view model loads as GeoJSON. The polygon LiveData and the map callback both feed
 * redrawPolygonLayer, which draws only once both the data and the map exist. The optional eye
 * button flips the layer's visibility and posts a notification.
 */
package com.gartavex.gartavex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.FilterCommuteViewModel;
import com.gartavex.gartavex.data.geojson.GSBoundary;
import com.gartavex.gartavex.data.geojson.GSFeature;
import com.gartavex.gartavex.data.geojson.GSFeatureCollection;
import com.gartavex.gartavex.data.geojson.GSPolygon;
import com.gartavex.gartavex.data.geojson.GSPosition;
import com.gartavex.gartavex.data.geojson.GeoJSON;
import com.gartavex.gartavex.models.explore.ExploreMapLayer;
import com.gartavex.gartavex.models.explore.ExploreMapModel;
import com.gartavex.gartavex.models.explore.ExploreMapModelFactory;
import com.gartavex.gartavex.utils.ColorUtils;
import com.gartavex.gartavex.utils.JSONUtils;
import com.gartavex.gartavex.utils.NotificationCenter;
import com.gartavex.gartavex.view.buttons.DrawableButton;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.widgets.MultiSelectSegmentView;
import com.gartavex.gartavex.view.widgets.MultiValueSlider;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterCommuteActivity extends BaseNetworkActivity {
    private ProgressBar progressBar;
    private MultiSelectSegmentView commuteMode;
    private MultiValueSlider commuteTime;
    private LabelView textLabel;
    private MapView mapView;
    private GoogleMap googleMap;
    private FilterCommuteViewModel viewModel;
    private int mapIdent;
    private String layerIdent;
    private String polygonURL;
    private ArrayList<Polygon> polygons;
    private ExploreMapModel exploreMapModel;
    private ExploreMapLayer commuteLayer;
    private DrawableButton visibleButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filtercommute);


        commuteMode = findViewById(R.id.commuteMode);
        commuteTime = findViewById(R.id.commuteTime);
        progressBar = findViewById(R.id.progressBar);

        // The array positions 0, 1 and 2 are the indexes that the profile mapping here and in
        // updateCommuteSettings rely on.
        String[] modes = { "Cycling", "Driving", "Walking" };
        commuteMode.setItems(modes);
        commuteMode.setMultiSelect(false);
        textLabel = findViewById(R.id.nameSubtitle);


        // Both listeners ignore an empty selection, since a filter cannot be built without a mode.
        commuteMode.setOnSelectListener(menu -> {

            if (commuteMode.getSelect().size() > 0) {
                updateCommuteSettings();
            }

        });

        commuteTime.setOnValueChanged(menu -> {
            if (commuteMode.getSelect().size() > 0) {
                updateCommuteSettings();
            }
        });

        // Hidden until the view model reports it is busy.
        progressBar.setVisibility(View.GONE);



        // build the eye button
        visibleButton = findViewById(R.id.visibleButton);

        Bundle b = getIntent().getExtras();

        mapIdent = b.getInt("mapIdent");
        layerIdent = b.getString("layerID");

        exploreMapModel = ExploreMapModelFactory.shared.get(mapIdent);

        // The eye button stays hidden unless the caller passes showVisible as true.
        final boolean showVisible = b.getBoolean("showVisible", false);
        if (!showVisible) {
            visibleButton.setVisibility(View.GONE);
        }

        textLabel.setText(exploreMapModel.getClientDestination());


        // Without a matching layer, polygonURL stays null and loadPolygon receives null.
        commuteLayer = exploreMapModel.getLayerByID(layerIdent);
        if (commuteLayer != null) {
            // Matching ignores case, so "Driving" selects index 1. An empty or unknown profile
            // falls through to walking, index 2.
            String profile = JSONUtils.getStringWithNull(commuteLayer.layer.getFilters(), "profile", "");
            HashSet<Integer> commuteSelection = new HashSet<Integer>();
            if (profile.equalsIgnoreCase("cycling")) {
                commuteSelection.add(0);
            } else if (profile.equalsIgnoreCase("driving")) {
                commuteSelection.add(1);
            } else {
                commuteSelection.add(2);
            }

            commuteMode.setSelect(commuteSelection);

            // set initial state
            JSONArray array = commuteLayer.layer.getFilters().optJSONArray("contours_minutes");
            if (array != null) {
                int count = array.length();
                int [] valuesList = new int[count];
                for (int i = 0; i < count; i++) {
                    valuesList[i] = array.optInt(i);
                }
                commuteTime.setValues(valuesList);
            }

            // set the layer url
            polygonURL = commuteLayer.layer.getUrl();

            // The icon mirrors the layer's current isSelected flag, both here and after each tap.
            if (commuteLayer.isSelected) {
                visibleButton.setDrawableID(R.drawable.ic_eye);
            } else {
                visibleButton.setDrawableID(R.drawable.ic_eye_slash);
            }
            visibleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Changes the layer held by the explore map model and notifies listeners, so
                    // other screens can refresh which layers are visible.
                    commuteLayer.isSelected = !commuteLayer.isSelected;
                    if (commuteLayer.isSelected) {
                        visibleButton.setDrawableID(R.drawable.ic_eye);
                    } else {
                        visibleButton.setDrawableID(R.drawable.ic_eye_slash);
                    }
                    NotificationCenter.shared.postNotification("Notification.LayersVisibilityChanged", FilterCommuteActivity.this);
                }
            });
        }


        viewModel = new ViewModelProvider(this).get(FilterCommuteViewModel.class);
        addFailureObserver(viewModel);
        // Each newly loaded polygon is redrawn; the redraw does nothing until the map is ready.
        viewModel.getPolygon().observe(this, json ->  {
            redrawPolygonLayer(json);
        });

        viewModel.getBusy().observe(this, busy -> {
            if (busy == null) return;
            progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        });

        // Starts loading with the layer's current URL before the map is ready. The map callback
        // then draws whatever has arrived by that time.
        viewModel.loadPolygon(polygonURL);


        mapView = findViewById(R.id.mapView);
        // initialize Google Maps
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(googleMap -> {
                FilterCommuteActivity.this.googleMap = googleMap;
                // Covers the case where the polygon loaded before the map was ready, which the
                // observer alone would have skipped.
                redrawPolygonLayer(viewModel.getPolygon().getValue());
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        mapView.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    /**
     * Follows GeoJSON polygon rings: the first ring is the outer outline and every later ring is a
     * hole. For example, two rings give one outline with one hole cut out.
     */
    private static PolygonOptions buildPolygon(GSPosition[][] coordinates) {


        PolygonOptions polygonOptions = new PolygonOptions();
        boolean isFirst = true;

        for (GSPosition[] group: coordinates) {
            ArrayList<LatLng> latLngs = new ArrayList<LatLng>();
            for (GSPosition coord : group) {
                LatLng latLng = new LatLng(coord.getLatitude(), coord.getLongitude());
                latLngs.add(latLng);
            }


            if (isFirst) {
                polygonOptions.addAll(latLngs);
                isFirst = false;
            } else {
                polygonOptions.addHole(latLngs);
            }
        }

        return polygonOptions;
    }

    /**
     * The color defaults to "#FF0000" and the fill opacity to 1.0. The stroke uses the same color
     * at full opacity.
     */
    private static int parseFillColor(JSONObject properties) {
        String colorString = JSONUtils.getStringWithNull(properties, "color", "#FF0000");
        double opacity = properties.optDouble("fill_opacity", 1.0);
        return ColorUtils.parseColor(colorString, opacity);
    }

    private static int parseStrokeColor(JSONObject properties) {
        String colorString = JSONUtils.getStringWithNull(properties, "color", "#FF0000");
        double opacity = 1.0;
        return ColorUtils.parseColor(colorString, opacity);
    }


    /**
     * Old polygons are removed first so a reload replaces them. Only polygon features of a feature
     * collection are drawn, and the camera is then fitted to the data's bounds.
     */
    private void redrawPolygonLayer(GeoJSON geoJson) {
        if (geoJson == null) return;
        if (googleMap == null) return;

        if (this.polygons != null) {
            for (Polygon polygon : this.polygons) {
                polygon.remove();
            }
        }

        if (geoJson instanceof GSFeatureCollection) {
            GSFeatureCollection collection = (GSFeatureCollection) geoJson;
            polygons = new ArrayList<>();
            for (GSFeature feature : collection.getFeatures()) {
                GeoJSON geometry = feature.getGeometry();
                if (geometry instanceof GSPolygon) {
                    PolygonOptions pOptions = buildPolygon(((GSPolygon) geometry).getCoordinates());
                    pOptions.fillColor(parseFillColor(feature.getProperties()));
                    pOptions.strokeColor(parseStrokeColor(feature.getProperties()));
                    // Width 0 keeps the outline from drawing, so each shape is shown by its fill
                    // alone.
                    pOptions.strokeWidth(0.0f);
                    Polygon polygon = googleMap.addPolygon(pOptions);
                    polygons.add(polygon);
                }
            }
        }


        GSBoundary boundary = GSBoundary.boundary(geoJson);

        // When no boundary can be computed from the data, the camera falls back to a fixed box.
        if (boundary == null) {
            boundary = new GSBoundary(25.0,-125.0, 50.0, -65.0);
        }

        // no margin padding
        int margin = 0;
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(boundary.getLatLngBounds(), margin);

        googleMap.moveCamera(update);


    }


    /**
     * Takes the one selected mode, which works because the segment is single select, and maps it
     * back to a profile name. It then writes the minutes into three parallel forms:
     * contours_minutes, contours_colors with one fixed color per contour, and contours objects.
     * For example, times {15, 30} give contours_minutes [15, 30] and contours
     * [{"value":"15","visible":true},{"value":"30","visible":true}].
     */
    private void updateCommuteSettings() {
        if (commuteMode.getSelect().size() < 1) return;
        int mode = commuteMode.getSelect().iterator().next();
        String profile;
        switch(mode) {
            case 0:
                profile = "cycling"; break;
            case 1:
                profile = "driving"; break;
            case 2:
            default:
                profile = "walking"; break;
        }

        int [] times = commuteTime.getValues();

        JSONObject filtersUpdate = new JSONObject();

        try {
            filtersUpdate.put("profile", profile);
            JSONArray contoursMinutes = new JSONArray();
            JSONArray contoursColors = new JSONArray();
            for(int t: times) {
                contoursMinutes.put(t);
                contoursColors.put("FF707E");
            }
            filtersUpdate.put("contours_minutes", contoursMinutes);
            filtersUpdate.put("contours_colors", contoursColors);

            JSONArray contours = new JSONArray();
            for(int t: times) {
                JSONObject contourData = new JSONObject();
                contourData.put("value", Integer.toString(t));
                contourData.put("visible", true);
                contours.put(contourData);
            }
            filtersUpdate.put("contours", contours);


            // update the filter and reload the polygon layer
            polygonURL = exploreMapModel.updateCommuteFilter(layerIdent, filtersUpdate);
            viewModel.loadPolygon(polygonURL);

        } catch (Exception e) {
            return;
        }

    }
}
