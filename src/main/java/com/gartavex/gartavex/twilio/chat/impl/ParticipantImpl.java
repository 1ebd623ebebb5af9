/*
 * Wraps a conversations Participant as an IParticipant, reading the identity once in the
 * constructor so getIdentity returns that stored value.
 */
package com.gartavex.gartavex.twilio.chat.impl;

import com.gartavex.gartavex.twilio.chat.IParticipant;
import com.twilio.conversations.Participant;

public class ParticipantImpl implements IParticipant {

    private Participant participant;
    private String identity;

    public ParticipantImpl(Participant participant) {
        this.participant = participant;
        identity = participant.getIdentity();
    }

    @Override
    public String getIdentity() {
        return identity;
    }
}
