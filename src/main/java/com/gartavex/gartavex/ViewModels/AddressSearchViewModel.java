/*
 * Runs address autocomplete lookups against the map-data endpoint and publishes the matches as an
 * array of Result. Only one request runs at a time. While one is in flight, search calls are
 * coalesced so that only the latest value is sent once the current request finishes, whether it
 * succeeded or failed.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.utils.JSONUtils;
import com.gartavex.gartavex.utils.URLParser;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressSearchViewModel extends AbstractViewModel {
    /**
     * One autocomplete match: the text read from the description key and the id read from
     * place_id, both through JSONUtils.getStringWithNull.
     */
    public static class Result {
        private String name;
        private String placeID;

        public String getName() {
            return name;
        }

        public String getPlaceID() {
            return placeID;
        }

        private Result(JSONObject json) {
            name = JSONUtils.getStringWithNull(json, "description");
            placeID = JSONUtils.getStringWithNull(json, "place_id");
        }
    }
    private MutableLiveData<Result[]> searchResultData;
    private boolean inSearch;
    private String requestSearch;

    public AddressSearchViewModel() {
        searchResultData = new MutableLiveData<>();
        searchResultData.setValue(null);
    }

    public MutableLiveData<Result[]> getSearchResultData() {
        return searchResultData;
    }

    public void search(String value) {
        // Each later call overwrites requestSearch, so typing "a", "ab", "abc" during one request
        // leaves only "abc" queued. This check comes before the empty test, so an empty value
        // typed mid-request is queued too.
        if(inSearch) {
            requestSearch = value;
            return;
        }

        // Empty or null input clears the list locally without a request.
        if(value == null || value.length() == 0) {
            searchResultData.setValue(new Result[0]);
            return;
        }

        inSearch = true;

        String url = "place/autocomplete?input=" + URLParser.urlEncode(value) + "&type=address";
        Network.shared.requestMapData("GET", url, true, new Network.Callback() {
            @Override
            public void success(int responseCode, Object data) {
                JSONObject json = (JSONObject)data;
                JSONArray jArray = json.optJSONArray("data");

                // A response without a data array is published as zero matches.
                if(jArray == null)
                    searchResultData.setValue(new Result[0]);
                else {
                    Result[] results = new Result[jArray.length()];

                    for(int intAt = 0; intAt < jArray.length(); intAt++)
                        results[intAt] = new Result(jArray.optJSONObject(intAt));

                    searchResultData.setValue(results);
                }

                // inSearch must be cleared before the queued value is searched, or that call would
                // just queue itself again.
                inSearch = false;
                if(requestSearch != null) {
                    search(requestSearch);
                    requestSearch = null;
                }
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);

                inSearch = false;
                if(requestSearch != null) {
                    search(requestSearch);
                    requestSearch = null;
                }
            }
        });
    }

    /**
     * Left empty, so the retries handleError schedules for connection errors re-run nothing; only
     * a new search call reissues a lookup.
     */
    @Override
    public void runNetworkRequest() {

    }
}
