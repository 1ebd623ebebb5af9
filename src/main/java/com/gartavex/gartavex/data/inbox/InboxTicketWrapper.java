/*
 * Adapts an inbox item to the InboxTicket interface. It keeps only the ticket id, the reference
 * number as the name, the conversation sid and a status mapped to TicketState. The same
 * text-to-state mapping appears twice: once for the item's status and once for the parcelled state
 * string. writeToParcel turns the state back into that text, so a parcel round trip keeps the
 * state.
 */
package com.gartavex.gartavex.data.inbox;

import android.os.Parcel;
import android.os.Parcelable;

public class InboxTicketWrapper implements InboxTicket, Parcelable {

    private final int ticketID;
    private final String ticketName;
    private final String ticketSID;
    private final TicketState ticketState;

    public InboxTicketWrapper(InboxItem inboxItem) {
        ticketID = inboxItem.resource.id;
        ticketSID = inboxItem.resource.conversation.sid;
        ticketName = inboxItem.resource.referenceNumber;
        // Matching is exact and case-sensitive: "open" gives OPEN, while "Open" or "pending" gives
        // UNKNOWN.
        if (inboxItem.resource.status.contentEquals("new")) {
            ticketState = TicketState.NEW;
        } else if (inboxItem.resource.status.contentEquals("open")) {
            ticketState = TicketState.OPEN;
        } else if (inboxItem.resource.status.contentEquals("closed")) {
            ticketState = TicketState.CLOSED;
        } else {
            ticketState = TicketState.UNKNOWN;
        }
    }

    //region Parcelable Constructor

    protected InboxTicketWrapper(Parcel in) {
        ticketID = in.readInt();
        ticketName = in.readString();
        ticketSID = in.readString();
        // The state travels as text rather than as an enum ordinal; for example, CLOSED is written
        // as "closed" and read back as CLOSED here.
        String state = in.readString();
        if (state.contentEquals("new")) {
            ticketState = TicketState.NEW;
        } else if (state.contentEquals("open")) {
            ticketState = TicketState.OPEN;
        } else if (state.contentEquals("closed")) {
            ticketState = TicketState.CLOSED;
        } else {
            ticketState = TicketState.UNKNOWN;
        }
    }

    //endregion

    //region InboxTicket Implementation

    @Override
    public int getTicketID() {
        return ticketID;
    }

    @Override
    public String getTicketName() {
        return ticketName;
    }

    @Override
    public TicketState getTicketState() {
        return ticketState;
    }

    @Override
    public String getTicketSID() {
        return ticketSID;
    }

    //endregion

    //region Parcelable Implementation

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ticketID);
        dest.writeString(ticketName);
        dest.writeString(ticketSID);
        // Any state other than NEW, OPEN or CLOSED is written as "unknown", which no branch in the
        // Parcel constructor matches, so it reads back as UNKNOWN.
        dest.writeString(ticketState == TicketState.NEW ? "new" : ticketState == TicketState.OPEN ? "open" : ticketState == TicketState.CLOSED ? "closed" : "unknown");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The framework finds this CREATOR by name when an InboxTicketWrapper is read from a Parcel.
     */
    public static final Creator<InboxTicketWrapper> CREATOR = new Creator<InboxTicketWrapper>() {
        @Override
        public InboxTicketWrapper createFromParcel(Parcel in) {
            return new InboxTicketWrapper(in);
        }

        @Override
        public InboxTicketWrapper[] newArray(int size) {
            return new InboxTicketWrapper[size];
        }
    };

    //endregion
}
