/*
 * Contract for a ticket chat channel that also reports whether it accepts media uploads.
 */
package com.gartavex.gartavex.twilio.tickets;

import com.gartavex.gartavex.twilio.chat.IChatChannel;

public interface ITicketChannel extends IChatChannel {
    boolean canUploadMedia();
}
