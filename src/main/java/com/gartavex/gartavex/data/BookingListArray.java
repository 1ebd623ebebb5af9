/*
 * Keeps bookings both as one array sorted by start date then id, and grouped into a map keyed by
 * the GregorianDate of each start date. loadFromJSONArray must run before either getter or
 * nextBooking, since it fills both structures.
 */
package com.gartavex.gartavex.data;

import com.gartavex.gartavex.utils.GregorianDate;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookingListArray {

    private Booking[] bookings;

    private TreeMap<GregorianDate, Booking[]> bookingsByDay;


    /**
     * Collecting into a TreeSet sorts by Booking.compareTo and drops entries that compare equal,
     * so a second object with the same id and start appears once. A null array gives an empty
     * array and an empty map.
     */
    public void loadFromJSONArray(JSONArray json) {
        final TreeSet<Booking> bookingSet = new TreeSet<>();

        if (json != null) {
            for (int i = 0, len = json.length(); i < len; i++) {
                final JSONObject obj = json.optJSONObject(i);
                if (obj == null) continue;
                bookingSet.add(new Booking(obj));
            }
        }

        bookings = bookingSet.toArray(new Booking[bookingSet.size()]);

        groupBookings();
    }

    /**
     * Rebuilds the grouped map from scratch on each load; each group is again a TreeSet, so
     * bookings within a date keep start-time order.
     */
    private void groupBookings() {
        bookingsByDay = new TreeMap<>();
        final TreeMap<GregorianDate, TreeSet<Booking>> map = new TreeMap<>();

        for (Booking b : bookings) {
            final GregorianDate date = new GregorianDate(b.getStartDate());
            TreeSet<Booking> set = map.get(date);
            if (set == null) {
                set = new TreeSet<>();
                map.put(date, set);
            }
            set.add(b);
        }

        for (Map.Entry<GregorianDate, TreeSet<Booking>> record : map.entrySet()) {
            final Booking[] value = record.getValue().toArray(new Booking[record.getValue().size()]);
            bookingsByDay.put(record.getKey(), value);
        }
    }


    /**
     * A linear scan over the sorted array: the first booking whose start is strictly after the
     * given date is the next one; a start equal to it does not count.
     */
    public Booking nextBooking(Date today) {
        for (int i = 0, len = bookings.length; i < len; i++) {
            if (bookings[i].getStartDate().compareTo(today) > 0) {
                if (i < len) {
                    return bookings[i];
                } else {
                    return null;
                }
            }
        }
        return null; // all bookings are in the past
    }


    public Booking[] getBookings() {
        return bookings;
    }

    public TreeMap<GregorianDate, Booking[]> getBookingsByDay() {
        return bookingsByDay;
    }

}
