/*
 * A row that marks the start of a calendar day. Two date rows are equal when their dates are
 * equal, or when both dates are null, so the diff keeps an unchanged day header.
 */
package com.gartavex.gartavex.twilio.tickets.messages;

import com.gartavex.gartavex.utils.GregorianDate;

import java.util.Objects;

public class DateRow extends Row {
    public final GregorianDate date;

    public DateRow(GregorianDate _date) {
        date = _date;
    }

    @Override
    public Type getType() {
        return Type.DATE;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DateRow)) return false;
        DateRow dateRow = (DateRow) o;
        return Objects.equals(date, dateRow.date);
    }

    @Override
    public int hashCode() {

        return date != null ? date.hashCode() : 0;
    }
}
