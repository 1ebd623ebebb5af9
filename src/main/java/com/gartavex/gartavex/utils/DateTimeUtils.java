/*
 * Wraps ISO8601 to convert ISO 8601 strings to and from Date and GregorianDate, returning null
 * where parsing throws. parseISODeltaDate also accepts a signed day offset or the words today,
 * yesterday and tomorrow, resolved against the current date through GregorianUtilities.
 */
package com.gartavex.gartavex.utils;

import java.util.Date;

public class DateTimeUtils
{
	public static Date parseISODateTime(String datetime)
	{
		try {
			return ISO8601.parseTime(datetime);
		} catch (Throwable e) {
			return null;
		}
	}

	public static String formatISODateTime(Date datetime)
	{
		return ISO8601.formatTime(datetime);
	}
	
	public static GregorianDate parseISODate(String datetime)
	{
		try {
			return ISO8601.parseDate(datetime, true);
		} catch (Throwable e) {
			return null;
		}
	}
	
	public static GregorianDate parseISODeltaDate(String datetime)
	{
		if (datetime == null) {
			return null;
		} else if (datetime.isEmpty()) {
			return null;
		}

		int pos, len = datetime.length();

		// A string made only of digits, optionally starting with '-', is treated as a day offset,
		// so "-2" means two days back. The first other character sends the whole string to the
		// keyword checks, which ignore case, and then to ISO parsing.
		for (pos = 0; pos < len; pos++) {
			char ch = datetime.charAt(pos);
			
			if ((pos == 0 && ch == '-') ||
					(ch >= '0' && ch <= '9'))
			{
				// Still valid.
				continue;
			}
			
			if (datetime.equalsIgnoreCase("today")) {
				return new GregorianDate();
			} else if (datetime.equalsIgnoreCase("yesterday")) {
				return GregorianUtilities.dateAtOffset(-1);
			} else if (datetime.equalsIgnoreCase("tomorrow")) {
				return GregorianUtilities.dateAtOffset(1);
			} else {
				// Unknown date format. Try parsing as ISO 8601.
				try {
					return parseISODate(datetime);
				} catch (Throwable e) {
					return null;
				}
			}
		}
		
		int delta = Integer.parseInt(datetime);
		return GregorianUtilities.dateAtOffset(delta);
	}
	
	public static String formatISODate(GregorianDate date)
	{
		if (date == null) {
			return null;
		} else {
			return ISO8601.formatDate(date);
		}
	}
	
	public static Date newDate(long time)
	{
		// A time of zero maps to null.
		return time == 0 ? null : new Date(time);
	}
}
