/*
 * Common view of an inbox ticket: its display name, state, conversation sid and numeric id.
 */
package com.gartavex.gartavex.data.inbox;

public interface InboxTicket {
    enum TicketState {
        NEW, OPEN, CLOSED, UNKNOWN
    }
    String getTicketName();
    InboxTicket.TicketState getTicketState();
    String getTicketSID();
    int getTicketID();
}
