/*
 * Keeps Runnables per LifecycleOwner and, on run(), posts each of them to the main thread. The
 * first observe call for an owner adds one shared lifecycle observer to it. On ON_DESTROY that
 * observer drops the owner's callbacks and unregisters itself, so destroyed owners stop receiving
 * calls without an explicit removal. All access to the map goes through this object's monitor.
 */
package com.gartavex.gartavex.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LiveCallback {

    private HashMap<LifecycleOwner, ArrayList<Runnable>> map;
    private Handler handler;

    public LiveCallback() {
        map = new HashMap<>();
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * A Runnable added twice is stored twice and runs twice on each run().
     */
    public synchronized void observe(LifecycleOwner lifecycleOwner, Runnable callback) {
        ArrayList<Runnable> callbacks = map.get(lifecycleOwner);
        if(callbacks == null) {
            callbacks = new ArrayList<>();
            map.put(lifecycleOwner, callbacks);
            lifecycleOwner.getLifecycle().addObserver(lifecycleObserver);
        }
        callbacks.add(callback);
    }

    /**
     * Drops all of the owner's callbacks at once; there is no removal of a single callback.
     */
    public synchronized void removeObserver(LifecycleOwner lifecycleOwner) {
        if(map.containsKey(lifecycleOwner)) {
            map.remove(lifecycleOwner);
            lifecycleOwner.getLifecycle().removeObserver(lifecycleObserver);
        }
    }

    public void run () {
        // The outer post moves the iteration onto the main thread. Each callback is then posted
        // again as its own message, so it runs after the lock is released and can call observe or
        // removeObserver without changing the map during iteration.
        handler.post(() -> {
            synchronized (this) {
                Iterator<Map.Entry<LifecycleOwner, ArrayList<Runnable>>> allRunnables =
                        map.entrySet().iterator();

                while (allRunnables.hasNext()) {
                    Map.Entry<LifecycleOwner, ArrayList<Runnable>> mapEntry = allRunnables.next();
                    Iterator<Runnable> runnables = mapEntry.getValue().iterator();

                    while (runnables.hasNext()) {
                        Runnable runnable = runnables.next();
                        handler.post(runnable);
                    }
                }
            }
        });
    }

    private final LifecycleObserver lifecycleObserver = new LifecycleObserver() {

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestroy(LifecycleOwner owner) {
            synchronized (LiveCallback.this) {
                map.remove(owner);
                owner.getLifecycle().removeObserver(this);
            }
        }
    };
}
