/*
 * Runs a repeating task for the whole app. Each time the TimeService2 schedule fires, it sends a
 * REFRESHTIME broadcast limited to this package on the main thread and then runs every registered
 * callback there. Callbacks are kept in a set, so each runnable is held once until it is
 * unregistered.
 */
package com.gartavex.gartavex.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.MainApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.TimerTask;

public class PeriodicService {
    public static final PeriodicService shared = new PeriodicService();

    private Handler handler;
    private HashSet<Runnable> callbacks;
    private TimerTask nextEvent;

    private PeriodicService() {
        handler = new Handler(Looper.getMainLooper());
        callbacks = new HashSet<>();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                trigger();
            }
        };
        // The same value, 120000L, is passed as both the first delay and the repeat period, so the
        // first tick comes one period after creation.
        nextEvent = TimeService2.shared.schedule(runnable,120000L,120000L);
    }

    private synchronized void trigger() {
        // Copying the set under the lock means callbacks registered or removed during this tick
        // take effect from the next one.
        ArrayList<Runnable> list = new ArrayList<Runnable>(callbacks);
        handler.post( new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Constants.REFRESHTIME);
                Context context = MainApplication.getContext();
                if (context != null) {
                    // Setting the package limits the broadcast to receivers inside this app; it is
                    // skipped when no context is available, but the callbacks still run.
                    intent.setPackage(MainApplication.getPackage());
                    context.sendBroadcast(intent);
                }
                for (Runnable runnable : list) {
                    runnable.run();
                }
            }
        });
    }

    /**
     * The runnable is returned so the caller can keep it as the handle for unregisterCallback; a
     * null is ignored, and adding the same runnable again changes nothing.
     */
    public synchronized Runnable registerCallback(Runnable callback) {
        if (callback != null) {
            callbacks.add(callback);
        }
        return callback;
    }

    public synchronized void unregisterCallback(Runnable callback) {
        if (callback != null) {
            callbacks.remove(callback);
        }
    }

}
