/*
 * Holds Runnables until the queue is started, then posts them to the main thread's Looper in the
 * order they were added. After start, runLater posts at once. Every read or change of the flag and
 * list is synchronized.
 */
package com.gartavex.gartavex.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;

public class ActionQueue {
    private boolean canRun = false;
    private LinkedList<Runnable> actions = new LinkedList<>();
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Calling stop does not withdraw work already posted; it only makes later runLater calls queue
     * again.
     */
    public synchronized void setCanRun(boolean canRun) {
        this.canRun = canRun;
        if (canRun) {
            for (Runnable action : actions) {
                handler.post(action);
            }
            actions.clear();
        }
    }

    public void start() {
        setCanRun(true);
    }

    public void stop() {
        setCanRun(false);
    }

    public synchronized boolean getCanRun() {
        return canRun;
    }

    public synchronized void runLater(Runnable r) {
        if (canRun) {
            handler.post(r);
        } else {
            actions.add(r);
        }
    }
}
