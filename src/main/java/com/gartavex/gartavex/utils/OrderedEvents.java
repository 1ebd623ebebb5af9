/*
 * Runs actions once all of a chosen set of integer events have happened, in any order. Events are
 * bits in a BitSet. setEvent defers both setting the bit and checking triggers to the main thread,
 * and each trigger fires at most once until clearEvents resets it.
 */
package com.gartavex.gartavex.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;

public class OrderedEvents {
    private ArrayList<ActionTrigger> triggers;
    private BitSet events;

    private Handler handler;

    public OrderedEvents() {
        triggers = new ArrayList<>();
        events = new BitSet();
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * For example, addTrigger(r, 1, 2) followed by setEvent(1) does nothing, and a later
     * setEvent(2) runs r. A trigger with no events fires on the next setEvent.
     */
    public void addTrigger(Runnable runnable, int... events) {
        triggers.add(new ActionTrigger(runnable,events));
    }

    /**
     * Resetting fired, as well as the bits, lets every trigger fire again after the events recur.
     */
    public synchronized void clearEvents() {
        events.clear();
        Iterator<ActionTrigger> it = triggers.iterator();
        while (it.hasNext()) {
            ActionTrigger trigger = it.next();
            trigger.fired = false;
        }
    }

    public synchronized void clearTriggers() {
        triggers.clear();
    }

    public synchronized boolean isEventSet(int event) {
        // BitSet.get throws IndexOutOfBoundsException for a negative event number.
        return events.get(event);
    }

    /**
     * An event that is already set is ignored, so repeat calls do not re-check triggers.
     */
    public synchronized void setEvent(int event) {
        if (events.get(event)) {
            return;
        }
        // The bit is set in the queued task, so isEventSet stays false until that task runs on the
        // main thread.
        handler.post(() -> {
            events.set(event);
            checkTriggers();
        });
    }

    private void checkTriggers() {
        Iterator<ActionTrigger> it = triggers.iterator();
        while (it.hasNext()) {
            boolean fireTrigger = true;
            ActionTrigger trigger = it.next();
            if (trigger.fired) {
                continue;
            }
            for (int i : trigger.events) {
                if (!events.get(i)) {
                    fireTrigger = false;
                    break;
                }
            }
            if (fireTrigger) {
                trigger.fired = true;
                // The action is posted, not run inline, so it runs after this pass over the
                // triggers ends, in the order the triggers were added.
                handler.post(trigger.action);
            }
        }
    }

    public static class ActionTrigger {
        private boolean fired;
        private final int[] events;
        private final Runnable action;

        public ActionTrigger(Runnable action, int... events) {
            fired = false;
            this.events = events;
            this.action = action;
        }
    }
}
