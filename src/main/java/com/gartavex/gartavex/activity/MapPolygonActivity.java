/*
 * Lets the user view, draw or clear a polygon for one map layer on a Google map, and returns the
 * new geometry to the caller. onCreate reads the layer, destination and any existing GeoJSON
 * geometry from the intent and the shared ExploreMapModel. It then waits for both the map and its
 * layout before initializeMap and loadMap run. loadMap draws the polygon and reloadPoints fetches
 * the layer's points inside it, with the loading and reload flags keeping one request in flight.
 * doButton and startEditing switch between drawing, clearing and cancelling, and finish returns
 * the geometry only when it changed.
 */
package com.gartavex.gartavex.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.geojson.GSBoundary;
import com.gartavex.gartavex.data.geojson.GSFeature;
import com.gartavex.gartavex.data.geojson.GSFeatureCollection;
import com.gartavex.gartavex.data.geojson.GSPoint;
import com.gartavex.gartavex.data.geojson.GSPolygon;
import com.gartavex.gartavex.data.geojson.GSPosition;
import com.gartavex.gartavex.data.geojson.GeoJSON;
import com.gartavex.gartavex.models.explore.ExploreMapLayer;
import com.gartavex.gartavex.models.explore.ExploreMapModel;
import com.gartavex.gartavex.models.explore.ExploreMapModelFactory;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.utils.Call;
import com.gartavex.gartavex.utils.LatLongUtils;
import com.gartavex.gartavex.utils.MapLayerURI;
import com.gartavex.gartavex.utils.PinFactory;
import com.gartavex.gartavex.view.MapDrawingOverlay;
import com.gartavex.gartavex.view.buttons.MapDrawButton;
import com.gartavex.gartavex.view.text.LabelView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.json.JSONTokener;

public class MapPolygonActivity extends BaseNetworkActivity {

    /**
     * The local density, used for stroke width
     */
    private float density;

    /**
     * The layer ident.
     */
    private String layerIdent;

    /**
     * The layer URL.
     */
    private String layerURL;

    /**
     * The map ident.
     */
    private int mapIdent;

    /**
     * True when geometry has changed.
     */
    private boolean hasUpdated = false;

    /**
     * The destination position.
     */
    private GSPosition destination;

    /**
     * Reloading markers flag
     */
    private boolean reload;

    /**
     * Loading markers flag
     */
    private boolean loading;

    /**
     * The explore map model
     */
    private ExploreMapModel exploreMapModel;

    /**
     * The explore map layer
     */
    private ExploreMapLayer layer;

    /**
     * The polygon on the map
     */
    private com.google.android.gms.maps.model.Polygon overlayPolygon;

    /**
     * The geometry
     */
    private GeoJSON geometry;

    /**
     * The list of markers
     */
    private ArrayList<Marker> markers;

    /**
     * True when the layout has been done.
     */
    private boolean hasLayout = false;

    /**
     * Views
     */
    private LabelView titleView;
    private LabelView instructionView;
    private MapDrawingOverlay overlayView;
    private MapDrawButton button;
    private MapView mapView;
    /**
     * Set in onMapReady and null until the map is available, which is why initialization waits for
     * both this and hasLayout.
     */
    private GoogleMap googleMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mappolygon);

        this.titleView = findViewById(R.id.textTitle);
        this.instructionView = findViewById(R.id.informationalTitle);
        this.mapView = findViewById(R.id.map);
        this.overlayView = findViewById(R.id.mapDrawing);
        this.button = findViewById(R.id.drawButtonContainer);
        // The drawing overlay stays hidden until the user starts drawing.
        this.overlayView.setVisibility(View.GONE);

        // Set a density
        this.density = this.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

        // Get the settings
        Bundle bundle = getIntent().getExtras();
        // The caller supplies the geometry as a GeoJSON string plus the layer URL, map ident and
        // layer ID under these keys.
        String geometryString = bundle.getString("geometry");
        this.layerURL = bundle.getString("url");
        this.mapIdent = bundle.getInt("mapIdent");
        this.layerIdent = bundle.getString("layerID");

        // Get title
        this.exploreMapModel = ExploreMapModelFactory.shared.get(this.mapIdent);

        // Without a matching layer, onCreate returns here, before the title, geometry and map
        // listeners are set up.
        ExploreMapLayer layer = this.exploreMapModel.getLayerByID(this.layerIdent);

        if (layer == null) {

            return;

        }

        this.layer = this.exploreMapModel.getLayerByID(this.layerIdent);
        this.titleView.setText(this.layer.layer.getName());

        // Get destination
        this.destination = this.exploreMapModel.getDestinationPoint();

        // Parse geometry
        JSONTokener tokenizer = new JSONTokener(geometryString);

        try {

            // Any parse failure, including a value that is not a JSON object, leaves geometry
            // null, so the screen starts with no polygon and the button in its DRAW state.
            JSONObject geoObject = (JSONObject) tokenizer.nextValue();
            this.geometry = GeoJSON.parse(geoObject);

        } catch (Exception e) {

            this.geometry = null;

        }

        // Clear the instruction
        this.instructionView.setText("");

        // Setup a listener for the layout to complete
        mapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                // Layout and map readiness can arrive in either order; each callback records its
                // half and initializes only when the other is already present. Once the map
                // exists, this listener repeats the setup on every later layout change.
                MapPolygonActivity.this.hasLayout = true;

                if (MapPolygonActivity.this.googleMap != null) {

                    MapPolygonActivity.this.initializeMap();
                    MapPolygonActivity.this.loadMap(geometry);

                }

            }

        });

        // Setup a listener for map ready
        this.mapView.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {

                MapPolygonActivity.this.googleMap = googleMap;

                if (MapPolygonActivity.this.hasLayout) {

                    MapPolygonActivity.this.initializeMap();
                    MapPolygonActivity.this.loadMap(geometry);

                }

            }

        });

        // MapView needs the activity's lifecycle forwarded to it, starting with onCreate here and
        // continuing in the overrides below.
        this.mapView.onCreate(savedInstanceState);

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        this.mapView.onDestroy();

    }

    @Override
    protected void onStart() {

        super.onStart();
        this.mapView.onStart();

    }

    @Override
    protected void onStop() {

        super.onStop();
        this.mapView.onStop();

    }

    @Override
    public void onPause() {

        super.onPause();
        this.mapView.onPause();

    }

    @Override
    public void onResume() {

        super.onResume();
        this.mapView.onResume();

    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
        this.mapView.onLowMemory();

    }

    /**
     * Initialize the map settings and zoom
     */
    private void initializeMap() {

        // Set initial bounds
        if (this.geometry != null) {

            // The camera is fitted to the geometry's bounding box with no padding.
            GSBoundary boundary = GSBoundary.boundary(this.geometry);
            LatLngBounds bounds = boundary.getLatLngBounds();
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 0);
            this.googleMap.moveCamera(cameraUpdate);

        }

        // Add destination marker
        if (this.destination != null) {

            // The destination pin is anchored at its bottom centre so its tip sits on the
            // coordinate, and it is given zIndex 1.
            LatLng destinationCoordinate = new LatLng(this.destination.getLatitude(), this.destination.getLongitude());

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.alpha(1.0f);
            markerOptions.position(destinationCoordinate);
            markerOptions.title(this.exploreMapModel.getDestinationTitle());
            markerOptions.icon(PinFactory.shared.createResourcePin(R.drawable.gartavex_destination));
            markerOptions.anchor(0.5f, 1.0f);
            markerOptions.zIndex(1);

            this.googleMap.addMarker(markerOptions);

            // Set zoom and bounds
            this.googleMap.setMinZoomPreference(10.0f);
            // The camera is held to at least zoom 10, and its target is kept within bounds that
            // LatLongUtils builds around the destination.
            this.googleMap.setLatLngBoundsForCameraTarget(LatLongUtils.bounds(destinationCoordinate, 190.0));

        }

        // Set listeners
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            // The click listener and starting button state are applied 100 ms later on the main
            // looper, so the button does nothing before then.
            @Override
            public void run() {

                // Set listener for the button
                MapPolygonActivity.this.button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        MapPolygonActivity.this.doButton();

                    }

                });

                // An existing polygon starts the button in CLEAR; anything else, including no
                // geometry, starts it in DRAW.
                if (MapPolygonActivity.this.geometry instanceof GSPolygon) {

                    MapPolygonActivity.this.instructionView.setText(R.string.instruction_clear);
                    MapPolygonActivity.this.button.setDrawState(MapDrawButton.DrawState.CLEAR);

                } else {

                    MapPolygonActivity.this.instructionView.setText(R.string.instruction_draw);
                    MapPolygonActivity.this.button.setDrawState(MapDrawButton.DrawState.DRAW);

                }

            }

        }, 100);

    }

    /**
     * Load the polygon and points from the layer
     *
     * @param geojson the geometry
     */
    private void loadMap(GeoJSON geojson) {

        // Clear existing
        if (this.overlayPolygon != null) {

            // Any previous polygon is removed first, so redrawing does not leave the earlier
            // outline behind.
            this.overlayPolygon.remove();
            this.overlayPolygon = null;

        }

        // Add polygon
        if (geojson != null && geojson instanceof GSPolygon) {

            PolygonOptions polyOptions = new PolygonOptions();

            GSPolygon polygon = (GSPolygon) geojson;
            GSPosition[][] coords = polygon.getCoordinates();
            // Only the first ring is drawn; any further rings in the coordinates are not added.
            GSPosition[] items = coords[0];

            for (GSPosition item : items) {

                polyOptions.add(new LatLng(item.getLatitude(), item.getLongitude()));

            }

            // Colors are ARGB: a partly transparent red outline over a fainter red fill. The width
            // scales with density (densityDpi / 160 from onCreate), so at 480 dpi the density is
            // 3.0 and the stroke is 15 pixels.
            polyOptions.strokeColor(0x88ff0000);
            polyOptions.fillColor(0x33ff0000);
            polyOptions.strokeWidth(5 * density);

            this.overlayPolygon = this.googleMap.addPolygon(polyOptions);

        } else {

            this.overlayPolygon = null;

        }

        // Load points
        this.reloadPoints();

    }

    /**
     * Reload markers points based the polygon.
     */
    private void reloadPoints() {

        // Clear all points
        if (this.markers != null) {

            // Markers from the previous load are removed from the map and the list is replaced, so
            // the list holds only markers added after this call.
            for (Marker marker : this.markers) {

                marker.remove();

            }

        }

        this.markers = new ArrayList<>();

        // Precondition checks
        if (this.geometry == null || !(this.geometry instanceof GSPolygon)) {

            // With no polygon there is nothing to query. If a request is still in flight, reload
            // becomes true so its callback discards the stale points and calls back here, which
            // clears and stops; otherwise reload is reset.
            this.reload = this.loading;
            return;

        }

        // Create the URL
        GSPolygon polygon = (GSPolygon)this.geometry;
        MapLayerURI mapLayerURI = new MapLayerURI(this.layer.layer.getUrl());
        mapLayerURI.updatePolygon(polygon);

        // Only one request runs at a time. A call made while loading sets reload, so the finished
        // request, on success or failure, starts a new one with the current polygon instead of
        // using its own results.
        if (this.loading) {

            this.reload = true;
            return;

        }

        this.loading = true;
        this.reload = false;

        // Perform the request
        String url = mapLayerURI.toString();
        // Only features with point geometry in a returned feature collection become markers, each
        // with the blank icon anchored at its bottom centre.
        Network.shared.requestMapData(url, true, new Network.Callback() {

            @Override
            public void success(int statusCode, Object json) {

                // loading is cleared before the reload check so the repeated reloadPoints call can
                // start its own request.
                MapPolygonActivity.this.loading = false;

                if (MapPolygonActivity.this.reload) {

                    MapPolygonActivity.this.reloadPoints();
                    return;

                }

                // Parse the results
                GeoJSON geoJSON = GeoJSON.parse((JSONObject)json);

                if (geoJSON instanceof GSFeatureCollection) {

                    GSFeatureCollection collection = (GSFeatureCollection)geoJSON;
                    Iterable<GSFeature> features = collection.getFeatures();

                    for (GSFeature feature : features) {

                        if (feature.getGeometry() instanceof GSPoint) {

                            GSPoint point = (GSPoint)feature.getGeometry();
                            LatLng pointCoordinate = new LatLng(point.getCoordinates().getLatitude(), point.getCoordinates().getLongitude());

                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.alpha(1.0f);
                            markerOptions.position(pointCoordinate);
                            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_blank));
                            markerOptions.anchor(0.5f, 1.0f);
                            markerOptions.zIndex(1);

                            Marker marker = MapPolygonActivity.this.googleMap.addMarker(markerOptions);
                            MapPolygonActivity.this.markers.add(marker);

                        }

                    }

                }

            }

            @Override
            public void failure(NetworkError networkError) {

                // A failed request adds no markers but still honours a pending reload.
                MapPolygonActivity.this.loading = false;

                if (MapPolygonActivity.this.reload) {

                    MapPolygonActivity.this.reloadPoints();

                }

            }

        });

    }

    /**
     * Perform an action from the button
     */
    private void doButton() {

        // The button's state picks the action. DRAW opens the drawing overlay and turns the button
        // into CANCEL. CLEAR drops the geometry, marks the result as changed and removes the
        // polygon and markers. CANCEL hides the overlay without changing the geometry.
        MapDrawButton.DrawState drawState = this.button.getDrawState();

        switch (drawState) {

            case DRAW:
                this.button.setDrawState(MapDrawButton.DrawState.CANCEL);
                this.instructionView.setText(R.string.instruction_dodraw);
                this.startEditing();
                break;

            case CLEAR:
                this.hasUpdated = true;
                this.geometry = null;
                this.loadMap(null);
                this.button.setDrawState(MapDrawButton.DrawState.DRAW);
                this.instructionView.setText(R.string.instruction_draw);
                break;

            case CANCEL:
                this.overlayView.setVisibility(View.GONE);
                this.button.setDrawState(MapDrawButton.DrawState.DRAW);
                this.instructionView.setText(R.string.instruction_draw);
                break;

        }

    }

    /**
     * Start editing by drawing the overlay
     */
    private void startEditing() {

        this.overlayView.setVisibility(View.VISIBLE);
        this.overlayView.setCallback(new Call<Point[]>() {

            @Override
            public void invoke(Point[] points) {

                // A non-null point list is the finished drawing; each screen point is converted to
                // latitude and longitude through the map's current projection, so the polygon
                // matches what was visible while drawing.
                if (points != null) {

                    // Convert to geo
                    Projection projection = MapPolygonActivity.this.googleMap.getProjection();
                    ArrayList<GSPosition> coords = new ArrayList<>();

                    for (Point point : points) {

                        LatLng latLng = projection.fromScreenLocation(point);
                        coords.add(new GSPosition(latLng.latitude, latLng.longitude));

                    }

                    // The new polygon is stored before loadMap so that reloadPoints queries with
                    // it, and hasUpdated below makes finish return it.
                    MapPolygonActivity.this.geometry = new GSPolygon(coords);

                    // Update all
                    MapPolygonActivity.this.loadMap(MapPolygonActivity.this.geometry);

                    // Update overlay
                    MapPolygonActivity.this.hasUpdated = true;
                    MapPolygonActivity.this.overlayView.setVisibility(View.GONE);
                    MapPolygonActivity.this.button.setDrawState(MapDrawButton.DrawState.CLEAR);
                    MapPolygonActivity.this.instructionView.setText(R.string.instruction_clear);

                } else {

                    // A null list leaves no geometry and returns the button to DRAW; hasUpdated is
                    // not changed here.
                    MapPolygonActivity.this.geometry = null;
                    MapPolygonActivity.this.button.setDrawState(MapDrawButton.DrawState.DRAW);
                    MapPolygonActivity.this.instructionView.setText(R.string.instruction_draw);

                }

            }

        });

    }

    @Override
    public void finish() {

        // Only a changed geometry is returned. After a clear the bundle has no geometry key, so
        // the caller receives RESULT_OK without a polygon; without any change the result is
        // RESULT_CANCELED.
        if (this.hasUpdated) {

            // Build intent result
            Bundle bundle = new Bundle();

            if (this.geometry != null) {

                JSONObject json = this.geometry.getJSON();

                if (json != null) {

                    bundle.putString("geometry", json.toString());

                }

            }

            Intent intent = new Intent();
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
            super.finish();

        } else {

            this.setResult(Activity.RESULT_CANCELED);
            super.finish();

        }

    }

}
