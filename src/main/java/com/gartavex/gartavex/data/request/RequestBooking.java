/*
 * Holds one booking request read from a JSON object: ids, conversation, note, preferred date, time
 * of day and time zone, state, and optional nested service, client and host objects. All values
 * are set once in the constructor and exposed only through getters, with no setters. Nested
 * objects are built only when their key holds a JSON object, so getService, getClient and getHost
 * return null otherwise.
 */
package com.gartavex.gartavex.data.request;

import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.utils.DateTimeUtils;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class RequestBooking {
    private int id;
    private int workOrderID;
    private String conversationID;
    private String note;
    private GregorianDate preferredDate;
    private String preferredTimeOfDay;
    private String preferredTimeZone;
    private String state;
    private RequestService service;
    private UserProfile client;
    private UserProfile host;

    public RequestBooking(JSONObject data) {
        this.id = data.optInt("id");
        // Both ids read as 0 when missing or not numeric, as optInt defines.
        this.workOrderID = data.optInt("work_order_id");
        this.conversationID = JSONUtils.getStringWithNull(data, "conversation_id");
        this.note = JSONUtils.getStringWithNull(data, "note");

        // The date string is passed through DateTimeUtils.parseISODate into a GregorianDate, while
        // time of day and time zone stay as raw strings.
        this.preferredDate = DateTimeUtils.parseISODate(JSONUtils.getStringWithNull(data, "preferred_date"));
        this.preferredTimeOfDay = JSONUtils.getStringWithNull(data, "preferred_time_of_day");
        this.preferredTimeZone = JSONUtils.getStringWithNull(data, "preferred_time_zone");

        this.state = JSONUtils.getStringWithNull(data, "state");

        JSONObject externalService = data.optJSONObject("service");
        if (externalService != null) {
            this.service = new RequestService(externalService);
        }

        JSONObject externalClient = data.optJSONObject("client");
        if (externalClient != null) {
            // Client and host use the same UserProfile constructor with false as the second
            // argument, so both are parsed alike.
            this.client = new UserProfile(externalClient, false);
        }

        JSONObject externalHost = data.optJSONObject("host");
        if (externalHost != null) {
            this.host = new UserProfile(externalHost, false);
        }
    }

    public int getId() {
        return this.id;
    }

    public int getWorkOrderID() {
        return this.workOrderID;
    }

    public String getConversationID() {
        return this.conversationID;
    }

    public String getNote() {
        return this.note;
    }

    public GregorianDate getPreferredDate() {
        return this.preferredDate;
    }

    public String getPreferredTimeOfDay() {
        return this.preferredTimeOfDay;
    }

    public String getPreferredTimeZone() {
        return this.preferredTimeZone;
    }

    public String getState() {
        return this.state;
    }


    public RequestService getService() {
        return this.service;
    }

    public UserProfile getClient() {
        return this.client;
    }

    public UserProfile getHost() {
        return this.host;
    }
}
