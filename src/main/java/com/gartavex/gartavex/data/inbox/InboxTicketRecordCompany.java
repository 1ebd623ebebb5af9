/*
 * Holds a company's id, name and type taken from JSON and carries them through a Parcel; the
 * Parcel constructor reads the fields in the order writeToParcel writes them.
 */
package com.gartavex.gartavex.data.inbox;

import android.os.Parcel;
import android.os.Parcelable;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class InboxTicketRecordCompany implements Parcelable {

    public final int id;
    public final String name;
    public final String type;

    public InboxTicketRecordCompany(JSONObject jsonObject) {
        // A missing or non-numeric "id" becomes 0 through optInt.
        id = jsonObject.optInt("id");
        name = JSONUtils.getStringWithNull(jsonObject, "name");
        type = JSONUtils.getStringWithNull(jsonObject, "type");
    }

    //region Parcel

    protected InboxTicketRecordCompany(Parcel in) {
        // Order must stay id, name, type to match writeToParcel.
        id = in.readInt();
        name = in.readString();
        type = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used when InboxTicketRecord reads its company back from a parcel through readParcelable.
     */
    public static final Creator<InboxTicketRecordCompany> CREATOR = new Creator<InboxTicketRecordCompany>() {
        @Override
        public InboxTicketRecordCompany createFromParcel(Parcel in) {
            return new InboxTicketRecordCompany(in);
        }

        @Override
        public InboxTicketRecordCompany[] newArray(int size) {
            return new InboxTicketRecordCompany[size];
        }
    };

    //endregion
}
