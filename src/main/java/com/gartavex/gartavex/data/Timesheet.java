/*
 * Models one timesheet entry parsed from JSON: dates, flags, descriptive strings and optional
 * booking and work-order summaries. Entries are ordered by start date and then id, and id plus
 * start date serve as identity. The class can be sent through an Android Parcel. Writing and
 * reading the parcel must handle the same fields in the same order, including the one-byte
 * presence markers before the booking, the work order and its client.
 */
package com.gartavex.gartavex.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.gartavex.gartavex.utils.DateTimeUtils;
import com.gartavex.gartavex.utils.JSONUtils;

import java.util.Date;
import java.util.Objects;

import org.json.JSONObject;

public class Timesheet implements Comparable<Timesheet>, Parcelable {

    private static final long ONEWEEK = 1000 * 60 * 60 * 24 * 7;

    private int id;
    private int billableTime;
    private Date startDate;
    private Date endDate;
    private Date createdAt;
    private Date updatedAt;
    private boolean editable;
    private String type;
    private String serviceType;
    private String note;
    private String userID;
    private Booking booking;
    private WorkOrder workOrder;

    public Timesheet(JSONObject rawData) {

        this.id = rawData.optInt("id");
        this.billableTime = rawData.optInt("billable_time");
        // Unlike the other flags, editable defaults to true when the key is missing.
        this.editable = rawData.optBoolean("editable", true);
        this.startDate = DateTimeUtils.parseISODateTime(JSONUtils.getStringWithNull(rawData, "start_date"));
        this.endDate = DateTimeUtils.parseISODateTime(JSONUtils.getStringWithNull(rawData, "end_date"));
        this.createdAt = DateTimeUtils.parseISODateTime(JSONUtils.getStringWithNull(rawData, "created_at"));
        this.updatedAt = DateTimeUtils.parseISODateTime(JSONUtils.getStringWithNull(rawData, "updated_at"));

        this.type = JSONUtils.getStringWithNull(rawData, "type");
        this.serviceType = JSONUtils.getStringWithNull(rawData, "service_type");
        this.note = JSONUtils.getStringWithNull(rawData, "note");
        this.userID = JSONUtils.getStringWithNull(rawData, "user_id");

        // Booking and work order stay null unless their keys hold JSON objects.
        JSONObject rawBooking = rawData.optJSONObject("booking");
        if (rawBooking != null)
            this.booking = new Booking(rawBooking);

        JSONObject rawWorkOrder = rawData.optJSONObject("work_order");
        if (rawWorkOrder != null)
            this.workOrder = new WorkOrder(rawWorkOrder);
    }

    public boolean isEditable() {return editable;}

    public int getId() {
        return id;
    }

    public String getType() {return type; }

    public String getServiceType() { return serviceType; }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getNote() {
        return note;
    }

    public int getBillableTime() {
        return billableTime;
    }

    public String getUserID() {
        return userID;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public Booking getBooking() {
        return booking;
    }

    public WorkOrder getWorkOrder() {
        return workOrder;
    }

    /**
     * Start dates decide the order only when both are present and differ; otherwise ids decide.
     * For example, two entries starting at the same instant with ids 3 and 7 sort with id 3 first.
     * Equal ids with a missing start date compare as 0, and a TreeSet treats that as the same
     * element.
     */
    @Override
    public int compareTo(Timesheet t) {
        if (startDate != null && t.startDate != null) {
            int compare = startDate.compareTo(t.startDate);
            if (compare != 0)
                return compare;
        }

        if (id < t.id)
            return -1;
        else if (id > t.id)
            return 1;

        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Timesheet timesheet = (Timesheet) o;

        // Equality and hashCode both use only id and start date; all other fields are ignored.
        if (this.id != timesheet.id) return false;
        return Objects.equals(startDate, timesheet.startDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, startDate);
    }

    // Parcelable code
    public Timesheet(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them. The leading version int is
        // consumed but not checked.
        in.readInt(); //version

        this.id = in.readInt();
        this.billableTime = in.readInt();
        // Each date arrives as milliseconds, where 0 stands for a date that was null when written.
        // The value is then handed to DateTimeUtils.newDate.
        this.startDate = DateTimeUtils.newDate(in.readLong());
        this.endDate = DateTimeUtils.newDate(in.readLong());
        this.createdAt = DateTimeUtils.newDate(in.readLong());
        this.updatedAt = DateTimeUtils.newDate(in.readLong());
        this.editable = in.readByte() != 0;

        this.type = in.readString();
        this.serviceType = in.readString();
        this.note = in.readString();
        this.userID = in.readString();

        // A non-zero byte means a booking id and title follow. Only those two fields travel, so
        // the booking is rebuilt with the protected value constructor.
        if (in.readByte() != 0) {
            // read booking
            int bookingID = in.readInt();
            String bookingTitle = in.readString();

            this.booking = new Booking(bookingID, bookingTitle);
        }

        if (in.readByte() != 0) {
            int workOrderID = in.readInt();
            WorkOrder.Client client = null;

            // The client has its own presence byte inside the work order, followed by its id,
            // first name and last name.
            if (in.readByte() != 0) {
                // read client
                int clientID = in.readInt();
                String firstName = in.readString();
                String lastName = in.readString();

                client = new WorkOrder.Client(clientID, firstName, lastName);
            }

            this.workOrder = new WorkOrder(workOrderID, client);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        // Version marker 1 is written first, so the Parcel constructor can skip it before reading
        // the fields.
        out.writeInt(1); // version

        out.writeInt(id);
        out.writeInt(billableTime);
        // Null dates are written as 0, since writeLong takes a primitive.
        out.writeLong(startDate != null ? startDate.getTime(): 0);
        out.writeLong(endDate != null ? endDate.getTime(): 0);
        out.writeLong(createdAt != null ? createdAt.getTime(): 0);
        out.writeLong(updatedAt != null ? updatedAt.getTime(): 0);
        out.writeByte((byte) (editable ? 1:0));

        out.writeString(type);
        out.writeString(serviceType);
        out.writeString(note);
        out.writeString(userID);

        // A presence byte of 1 or 0 tells the reader whether nested fields follow. Dropping it
        // would misalign every later read.
        if (booking == null) {
            out.writeByte((byte) 0);
        } else {
            out.writeByte((byte) 1);
            out.writeInt(booking.getId());
            out.writeString(booking.getTitle());
        }

        if (workOrder == null) {
            out.writeByte((byte) 0);
        } else {
            out.writeByte((byte) 1);
            out.writeInt(workOrder.getId());
            WorkOrder.Client client = workOrder.getClient();
            // A work order parsed from JSON always has a client object, so this branch writes 1
            // for it. Only work orders rebuilt from a parcel that had no client reach the 0 case.
            if (workOrder.getClient() == null) {
               out.writeByte((byte) 0);
            } else {
                out.writeByte((byte) 1);
                out.writeInt(client.getId());
                out.writeString(client.getFirstName());
                out.writeString(client.getLastName());
            }
        }
    }

    /**
     * Android uses this creator to rebuild Timesheet instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Timesheet> CREATOR = new Parcelable.Creator<Timesheet>() {
        public Timesheet createFromParcel(Parcel in) {
            return new Timesheet(in);
        }

        public Timesheet[] newArray(int size) {
            return new Timesheet[size];
        }
    };

    // Encapsulated classes

    static public class Booking {
        private int id;
        private String title;

        /**
         * The protected value constructor serves the parcel path. The JSON constructor leaves id 0
         * and title null when given null.
         */
        protected Booking(int id, String title) {this.id = id; this.title = title;}

        public Booking(JSONObject rawData) {
            if (rawData != null) {
                this.id = rawData.optInt("id");
                this.title = JSONUtils.getStringWithNull(rawData, "title");
            }
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }
    };

    /**
     * Summarises a work order as its id and client. The JSON constructor always creates a Client,
     * even when "client" is absent; in that case the client keeps id 0 and null names.
     */
    static public class WorkOrder {
        private int id;
        private Client client;

        private WorkOrder(int id, Client client) {this.id = id; this.client = client;}

        public WorkOrder(JSONObject rawData) {
            if (rawData != null) {
                this.id = rawData.optInt("id");
                this.client = new Client(rawData.optJSONObject("client"));
            }
        }

        public int getId() {
            return id;
        }

        public Client getClient() {
            return client;
        }

        static public class Client {
            private int id;
            private String firstName;
            private String lastName;

            private Client(int id, String firstName, String lastName) {
                this.id = id;
                this.firstName = firstName;
                this.lastName = lastName;
            }

            public Client(JSONObject rawData) {
                if (rawData != null) {
                    this.id = rawData.optInt("id");
                    // optString gives an empty string for missing names, which getName treats the
                    // same as null.
                    this.firstName = rawData.optString("first_name");
                    this.lastName = rawData.optString("last_name");
                }
            }

            public String getName() {
                // Falls back to whichever name is non-empty. With first "Ab" and last "" it
                // returns "Ab"; with both set, it joins them with one space. If both are empty or
                // null, it returns lastName as it is.
                if (firstName == null || firstName.length() == 0)
                    return lastName;
                else if (lastName == null || lastName.length() == 0)
                    return firstName;

                return firstName + " " + lastName;
            }

            public int getId() {
                return id;
            }

            public String getFirstName() {
                return firstName;
            }

            public String getLastName() {
                return lastName;
            }
        }
    }
}
