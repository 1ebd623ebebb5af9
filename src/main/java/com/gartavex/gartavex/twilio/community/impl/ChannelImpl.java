/*
 * Adapts a Twilio conversation to the community channel interface by reusing the shared chat
 * channel base with its final flag false. Refreshing participants also updates the last consumed
 * index.
 */
package com.gartavex.gartavex.twilio.community.impl;

import com.gartavex.gartavex.twilio.chat.impl.ChatChannelImpl;
import com.gartavex.gartavex.twilio.community.IChannel;
import com.gartavex.gartavex.utils.IErrorHandler;
import com.twilio.conversations.Conversation;

public class ChannelImpl extends ChatChannelImpl implements IChannel {

    public ChannelImpl(String profileKey, Conversation channel, IErrorHandler errorHandler) {
        super(profileKey, channel, errorHandler, false);
    }

    public void updateParticipants() {
        updateParticipantList();
        updateLastConsumedIndex();
    }

}
