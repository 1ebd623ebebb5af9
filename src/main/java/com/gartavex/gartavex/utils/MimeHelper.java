/*
 * Finds the MIME type of a URI. Unless dontAssume() was called, a URI whose last path segment
 * contains a '.' gets no request: the callback runs at once and getMime stays null. Otherwise a
 * HEAD request on ThreadPool reads Content-Type and the final redirected URL, and the callback is
 * then posted to the main thread.
 */
package com.gartavex.gartavex.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

public class MimeHelper {

    private String uri;
    private String mime;
    private Handler handler;
    private Runnable callback;
    private boolean dontAssume;

    public MimeHelper(String uri) {
        this.uri = uri;
        mime = null;
        dontAssume = false;
    }

    public MimeHelper dontAssume() {
        dontAssume = true;
        return this;
    }

    /**
     * Clearing the callback stops the post only if it happens before resolveHeader reads the
     * field; a post that is already queued still runs.
     */
    public synchronized void cancel() {
        callback = null;
    }

    public synchronized void getType(Runnable callback) {
        try {
            if(!dontAssume) {
                URIComponents components = new URIComponents(uri);
                String filename = components.getPath().get(components.getPath().size() - 1);
                if (filename.contains(".")) {
                    callback.run();
                    return;
                }
            }

            this.callback = callback;
            this.handler = new Handler(Looper.getMainLooper());

            ThreadPool.shared.run(() -> {
                resolveHeader();
            });
        } catch (Throwable ignored) {
            // fall back to calling back right away rather than throwing
            callback.run();
        }
    }

    private void resolveHeader() {
        try {
            URL url = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("HEAD");

            connection.connect();
            int status = connection.getResponseCode();
            // A status outside 2xx leaves mime and uri unchanged, but the callback is still
            // posted, just as it is when the request throws.
            if (status >= 200 && status <= 299) {
                mime = connection.getContentType();

                // keep the final URL after any redirects
                uri = connection.getURL().toString();
            }
            connection.disconnect();

            Runnable callback = this.callback;
            if (callback != null) {
                handler.post(callback);
            }
        } catch (Throwable t) {
            Log.e("Gartavex", "Unable to resolve video header", t);
            Runnable callback = this.callback;
            if (callback != null) {
                handler.post(callback);
            }
        }

    }

    public synchronized String getMime() {
        return mime;
    }

    public synchronized String getUri() {
        return uri;
    }
}
