// Stand-in for Google Maps (play-services-maps): the map is drawn by Google Play services, a host
// program these machines lack. Holds only the members the app calls; keeps state, draws nothing.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private static int count;
    private final String id = "m" + count++;
    private final GoogleMap map;
    private LatLng position;
    private BitmapDescriptor icon;
    private final String title;
    private final float zIndex;
    private boolean visible = true;
    private Object tag;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        icon = options.icon;
        title = options.title;
        zIndex = options.zIndex;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public float getZIndex() {
        return zIndex;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
        icon = iconDescriptor;
    }

    public void showInfoWindow() {
        map.setInfoWindow(this);
    }

    public void hideInfoWindow() {
        if (map.isInfoWindowShown(this)) {
            map.setInfoWindow(null);
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public void remove() {
        visible = false;
        map.remove(this);
    }
}
