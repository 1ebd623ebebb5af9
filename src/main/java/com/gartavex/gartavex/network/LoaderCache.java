package com.gartavex.gartavex.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.authtokens.Secrets;
import com.gartavex.gartavex.utils.CacheTable;
import com.gartavex.gartavex.utils.ThreadPool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Universal Network/Cache/Callback Loader abstraction
 * @param <T> Type the network loader caches
 */
public abstract class LoaderCache<T> {

    /**
     * Callback interface for caught objects
     * @param <T> Type the object loads
     */
    public interface Callback<T> {
        void result(String path, T result);
    }

    /**
     * Only loadObject writes to the table, after a successful parse, and all access holds this
     * object's lock, so failed loads are never remembered and are retried on the next request.
     */
    private CacheTable<String,T> cache = new CacheTable<>();
    /**
     * Requests waiting on each URL; a key is present exactly while a load for that URL is in
     * flight, so later callers join the list instead of starting a second download.
     */
    private final HashMap< String,ArrayList<Request> > requests = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * One waiting caller; the same observer may appear many times, once per request it made.
     */
    private class Request {
        /// Callback for completed loads
        Callback<T> callback;

        /// Object waiting for the completed load; used to unregister its callbacks
        Object observer;
    }

    protected LoaderCache() {}

    public abstract T createFromInputStream(InputStream inputStream) throws IOException;

    /**
     * Load the actual data from the memory cache, the file cache or the network.
     * @param urlStr URL from which to load
     * @return the encoded object or null if it failed to load or could not be found
     */
    private T loadObject(String urlStr) {
        try {
            if (urlStr.endsWith("m3u8")) {
                Log.d("Gartavex", "video");
            }

            // Check the network cache first for previously downloaded media
            synchronized (this) {
                // Memory hit returns without touching disk or network; the lock is held only for
                // the lookup, so two threads can still race past here and both load the same URL.
                T result = cache.get(urlStr);
                if (result != null) {
                    return result;
                }
            }

            // Convert URL to an MD5 path for the local cache filename
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The cache filename is the MD5 of the URL, written as 32 uppercase hex digits plus
            // ".cache", so any URL gives a fixed-length name safe for the file system.
            byte[] md5hash = md.digest(urlStr.getBytes(StandardCharsets.UTF_8));

            StringBuilder builder = new StringBuilder();
            for (byte b : md5hash)
                builder.append(toHex(b >> 4)).append(toHex(b));

            String filename = builder.append(".cache").toString();

            // Work out where this file is on disk and read it from there
            File directory = MainApplication.getContext().getCacheDir();
            File file = new File(directory, filename);
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);

                try {
                    // A file that fails to parse falls through to a network download, which then
                    // overwrites it with fresh data.
                    return createFromInputStream(fis);
                }
                catch (Exception ex) {
                    // Could not read the cached file, download from the network below
                }
                finally {
                    fis.close();
                }
            }

            // Download the file via HTTP now
            byte[] networkData = loadNetworkData(urlStr);
            if (networkData == null) {
                return null;
            }

            // Parse the downloaded data
            T result;

            // The data is parsed before it is written to disk, so a download that fails to parse
            // is never saved to the file cache.
            ByteArrayInputStream fis = new ByteArrayInputStream(networkData);
            try {
                result = createFromInputStream(fis);
            }
            catch (Exception exception) {
                return null;
            }
            finally {
                fis.close();
            }

            // Now save the file to disk for future use
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(networkData);
            fos.close();

            synchronized (this) {
                cache.put(urlStr, result);
            }

            return result;
        }
        catch (Exception ax) {
            // Every failure, including hashing, file and network errors, comes back as null;
            // callers cannot tell a missing image from a broken one.
            return null;
        }
    }

    /**
     * Take a value from 0-15 and convert it to a hex character.
     * @param value Low 4 bits of this value will be converted
     * @return character 0-9 or A-F
     */
    private static char toHex(int value) {
        // Masking keeps only the low four bits, so a negative byte shifted right still maps into
        // 0-15; for example 0xAB gives 'A' from the high half and 'B' from the low half.
        value = value & 15;
        if (value >= 0 && value <= 9)
            return (char)('0' + value);
        else
            return (char)('A' + value - 10);
    }

    /**
     * Unregister the given observer from all future callbacks from prior requests
     * @param observer Observer object to remove
     */
    public synchronized void removeObserver(Object observer) {
        // Only waiting callers are removed; a load already running still finishes and fills the
        // cache.
        for (Map.Entry< String, ArrayList<Request> > entry : requests.entrySet()) {
            Iterator it = entry.getValue().iterator();
            while (it.hasNext()) {
                Request request = (Request)it.next();

                if (request.observer == observer)
                    it.remove();
            }
        }
    }

    /**
     * Return the value if it's loaded, without ever involving the network.
     * @param path path to load
     * @return the cached object or null
     */
    public synchronized T requestCached(String path) {
        // Checks memory only; a value that exists just in the file cache returns null here.
        return cache.get(path);
    }

    /**
     * Request the given path loaded.
     * @param path URL to load
     */
    public void request(final String path, Object observer, Callback<T> callback) {
        // General rule: synchronize when a variable or set of variables can be accessed by multiple
        // threads AND any of the threads can also write to the variable
        synchronized(this) {
            final Request request = new Request();
            request.callback = callback;
            request.observer = observer;

            // If a load is already in flight for this path, just queue the callback; the running
            // load notifies everyone in the list.
            ArrayList<Request> list = requests.get(path);
            if (list != null) {
                list.add(request);
                return;
            }

            list = new ArrayList<>();
            list.add(request);
            requests.put(path, list);
        }

        // The first requester starts the load; the lock is released before the work so other
        // callers can queue meanwhile.
        ThreadPool.shared.run(new Runnable() {
            @Override
            public void run() {
                // Load the object
                T value = null;

                try {
                    value = loadObject(path);
                }
                catch (Throwable ex) {
                    ex.printStackTrace();
                }

                final T loadedObject = value;

                // Grab the list of requester to notify
                ArrayList<Request> observers;
                // The list is taken and removed under the lock, so a request arriving after this
                // point starts a new load rather than joining one that has already finished.
                synchronized (LoaderCache.this) {
                    observers = requests.get(path);
                    requests.remove(path);
                }

                // Notify the observers on the main thread
                // Callbacks always run on the main thread, even when the result is null.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (observers != null)
                            for (Request request : observers) {
                                request.callback.result(path, loadedObject);
                            }
                    }
                });
            }
        });
    }

    /**
     * Load the given network data, with no caching involved
     * @param urlText URL to access
     * @return file contents, or null on error
     */
    private byte[] loadNetworkData(String urlText) throws IOException {
        URL url = new URL(urlText);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setUseCaches(true);
        // Both timeouts are 180000 ms, that is three minutes each.
        conn.setConnectTimeout(180000);
        conn.setReadTimeout(180000);
        conn.setDoOutput(false);
        conn.setDoInput(true);

        String companyID = Secrets.shared().getCompanyID();
        if (companyID != null) {
            // The header is sent only when a company ID is known.
            conn.setRequestProperty("Company-Id", companyID);
        }

        int responseCode = conn.getResponseCode();
        if (responseCode >= 200 && responseCode <= 299) {
            InputStream is = null;

            try {
                ByteArrayOutputStream bao = new ByteArrayOutputStream();

                is = conn.getInputStream();

                byte[] buffer = new byte[1024];
                int amount;
                // Reading stops at the first read that returns zero or end of stream.
                while ((amount = is.read(buffer)) > 0) {
                    bao.write(buffer, 0, amount);
                }

                return bao.toByteArray();
            }
            finally {
                if (is != null)
                    is.close();

                conn.disconnect();
            }
        }
        else {
            // Error occurred during the image download
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            // Any status outside 2xx is reported to Crashlytics with the URL and code, then
            // returns null.
            if (crashlytics != null) {
                crashlytics.log("Image URL could not be loaded.");
                crashlytics.setCustomKey("imageURL", urlText);
                crashlytics.setCustomKey("responseCode", responseCode);
                crashlytics.recordException(new RuntimeException("Image URL could not be loaded."));
            }

            Log.d("Gartavex", "Image at " + urlText + " not found; error " + responseCode);
            conn.disconnect();
            return null;
        }
    }
}
