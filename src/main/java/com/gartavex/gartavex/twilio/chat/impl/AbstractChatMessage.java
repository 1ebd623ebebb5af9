package com.gartavex.gartavex.twilio.chat.impl;

import com.gartavex.gartavex.twilio.chat.IChatMessage;
import com.gartavex.gartavex.utils.LinkExtractor;

/**
 * Base of the chat message kinds: the links in a text message are taken from its text, so every
 * kind shows the same link previews.
 */
public abstract class AbstractChatMessage implements IChatMessage {

    /**
     * The http(s) links of a text message, in order; media messages have none.
     */
    @Override
    public CharSequence[] getURLs() {
        String message = getMessage();
        if (getType() != TYPE_TEXT || message == null) {
            return new CharSequence[0];
        }
        return LinkExtractor.getLinks(message);
    }
}
