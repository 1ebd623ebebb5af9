// Stand-in for Google Maps (play-services-maps): the map is drawn by Google Play services, a host
// program these machines lack. Holds only the members the app calls; keeps state, draws nothing.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

/** Keeps the markers, polygons and camera; a tap on the view fires the marker and polygon listeners. */
public final class GoogleMap {
    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    private static final int TAP_RADIUS = 24;
    private final View view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private float minZoom = 0;
    private LatLngBounds cameraBounds;
    private Marker infoWindowMarker;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowCloseListener infoWindowCloseListener;
    private OnPolygonClickListener polygonClickListener;

    GoogleMap(View view) {
        this.view = view;
    }

    int width() {
        return view.getWidth();
    }

    int height() {
        return view.getHeight();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(this, options);
        polygons.add(polygon);
        return polygon;
    }

    /** Called by Marker.remove and Polygon.remove. */
    public void remove(Object shape) {
        markers.remove(shape);
        polygons.remove(shape);
        if (shape == infoWindowMarker) {
            infoWindowMarker = null;
        }
    }

    public void clear() {
        markers.clear();
        polygons.clear();
        infoWindowMarker = null;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.move.apply(this);
        float zoom = Math.max(minZoom, next.zoom);
        LatLng target = next.target;
        if (cameraBounds != null && !cameraBounds.contains(target)) {
            target = new LatLng(Math.max(cameraBounds.southwest.latitude, Math.min(cameraBounds.northeast.latitude, target.latitude)),
                    Math.max(cameraBounds.southwest.longitude, Math.min(cameraBounds.northeast.longitude, target.longitude)));
        }
        camera = new CameraPosition(target, zoom, next.tilt, next.bearing);
        if (cameraIdleListener != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            });
        }
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps at once through moveCamera, whereas the real map moves the camera over an
        // animation and reports idle only when the animation ends.
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        // Each Projection here reads the current camera whenever it converts, while the real one
        // is a snapshot that keeps the camera as it was when obtained.
        return new Projection(this);
    }

    public void setMinZoomPreference(float minZoomPreference) {
        minZoom = minZoomPreference;
    }

    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        cameraBounds = bounds;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        infoWindowCloseListener = listener;
    }

    public void setOnPolygonClickListener(OnPolygonClickListener listener) {
        polygonClickListener = listener;
    }

    /** Called by Marker.showInfoWindow and hideInfoWindow. */
    public void setInfoWindow(Marker marker) {
        Marker closed = infoWindowMarker;
        infoWindowMarker = marker;
        if (closed != null && closed != marker && infoWindowCloseListener != null) {
            infoWindowCloseListener.onInfoWindowClose(closed);
        }
    }

    public boolean isInfoWindowShown(Marker marker) {
        return marker == infoWindowMarker;
    }

    /** The topmost visible marker within reach of the point, else the topmost clickable polygon around it. */
    boolean tap(Point point) {
        Projection projection = getProjection();
        Marker hit = null;
        for (Marker marker : markers) {
            Point p = projection.toScreenLocation(marker.getPosition());
            // A hit is any marker whose position lies within TAP_RADIUS pixels; the real map tests
            // the marker's icon area, with its anchor, instead.
            if (marker.isVisible() && Math.hypot(p.x - point.x, p.y - point.y) <= TAP_RADIUS
                    && (hit == null || marker.getZIndex() >= hit.getZIndex())) {
                hit = marker;
            }
        }
        if (hit != null) {
            // As on the real map: the info window shown closes first, then the click listener runs.
            setInfoWindow(null);
            if (markerClickListener == null || !markerClickListener.onMarkerClick(hit)) {
                // When the listener is absent or returns false, only the info window opens; the
                // real map's default also moves the camera to the marker.
                hit.showInfoWindow();
            }
            return true;
        }
        setInfoWindow(null);
        LatLng location = projection.fromScreenLocation(point);
        Polygon polygonHit = null;
        for (Polygon polygon : polygons) {
            if (polygon.isClickable() && polygon.contains(location) && (polygonHit == null || polygon.getZIndex() >= polygonHit.getZIndex())) {
                polygonHit = polygon;
            }
        }
        if (polygonHit != null && polygonClickListener != null) {
            polygonClickListener.onPolygonClick(polygonHit);
            return true;
        }
        return false;
    }
}
