/*
 * Holds one inbox message parsed from JSON, with three ISO timestamps converted to Date objects
 * and an optional ColorIcon. It is Parcelable so it can be passed between Android components. The
 * Parcel constructor reads fields in exactly the order writeToParcel writes them, so any change to
 * one must be mirrored in the other.
 */
package com.gartavex.gartavex.data.inbox;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.gartavex.gartavex.data.ColorIcon;
import com.gartavex.gartavex.utils.DateTimeUtils;
import com.gartavex.gartavex.utils.JSONUtils;

import java.util.Date;

import org.json.JSONObject;

public class InboxDataItem implements Parcelable {

    //region internal members

    public final int id;

    public final int workOrderID;

    public final String message;

    public final String subject;

    public final String type;

    public final Date createdAt;

    public final Date updatedAt;

    public final Date readAt;

    public final ColorIcon icon;

    //endregion

    //regions constructors

    public InboxDataItem(@NonNull JSONObject item) {

        this.id = item.optInt("id");

        this.workOrderID = item.optInt("work_order_id");

        // Each timestamp string is passed to DateTimeUtils.parseISODateTime, and the Parcel code
        // treats any of the three dates as possibly null.
        this.createdAt = DateTimeUtils.parseISODateTime(JSONUtils.getStringWithNull(item, "created_at"));

        this.updatedAt = DateTimeUtils.parseISODateTime(JSONUtils.getStringWithNull(item, "updated_at"));

        this.readAt = DateTimeUtils.parseISODateTime(JSONUtils.getStringWithNull(item, "read_at"));

        final JSONObject iconObject = item.optJSONObject("icon");

        // Icon is null when the JSON has no "icon" object.
        if (iconObject != null) {
            this.icon = new ColorIcon(iconObject);
        }
        else {
            this.icon = null;
        }

        this.message = JSONUtils.getStringWithNull(item, "message");

        this.subject = JSONUtils.getStringWithNull(item, "subject");

        this.type = JSONUtils.getStringWithNull(item, "type");


    }

    //endregion

    //region Parcelable implementation

    protected InboxDataItem(Parcel in) {
        id = in.readInt();
        workOrderID = in.readInt();
        message = in.readString();
        subject = in.readString();
        type = in.readString();
        // A stored 0 means the date was null when written, so a Date at exactly the epoch also
        // comes back as null.
        final long created = in.readLong();
        createdAt = created == 0 ? null : new Date(created);
        final long updated = in.readLong();
        updatedAt = updated == 0 ? null : new Date(updated);
        final long read = in.readLong();
        readAt = read == 0 ? null : new Date(read);
        // Reading needs ColorIcon's class loader to rebuild the nested parcelable, which
        // writeToParcel writes last.
        icon = in.readParcelable(ColorIcon.class.getClassLoader());
    }

    public static final Creator<InboxDataItem> CREATOR = new Creator<InboxDataItem>() {
        @Override
        public InboxDataItem createFromParcel(Parcel in) {
            return new InboxDataItem(in);
        }

        @Override
        public InboxDataItem[] newArray(int size) {
            return new InboxDataItem[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(workOrderID);
        dest.writeString(message);
        dest.writeString(subject);
        dest.writeString(type);
        // Null dates are written as 0 so each date always takes one long slot, e.g. a null readAt
        // writes 0 and is read back as null.
        dest.writeLong(createdAt == null ? 0 : createdAt.getTime());
        dest.writeLong(updatedAt == null ? 0 : updatedAt.getTime());
        dest.writeLong(readAt == null ? 0 : readAt.getTime());
        dest.writeParcelable(icon, flags);
    }

    //endregion

}
