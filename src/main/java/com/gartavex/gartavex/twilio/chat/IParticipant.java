/*
 * Exposes only the identity string of a chat participant.
 */
package com.gartavex.gartavex.twilio.chat;

public interface IParticipant {
    String getIdentity();
}
