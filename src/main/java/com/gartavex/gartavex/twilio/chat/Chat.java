/*
 * Gives access to the one shared IChat instance, a ChatImpl.
 */
package com.gartavex.gartavex.twilio.chat;

import com.gartavex.gartavex.twilio.chat.impl.ChatImpl;

public class Chat {

    public static final IChat shared = new ChatImpl();
}
