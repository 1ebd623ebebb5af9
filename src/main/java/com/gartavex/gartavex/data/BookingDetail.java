/*
 * Parses a single-booking response whose booking sits under "data", and reads notify_attendees
 * from it with a default of false, returned by the overridden getter.
 */
package com.gartavex.gartavex.data;

import org.json.JSONObject;

public class BookingDetail extends Booking {

    private boolean notifyAttendees;


    public BookingDetail(JSONObject json) {
        super(json.optJSONObject("data"));
        json = json.optJSONObject("data");
        if (json != null) {
            notifyAttendees = json.optBoolean("notify_attendees");
        }
    }


    @Override
    public boolean isNotifyAttendees() {
        return notifyAttendees;
    }

}
