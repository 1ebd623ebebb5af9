/*
 * Coalesces triggers of an asynchronous event. The first trigger runs the event after startDelay.
 * Triggers that arrive while a run is pending or in progress collapse into one follow-up run,
 * which starts intervalDelay after the event reports completion. Delays of zero are raised to 1.
 */
package com.gartavex.gartavex.utils;

public class NetworkThrottle {

    private boolean triggerEvent;
    private boolean fireEvent;
    private boolean repeatEvent;
    private AsyncRunnable event;
    private long startDelay;
    private long intervalDelay;

    public NetworkThrottle (long startDelay, long intervalDelay, AsyncRunnable runnable) {
        this.startDelay = (startDelay == 0 ? 1 : startDelay);
        this.intervalDelay = (intervalDelay == 0 ? 1 : intervalDelay);
        fireEvent = false;
        repeatEvent = false;
        this.event = runnable;
    }

    public synchronized void trigger () {
        if(fireEvent) {
            repeatEvent = true;
        } else {
            triggerEvent = true;
            fireEvent = true;
            TimeService2.shared.delay(startDelay, this::run);
        }
    }

    private synchronized void run () {
        if(triggerEvent || repeatEvent) {
            // The event must call next when it finishes. Until it does, fireEvent stays true, so
            // later triggers only set repeatEvent and no new run starts.
            event.run(() -> {
                synchronized (this) {
                    triggerEvent = false;
                    if (repeatEvent) {
                        // Example: three triggers during a run produce exactly one more run, after
                        // intervalDelay.
                        TimeService2.shared.delay(intervalDelay, () -> {
                            synchronized (NetworkThrottle.this) {
                                triggerEvent = true;
                                repeatEvent = false;
                                run();
                            }
                        });
                    } else {
                        fireEvent = false;
                    }
                }
            });
        }
    }

    public interface AsyncRunnable {
        void run(Runnable next);
    }
}
