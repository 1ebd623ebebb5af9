/*
 * A lite-mode map that frames either one position at a fixed zoom or two positions together. The
 * GoogleMap arrives asynchronously; when it does, it is stored, handed to the registered callback,
 * and the camera is placed by reloadMap. setMap records positions and zoom and calls reloadMap
 * too, which waits until both the map and toCoord exist, so the two can come in either order.
 * setCallback replays an already ready map, so a late listener still receives it.
 */
package com.gartavex.gartavex.view.onboarding;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.gartavex.gartavex.data.geojson.GSPosition;
import com.gartavex.gartavex.utils.Finish;

public class OnboardingMapView extends MapView {

    private static final float EPSILON = 0.00001f;

    private GSPosition fromCoord;
    private GSPosition toCoord;
    private float zoom;
    private GoogleMap googleMap;
    private Handler handler = new Handler(Looper.getMainLooper());

    private float density;

    public OnboardingMapView(Context context) {
        // Only this constructor passes the lite-mode options; the attribute constructors take
        // their settings from XML.
        super(context, getOptions());
        commonInit();
    }

    public OnboardingMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public OnboardingMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    /**
     * Static because Java allows no instance method calls while the arguments to super are still
     * being built.
     */
    private static GoogleMapOptions getOptions() {
        GoogleMapOptions options = new GoogleMapOptions();
        options.liteMode(true);
        options.useViewLifecycleInFragment(true);
        options.mapToolbarEnabled(false);
        return options;
    }

    private void commonInit() {
        density = getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

        this.setClickable(false);

        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap value) {
                googleMap = value;
                if (callback != null) {
                    callback.success(value);
                }
                // Runs after the callback, because positions may have been set before the map was
                // ready.
                reloadMap();
            }
        });
    }

    public void setMap(GSPosition fromCoord, GSPosition toCoord, float zoom) {
        this.fromCoord = fromCoord;
        this.toCoord = toCoord;
        this.zoom = zoom;
        reloadMap();
    }

    /**
     * A single listener: setting a new one replaces the old, and null detaches it.
     */
    private Finish<GoogleMap> callback;

    public Finish<GoogleMap> getCallback() {
        return callback;
    }

    public void setCallback(Finish<GoogleMap> callback) {
        this.callback = callback;
        if (googleMap != null && callback != null) {
            callback.success(googleMap);
        }
    }

    /**
     * Web Mercator world pixel coordinates with 256 px tiles, where the world is 256 * 2^zoom
     * wide: latitude 0, longitude 0 at zoom 0 gives (128, 128).
     */
    private PointF pixel(double latitude, double longitude, double zoomLevel) {
        double s = Math.pow(2, zoomLevel) * 256;
        double x = (longitude + 180) / 360 * s;
        double sinLatitude = Math.sin(latitude * Math.PI / 180);
        double y = (0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI)) * s;
        return new PointF((float)x, (float)y);
    }

    private CameraPosition buildFromBoundingBox(GSPosition a, GSPosition b) {
        double minLat;
        double maxLat;
        if (a.getLatitude() < b.getLatitude()) {
            minLat = a.getLatitude();
            maxLat = b.getLatitude();
        } else {
            minLat = b.getLatitude();
            maxLat = a.getLatitude();
        }
        double minLon;
        double maxLon;
        if (a.getLongitude() < b.getLongitude()) {
            minLon = a.getLongitude();
            maxLon = b.getLongitude();
        } else {
            minLon = b.getLongitude();
            maxLon = a.getLongitude();
        }
        // The centre is the midpoint in degrees, not in projected pixels.
        double cLat = (minLat + maxLat) / 2;
        double cLon = (minLon + maxLon) / 2;

        // Pixel spans at zoom 0 are compared with the view size in dp; each loop pass doubles
        // them, which equals one zoom level.
        PointF p1 = pixel(minLat, minLon, 0);
        PointF p2 = pixel(maxLat, maxLon, 0);
        float spanX = Math.abs(p2.x - p1.x);
        float spanY = Math.abs(p2.y - p1.y);
        float sx = this.getWidth() / density;
        float sy = this.getHeight() / density;
        // The loop ends with z as the highest zoom at which the box still fits, capped at 14. For
        // example, a 10 dp span in a 300 dp view fits up to zoom 4 (160 dp), so z = 4. z stays -1
        // when the box does not fit even at zoom 0, including before layout, when width and height
        // are 0.
        int z = -1;
        while (spanX < sx && spanY < sy && z < 14) {
            ++z;
            spanX *= 2;
            spanY *= 2;
        }

        CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.zoom(z);
        builder.target(new LatLng(cLat, cLon));
        return builder.build();
    }

    /**
     * Does nothing until the map is ready and toCoord is set. With only toCoord the camera centres
     * on it at the stored zoom; with both positions the camera frames their bounding box.
     */
    private void reloadMap() {
        if (googleMap != null && toCoord != null) {
            LatLng target = new LatLng(toCoord.getLatitude(), toCoord.getLongitude());
            if (fromCoord == null) {
                CameraPosition.Builder builder = new CameraPosition.Builder();
                builder.zoom(zoom);
                builder.target(target);
                CameraPosition cameraPosition = builder.build();
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            } else {
                CameraPosition cameraPosition = buildFromBoundingBox(fromCoord, toCoord);
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }
}
