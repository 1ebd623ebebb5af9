/*
 * Debounces work: each trigger call cancels any pending task and schedules the runnable after
 * interval, so a rapid series of calls leaves only the newest pending.
 */
package com.gartavex.gartavex.utils;

import java.util.TimerTask;

public class Trigger {
    private TimerTask lastTimer;

    public void trigger(long interval, Runnable runnable) {
        if (lastTimer != null) {
            lastTimer.cancel();
            lastTimer = null;
        }
        lastTimer = TimeService2.shared.schedule(() -> {
            lastTimer = null;
            runnable.run();
        }, interval);
    }
}
