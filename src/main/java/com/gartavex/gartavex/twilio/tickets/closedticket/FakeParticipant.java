/*
 * Participant that carries only an identity string; ClosedTicketChannel uses it for the system and
 * for the user.
 */
package com.gartavex.gartavex.twilio.tickets.closedticket;

import com.gartavex.gartavex.twilio.chat.IParticipant;

public class FakeParticipant implements IParticipant {
    private final String identity;

    public FakeParticipant(String identity) {
        this.identity = identity;
    }

    public String getIdentity() {
        return identity;
    }
}
