package com.gartavex.gartavex.network;

import com.gartavex.gartavex.network.implementation.NetworkImpl;
import com.gartavex.gartavex.utils.Finish;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Abstract superclass for network encapsulation.  {@link Network#shared} has the concrete implementation.
 */
public interface Network {
    /**
     * Interface to send back data responses via network request
     */
    interface Callback {
        /**
         * Request succeeded.  Sends back the response code and decoded JSON {@link org.json.JSONObject} object.
         * @param result    Integer response from the server (usually HTTP 200)
         * @param object    Decoded JSON struct from the server (if it sent one).
         */
        void success(int result, Object object);

        /**
         * Request failed, unable to send the information back.
         * @param error Network error object encapsulating information about the network failure
         */
        void failure(NetworkError error);
    }

    /// Shared network object instance used to make requests
    Network shared = new NetworkImpl();

    /// flush all knows caches in the system
    void flushCaches();

    /**
     * Make a request to the server.
     * @param method            POST, GET or something else
     * @param path              Path spec to access relative to base server directory
     * @param requireAuth       Authorized request or no?
     * @param canCache          May the response be cached (and revalidated with its ETag)?
     * @param callback          Callback when the request finishes
     */
    void request(String method, String path, boolean requireAuth, boolean canCache, Callback callback);

    /**
     * Make a request to the server.
     * @param method            POST, GET or something else
     * @param path              Path spec to access relative to base server directory
     * @param requireAuth       Authorized request or no?
     * @param canCache          May the response be cached (and revalidated with its ETag)?
     * @param params            A list of key, value pairs to send with the network request
     * @param callback          Callback when the request finishes
     */
    void request(String method, String path, boolean requireAuth, boolean canCache, HashMap<String,String> params, Callback callback);

    /**
     * Make a request to the server where the response returns a chunk of data instead of a JSON structure.
     *
     * We make no assumptions on the type of request or the data result.  The network request simply
     * gets a raw block of data from the server and passes it to the callback.
     *
     * @param method            POST, GET or something else
     * @param path              Path spec to access relative to base server directory
     * @param requireAuth       Authorized request or no?
     * @param callback          Callback when the request finishes
     */
    void requestData(String method, String path, boolean requireAuth, Callback callback);

    /**
     * Make a mapbox request encapsulated inside a JSON packet and query string format.  We send queryDict to the APIServer at the given path
     * and it sends back the MapBox URL we should query.  Make another request to that mapbox URL and then return the response to the given callback.
     * @param method  Request method
     * @param path Path inside {@link com.gartavex.gartavex.network.implementation.APIServer} to access
     * @param authorized    An authorization token is required for this request
     * @param callback  Callback to notify when the request finishes.  We load the mapBoxAccessPoint from the result and request that
     *                  passing that response result into our own callback.  This keeps the mapbox URL opaque from the consumer of this method.
     */
    void requestMapData(String method, String path, boolean authorized, Callback callback);

    /**
     * Same as requestMapData except assumes it's a GET request with no query data attached
     */
    void requestMapData(String path, boolean authorized, Callback callback);

    /**
     * Make requests to the backend
     * @param method    GET, POST or something like that
     * @param path      Path to access
     * @param requireAuth   Is this authorized with the server
     * @param data      Data to send as POST
     * @param callback       Callback when the result comes in
     */
    void request(String method, String path, boolean requireAuth, JSONObject data, Callback callback);

    /**
     * Uploads the given files; see NetworkUtils.formatMultipartData for the body layout.
     */
    void request(String method, String path, boolean requireAuth, List<NetworkUploadFile> requestList, Callback callback);

    /**
     * Make a weather request
     * @param latitude     Latitude of weather request to make
     * @param longitude    Longitude of weather request to make
     * @param callback  Network callback to handle the request
     */
    void requestWeather(double latitude, double longitude, Callback callback);

    /**
     * Given the current forceRefreshToken, attempt to force an extended refresh of that token and
     * make sure that's up to date
     * @param finish Callback to pass back the result on whether the token is refreshed or not
     */
    void forceRefreshToken(Finish<Boolean> finish);

}
