/*
 * Holds a transferee's id, name and avatar from JSON and carries them through a Parcel in the same
 * order in both directions.
 */
package com.gartavex.gartavex.data.inbox;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class InboxTicketRecordTransferree implements Parcelable {

    public final String id;
    public final String name;
    public final String avatar;

    public InboxTicketRecordTransferree(JSONObject jsonObject) {
        // All three fields use optString directly, so a missing key yields an empty string instead
        // of going through JSONUtils as most other records here do.
        id = jsonObject.optString("id");
        name = jsonObject.optString("name");
        avatar = jsonObject.optString("avatar");
    }

    //region Parcel

    protected InboxTicketRecordTransferree(Parcel in) {
        // Order id, name, avatar must match writeToParcel.
        id = in.readString();
        name = in.readString();
        avatar = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(avatar);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<InboxTicketRecordTransferree> CREATOR = new Creator<InboxTicketRecordTransferree>() {
        @Override
        public InboxTicketRecordTransferree createFromParcel(Parcel in) {
            return new InboxTicketRecordTransferree(in);
        }

        @Override
        public InboxTicketRecordTransferree[] newArray(int size) {
            return new InboxTicketRecordTransferree[size];
        }
    };

    //endregion
}
