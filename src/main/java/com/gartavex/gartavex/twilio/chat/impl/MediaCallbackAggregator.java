/*
 * Merges the callbacks of a send with several media files into one SendMediaCallback, delivered
 * through a main-looper Handler. Callers get one Listener per file from getListener. Each Listener
 * receives that file's upload events and its send result. State shared through the outer object
 * (hasStarted, the listeners list, and each listener's lastAmount, isDone, isComplete) is scanned
 * across all listeners. This fires startUpload on the first start, reports summed progress, calls
 * endUpload when every upload is done, and reports done or error when every send has returned. The
 * callback and owner sit in Mutable wrappers that are cleared on the owner's ON_DESTROY, so later
 * events are dropped.
 */
package com.gartavex.gartavex.twilio.chat.impl;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.twilio.chat.Chat;
import com.gartavex.gartavex.twilio.chat.ChatMediaCache;
import com.gartavex.gartavex.twilio.chat.IChatChannel;
import com.gartavex.gartavex.utils.Mutable;
import com.twilio.conversations.CallbackListener;
import com.twilio.conversations.MediaUploadListener;
import com.twilio.conversations.Message;
import com.twilio.util.ErrorInfo;

import java.io.File;
import java.util.ArrayList;

public class MediaCallbackAggregator {
    public class Listener implements MediaUploadListener, CallbackListener<Message> {

        final File media;
        /**
         * Latest byte count reported for this file. onProgress adds these across all listeners to
         * get overall progress.
         */
        private long lastAmount;
        /**
         * isDone marks the upload as finished. isComplete marks that the send result arrived,
         * either success or error.
         */
        boolean isDone = false;
        boolean isComplete = false;
        ErrorInfo error = null;

        public Listener(File media) {
            super();
            this.media = media;
        }

        @Override
        public void onStarted() {
            // Only the first listener to start triggers startUpload, and it reports the total
            // given to the constructor, not this file's size.
            if (!hasStarted) {
                hasStarted = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mutableCallback.getValue() != null) {
                            mutableCallback.getValue().startUpload((int) total);
                        }
                    }
                });
            }
        }

        @Override
        public void onProgress(long bytesSent) {
            lastAmount = bytesSent;
            long sendAmount = 0;
            for (Listener listener : listeners) {
                // Sums every listener's latest count. For example, files at 300 and 500 bytes give
                // 800.
                sendAmount += listener.lastAmount;
            }
            long finalSendAmount = sendAmount;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mutableCallback.getValue() != null) {
                        // The first argument is this file's byte count and the second is the sum
                        // over all files. Both are cast to int.
                        mutableCallback.getValue().progress((int) bytesSent, (int) finalSendAmount);
                    }
                }
            });
        }

        @Override
        public void onCompleted(String mediaSid) {
            isDone = true;
            ChatMediaCache.shared.mediaSIDUploaded(mediaSid, media);
            boolean done = true;
            for (Listener listener : listeners) {
                // endUpload is sent only when every listener registered so far has finished
                // uploading.
                if (!listener.isDone) {
                    done = false;
                    break;
                }
            }
            boolean finalDone = done;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    ChatMediaCache.shared.mediaSIDUploaded(mediaSid, media);
                    if (finalDone) {
                        if (mutableCallback.getValue() != null) {
                            mutableCallback.getValue().endUpload();
                        }
                    }
                }
            });
        }

        @Override
        public void onFailed(ErrorInfo errorInfo) {
            // Posted to the main thread as the other callbacks are.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mutableCallback.getValue() != null) {
                        mutableCallback.getValue().error();
                    }
                }
            });
        }

        @Override
        public void onSuccess(Message message) {
            isComplete = true;
            finish();
        }

        @Override
        public void onError(ErrorInfo error) {
            isComplete = true;
            this.error = error;
            finish();
        }

        private void finish() {
            // Returns early while any listener still awaits its send result, so only the call that
            // completes the set reports done or error.
            ErrorInfo error = null;
            for (Listener listener : listeners) {
                if (!listener.isComplete) {
                    return;
                }
                if (listener.error != null) {
                    error = listener.error; // the last error found is reported
                }
            }
            ErrorInfo e = error;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (e != null) {
                        if (mutableCallback.getValue() != null) {
                            mutableCallback.getValue().error();
                        }
                        ((ChatImpl) Chat.shared).handleError(new NetworkError(e));
                    } else {
                        if (mutableCallback.getValue() != null) {
                            mutableCallback.getValue().done();
                        }
                    }
                    if (mutableOwner.getValue() != null) {
                        // Detaching the observer after the final report means the lifecycle owner
                        // no longer holds this aggregator.
                        mutableOwner.getValue().getLifecycle().removeObserver(observer);
                    }
                }
            });
        }
    }

    /**
     * Every SendMediaCallback call from a Listener goes through this main-looper handler.
     * onException calls the callback directly on the caller's thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<Listener> listeners = new ArrayList<>();

    private boolean hasStarted = false;
    private final Mutable<IChatChannel.SendMediaCallback> mutableCallback;
    private final Mutable<LifecycleOwner> mutableOwner;
    private final LifecycleObserver observer;
    private final long total;
    private int amount;

    public MediaCallbackAggregator(IChatChannel.SendMediaCallback callback, LifecycleOwner owner, long total) {
        this.mutableCallback = new Mutable<>(callback);
        this.mutableOwner = new Mutable<>(owner);
        this.total = total;
        this.amount = 0;

        // On destroy, the callback and owner are cleared so that later upload events find null and
        // are dropped. The observer then removes itself.
        observer = new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            public void onDestroy(LifecycleOwner owner) {
                mutableOwner.setValue(null);
                mutableCallback.setValue(null);
                owner.getLifecycle().removeObserver(this);
            }
        };
        owner.getLifecycle().addObserver(observer);
    }

    /**
     * Reports an error, detaches the observer, and passes the exception to ChatImpl's handleError.
     * All of this happens synchronously on the calling thread.
     */
    public void onException(Exception e) {
        if (mutableCallback.getValue() != null) {
            mutableCallback.getValue().error();
        }
        if (mutableOwner.getValue() != null) {
            mutableOwner.getValue().getLifecycle().removeObserver(observer);
        }
        ((ChatImpl) Chat.shared).handleError(new NetworkError(e));
    }

    /**
     * The completion checks see only listeners registered so far, so every file's listener should
     * be created before any upload or send begins.
     */
    public Listener getListener(File media) {
        Listener listener = new Listener(media);
        listeners.add(listener);
        return listener;
    }
}
