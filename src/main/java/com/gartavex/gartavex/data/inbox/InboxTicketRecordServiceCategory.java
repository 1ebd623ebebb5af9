/*
 * Stores a service category's id and name, built from JSON or, through the no-argument
 * constructor, as a fixed fallback, and carries it through a Parcel.
 */
package com.gartavex.gartavex.data.inbox;

import android.os.Parcel;
import android.os.Parcelable;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class InboxTicketRecordServiceCategory implements Parcelable {

    public final int id;
    public final String name;

    public InboxTicketRecordServiceCategory(JSONObject jsonObject) {
        id = jsonObject.optInt("id");
        name = JSONUtils.getStringWithNull(jsonObject, "name");
    }

    /**
     * Fallback used by InboxTicketRecordServiceProvider when its JSON has no "service_category"
     * object; the id -1 differs from the 0 that optInt gives for a missing id.
     */
    public InboxTicketRecordServiceCategory() {
        id = -1;
        name = "Service Company";
    }

    //region Parcel

    protected InboxTicketRecordServiceCategory(Parcel in) {
        // Id then name, matching writeToParcel.
        id = in.readInt();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<InboxTicketRecordServiceCategory> CREATOR = new Creator<InboxTicketRecordServiceCategory>() {
        @Override
        public InboxTicketRecordServiceCategory createFromParcel(Parcel in) {
            return new InboxTicketRecordServiceCategory(in);
        }

        @Override
        public InboxTicketRecordServiceCategory[] newArray(int size) {
            return new InboxTicketRecordServiceCategory[size];
        }
    };

    //endregion
}
