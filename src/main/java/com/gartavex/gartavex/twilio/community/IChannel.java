/*
 * Community chat channel that can also refresh its participant list.
 */
package com.gartavex.gartavex.twilio.community;

import com.gartavex.gartavex.twilio.chat.IChatChannel;

public interface IChannel extends IChatChannel {

    /**
     * Updates the participant list.
     */
    void updateParticipants();
}
