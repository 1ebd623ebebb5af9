/*
 * Holds one chat message's sender, text and send time from JSON and moves it through a Parcel,
 * writing the time as epoch milliseconds with 0 for a null date.
 */
package com.gartavex.gartavex.data.inbox;

import android.os.Parcel;
import android.os.Parcelable;

import com.gartavex.gartavex.utils.DateTimeUtils;
import com.gartavex.gartavex.utils.JSONUtils;

import java.util.Date;

import org.json.JSONObject;

public class InboxTicketRecordMessage implements Parcelable {

    public final String from;
    public final String message;
    public final Date sentAt;

    public InboxTicketRecordMessage(JSONObject jsonObject) {
        from = JSONUtils.getStringWithNull(jsonObject, "from");
        message = JSONUtils.getStringWithNull(jsonObject, "message");
        // The raw "sent_at" value comes from JSONUtils.getStringWithNull, not optString as in the
        // conversation, and is handed to DateTimeUtils.parseISODateTime.
        sentAt = DateTimeUtils.parseISODateTime(JSONUtils.getStringWithNull(jsonObject, "sent_at"));
    }

    //region Parcel

    protected InboxTicketRecordMessage(Parcel in) {
        // Reads follow the write order: sender, text, then the timestamp as a long.
        from = in.readString();
        message = in.readString();
        sentAt = DateTimeUtils.newDate(in.readLong());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(from);
        dest.writeString(message);
        // The long slot is written even when sentAt is null, so the parcel layout stays fixed.
        dest.writeLong(sentAt == null ? 0 : sentAt.getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<InboxTicketRecordMessage> CREATOR = new Creator<InboxTicketRecordMessage>() {
        @Override
        public InboxTicketRecordMessage createFromParcel(Parcel in) {
            return new InboxTicketRecordMessage(in);
        }

        @Override
        public InboxTicketRecordMessage[] newArray(int size) {
            return new InboxTicketRecordMessage[size];
        }
    };

    //endregion
}
