/*
 * One in-flight media download together with the completions waiting on it. TwilioDownloader
 * drives it from worker threads. Each event method copies the completion list under this object's
 * lock and posts the loop to the main thread. So handlers always run on the main looper, and
 * adding or removing a handler does not affect a delivery already posted. The length given to
 * onStart(int) is kept, so onProgress can report it and onStart() can catch up a handler added
 * later.
 */
package com.gartavex.gartavex.twilio.chat.impl;

import android.os.Handler;
import android.os.Looper;

import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.twilio.chat.IChatMediaCompletion;
import com.gartavex.gartavex.twilio.chat.IChatMessage;
import com.twilio.conversations.ConversationsClient;

import java.io.File;
import java.util.ArrayList;

class TwilioDownloaderRequest {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private final IChatMessage message;
    private final ConversationsClient client;
    private ArrayList<IChatMediaCompletion> completion;
    /**
     * Stays false until the transfer reports its content length. Until then, onStart() and
     * onProgress do nothing.
     */
    private boolean hasLength;
    private int length;

    TwilioDownloaderRequest(ConversationsClient client, IChatMessage message, IChatMediaCompletion completion) {
        this.client = client;
        this.message = message;
        this.completion = new ArrayList<>();
        this.completion.add(completion);
        this.hasLength = false;
        this.length = 0;
    }

    // syncronize on instance of this request
    synchronized void onStart(int length) {
        hasLength = true;
        this.length = length;
        // The copy is taken under the lock, so the posted loop sees the handlers present at the
        // moment of the event.
        ArrayList<IChatMediaCompletion> list = new ArrayList<>(completion);
        handler.post(() -> {
            for (IChatMediaCompletion completion : list) {
                completion.onStart(message, length);
            }
        });
    }

    synchronized void onStart() {
        // Before the length is known, a joining handler gets onStart from the worker's later
        // onStart(int) call. After that, every current handler, not just the new one, receives
        // onStart again.
        if (hasLength) {
            onStart(length);
        }
    }

    synchronized void onProgress(int amount) {
        if (hasLength) {
            ArrayList<IChatMediaCompletion> list = new ArrayList<>(completion);
            handler.post(() -> {
                for (IChatMediaCompletion completion : list) {
                    // Each progress event carries the bytes received so far and the length from
                    // onStart, for example 2048 of 10000.
                    completion.onProgress(message, amount, length);
                }
            });
        }
    }

    synchronized void onCompleted() {

        ArrayList<IChatMediaCompletion> list = new ArrayList<>(completion);
        handler.post(() -> {
            for (IChatMediaCompletion completion : list) {
                completion.onCompleted(message);
            }
        });
    }

    /**
     * file is the final file after the rename, not the temp file.
     */
    synchronized void onSuccess(File file) {
        ArrayList<IChatMediaCompletion> list = new ArrayList<>(completion);
        handler.post(() -> {
            for (IChatMediaCompletion completion : list) {
                completion.onSuccess(message, file);
            }
        });
    }

    synchronized void onError(NetworkError error) {
        ArrayList<IChatMediaCompletion> list = new ArrayList<>(completion);
        handler.post(() -> {
            for (IChatMediaCompletion completion : list) {
                completion.onError(message, error);
            }
        });
    }

    synchronized void addCompletionHandler(IChatMediaCompletion handler) {
        completion.add(handler);
    }

    synchronized boolean isCompletionHandlerArrayEmpty() {
        return completion.isEmpty();
    }

    synchronized void removeCompletionHandler(IChatMediaCompletion handler) {
        completion.remove(handler);
    }

    synchronized ConversationsClient getConversationsClient() {
        return client;
    }

    synchronized IChatMessage getMessage() {
        return message;
    }

    synchronized String getMediaSID() {
        return message.getMediaSID();
    }

    synchronized String getMimeType() {
        return message.getMimeType();
    }
}
