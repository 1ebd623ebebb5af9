/*
 * Turns one booking JSON object into a read-only model, with nested work order, client, host,
 * company, attendee and activity data built in the same constructor pass. Bookings order by start
 * date, then by id, so that sorted sets and maps elsewhere can hold them in time order. Equality
 * and hashing both use id plus start date, so two bookings with the same id and start count as
 * one. Nested types have private constructors except Attendee, so only this class builds them from
 * its own JSON.
 */
package com.gartavex.gartavex.data;

import com.gartavex.gartavex.utils.BookingLayoutUtil;
import com.gartavex.gartavex.utils.DateTimeUtils;
import com.gartavex.gartavex.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements DateRange through getStartDate and getEndDate so layout helpers can place the booking
 * on a timeline.
 */
public class Booking implements Comparable<Booking>, BookingLayoutUtil.DateRange {

    private int id;

    private String eventID;

    private String title;

    private String description;

    private String note;

    private Date createdAt;

    private Date updatedAt;

    private Date startDate;

    private Date endDate;

    private boolean notifyAttendees;

    private int serviceID;

    private String serviceName;

    private ArrayList<Attendee> attendees;

    private WorkOrder workOrder;

    private Activity[] activities;

    private double duration;


    /**
     * Missing keys give defaults rather than exceptions: 0 for ints, null for strings and nested
     * objects, false for notify_attendees, 0 for duration.
     */
    public Booking(JSONObject json) {
        id = json.optInt("id");
        eventID = JSONUtils.getStringWithNull(json, "event_id");
        title = JSONUtils.getStringWithNull(json, "title");
        description = JSONUtils.getStringWithNull(json, "description");
        note = JSONUtils.getStringWithNull(json, "note");
        // Dates are read with optString, so a missing key reaches the parser as an empty string
        // rather than null.
        createdAt = DateTimeUtils.parseISODateTime(json.optString("created_at"));
        updatedAt = DateTimeUtils.parseISODateTime(json.optString("updated_at"));
        startDate = DateTimeUtils.parseISODateTime(json.optString("start_date"));
        endDate = DateTimeUtils.parseISODateTime(json.optString("end_date"));
        notifyAttendees = json.optBoolean("notify_attendees", false);

        // Without a "service" object, serviceID stays 0 and serviceName stays null.
        final JSONObject service = json.optJSONObject("service");
        if (service != null) {
            serviceID = service.optInt("id");
            serviceName = JSONUtils.getStringWithNull(service, "name");
        }

        // The attendee list is never null; entries that are not JSON objects are skipped, so an
        // array of three items with one string yields two attendees.
        attendees = new ArrayList<>();
        final JSONArray attendeesJSON = json.optJSONArray("attendees");
        if (attendeesJSON != null) {
            for (int i = 0, len = attendeesJSON.length(); i < len; i++) {
                final JSONObject attendeeJSON = attendeesJSON.optJSONObject(i);
                if (attendeeJSON != null) {
                    attendees.add(new Attendee(attendeeJSON));
                }
            }
        }

        final JSONObject workOrderJSON = json.optJSONObject("work_order");
        if (workOrderJSON != null) {
            workOrder = new WorkOrder(workOrderJSON);
        }

        // Activities keep a difference callers can test: null when the key is absent, an empty
        // array when it is present but holds no objects.
        final JSONArray activitiesJSON = json.optJSONArray("activities");
        if (activitiesJSON != null) {
            final ArrayList<Activity> array = new ArrayList<>();
            for (int i = 0, len = activitiesJSON.length(); i < len; i++) {
                final JSONObject obj = activitiesJSON.optJSONObject(i);
                if (obj == null) continue;
                array.add(new Activity(obj));
            }
            activities = array.toArray(new Activity[array.size()]);

        } else {
            activities = null;
        }

        duration = json.optDouble("duration", 0);
    }


    @Override
    public int compareTo(Booking o) {
        if (startDate != null && o.startDate != null) {
            final int r = startDate.compareTo(o.startDate);
            if (r != 0) return r;
        }
        return (id < o.id ? -1 : (id > o.id ? 1 : 0));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        Booking booking = (Booking) obj;
        return id == booking.id && Objects.equals(startDate, booking.startDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, startDate);
    }


    public int getId() {
        return id;
    }

    public String getEventID() {
        return eventID;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getNote() {
        return note;
    }

    @Override
    public Date getStartDate() {
        return startDate;
    }

    @Override
    public Date getEndDate() {
        return endDate;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public int getServiceID() {
        return serviceID;
    }

    public String getServiceName() {
        return serviceName;
    }

    public ArrayList<Attendee> getAttendees() {
        return attendees;
    }

    public boolean isNotifyAttendees() {
        return notifyAttendees;
    }

    public WorkOrder getWorkOrder() {
        return workOrder;
    }

    public Activity[] getActivities() {
        return activities;
    }

    public double getDuration() {
        return duration;
    }


    /**
     * Only the enclosing Booking constructor can create one; client, host and company stay null
     * when their JSON objects are missing.
     */
    public static class WorkOrder {

        private int id;

        private String clientDestination;

        private User client;

        private User host;

        private Company company;


        private WorkOrder(JSONObject json) {
            id = json.optInt("id");
            clientDestination = JSONUtils.getStringWithNull(json, "client_destination");

            final JSONObject clientJSON = json.optJSONObject("client");
            if (clientJSON != null) {
                client = new User(clientJSON);
            }

            final JSONObject hostJSON = json.optJSONObject("host");
            if (hostJSON != null) {
                host = new User(hostJSON);
            }

            final JSONObject companyJSON = json.optJSONObject("company");
            if (companyJSON != null) {
                company = new Company(companyJSON);
            }
        }


        public int getId() {
            return id;
        }

        public String getClientDestination() {
            return clientDestination;
        }

        public User getClient() {
            return client;
        }

        public Company getCompany() {
            return company;
        }

        /**
         * Exposes only the host's user id, and returns null when no host object was present.
         */
        public String hostID() {
            if (host == null) return null;
            return host.getUserID();
        }

    }


    public static class User {

        private String userID;

        private String firstName;

        private String lastName;

        private String email;


        private User(JSONObject json) {
            userID = JSONUtils.getStringWithNull(json, "id");
            firstName = JSONUtils.getStringWithNull(json, "first_name");
            lastName = JSONUtils.getStringWithNull(json, "last_name");
            email = JSONUtils.getStringWithNull(json, "email");
        }


        public String getUserID() {
            return userID;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getEmail() {
            return email;
        }

        /**
         * Joins the names with one space only when both are non-empty: "Jo" and "Li" give "Jo Li",
         * "Jo" and "" give "Jo", and a null first name returns the last name as is, even if that
         * is null.
         */
        public String getName() {
            if (firstName == null || firstName.length() == 0) {
                return lastName;
            } else if (lastName == null || lastName.length() == 0) {
                return firstName;
            } else {
                return firstName + " " + lastName;
            }
        }

    }


    /**
     * The setters let callers change id and name after parsing.
     */
    public static class Company {

        private int companyID;

        private String companyName;


        private Company(JSONObject json) {
            companyID = json.optInt("id");
            companyName = JSONUtils.getStringWithNull(json, "name");
        }


        public int getCompanyID() {
            return companyID;
        }

        public void setCompanyID(int companyID) {
            this.companyID = companyID;
        }

        public String getCompanyName() {
            return companyName;
        }

        public void setCompanyName(String companyName) {
            this.companyName = companyName;
        }

    }


    /**
     * Unlike the other nested types, the constructor is public, so code outside Booking can build
     * an attendee from JSON.
     */
    public static class Attendee {

        private String email;


        public Attendee(JSONObject json) {
            email = JSONUtils.getStringWithNull(json, "email");
        }


        public String getEmail() {
            return email;
        }

    }

}
