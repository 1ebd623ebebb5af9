/*
 * Fetches a GeoJSON polygon from a source string and publishes it, with busy set to true while the
 * request is in flight. Nothing loads by itself: loadPolygon must be called, because
 * runNetworkRequest does nothing.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.geojson.GeoJSON;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;

import org.json.JSONObject;

public class FilterCommuteViewModel extends AbstractViewModel {

    private MutableLiveData<GeoJSON> polygon;
    private MutableLiveData<Boolean> busy;

    public FilterCommuteViewModel() {
        super();
        polygon = new MutableLiveData<>();
        // busy gets no initial value, so it stays null until the first loadPolygon call with a
        // non-null source.
        busy = new MutableLiveData<>();
    }

    public void loadPolygon(String src) {
        if(src == null) {
            // A null source clears the polygon without a request and leaves busy unchanged.
            polygon.setValue(null);
            return;
        }

        busy.setValue(true);
        Network.shared.requestMapData(src, true, new Network.Callback() {
            @Override
            public void success(int status, Object data) {
                // busy is cleared before parsing, so it reads false even if the parse step throws.
                busy.setValue(false);
                GeoJSON geoJSON = GeoJSON.parse((JSONObject) data);
                polygon.setValue(geoJSON);
            }

            @Override
            public void failure(NetworkError error) {
                busy.setValue(false);
                handleError(error);
            }
        });
    }

    @Override
    public void runNetworkRequest() {}

    public MutableLiveData<GeoJSON> getPolygon() {
        return polygon;
    }

    public MutableLiveData<Boolean> getBusy() {
        return busy;
    }
}
