/*
 * A singleton that downloads a media message's attachment into ChatMediaCache. Concurrent loads of
 * the same message share one TwilioDownloaderRequest, which relays events to every registered
 * completion. loadMedia joins or creates a request. The request then asks the ConversationsClient
 * for a temporary URL for the media SID and, on the ThreadPool, streams that URL over HTTPS into a
 * temp file that is renamed to the final file. Success and failure both remove the request from
 * requestMap, so a later loadMedia starts a fresh download.
 */
package com.gartavex.gartavex.twilio.chat.impl;

import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.twilio.chat.ChatMediaCache;
import com.gartavex.gartavex.twilio.chat.IChatMediaCompletion;
import com.gartavex.gartavex.twilio.chat.IChatMessage;
import com.gartavex.gartavex.utils.ThreadPool;
import com.twilio.conversations.CallbackListener;
import com.twilio.conversations.ConversationsClient;
import com.twilio.util.ErrorInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class TwilioDownloader {
    public static final TwilioDownloader shared = new TwilioDownloader();

    /**
     * Guarded by this object's lock. Both loadMedia and the removal after each download
     * synchronize on it.
     */
    private HashMap<String, TwilioDownloaderRequest> requestMap = new HashMap<>();

    private TwilioDownloader() {
    }

    /* load media  */
    public synchronized void loadMedia(ConversationsClient client, IChatMessage message, IChatMediaCompletion completion) {
        // Type 0 is text, which has no attachment to fetch.
        if (message.getType() == 0) {
            throw new IllegalStateException("Message is not a media type");
        }

        TwilioDownloaderRequest request = requestMap.get(message.getMessageSID());
        if (request != null) {
            synchronized (request) { // lock request
                request.addCompletionHandler(completion);
                // A late joiner is caught up here. If the length is already known, onStart is sent
                // again to all current handlers. Otherwise everyone hears onStart when the
                // transfer reports it.
                request.onStart();
            }

        } else {
            request = new TwilioDownloaderRequest(client, message, completion);
            requestMap.put(message.getMessageSID(), request);
            startRequest(request);
        }
    }

    public synchronized void cancelLoadMedia(IChatMediaCompletion completion) {
        Collection<TwilioDownloaderRequest> list = requestMap.values();
        for (TwilioDownloaderRequest request : list) {
            // Removing a handler stops its future events but does not stop the download, even if
            // no handlers are left.
            request.removeCompletionHandler(completion); // should be thread safe
        }
    }

    private synchronized void startRequest(TwilioDownloaderRequest request) {
        // Skips starting a request that has no handlers. Such a request still stays in requestMap.
        if (request.isCompletionHandlerArrayEmpty()) {
            return;
        }

        ThreadPool.shared.run(() -> {
            downloadMedia(request);
        });
    }

    private void downloadMedia(TwilioDownloaderRequest request) {
        ArrayList<String> mediaSIDs = new ArrayList<>();
        mediaSIDs.add(request.getMediaSID());

        // The returned map is keyed by media SID. If the SID is missing, the URL is null, new URL
        // throws, and the failure path reports the error.
        request.getConversationsClient().getTemporaryContentUrlsForMediaSids(mediaSIDs, new CallbackListener<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> stringStringMap) {
                String url = stringStringMap.get(request.getMediaSID());
                // Moves the blocking HTTP transfer off the thread that delivers this callback and
                // onto the pool.
                ThreadPool.shared.run(() -> downloadMedia(request, url));
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                downloadMediaFailed(request, new IOException(String.valueOf(errorInfo)));
            }
        });
    }

    private void downloadMedia(TwilioDownloaderRequest request, String url) {
        String mediaSID = null;
        File tempFile = null;
        File realFile = null;
        FileOutputStream fileOutputStream = null;

        try {
            URL furl = new URL(url);
            mediaSID = request.getMediaSID();
            HttpsURLConnection c = (HttpsURLConnection) furl.openConnection();
            c.setRequestMethod("GET");
            c.setUseCaches(false);
            // Both timeouts are 3 × 60000 = 180000 ms, which is three minutes.
            c.setConnectTimeout(3 * 60000);
            c.setReadTimeout(3 * 60000);

            int response = c.getResponseCode();

            // Any status below 200 or at least 299 is thrown as an IOException, so the catch block
            // reports it through the failure path.
            if (response < 200 || response >= 299) {
                throw new IOException("Error " + response);
            }

            // This is -1 when the server sends no Content-Length. onStart still receives that
            // value, and no progress is reported because of the length > 0 check below.
            long length = c.getContentLength();
            request.onStart((int) length);

            InputStream input = c.getInputStream();
            BufferedInputStream inputReader = new BufferedInputStream(input);

            // The body goes to a temp file first, so the final file appears only after the whole
            // transfer has succeeded.
            tempFile = ChatMediaCache.shared.createTempFile(mediaSID);
            realFile = ChatMediaCache.shared.createNewFile(mediaSID, request.getMimeType());

            fileOutputStream = new FileOutputStream(tempFile);

            byte[] buffer = new byte[1024];
            int len, total = 0;

            while ((len = inputReader.read(buffer)) >= 0) {
                // Receives data
                fileOutputStream.write(buffer, 0, len);
                total += len;

                // total is cumulative, for example 1024 and then 2048 for two full buffers.
                if (length > 0) {
                    request.onProgress(total);
                }
            }

            fileOutputStream.close();
            inputReader.close();

            // onCompleted fires before the rename. onSuccess follows with the final file.
            request.onCompleted();

            // An old file at the final path is deleted first, so the rename can put the new file
            // there.
            if (realFile.exists()) {
                realFile.delete();
            }
            tempFile.renameTo(realFile);

            request.onSuccess(realFile);

            synchronized (this) {
                // requests are keyed by message SID
                requestMap.remove(request.getMessage().getMessageSID());
            }

        } catch (Throwable e) {
            // On any Throwable, the stream is closed and the partial temp file deleted before the
            // error is reported.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e2) {
                    // suppress
                }
            }
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }

            downloadMediaFailed(request, e);
        }
    }

    /**
     * Shared failure path for URL lookup errors and transfer errors. It notifies every handler and
     * drops the request.
     */
    private void downloadMediaFailed(TwilioDownloaderRequest request, Throwable e) {
        NetworkError error = new NetworkError(e);
        request.onError(error);

        synchronized (this) {
            requestMap.remove(request.getMessage().getMessageSID());
        }
    }
}
