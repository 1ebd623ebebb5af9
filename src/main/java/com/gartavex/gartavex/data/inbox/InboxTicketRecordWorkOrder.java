/*
 * Holds a work order's id, reference number and client destination from JSON and moves them
 * through a Parcel in the same field order both ways.
 */
package com.gartavex.gartavex.data.inbox;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class InboxTicketRecordWorkOrder implements Parcelable {

    public final int id;
    public final String referenceNumber;
    public final String clientDestination;

    public InboxTicketRecordWorkOrder(JSONObject jsonObject) {
        // optInt gives 0 for a missing id, and optString gives an empty string for a missing text
        // field.
        id = jsonObject.optInt("id");
        referenceNumber = jsonObject.optString("reference_number");
        clientDestination = jsonObject.optString("client_destination");
    }

    //region Parcel

    protected InboxTicketRecordWorkOrder(Parcel in) {
        // Reads mirror writeToParcel: the int id first, then the two strings.
        id = in.readInt();
        referenceNumber = in.readString();
        clientDestination = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(referenceNumber);
        dest.writeString(clientDestination);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets InboxTicketRecord rebuild its work order from a parcel.
     */
    public static final Creator<InboxTicketRecordWorkOrder> CREATOR = new Creator<InboxTicketRecordWorkOrder>() {
        @Override
        public InboxTicketRecordWorkOrder createFromParcel(Parcel in) {
            return new InboxTicketRecordWorkOrder(in);
        }

        @Override
        public InboxTicketRecordWorkOrder[] newArray(int size) {
            return new InboxTicketRecordWorkOrder[size];
        }
    };

    //endregion
}
