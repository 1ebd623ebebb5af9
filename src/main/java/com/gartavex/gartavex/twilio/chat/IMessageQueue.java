package com.gartavex.gartavex.twilio.chat;

import java.util.ArrayList;

/**
 * Read side of a conversation's message list: the full list plus change sets that are consumed
 * when read.
 */
public interface IMessageQueue {

    ArrayList<IChatMessage> getMessages();

    /**
     * Gets the index positions in the array of messages that have been updated
     *
     * After calling this method the list of updated message indexes is cleared
     *
     * @return Array of Indexes
     */
    int[] getUpdatedMessagesAndClear();
    /**
     * Returns the messages added since the last call and empties that set, so a second call with
     * nothing new returns none.
     */
    ArrayList<IChatMessage> getNewMessagesAndClear();
    void markRead();
}
