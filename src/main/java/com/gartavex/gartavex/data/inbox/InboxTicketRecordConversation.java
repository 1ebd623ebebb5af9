/*
 * Builds a conversation record from JSON: identifiers, three ISO timestamps, an optional last
 * message and a list of participants. It flattens that record into a Parcel and back. Nested
 * records are built by their own JSON constructors. The participants field is always an array,
 * empty rather than null when the JSON has none. Dates travel through the parcel as epoch
 * milliseconds, with a null date written as 0, and the Parcel constructor passes each long to
 * DateTimeUtils.newDate.
 */
package com.gartavex.gartavex.data.inbox;

import android.os.Parcel;
import android.os.Parcelable;

import com.gartavex.gartavex.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class InboxTicketRecordConversation implements Parcelable {

    public final int id;
    public final String sid;
    public final InboxTicketRecordParticipant[] participants;
    public final InboxTicketRecordMessage lastMessage;
    public final Date updatedAt;
    public final Date createdAt;
    public final Date deletedAt;

    public InboxTicketRecordConversation(JSONObject jsonObject) {
        id = jsonObject.optInt("id");
        // Unlike most string fields in these records, sid uses optString, so a missing key gives
        // an empty string.
        sid = jsonObject.optString("sid");

        // optString gives an empty string for a missing timestamp, and that string is what
        // DateTimeUtils.parseISODateTime receives.
        updatedAt = DateTimeUtils.parseISODateTime(jsonObject.optString("updated_at"));
        createdAt = DateTimeUtils.parseISODateTime(jsonObject.optString("created_at"));
        deletedAt = DateTimeUtils.parseISODateTime(jsonObject.optString("deleted_at"));

        //region Last Message

        JSONObject lastMessageJsonObject = jsonObject.optJSONObject("last_message");
        if (lastMessageJsonObject == null) {
            lastMessage = null;
        } else {
            lastMessage = new InboxTicketRecordMessage(lastMessageJsonObject);
        }

        //endregion

        //region Participants

        ArrayList<InboxTicketRecordParticipant> participantsBuffer = new ArrayList<>();
        JSONArray participantsJsonArray = jsonObject.optJSONArray("participants");
        if (participantsJsonArray != null) {
            int participantsArrayLength = participantsJsonArray.length();
            for (int i = 0; i < participantsArrayLength; ++i) {
                // Entries that are not JSON objects are skipped: for [{...}, 5, null, {...}] the
                // loop keeps 2 participants.
                JSONObject participantJsonObject = participantsJsonArray.optJSONObject(i);
                if (participantJsonObject != null) {
                    participantsBuffer.add(new InboxTicketRecordParticipant(participantJsonObject));
                }
            }
        }

        // Passing a zero-length array lets toArray allocate one of the right size; with no
        // "participants" key the result is an empty array.
        participants = participantsBuffer.toArray(new InboxTicketRecordParticipant[0]);

        //endregion
    }

    //region Parcel

    protected InboxTicketRecordConversation(Parcel in) {
        id = in.readInt();
        sid = in.readString();
        // createTypedArray pairs with writeTypedArray below and rebuilds each element through the
        // participant CREATOR.
        participants = in.createTypedArray(InboxTicketRecordParticipant.CREATOR);
        lastMessage = in.readParcelable(InboxTicketRecordMessage.class.getClassLoader());
        updatedAt = DateTimeUtils.newDate(in.readLong());
        createdAt = DateTimeUtils.newDate(in.readLong());
        deletedAt = DateTimeUtils.newDate(in.readLong());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(sid);
        dest.writeTypedArray(participants, flags);
        dest.writeParcelable(lastMessage, flags);
        // A null date is written as 0 so that each of the three long slots is always present and
        // the reads in the Parcel constructor stay aligned.
        dest.writeLong(updatedAt == null ? 0 : updatedAt.getTime());
        dest.writeLong(createdAt == null ? 0 : createdAt.getTime());
        dest.writeLong(deletedAt == null ? 0 : deletedAt.getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<InboxTicketRecordConversation> CREATOR = new Creator<InboxTicketRecordConversation>() {
        @Override
        public InboxTicketRecordConversation createFromParcel(Parcel in) {
            return new InboxTicketRecordConversation(in);
        }

        @Override
        public InboxTicketRecordConversation[] newArray(int size) {
            return new InboxTicketRecordConversation[size];
        }
    };

    //endregion
}
