// Stand-in for Google Maps (play-services-maps): the map is drawn by Google Play services, a host
// program these machines lack. Holds only the members the app calls; keeps state, draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate(map -> cameraPosition);
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(map -> new CameraPosition(latLng, map.getCameraPosition().zoom,
                map.getCameraPosition().tilt, map.getCameraPosition().bearing));
    }

    /** Centres the bounds and picks the largest zoom at which they fit the view less the padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(map -> {
            double x0 = Projection.worldX(bounds.southwest.longitude), x1 = Projection.worldX(bounds.northeast.longitude);
            double y0 = Projection.worldY(bounds.northeast.latitude), y1 = Projection.worldY(bounds.southwest.latitude);
            if (x1 < x0) {
                x1 += 1;
            }
            // A view not yet laid out counts as one pixel here; the library throws for a map of
            // size zero.
            int width = Math.max(1, map.width() - 2 * padding), height = Math.max(1, map.height() - 2 * padding);
            double scale = Math.min(width / Math.max(x1 - x0, 1e-9), height / Math.max(y1 - y0, 1e-9));
            float zoom = (float) Math.max(0, Math.min(21, Math.log(scale / Projection.TILE) / Math.log(2)));
            LatLng center = new LatLng(Projection.latitude((y0 + y1) / 2), Projection.longitude((x0 + x1) / 2));
            return new CameraPosition(center, zoom, 0, 0);
        });
    }
}
