/*
 * Represents a delegate: name, contact details, status and three timestamps. It can be built from
 * JSON, created directly from values, or restored from a Parcel. The JSON constructor parses
 * timestamps from ISO strings, while the Parcel form stores each as epoch milliseconds with 0
 * standing for a missing date. getFullName joins the name parts and isInvited checks the status
 * string; Delegates buckets instances by that same status.
 */
package com.gartavex.gartavex.data.delegates;

import android.os.Parcel;
import android.os.Parcelable;

import com.gartavex.gartavex.utils.DateTimeUtils;
import com.gartavex.gartavex.utils.JSONUtils;

import java.util.Date;

import org.json.JSONObject;

public class Delegate implements Parcelable {
    public final int id;
    public final String firstName;
    public final String lastName;
    public final String email;
    public final String phoneNumber;
    public final Date expiresAt;
    public final Date invitedAt;
    public final Date lastLoginAt;
    public final String status;

    public Delegate(JSONObject o) {
        this.id = o.optInt("id");
        this.firstName = JSONUtils.getStringWithNull(o, "first_name");
        this.lastName = JSONUtils.getStringWithNull(o, "last_name");
        this.email = JSONUtils.getStringWithNull(o, "email");
        this.phoneNumber = JSONUtils.getStringWithNull(o, "phone_number");
        this.status = JSONUtils.getStringWithNull(o, "status");

        // Each timestamp is parsed only when its key is present; a missing key leaves the field
        // null without calling the parser.
        String s = JSONUtils.getStringWithNull(o, "expires_at");
        if (s != null) {
            this.expiresAt = DateTimeUtils.parseISODateTime(s);
        } else {
            this.expiresAt = null;
        }

        s = JSONUtils.getStringWithNull(o, "invited_at");
        if (s != null) {
            this.invitedAt = DateTimeUtils.parseISODateTime(s);
        } else {
            this.invitedAt = null;
        }

        s = JSONUtils.getStringWithNull(o, "last_login_at");
        if (s != null) {
            this.lastLoginAt = DateTimeUtils.parseISODateTime(s);
        } else {
            this.lastLoginAt = null;
        }
    }

    /**
     * Reads fields in the order writeToParcel writes them; any change to one side must be made to
     * the other.
     */
    protected Delegate(Parcel in) {
        this.id = in.readInt();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.email = in.readString();
        this.phoneNumber = in.readString();
        this.status = in.readString();

        // The dates are read in the order expiresAt, invitedAt, lastLoginAt, and 0 is the null
        // marker, so a stored 0 comes back as null.
        long l = in.readLong();
        if (l == 0) {
            this.expiresAt = null;
        } else {
            this.expiresAt = new Date(l);
        }

        l = in.readLong();
        if (l == 0) {
            this.invitedAt = null;
        } else {
            this.invitedAt = new Date(l);
        }

        l = in.readLong();
        if (l == 0) {
            this.lastLoginAt = null;
        } else {
            this.lastLoginAt = new Date(l);
        }
    }

    /**
     * Builds a delegate from values already in hand. Invite and last-login times are null and
     * status is the empty string. As a result isInvited returns false and Delegates would place it
     * under "Unknown".
     */
    public Delegate(int id, String firstName, String lastName, String email, String phoneNumber, Date expiresAt) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.expiresAt = expiresAt;
        this.invitedAt = null;
        this.lastLoginAt = null;
        this.status = "";
    }

    /**
     * Drops a missing part instead of printing "null". First "X" with last null gives "X", both
     * present give "X Y", and both null return null.
     */
    public String getFullName() {
        if (firstName == null) {
            return lastName;
        } else if (lastName == null) {
            return firstName;
        }
        return firstName + " " + lastName;
    }

    /**
     * Only the two invite statuses count as invited; other statuses such as "invite_accepted"
     * return false.
     */
    public boolean isInvited() {
        // Status is null when the JSON lacks "status", and then this returns false.
        return "invite_unsent".equals(this.status) || "invite_sent".equals(this.status);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must stay identical to the Parcel constructor's read order: id, four
        // contact strings, status, then the three dates.
        dest.writeInt(this.id);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.email);
        dest.writeString(this.phoneNumber);
        dest.writeString(this.status);
        // A null date is written as 0, which the Parcel constructor maps back to null.
        if (this.expiresAt == null) {
            dest.writeLong(0);
        } else {
            dest.writeLong(this.expiresAt.getTime());
        }
        if (this.invitedAt == null) {
            dest.writeLong(0);
        } else {
            dest.writeLong(this.invitedAt.getTime());
        }
        if (this.lastLoginAt == null) {
            dest.writeLong(0);
        } else {
            dest.writeLong(this.lastLoginAt.getTime());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Delegate> CREATOR = new Creator<Delegate>() {
        @Override
        public Delegate createFromParcel(Parcel in) {
            return new Delegate(in);
        }

        @Override
        public Delegate[] newArray(int size) {
            return new Delegate[size];
        }
    };
}
