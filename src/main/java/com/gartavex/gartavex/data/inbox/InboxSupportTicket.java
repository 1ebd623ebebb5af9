/*
 * Flattens an InboxTicketRecord into what a ticket list shows: a state derived from the status
 * string, a short name from the reference number, the last message's text, sender and time, and
 * the conversation sid. The class implements InboxTicket through plain getters. It crosses a
 * Parcel with the state written as a code from 0 to 3 and the source record written alongside.
 */
package com.gartavex.gartavex.data.inbox;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class InboxSupportTicket implements InboxTicket, Parcelable {

	public final TicketState	state;
	public final int			id;
	public final String			ticketName, ticketLastMessage, ticketLastUserID, ticketSID;
	public final Date           ticketSendDate;
	public final InboxTicketRecord  record;

	/**
	 * Requires the record's status, conversation and conversation.lastMessage to be non-null;
	 * otherwise a NullPointerException is thrown here.
	 */
	public InboxSupportTicket(InboxTicketRecord ticket){
		this.record = ticket;
		// Matching is exact and case-sensitive, so "Open" or "pending" map to UNKNOWN.
		if (ticket.status.contentEquals("new")){
			this.state = TicketState.NEW;
		} else if (ticket.status.contentEquals("open")){
			this.state = TicketState.OPEN;
		} else if (ticket.status.contentEquals("closed")){
			this.state = TicketState.CLOSED;
		} else {
			this.state = TicketState.UNKNOWN;
		}
		this.id = ticket.id;
		if (ticket.referenceNumber == null) {
			this.ticketName = null;
		} else if (ticket.referenceNumber.length() > 8) {
			this.ticketName = ticket.referenceNumber
					.substring(ticket.referenceNumber.length() - 8);
		} else {
			this.ticketName = ticket.referenceNumber;
		}
		this.ticketLastMessage = ticket.conversation.lastMessage.message;
		this.ticketLastUserID = ticket.conversation.lastMessage.from;
		this.ticketSendDate = ticket.conversation.lastMessage.sentAt;
		this.ticketSID = ticket.conversation.sid;
	}

	/**
	 * Builds the record from the response's "data" object and then applies the rules of the record
	 * constructor.
	 */
	public static InboxSupportTicket parse(JSONObject json) {
		final JSONObject ticketData = json.optJSONObject("data");
		final InboxTicketRecord record = new InboxTicketRecord(ticketData);
		return new InboxSupportTicket(record);
	}

    public static final Creator<InboxSupportTicket> CREATOR = new Creator<InboxSupportTicket>() {
        @Override
        public InboxSupportTicket createFromParcel(Parcel in) {
            return new InboxSupportTicket(in);
        }

        @Override
        public InboxSupportTicket[] newArray(int size) {
            return new InboxSupportTicket[size];
        }
    };

    /**
     * Decodes the state code written by writeToParcel: 0 is NEW, 1 OPEN, 2 CLOSED, and any other
     * value UNKNOWN.
     */
    public InboxSupportTicket(Parcel parcel) {
        int ticketStateCode = parcel.readInt();
        if (ticketStateCode == 0) {
            this.state = TicketState.NEW;
        } else if (ticketStateCode == 1) {
            this.state = TicketState.OPEN;
        } else if (ticketStateCode == 2) {
            this.state = TicketState.CLOSED;
        } else {
            this.state = TicketState.UNKNOWN;
        }
        this.id = parcel.readInt();
        this.ticketName = parcel.readString();
        this.ticketLastMessage = parcel.readString();
        this.ticketLastUserID = parcel.readString();
        long sentAt = parcel.readLong();
        // 0 marks a null send date, matching the writer.
        this.ticketSendDate = sentAt == 0 ? null: new Date(sentAt);
        this.ticketSID = parcel.readString();
        // The source record is read last, mirroring the write order.
        this.record = parcel.readParcelable(InboxTicketRecord.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // UNKNOWN is written as 3, which the reader maps back through its final else branch.
        dest.writeInt(state == TicketState.NEW ? 0 : state == TicketState.OPEN ? 1 : state == TicketState.CLOSED ? 2 : 3);
        dest.writeInt(id);
        dest.writeString(ticketName);
        dest.writeString(ticketLastMessage);
        dest.writeString(ticketLastUserID);
        dest.writeLong(ticketSendDate == null ? 0: ticketSendDate.getTime());
        dest.writeString(ticketSID);
        dest.writeParcelable(record, flags);
    }

    @Override
    public String getTicketName() {
        return ticketName;
    }

    @Override
    public TicketState getTicketState() {
        return state;
    }

    @Override
    public String getTicketSID() {
        return ticketSID;
    }

    @Override
    public int getTicketID() {
        return id;
    }
}
