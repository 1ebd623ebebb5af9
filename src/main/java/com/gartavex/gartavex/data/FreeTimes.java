/*
 * Collects the free time slots from a "data" array of ISO date-time strings, keeping only those
 * later than the moment of construction.
 */
package com.gartavex.gartavex.data;

import com.gartavex.gartavex.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class FreeTimes {

    private ArrayList<Date> freeTimes;


    public FreeTimes(JSONObject json) {
        // The current time is taken once, so every entry is compared against the same moment and
        // slots equal to it are dropped.
        final Date today = new Date();
        final JSONArray array = json.optJSONArray("data");

        freeTimes = new ArrayList<>();
        if (array != null) {
            for (int i = 0, len = array.length(); i < len; i++) {
                final String str = array.optString(i);
                // Each string is parsed twice: once for the test and once for the value stored.
                if (str != null && DateTimeUtils.parseISODateTime(str).after(today)) {
                    freeTimes.add(DateTimeUtils.parseISODateTime(str));
                }
            }
        }
    }


    public ArrayList<Date> getFreeTimes() {
        return freeTimes;
    }


}
