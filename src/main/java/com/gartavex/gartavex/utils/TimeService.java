package com.gartavex.gartavex.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.data.Booking;
import com.gartavex.gartavex.data.BookingListArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.TimerTask;
import java.util.TreeSet;

/**
 * Wakes registered callbacks and broadcasts a refresh at the next stored time, and never later
 * than the next midnight.
 */
public class TimeService {
    public static final TimeService shared = new TimeService();

    private TreeSet<Date> orderedDates = new TreeSet<>();
    private Handler handler = new Handler(Looper.getMainLooper());
    private HashSet<Runnable> callbacks = new HashSet<>();
    private Date nextTime;
    private TimerTask nextEvent;

    private TimeService() {
        refreshTimer();
    }

    private synchronized void trigger() {
        // we have to copy out the callbacks because someone might register a callback while we're
        // calling, so the callbacks collection will change out under us
        ArrayList<Runnable> safeCallbacks = new ArrayList<>(callbacks);
        // Posted to the main looper so receivers and callbacks run on the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Constants.REFRESHTIME);
                Context context = MainApplication.getContext();
                if (context != null) {
                    intent.setPackage(MainApplication.getPackage());
                    context.sendBroadcast(intent);
                }

                for (Runnable runnable: safeCallbacks) {
                    runnable.run();
                }
            }
        });
    }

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

    private Date midnight() {
        GregorianDate gregorianDate = new GregorianDate();
        return gregorianDate.midnight(1);
    }

    private synchronized void refreshTimer() {
        // first clean up anything before the current time
        Date now = new Date();
        // higher() is strict, so a time equal to now is never picked.
        Date next = orderedDates.higher(now);
        Date midnight = midnight();

        // in order to ensure data is kept fresh, we always make sure the next event is no later than
        // the next midnight
        if (next == null || next.compareTo(midnight) > 0) {
            next = midnight;
        }

        // Drops every stored time up to and including the one just scheduled, so each time fires
        // once.
        orderedDates = new TreeSet<>(orderedDates.tailSet(next, false));
        // Rescheduling only when the target changes keeps an identical insert from cancelling and
        // recreating the pending task.
        if (!next.equals(nextTime)) {

            // set up a timer for the next event
            if (nextEvent != null) {
                nextEvent.cancel();
            }
            Runnable timer = new Runnable() {
                @Override
                public void run() {
                    // The broadcast and callbacks run before the next time is picked, so they see
                    // the tick that fired.
                    trigger();
                    refreshTimer();
                }
            };
            nextTime = next;
            // TimeService2 is the shared scheduler used here; the task runs trigger and then reschedules
            // itself.
            nextEvent = TimeService2.shared.schedule(timer, next);
        }
    }

    /**
     * Adding a time already stored changes nothing, because the set holds each time once.
     */
    public synchronized void insertTime(Date date) {
        orderedDates.add(date);
        refreshTimer();
    }

    public synchronized void insertBookings(BookingListArray bookingListArray) {
        for (Booking booking: bookingListArray.getBookings()) {
            orderedDates.add(booking.getStartDate());
            orderedDates.add(booking.getEndDate());
        }
        refreshTimer();
    }
}
