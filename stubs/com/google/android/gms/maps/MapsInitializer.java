// Stand-in for Google Maps (play-services-maps): the map is drawn by Google Play services, a host
// program these machines lack. Holds only the members the app calls; keeps state, draws nothing.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public enum Renderer { LATEST, LEGACY }

    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context, Renderer preferredRenderer, OnMapsSdkInitializedCallback callback) {
        if (callback != null) {
            // Always the preferred renderer; the library may report another.
            callback.onMapsSdkInitialized(preferredRenderer);
        }
        return 0;
    }
}
