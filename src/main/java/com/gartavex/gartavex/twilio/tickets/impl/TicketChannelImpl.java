/*
 * Ticket channel backed by a Twilio Conversation. ChatChannelImpl does the chat work with the
 * given API server and error handler, with false as its last argument. This subclass only adds
 * that media uploads are allowed.
 */
package com.gartavex.gartavex.twilio.tickets.impl;

import com.gartavex.gartavex.twilio.chat.impl.ChatChannelImpl;
import com.gartavex.gartavex.twilio.tickets.ITicketChannel;
import com.gartavex.gartavex.utils.IErrorHandler;
import com.twilio.conversations.Conversation;

public class TicketChannelImpl extends ChatChannelImpl implements ITicketChannel {
    public TicketChannelImpl(String apiServer, Conversation conversation, IErrorHandler onError) {
        super(apiServer, conversation, onError, false);
    }

    @Override
    public boolean canUploadMedia() {
        return true;
    }
}
