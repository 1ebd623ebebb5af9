/*
 * Holds one activity entry parsed from a JSON object: a date read as an ISO date-time, a
 * description, and an integer time that is 0 when the key is missing or not a number.
 */
package com.gartavex.gartavex.data;

import com.gartavex.gartavex.utils.DateTimeUtils;
import com.gartavex.gartavex.utils.JSONUtils;

import java.util.Date;

import org.json.JSONObject;

public class Activity {

    private Date date;               // ISO date

    private String description;

    private int time;


    public Activity(JSONObject json) {
        date = DateTimeUtils.parseISODateTime(JSONUtils.getStringWithNull(json, "date"));
        description = JSONUtils.getStringWithNull(json, "description");
        time = json.optInt("time");
    }


    public Date getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public int getTime() {
        return time;
    }

}
