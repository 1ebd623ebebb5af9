/*
 * A row carrying a timestamp, typed RECEIVETIME when the flag is true and SENDTIME otherwise.
 */
package com.gartavex.gartavex.twilio.tickets.messages;

import java.util.Date;

public class TimeRow extends Row {
    public final Date date;
    private final Type type;

    public TimeRow(Date _date, boolean sendertype) {
        date = _date;
        this.type = sendertype? Type.RECEIVETIME : Type.SENDTIME;
    }

    @Override
    public Type getType() {
        return type;
    }

}
