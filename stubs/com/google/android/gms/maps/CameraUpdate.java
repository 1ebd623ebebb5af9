// Stand-in for Google Maps (play-services-maps): the map is drawn by Google Play services, a host
// program these machines lack. Holds only the members the app calls; keeps state, draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        CameraPosition apply(GoogleMap map);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
