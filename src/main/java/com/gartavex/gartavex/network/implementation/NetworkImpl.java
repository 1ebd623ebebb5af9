/*
 * Queues API calls on a ThreadQueue and reports their results on the main thread. Each request
 * overload wraps its arguments in a NetworkRequest and enqueues it, and the queue turns it into a
 * Request entry. processRequest answers the entry from NetworkCache or from a connection, handling
 * not-modified replies, rate limiting and one token refresh after a 401. refreshToken lets only
 * one thread contact the server at a time, while the others wait on this object's monitor and
 * share its outcome. Failures reach callbacks as a NetworkError, with 499 where no HTTP status
 * applies.
 */
package com.gartavex.gartavex.network.implementation;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.authentication.GartavexAccountAuthenticator;
import com.gartavex.gartavex.network.Authentication;
import com.gartavex.gartavex.network.AuthenticationException;
import com.gartavex.gartavex.network.ConnectionException;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkConnectivity;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.network.NetworkUploadFile;
import com.gartavex.gartavex.network.NetworkUtils;
import com.gartavex.gartavex.network.OAuthTokenStore;
import com.gartavex.gartavex.network.UnauthenticatedException;
import com.gartavex.gartavex.twilio.chat.Chat;
import com.gartavex.gartavex.utils.Finish;
import com.gartavex.gartavex.utils.FirebaseKeyBuilder;
import com.gartavex.gartavex.utils.ThreadPool;
import com.gartavex.gartavex.utils.ThreadQueue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

//
// Queues network requests and asynchronously processes them
//

public class NetworkImpl implements Network {

    /**
     * Bound to the main looper, so every Request callback and the chat token update run on the UI
     * thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    private ThreadQueue<NetworkRequest, Request> queue
        = new ThreadQueue<NetworkRequest,Request>() {
        @Override
        protected void doOperation(Request object) {
            processRequest(object);
        }

        @Override
        protected Request createOrUpdateAwaiting(NetworkRequest object, ArrayList<Request> queue) {
            for (Request request : queue) {
                if (request.canMerge(object)) {
                    return null;
                }
            }
            return new Request(object);
        }
    };

    /**
     * waitingForRefresh is read and written only while holding this object's monitor and marks a
     * refresh in flight. refreshSuccessful holds the latest outcome, which threads that waited
     * return.
     */
    private boolean waitingForRefresh;
    private boolean refreshSuccessful;

    @Override
    public void flushCaches() {
        NetworkCache.shared.clearCache();
    }

    private void enqueue(NetworkRequest request) {
        queue.enqueue(request);
    }

    private synchronized void markRequestsClosed(Request obj) {
        // Used when the device reports no internet: every callback in the entry fails with 499
        // wrapping a ConnectionException, and no connection is opened.
        obj.failure(new NetworkError(null, 499, null, new ConnectionException()));
    }

    /**
     * Logs the entry's method, URI, body, status, response and elapsed seconds, then the app-level
     * stack of every caller merged into it. For example, a start 1,530 ms before stop logs 1.53.
     */
    private synchronized void debugRequest(Request request, long start, int responseCode,
                                           Object response) {

        RequestDebug rd = request.requests.get(0);
        NetworkRequest obj = rd.request;
        Log.d("Gartavex", "Network request " + obj.getMethod() + " " + obj.getURI());
        String body = obj.getBody();
        if (body != null) {
            Log.d("Gartavex", "           body " + body);
        }
        Log.d("Gartavex", "  response code " + responseCode);
        if (response != null) {
            Log.d("Gartavex", "       response " + response);
        }
        long stop = System.currentTimeMillis();
        Log.d("Gartavex", "   elapsed time " + ((stop - start) / 1000.0));

        Log.d("Gartavex", " called from:");
        String networkClassName = getClass().getName();

        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (RequestDebug request2 : request.requests) {
            if (first) {
                first = false;
            } else {
                sb.append("-------- and --------\n");
            }
            // State 0 skips frames until the first one from this class, state 1 covers this
            // class's own frames, and state 2 begins at the first frame after them. In state 2,
            // app frames are printed and each run of other frames becomes one "..." line; for
            // example, app A, android B, android C, app D prints A, ..., D.
            int state = 0;
            boolean skipping = false;
            for (int i = 0; i < request2.stackTrace.length; i++) {
                StackTraceElement e = request2.stackTrace[i];

                String className = e.getClassName();
                if (className.startsWith(networkClassName)) {
                    if (state == 0) {
                        state = 1;
                    }
                } else {
                    if (state == 1) {
                        state = 2;
                    }
                }
                if (state == 2) {
                    if (className.startsWith("com.gartavex.gartavex")) {
                        sb.append(e.toString());
                        sb.append('\n');
                        skipping = false;
                    } else {
                        if (!skipping) {
                            sb.append("...\n");
                            skipping = true;
                        }
                    }
                }
            }
        }
        Log.d("Gartavex", sb.toString());
    }

    private void processError(Request request, long start, HttpURLConnection connection,
                              int responseCode) throws IOException {
        // The server's error body is parsed as a JSON object and attached to the failure. Text
        // that is not an object, such as [1] or plain words, makes the cast or parse throw. The
        // catch then reports an IOException, for example "Error 500 received from server" for a
        // 500, with the raw text under "Response Text" in the error's extras.
        String results = NetworkUtils.loadResults(connection.getErrorStream());
        try {
            if (results != null) {
                JSONTokener tok = new JSONTokener(results);
                JSONObject obj = (JSONObject) tok.nextValue();
                request.failure(new NetworkError(connection, responseCode, obj, null));
            } else {
                request.failure(new NetworkError(connection, responseCode, null, null));

            }
        } catch (Throwable e) {
            String description = "Error " + responseCode + " received from server";
            IOException exception = new IOException(description, e);
            NetworkError error = new NetworkError(connection, responseCode, null, exception);
            FirebaseKeyBuilder builder = new FirebaseKeyBuilder();
            builder.put("Response Text", results);
            error.setExtras(builder);
            request.failure(error);
        }
    }

    @Override
    public void forceRefreshToken(final Finish<Boolean> finish) {
        // The refresh runs on the thread pool because it can block on the network or on another
        // refresh. finish is posted to the main thread, with false when no token is stored.
        ThreadPool.shared.run(() -> {
            String token = OAuthTokenStore.shared.getAuthToken();
            if (token == null) {
                handler.post(() -> finish.success(false));
                return;
            }
            boolean result = refreshToken(token);
            handler.post(() -> finish.success(result));
        });
    }

    /**
     * Returns whether a usable token exists after the call. Passing the token that just failed
     * lets a late caller notice that another thread already replaced it. If the stored token now
     * differs, ignoring case, it returns true at once without contacting the server; if none is
     * stored, it returns false.
     */
    private boolean refreshToken(String token) {
        if (token != null) {
            String latest = OAuthTokenStore.shared.getAuthToken();
            if (latest == null) {
                return false;
            }
            if (!token.equalsIgnoreCase(latest)) {
                return true;
            }
        }
        // The first thread sets waitingForRefresh and goes on to refresh. Later threads block in
        // wait() until notifyAll, then return the shared result.
        synchronized (this) {
            if (waitingForRefresh) {
                try {
                    wait();
                } catch (InterruptedException ignore) {
                }
                return refreshSuccessful;
            }
            waitingForRefresh = true;
        }
        Account account = OAuthTokenStore.shared.getAuthAccount();
        AccountManager am = AccountManager.get(MainApplication.getContext());
        try {
            String auth = OAuthTokenStore.shared.getAuthToken();
            String refreshToken = am.getUserData(account, GartavexAccountAuthenticator.REFRESH_TOKEN);
            JSONObject tokenResponse = Authentication.shared.refreshToken(auth, refreshToken);
            // A reply without both tokens is no refresh; empty tokens are not stored.
            if (tokenResponse == null || tokenResponse.optString("access_token").isEmpty()
                    || tokenResponse.optString("refresh_token").isEmpty()) {
                refreshSuccessful = false;
            } else {
                String access_token = tokenResponse.optString("access_token");
                String refresh_token = tokenResponse.optString("refresh_token");
                long expires_in = tokenResponse.optLong("expires_in");
                // expires_in is in seconds and is stored as an absolute time in milliseconds: 3600
                // gives now plus 3,600,000. A missing value reads as 0, so the token is stored as
                // expiring now.
                long expires = System.currentTimeMillis() + expires_in * 1000;
                // The new tokens go to the account first and then to OAuthTokenStore, which later
                // requests and the comparison above read.
                am.setAuthToken(account, GartavexAccountAuthenticator.TOKEN_TYPE, access_token);
                am.setUserData(account, GartavexAccountAuthenticator.REFRESH_TOKEN, refresh_token);
                am.setUserData(account, GartavexAccountAuthenticator.EXPIRE_KEY, Long.toString(expires));
                OAuthTokenStore.shared.setAuthToken(access_token, expires);
                handler.post(() -> Chat.shared.updateAuthenticationToken());
                refreshSuccessful = true;
            }
        } finally {
            // Waiters are released even when the refresh call throws. The exception then
            // propagates, and processRequest turns it into a 499 failure.
            synchronized (this) {
                waitingForRefresh = false;
                notifyAll();
            }
        }
        return refreshSuccessful;
    }

    private void processRequest(Request request) {
        long start = System.currentTimeMillis();

        // An entry with no requests has no one to answer, so nothing is done.
        if (request.requests.size() < 1) {
            return;
        }

        boolean tried = false;
        NetworkRequest obj = request.requests.get(0).request;
        if (!NetworkConnectivity.shared.hasInternet()) {
            markRequestsClosed(request);
            return;
        }
        try {
            // Each pass rereads the cache, the etag and the stored token, so a retry after a
            // refresh sends the new token.
            while (true) {
                String masterLink = obj.getURI();

                boolean canCacheObject = obj.canCacheResult();
                // A cache hit answers every merged caller with 200 without opening a connection.
                Object cached = NetworkCache.shared.cached(obj, canCacheObject);
                if (cached != null) {
                    request.success(masterLink, HttpURLConnection.HTTP_OK, cached);
                    return;
                }
                String etag = NetworkCache.shared.etagForRequest(masterLink);
                String token = OAuthTokenStore.shared.getAuthToken();

                // A null connection counts as unauthenticated, which the catch below reports as a
                // 499 failure.
                HttpURLConnection connection = obj.build(etag, token);
                if (connection == null) {
                    throw new UnauthenticatedException();
                }
                int responseCode = connection.getResponseCode();
                if ((responseCode >= 200) && (responseCode <= 299)) {
                    InputStream s = connection.getInputStream();
                    String results = NetworkUtils.loadResults(s);
                    // Callbacks receive what NetworkCache.store returns, not the raw response
                    // text.
                    Object result = NetworkCache.shared.store(obj, masterLink, results, connection);
                    request.success(obj.getURI(), responseCode, result);
                    return;
                }
                if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    // A 304 means the etag sent still matches, so the stored copy for this URI is
                    // returned with code 304.
                    Object cachedResult = NetworkCache.shared.returnCached(masterLink);
                    request.success(obj.getURI(), responseCode, cachedResult);
                    return;
                }
                if (responseCode == 429) {
                    // Rate limited: wait a second and retry
                    Thread.sleep(1000);
                    // Each 429 repeats the whole pass, including the cache check.
                    continue;
                }
                ///////////////////////////////////////////////
                //
                // Access token and refresh token business
                //
                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // tried allows one refresh per request. For example, 401, then a refresh, then
                    // a retry that gets 401 again fails with AuthenticationException, reported as
                    // 499.
                    if (tried) {
                        throw new AuthenticationException();
                    }
                    if (!refreshToken(token)) {
                        throw new AuthenticationException();
                    }
                    tried = true;
                    continue;
                }
                processError(request, start, connection, responseCode);
                return;
            }
        } catch (Throwable e) {
            // Every exception, including an interruption of the rate-limit sleep, becomes a 499
            // failure tagged with the request's method and URI.
            NetworkError error = new NetworkError(null, 499, null, e);
            FirebaseKeyBuilder builder = new FirebaseKeyBuilder();
            builder.put("method", obj.getMethod());
            builder.put("api", obj.getURI());
            error.setExtras(builder);
            request.failure(error);
        }
    }

    @Override
    public void request(String method, String path, boolean requireAuth,
                        boolean canCache, Callback callback) {
        enqueue(new GartavexRequest(method, path, requireAuth, canCache, callback));
    }

    @Override
    public void request(String method, String path, boolean requireAuth, boolean canCache, HashMap<String, String> params, Callback finish) {
        enqueue(new GartavexParamRequest(method, path, requireAuth, canCache, params, finish));
    }

    @Override
    public void request(String method, String path, boolean requireAuth,
                        JSONObject body, Callback callback) {
        // JSON and file requests are built with canCache set to false.
        enqueue(new GartavexJsonRequest(method, path, requireAuth, false, body, callback));
    }

    @Override
    public void request(String method, String path, boolean requireAuth,
                        List<NetworkUploadFile> files, Callback callback) {
        // Uploads send no extra form fields, so params is null.
        enqueue(new GartavexFileRequest(method, path, requireAuth, false, files, null, callback));
    }

    @Override
    public void requestWeather(double latitude, double longitude, Callback callback) {
        enqueue(new WeatherRequest(latitude, longitude, callback));
    }

    @Override
    public void requestData(String method, String path, boolean requireAuth, Callback callback) {
        enqueue(new MapRequest(method, path, requireAuth, callback));
    }

    @Override
    public void requestMapData(String method, String path, boolean authorized, Callback callback) {
        // authorized is ignored here and the request is always authorized.
        enqueue(new MapRequest(method, path, true, callback));
    }

    @Override
    public void requestMapData(String path, boolean authorized, Callback callback) {
        // Fixed to GET and, as in the overload above, always authorized.
        enqueue(new MapRequest("GET", path, true, callback));
    }


    /**
     * Pairs a request with the stack at the moment it is created, captured on the building thread,
     * so debugRequest can show where each caller came from.
     */
    private static class RequestDebug {
        private final NetworkRequest request;
        private final StackTraceElement stackTrace[];

        public RequestDebug(NetworkRequest request) {
            this.request = request;
            stackTrace = Thread.currentThread().getStackTrace();
        }
    }

    /**
     * One queue entry: the first request drives the HTTP call, and every request in the list
     * receives the outcome. getResource holds the URI only for GETs, since only GETs can merge.
     */
    private static class Request {
        private boolean canModify;
        private final ArrayList<RequestDebug> requests;
        private final String getResource;

        public Request(NetworkRequest obj) {
            requests = new ArrayList<>();
            requests.add(new RequestDebug(obj));
            if (obj.getMethod().equalsIgnoreCase("GET")) {
                getResource = obj.getURI();
            } else {
                getResource = null;
            }
        }

        /**
         * Merging needs canModify set, this entry to be a GET, and the new request to be a GET for
         * the same URI. The new request is then appended and shares this entry's result.
         */
        public synchronized boolean canMerge(NetworkRequest obj) {
            if (canModify && (getResource != null) && getResource.contentEquals(obj
                .getURI())) {
                if (obj.getMethod().equalsIgnoreCase("GET")) {
                    requests.add(new RequestDebug(obj));
                    return true;
                }
            }
            return false;
        }

        public synchronized void success(String api, int code, Object data) {
            // Clearing canModify before posting stops new requests merging into an entry whose
            // result is already fixed.
            canModify = false;
            handler.post(() -> {
                for (RequestDebug debug : requests) {
                    try {
                        // Callbacks run one at a time. A success callback that throws is logged
                        // and reported to Crashlytics, then receives failure with that exception,
                        // and the remaining callbacks still run.
                        debug.request.getCallback().success(code, data);
                    } catch (Throwable t) {
                        String obj = (data == null) ? "null" : data.toString();
                        Log.e("Gartavex", "API callback crashed unexpectedly");
                        Log.e("Gartavex", "  API: " + api);
                        Log.e("Gartavex", "  Success code: " + code);
                        Log.e("Gartavex", "  Data: " + obj);
                        Log.e("Gartavex", "  Exception", t);

                        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                        if (crashlytics != null) {
                            crashlytics.log("API callback crashed unexpectedly");
                            crashlytics.setCustomKey("api", api);
                            crashlytics.setCustomKey("success", code);
                            crashlytics.setCustomKey("obj", obj);
                            crashlytics.recordException(t);
                        }

                        NetworkError error = new NetworkError(t);
                        debug.request.getCallback().failure(error);
                    }
                }
            });
        }

        public synchronized void failure(NetworkError error) {
            canModify = false;
            handler.post(() -> {
                for (RequestDebug debug : requests) {
                    try {
                        // An exception from a failure callback is only logged, so it cannot stop
                        // the remaining callbacks.
                        debug.request.getCallback().failure(error);
                    } catch (Throwable t) {
                        Log.e("Gartavex", "Error in callback", t);
                    }
                }
            });
        }
    }

}
