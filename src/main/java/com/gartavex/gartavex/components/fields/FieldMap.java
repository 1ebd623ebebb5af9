/*
 * Shows a small map preview of a GeoJSON location, with an overlay of its shape and points fetched
 * from a map layer. It is not a FieldComponent: it raises only a click, and only while enabled.
 * Drawing needs three things: the map from getMapAsync, a completed layout, and a location.
 * Whichever of these arrives last runs updateMapDetails, and started marks that the first draw has
 * happened. After that, setLocation redraws and setMapLayerURI refetches points; the owner must
 * call onCreate to request the map and onDestroy to release it.
 */
package com.gartavex.gartavex.components.fields;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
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
import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.geojson.GSBoundary;
import com.gartavex.gartavex.data.geojson.GSFeature;
import com.gartavex.gartavex.data.geojson.GSFeatureCollection;
import com.gartavex.gartavex.data.geojson.GSPoint;
import com.gartavex.gartavex.data.geojson.GSPolygon;
import com.gartavex.gartavex.data.geojson.GSPosition;
import com.gartavex.gartavex.data.geojson.GeoJSON;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.utils.Call;
import com.gartavex.gartavex.utils.MapLayerURI;
import com.gartavex.gartavex.view.MapPolygonOverlay;
import com.gartavex.gartavex.view.text.LabelView;

import java.util.ArrayList;

import org.json.JSONObject;

public class FieldMap
{
    private Call<FieldMap> click;
    private View rootView;
    private GeoJSON location;

    private MapView mapView;
    private GoogleMap googleMap;

    private MapPolygonOverlay tapView;
    private LabelView titleView;
    private View chevron;

    private MapLayerURI mapLayerURI;
    /**
     * Set when the first draw runs; it gates setMapLayerURI and stops later layout changes from
     * redrawing.
     */
    private boolean started;

    /**
     * Markers from the last response, removed before each refetch.
     */
    private ArrayList<Marker> markers;
    /**
     * loading marks a request in flight; reload asks for one more fetch once that request
     * finishes.
     */
    private boolean reload;
    private boolean loading;

    private boolean enabled;

    private boolean hasLayout;

    public FieldMap(Context context)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.field_map, null);
        mapView = rootView.findViewById(R.id.mapImageView);
        tapView = rootView.findViewById(R.id.mapViewClicker);
        titleView = rootView.findViewById(R.id.sectionTitle);
        chevron = rootView.findViewById(R.id.chevron);

        mapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                // Layout may finish before or after the map is ready; this path handles the map
                // already being ready.
                hasLayout = true;
                if (googleMap == null || started)
                    return;
                if (location == null)
                    return;
                started = true;
                updateMapDetails();
            }
        });

        tapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click is dropped while disabled or when no listener is set.
                if (enabled && click != null) {
                    click.invoke(FieldMap.this);
                }
            }
        });
    }

    public View getRootView() {
        return rootView;
    }

    public Call<FieldMap> getClick() {
        return click;
    }

    public void setClick(Call<FieldMap> click) {
        this.click = click;
    }

    public void setLocation(GeoJSON location)
    {
        this.location = location;

        // Once both the map and the layout exist, the location is drawn at once, even if started
        // was already set.
        if (hasLayout && googleMap != null) {
            started = true;
            updateMapDetails();
        }

        GSBoundary.boundary(location);
    }

    public void onCreate()
    {
        // Taps are handled by the overlay above the map, not by the map itself.
        mapView.setClickable(false);

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                FieldMap.this.googleMap = googleMap;
                // Handles the map arriving after layout; if layout is still pending, the layout
                // listener draws instead.
                if (hasLayout && !started) {
                    if (location == null)
                        return;
                    started = true;
                    updateMapDetails();
                }
            }
        });
        mapView.onCreate(null);
    }

    public void onDestroy() {
        mapView.onDestroy();
    }

    public void setMapLayerURI(MapLayerURI mapLayerURI)
    {
        this.mapLayerURI = mapLayerURI;
        if (!started)
            return;
        reloadMapDataPoints();
    }

    public void updateMapDetails()
    {
        // Falls back to a fixed boundary when the location yields none, including a null location.
        GSBoundary belowFormBB = GSBoundary.boundary(location);
        if (belowFormBB == null) {
            belowFormBB = new GSBoundary(25.0, -125.0, 50.0, -65.0);
        }
        LatLngBounds latLngBounds = belowFormBB.getLatLngBounds();

        // The camera moves first, with zero padding, so the projection below maps the shape into
        // the new viewport.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, 0);
        googleMap.moveCamera(cameraUpdate);

        if (location instanceof GSPolygon) {
            GSPolygon polygon = (GSPolygon) location;
            // Only the first ring of the polygon is projected, into screen pixels for the overlay.
            GSPosition[] points = polygon.getCoordinates()[0];
            Projection projection = googleMap.getProjection();
            Point[] result = new Point[points.length];
            for (int i = 0; i < points.length; i++) {
                GSPosition pt = points[i];
                result[i] = projection.toScreenLocation(new LatLng(pt.getLatitude(), pt.getLongitude()));
            }
            tapView.setPolygon(result);
        } else if (location instanceof GSPoint) {
            Projection projection = googleMap.getProjection();
            GSPoint gsPoint = (GSPoint) location;
            Point point = projection.toScreenLocation(new LatLng(gsPoint.getCoordinates().getLatitude(), gsPoint.getCoordinates().getLongitude()));
            tapView.setPoint(point);
        } else {
            tapView.clearOverlay();
        }

        reloadMapDataPoints();
    }

    private void reloadMapDataPoints()
    {
        // Old markers are cleared even when no new request follows, so a missing URI or a
        // non-polygon location leaves no points on the map.
        if (markers != null) {
            for (Marker marker : markers) {
                marker.remove();
            }
        }

        markers = new ArrayList<>();

        if (mapLayerURI == null) {
            return;
        }

        if (location == null || !(location instanceof GSPolygon)) {
            return;
        }

        GSPolygon gsPolygon = (GSPolygon) location;
        // The layer URI is narrowed to the polygon before its string form is used as the request
        // URL.
        mapLayerURI.updatePolygon(gsPolygon);

        // A request is already running, so only flag it; the callback then refetches with the
        // newest URI and polygon.
        if (loading) {
            reload = true;
            return;
        }

        loading = true;
        String url = mapLayerURI.toString();

        Network.shared.requestMapData(url, true, new Network.Callback() {
            @Override
            public void success(int code, Object response) {
                loading = false;

                // A newer fetch was asked for meanwhile, so this response is discarded and the
                // fetch reruns. Example: two quick setMapLayerURI calls send one request, then one
                // more after it returns.
                if (reload) {
                    reload = false;
                    reloadMapDataPoints();
                    return;
                }

                GeoJSON gsResponse = GeoJSON.parse((JSONObject) response);

                if (gsResponse instanceof GSFeatureCollection) {
                    GSFeatureCollection fc = (GSFeatureCollection) gsResponse;
                    for (GSFeature feature : fc.getFeatures()) {
                        // Only point features become markers; other geometries are skipped.
                        if (!(feature.getGeometry() instanceof GSPoint))
                            continue;

                        GSPoint gsPoint = (GSPoint) feature.getGeometry();

                        LatLng coordinate = new LatLng(gsPoint.getCoordinates().getLatitude(), gsPoint.getCoordinates().getLongitude());
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.alpha(1.0f);
                        markerOptions.position(coordinate);
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_small_blank));
                        markerOptions.anchor(0.5f, 1.0f);
                        markerOptions.zIndex(1.0f);

                        Marker annotation = googleMap.addMarker(markerOptions);
                        markers.add(annotation);
                    }
                }
            }

            @Override
            public void failure(NetworkError networkError) {
                // A failure adds no markers but still honours a pending reload.
                loading = false;
                if (reload) {
                    reload = false;
                    reloadMapDataPoints();
                }
            }
        });
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        // The chevron is shown only while taps are accepted.
        chevron.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }
}
