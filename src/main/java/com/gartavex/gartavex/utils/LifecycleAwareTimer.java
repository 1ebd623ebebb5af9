/*
 * Schedules actions on a background java.util.Timer and runs them on the main thread, grouping
 * pending tasks by LifecycleOwner so that destroying an owner cancels them. schedule stores each
 * task under its owner and adds one lifecycle observer per owner. A task that fires removes itself
 * from the owner's list, and if that list was empty and still is after the action runs, the owner
 * and its observer are dropped. All access to the map holds the instance lock.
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
import java.util.Timer;
import java.util.TimerTask;

/******************************************************************************
 The following class can be used to make timer pop on the UI thread with
 auto-cancellation for timer items that are tied to lifecycles that are destroyed
 ******************************************************************************/

public class LifecycleAwareTimer {

    public static final LifecycleAwareTimer shared = new LifecycleAwareTimer();

    /**
     * Handler on the main looper, so every action runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private HashMap<LifecycleOwner, ArrayList<TimerTask>> timers = new HashMap<>();
    /**
     * A daemon timer thread, so pending tasks do not keep the process alive.
     */
    private Timer timer = new Timer("LifecycleAwareTimer", true);

    private LifecycleAwareTimer() { }

    public synchronized void schedule(final LifecycleOwner owner, long delayMilliseconds, final Runnable action) {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Locks the timer, so this synchronizes access to timers.
                synchronized (LifecycleAwareTimer.this) {
                    final boolean shouldRemoveObserver;
                    ArrayList<TimerTask> tasks = timers.get(owner);
                    if (tasks != null) {
                        tasks.remove(this);
                        // The owner's last fired task marks it for removal, but the removal waits
                        // until after the action has run on the main thread.
                        shouldRemoveObserver = tasks.size() == 0;
                    } else {
                        shouldRemoveObserver = false;
                    }

                    handler.post(() -> {
                        action.run();
                        synchronized (LifecycleAwareTimer.this) {
                            if (shouldRemoveObserver) {
                                ArrayList<TimerTask> remaining = timers.get(owner);
                                // Checked again under the lock, since schedule may have added a
                                // new task for this owner in the meantime.
                                if (remaining != null && remaining.isEmpty()) {
                                    timers.remove(owner);
                                    owner.getLifecycle().removeObserver(lifecycleObserver);
                                }
                            }
                        }
                    });
                }
            }
        };
        // Scheduling before the map insert still works: the task's run needs the lock that
        // schedule holds, so it cannot look up the list before the task is in it.
        timer.schedule(task, delayMilliseconds);

        ArrayList<TimerTask> ownerTimers = timers.get(owner);
        if (ownerTimers == null) {
            ownerTimers = new ArrayList<>();
            timers.put(owner, ownerTimers);
            // One observer per owner, added only when the owner gets its first task list.
            owner.getLifecycle().addObserver(lifecycleObserver);
        }
        ownerTimers.add(task);
    }

    private final LifecycleObserver lifecycleObserver = new LifecycleObserver() {
        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestroy(LifecycleOwner owner) {
            // On destroy, every pending task of the owner is cancelled and the owner is forgotten,
            // so tasks that have not fired yet never run.
            synchronized (LifecycleAwareTimer.this) {
                ArrayList<TimerTask> tasks = timers.get(owner);
                timers.remove(owner);
                for (TimerTask task : tasks) {
                    task.cancel();
                }
            }
        }
    };
}
