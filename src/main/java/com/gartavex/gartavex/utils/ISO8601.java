/*
 * Parses ISO 8601 date and date-time text by hand into GregorianDate day counts and java.util.Date
 * instants, and formats both back to text. A small Lex cursor hands out digit runs and single
 * characters. parseDate(Lex) reads the date in extended, ordinal or basic form, and parseTime then
 * continues on the same cursor through the time, an optional fraction and the zone offset before
 * converting everything to milliseconds since the Unix epoch. Failures throw the nested
 * ISO8601.Exception. Times are formatted with one shared GMT SimpleDateFormat, and dates with
 * zero-padded fields.
 */
package com.gartavex.gartavex.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ISO8601
{
    /**
     * Shared formatter set to GMT in the static block below, so formatTime always writes UTC.
     */
    private static SimpleDateFormat iso8601Format;
    static {
        iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        iso8601Format.setTimeZone(TimeZone.getTimeZone("GMT"));
    }


    /**
     * Forward-only cursor over the input; pos never moves back, so each parsing step consumes what
     * it reads.
     */
    private static class Lex
    {
        private final CharSequence seq;
        private int pos;

        private Lex(CharSequence seq)
        {
            this.seq = seq;
            this.pos = 0;
        }

        /**
         * Returns null only when the cursor is already at the end; otherwise it returns the run of
         * digits at pos, which is empty when the next character is not a digit.
         */
        private CharSequence nextDigits()
        {
            int n = seq.length();
            if (pos >= seq.length())
                return null;
            int start = pos;
            while (pos < n && Character.isDigit(seq.charAt(pos)))
                ++pos;
            return seq.subSequence(start, pos);
        }

        /**
         * Returns -1 at the end without advancing; parseTime treats -1 as end of input.
         */
        private int nextChar()
        {
            if (pos >= seq.length())
                return -1;
            return seq.charAt(pos++);
        }

        private boolean atEOF()
        {
            return pos == seq.length();
        }
    }

    /**
     * Inside ISO8601 the name Exception means this class, so every throws clause here refers to
     * it, and callers must catch ISO8601.Exception.
     */
    public static class Exception extends java.lang.Exception
    {
        public Exception(CharSequence seq)
        {
            super("ISO8601 parser exception for '" + seq + "'");
        }

        public Exception(Lex lex)
        {
            super("ISO8601 parser exception for '" + lex.seq + "'");
        }
    }

    private static final int UNIX_EPOCH = 719163; // GregorianDate day count for 1970-01-01

    /**
     * Reads digits[first, end) as a decimal number; an empty range gives 0, and any non-digit
     * throws. Example: "20240315" read over 4 to 6 gives 3.
     */
    private static int toValue(CharSequence digits, int first, int end) throws Exception
    {
        int value = 0;
        for (int i = first; i < end; ++i)
        {
            int c = digits.charAt(i);
            if (c < '0' || c > '9')
                throw new Exception(digits);
            value = value * 10 + (c - '0');
        }
        return value;
    }

    private static int toValue(CharSequence digits) throws Exception
    {
        return toValue(digits, 0, digits.length());
    }

    /**
     * Reads the digits as the part after a decimal point: "25" gives 0.2 + 0.05 = 0.25, and an
     * empty sequence gives 0.0.
     */
    private static double toFractional(CharSequence digits) throws Exception
    {
        int n = digits.length();
        double value = 0.0;
        double factor = 1.0;
        for (int i = 0; i < n; ++i)
        {
            char c = digits.charAt(i);
            if (c < '0' || c > '9')
                throw new Exception(digits);
            factor /= 10.0;
            value += factor * (c - '0');
        }
        return value;
    }

    /**
     * The length of the first digit run picks the form: 4 for "2024-03-15", 7 for the ordinal
     * "2024075", and 8 for the basic "20240315"; any other length throws.
     */
    private static GregorianDate parseDate(Lex lex) throws Exception
    {
        CharSequence year = lex.nextDigits();
        if (year == null)
            throw new Exception(lex);

        if (year.length() == 4)
        {
            if (lex.nextChar() != '-')
                throw new Exception(lex);
            CharSequence month = lex.nextDigits();
            if (lex.nextChar() != '-')
                throw new Exception(lex);
            CharSequence day = lex.nextDigits();

            short yr = (short)toValue(year);
            byte mnth = (byte)toValue(month);
            byte dy = (byte)toValue(day);

            return new GregorianDate(yr, mnth, dy);
        }
        else if (year.length() == 7)
        {
            short yr = (short)toValue(year, 0, 4);
            short doy = (short)toValue(year, 4, 7);

            // Day 1 of the year maps to the count for January 1, so "2024032" gives that count
            // plus 31, which is February 1.
            int dayCount = GregorianDate.dayCountFromDate(1, 1, yr) + doy - 1;
            return new GregorianDate(dayCount);
        }
        else if (year.length() == 8)
        {
            short yr = (short)toValue(year, 0, 4);
            byte mnth = (byte)toValue(year, 4, 6);
            byte dy = (byte)toValue(year, 6, 8);

            return new GregorianDate(yr, mnth, dy);
        }
        else
            throw new Exception(lex);
    }

    /**
     * Returns null for null input; when allowTrailing is false, any text after the date throws.
     */
    public static GregorianDate parseDate(CharSequence seq, boolean allowTrailing) throws Exception
    {
        if (seq == null)
            return null;
        Lex lex = new Lex(seq);
        GregorianDate date = parseDate(lex);
        if (!allowTrailing && !lex.atEOF())
            throw new Exception(lex);
        return date;
    }

    /**
     * Accepts trailing text, so a full date-time string gives just its date.
     */
    public static GregorianDate parseDate(CharSequence seq) throws Exception
    {
        return parseDate(seq, true);
    }

    /**
     * Accepts any of the three date forms, then T, then hh, hh.f, hh:mm, hh:mm.f, hh:mm:ss or
     * hh:mm:ss.f, or the compact hhmm(.f) or hhmmss(.f), then an optional Z, ±hh, ±hh:mm or ±hhmm;
     * with no zone the time is read as UTC. The time is built up as fractional hours in h.
     */
    public static Date parseTime(CharSequence seq) throws Exception
    {

        if (seq == null)
            return null;
        Lex lex = new Lex(seq);
        GregorianDate date = parseDate(lex);

        // T must follow the date directly, because parseDate(Lex) leaves the cursor right after
        // the date.
        if (lex.nextChar() != 'T')
            throw new Exception(lex);

        CharSequence hour = lex.nextDigits();
        double h = 0.0;
        int c;
        // After each branch, c holds the character that follows the time, or -1, and the zone
        // switch reads it.
        if (hour.length() == 2)
        {
            c = lex.nextChar();
            if (c == '.')
            {
                CharSequence fraction = lex.nextDigits();
                h = toValue(hour) + toFractional(fraction);
                c = lex.nextChar();
            }
            else if (c == ':')
            {
                CharSequence minute = lex.nextDigits();
                c = lex.nextChar();
                if (c == ':')
                {
                    CharSequence second = lex.nextDigits();
                    c = lex.nextChar();
                    if (c == '.')
                    {
                        CharSequence fraction = lex.nextDigits();
                        double s = toValue(second) + toFractional(fraction);
                        double m = toValue(minute) + s / 60.0;
                        h = toValue(hour) + m / 60.0;
                        c = lex.nextChar();
                    }
                    else
                    {
                        double s = toValue(second) + 0.0;
                        double m = toValue(minute) + s / 60.0;
                        h = toValue(hour) + m / 60.0;
                    }
                }
                else if (c == '.')
                {
                    CharSequence fraction = lex.nextDigits();
                    double m = toValue(minute) + toFractional(fraction);
                    h = toValue(hour) + m / 60.0;
                    c = lex.nextChar();
                }
                else // (c == '-' || c == '+' || c == 'Z' || c == -1)
                {
                    double m = toValue(minute) + 0.0;
                    h = toValue(hour) + m / 60.0;
                }
            }
            else // (c == '-' || c == '+' || c == 'Z' || c == -1)
            {
                h = toValue(hour) + 0.0;
            }
        }
        else if (hour.length() == 4)
        {
            // Compact hhmm: "1230.5" gives 12 + 30/60 + 0.5/60 hours, so the fraction belongs to
            // the minutes.
            h = toValue(hour, 0, 2);
            double m = toValue(hour, 2, 4);
            h += m / 60.0;
            c = lex.nextChar();
            if (c == '.')
            {
                CharSequence fraction = lex.nextDigits();
                double f = toFractional(fraction);
                h += f / 60.0;
                c = lex.nextChar();
            }
        }
        else if (hour.length() == 6)
        {
            // Compact hhmmss: "123045.25" gives 12 + 30/60 + 45/3600 + 0.25/3600 hours.
            h = toValue(hour, 0, 2);
            double m = toValue(hour, 2, 4);
            double s = toValue(hour, 4, 6);
            h += m / 60.0 + s / 3600.0;
            c = lex.nextChar();
            if (c == '.')
            {
                CharSequence fraction = lex.nextDigits();
                h += toFractional(fraction) / 3600.0;
                c = lex.nextChar();
            }
        }
        else
            throw new Exception(seq);

        // Offset in minutes east of UTC; it stays 0 for Z or when there is no zone.
        double timeZoneOffset = 0.0;
        switch (c)
        {
            case -1:
            case 'Z':
                break;
            case '-':
            case '+':
                boolean isNegativeOffset = c == '-';
                CharSequence offset = lex.nextDigits();
                int hrsOffset = 0;
                int minOffset = 0;
                if (offset.length() == 2)
                {
                    hrsOffset = toValue(offset);
                    c = lex.nextChar();
                    if (c == ':')
                    {
                        offset = lex.nextDigits();
                        minOffset = toValue(offset);
                    }
                }
                else if (offset.length() == 4)
                {
                    hrsOffset = toValue(offset, 0, 2);
                    minOffset = toValue(offset, 2, 4);
                }
                else
                    throw new Exception(seq);

                // Example: "-05:30" gives 330, which is negated to -330; subtracting it below
                // moves the instant 5.5 hours later.
                timeZoneOffset = 60 * hrsOffset + minOffset;
                if (isNegativeOffset)
                    timeZoneOffset = -timeZoneOffset;
                break;
            default:
                throw new Exception(seq);
        }

        // The whole input must be consumed, so any text after the zone throws.
        if (!lex.atEOF())
            throw new Exception(lex);

        // Fractional days since the epoch: "2020-01-02T12:30:00+02:00" gives h = 12.5 and an
        // offset of 120, so the day fraction is 12.5/24 - 120/1440 = 0.4375, which is 10:30 UTC.
        double dateTime = (double)(date.count - UNIX_EPOCH) + h / 24.0 - timeZoneOffset / (24 * 60);
        // Converts days to milliseconds; adding 0.5 before the long cast rounds non-negative
        // values to the nearest millisecond.
        return new Date((long)(dateTime * (24.0 * 60 * 60 * 1000) + 0.5));
    }

    /**
     * Writes to the second with a literal Z, such as "2020-01-02T10:30:00Z", and drops
     * milliseconds; null input and any formatting failure both return null.
     */
    public static String formatTime(Date time)
    {
        if (time == null)
            return null;
        try
        {
            String dateString = iso8601Format.format(time);
            return dateString + 'Z';
        }
        catch (Throwable tx)
        {
            return null;
        }
    }

    /**
     * Zero-pads each field: year 5, month 3, day 7 becomes "0005-03-07".
     */
    public static String formatDate(GregorianDate date)
    {
        if (date == null)
            return null;
        return String.format("%04d-%02d-%02d", date.year, date.month, date.day);
    }
}
