/*
 * Builds user-facing date, time, range and duration strings from Date and GregorianDate values,
 * following the device's day/month order and 12/24-hour setting. The format methods call
 * preload(), which reads those settings into fields and builds a time formatter; refreshLocale()
 * resets the same fields. Every date path ends in formatDate(GregorianDate, ...), which takes
 * localized month and weekday names from GregorianUtilities and orders them by isMonthBeforeDay.
 * Only preload and refreshLocale are synchronized; the format methods read the fields outside that
 * lock.
 */
package com.gartavex.gartavex.utils;

import android.content.Context;

import com.gartavex.gartavex.MainApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateFormatter
{
	public static final DateFormatter shared = new DateFormatter();
	
	
	/**
	 * Returns the default zone's long display name in the default locale, not its ID.
	 */
	public static String timezone()
	{
		return TimeZone.getDefault().getDisplayName();
	}

	/**
	 * Clears every field that preload() fills and puts isMonthBeforeDay back to its default of
	 * true.
	 */
	public synchronized void refreshLocale()
	{
		isInitialized = false;
		isMonthBeforeDay = true;
		timeFormatter = null;
		formatOrder = null;
	}
	
	/**
	 * Whichever of 'd' or 'M' appears first decides: for example ['d','M','y'] gives false and
	 * ['y','M','d'] gives true. If neither appears, the result is true.
	 */
	private static boolean monthBeforeDay(char[] formatOrder)
	{
		for (int i = 0; i < formatOrder.length; i++) {
			char ch = formatOrder[i];
			if (ch == 'd') {
				return false;
			} else if (ch == 'M') {
				return true;
			}
		}
		
		return true;
	}

	private synchronized void preload()
	{
		if (!isInitialized) {
			Context context = MainApplication.getContext();
			// The array lists the locale's date fields in display order, using 'd', 'M' and 'y'.
			formatOrder = android.text.format.DateFormat.getDateFormatOrder(context);
			isMonthBeforeDay = monthBeforeDay(formatOrder);
			
			// In 24-hour mode 14:05 prints as "14:05". Otherwise it prints as "2:05" followed by
			// the locale's PM marker.
			boolean is24hour = android.text.format.DateFormat.is24HourFormat(context);
			String timeFormat;
			if (is24hour) {
				timeFormat = "HH:mm";
			} else {
				timeFormat = "h:mm a";
			}

			// SimpleDateFormat built this way uses the default locale and time zone.
			timeFormatter = new SimpleDateFormat(timeFormat);
		}
	}

	/**
	 * preload() runs first so that timeFormatter is set. The time argument must not be null.
	 */
	public String formatTime(Date time)
	{
		preload();
		return timeFormatter.format(time);
	}

	public enum MonthFormat
	{
		Short,
		Long
	}

	public enum WeekdayFormat
	{
		None,
		Short,
		Long
	}
	
	/**
	 * A null date returns null. A null or None weekday style leaves localizedDays null, so no
	 * weekday prefix is written. Month-first output looks like "Weekday, Month 5, Year" and
	 * day-first output like "Weekday 5 Month Year".
	 */
	public String formatDate(GregorianDate date, MonthFormat monthFormat, WeekdayFormat weekdayFormat)
	{
		if (date == null) {
			return null;
		}
		
		preload();

		GregorianDate today = new GregorianDate();
		StringBuilder builder = new StringBuilder();
		String[] localizedDays = null;
		String[] localizedMonths = null;

		if (monthFormat == MonthFormat.Short) {
			localizedMonths = GregorianUtilities.getMonths();
		} else {
			localizedMonths = GregorianUtilities.getLongMonths();
		}

		if (weekdayFormat == WeekdayFormat.Short) {
			localizedDays = GregorianUtilities.getWeekdays();
		} else if (weekdayFormat == WeekdayFormat.Long) {
			localizedDays = GregorianUtilities.getLongWeekdays();
		}

		if (localizedDays != null) {
			// The index from dayOfWeek is used directly in the chosen weekday array.
			int weekday = GregorianUtilities.dayOfWeek(date);
			builder.append(localizedDays[weekday]);
			if (isMonthBeforeDay) {
				builder.append(", ");
			} else {
				builder.append(" ");
			}
		}

		if (isMonthBeforeDay) {
			// date.month is 1-based, so month 3 reads localizedMonths[2]. A month outside the
			// array's range throws.
			builder.append(localizedMonths[date.month - 1]);
			builder.append(" ");
			builder.append(date.day);
		} else {
			builder.append(date.day);
			builder.append(" ");
			builder.append(localizedMonths[date.month - 1]);
		}

		// The separator before the year matches the order: ", " when the month comes first,
		// otherwise a single space.
		if (isMonthBeforeDay) {
			builder.append(", ");
		} else {
			builder.append(" ");
		}

		builder.append(date.year);

		return builder.toString();
	}
	
	public String formatDate(Date date, MonthFormat monthFormat, WeekdayFormat weekdayFormat)
	{
		if (date == null) {
			return null;
		}

		return formatDate(new GregorianDate(date), monthFormat, weekdayFormat);
	}

	/**
	 * The date part uses formatDate and the time part uses formatTime, joined by the fixed English
	 * word " at ".
	 */
	public String formatDateTime(Date date, MonthFormat monthFormat, WeekdayFormat weekdayFormat)
	{
		if (date == null) {
			return null;
		}
		
		return formatDate(new GregorianDate(date), monthFormat, weekdayFormat) + " at " + formatTime(date);
	}
	
	/**
	 * The wrappers below fix the styles. Short means a short month and no weekday. Medium date
	 * means a short month with a long weekday. Long means a long month and a long weekday.
	 */
	public String formatShortDate(Date date)
	{
		return formatDate(date, MonthFormat.Short, WeekdayFormat.None);
	}

	public String formatShortDate(GregorianDate gd)
	{
		return formatDate(gd, MonthFormat.Short, WeekdayFormat.None);
	}

	public String formatLongDate(Date date)
	{
		return formatDate(date, MonthFormat.Long, WeekdayFormat.Long);
	}

	public String formatLongDate(GregorianDate gd)
	{
		return formatDate(gd, MonthFormat.Long, WeekdayFormat.Long);
	}
	
	public String formatMediumDate(GregorianDate gd)
	{
		return formatDate(gd, MonthFormat.Short, WeekdayFormat.Long);
	}
	
	public String formatMediumDate(Date date)
	{
		return formatDate(date, MonthFormat.Short, WeekdayFormat.Long);
	}

	public String formatShortDateTime(Date date)
	{
		return formatDateTime(date, MonthFormat.Short, WeekdayFormat.None);
	}

	/**
	 * Unlike formatMediumDate, this uses the short weekday names.
	 */
	public String formatMediumDateTime(Date date)
	{
		return formatDateTime(date, MonthFormat.Short, WeekdayFormat.Short);
	}

	public String formatLongDateTime(Date date)
	{
		return formatDateTime(date, MonthFormat.Long, WeekdayFormat.Long);
	}

	/**
	 * Works from the day-count difference. The same day gives the time only. One to six days ahead
	 * gives the long weekday name plus " at " and the time. Past days, or days seven or more
	 * ahead, go to formatMediumDateTime.
	 */
	public String formatNextDateTime(Date date)
	{
		if (date == null) {
			return null;
		}
		
		Date now = new Date();
		GregorianDate today = new GregorianDate(now);
		GregorianDate newDate = new GregorianDate(date);
		int daysApart = newDate.count - today.count;
		
		if (daysApart == 0) {
			return formatTime(date);
		} else if (daysApart >= 1 && daysApart < 7) {
			String[] localizedDays = GregorianUtilities.getLongWeekdays();
			// The weekday here comes from newDate.count % 7 and not from dayOfWeek.
			String day = localizedDays[newDate.count % 7];
			return day + " at " + formatTime(date);
		} else {
			return formatMediumDateTime(date);
		}
	}

	/**
	 * A date on the current day shows the time only. Any other day shows a short date, " at ", and
	 * the time.
	 */
	public String formatPhoneDateTime(Date date)
	{
		if (date == null) {
			return null;
		}
		
		String formatted;
		GregorianDate day = new GregorianDate(date);
		
		if (day.count == GregorianDate.now()) {
			formatted = formatTime(date);
		} else {
			formatted = formatDate(date, MonthFormat.Short, WeekdayFormat.None);
			formatted += " at ";
			formatted += formatTime(date);
		}
		
		return formatted;
	}
	
	/**
	 * Both dates must be non-null. Short month names are used. Dates in different years each get
	 * their own year. Within one year, a shared month is written once, as in "Month 3 - 9" or "3 -
	 * 9 Month". The year is added only when it is not the current year.
	 */
	public String formatDateRange(GregorianDate start, GregorianDate end)
	{
		preload();
		
		StringBuilder str = new StringBuilder();
		GregorianDate now = new GregorianDate();
		String startMonth = GregorianUtilities.getMonths()[start.month - 1];
		String endMonth = GregorianUtilities.getMonths()[end.month - 1];

		if (start.year != end.year) {
			// Spans multiple years. Include the year afterwards.
			if (isMonthBeforeDay) {
				str.append(startMonth);
				str.append(" ");
				str.append(start.day);
				str.append(", ");
				str.append(start.year);
				str.append(" - ");
				str.append(endMonth);
				str.append(" ");
				str.append(end.day);
				str.append(", ");
				str.append(end.year);
			} else {
				str.append(start.day);
				str.append(" ");
				str.append(startMonth);
				// The separator before the year is ", " even in day-first order.
				str.append(", ");
				str.append(start.year);
				str.append(" - ");
				str.append(end.day);
				str.append(" ");
				str.append(endMonth);
				str.append(", ");
				str.append(end.year);
			}
		} else {
			if (start.month == end.month) {
				if (isMonthBeforeDay) {
					str.append(startMonth);
					str.append(" ");
					str.append(start.day);
					str.append(" - ");
					str.append(end.day);
				} else {
					str.append(start.day);
					str.append(" - ");
					str.append(end.day);
					str.append(" ");
					str.append(endMonth);
				}
			} else {
				if (isMonthBeforeDay) {
					str.append(startMonth);
					str.append(" ");
					str.append(start.day);
					str.append(" - ");
					str.append(endMonth);
					str.append(" ");
					str.append(end.day);
				} else {
					str.append(start.day);
					str.append(" ");
					str.append(startMonth);
					str.append(" - ");
					str.append(end.day);
					str.append(" ");
					str.append(endMonth);
				}
			}
			
			if (start.year != now.year) {
				if (isMonthBeforeDay) {
					str.append(", ");
				} else {
					str.append(" ");
				}
				
				str.append(start.year);
			}
		}
		
		return str.toString();
	}
	
	/**
	 * The week runs from startOfWeek(day, weekOffset) through six days later, and no year is
	 * written. Month-first output is "M1 28-M2 3", or "M 3-9" when both days fall in one month.
	 * Day-first output is "28 M1-3 M2" or "3-9 M".
	 */
	public String formatWeekRange(GregorianDate day, int weekOffset)
	{
		preload();
		String[] months = GregorianUtilities.getMonths();
		GregorianDate weekStart = GregorianUtilities.startOfWeek(day, weekOffset);
		GregorianDate weekEnd = new GregorianDate(weekStart.count + 6);
		StringBuilder buf = new StringBuilder();
		
		if (isMonthBeforeDay) {
			buf.append(months[weekStart.month - 1]);
			buf.append(' ');
			buf.append(weekStart.day);
			buf.append('-');
			
			if (weekEnd.month != weekStart.month) {
				buf.append(months[weekEnd.month - 1]);
				buf.append(' ');
			}

			buf.append(weekEnd.day);
		} else {
			buf.append(weekStart.day);
			
			if (weekEnd.month != weekStart.month) {
				buf.append(' ');
				buf.append(months[weekStart.month - 1]);
			}

			buf.append('-');
			buf.append(weekEnd.day);
			buf.append(' ');
			buf.append(GregorianUtilities.getMonths()[weekEnd.month - 1]);
		}
		
		return buf.toString();
	}

	/**
	 * Milliseconds are truncated to whole seconds. Under 60 s the result looks like "45 s". Under
	 * 90 minutes it is m:ss, so 5025 s gives "83:45". From 90 minutes up it is h:mm:ss, so 5400 s
	 * gives "1:30:00".
	 */
	public String formatPreciseDuration(long milliseconds)
	{
		preload();
		
		if (milliseconds < 0) {
			return "negative";
		}

		long seconds = milliseconds / 1000;

		if (seconds < 60) {
			return seconds + " s";
		}

		long minutes = seconds / 60;
		seconds -= minutes * 60;

		if (minutes < 90) {
			return String.format(
					"%d:%02d",
					(int)minutes,
					(int)seconds);
		} else {
			long hours = minutes / 60;
			minutes -= hours * 60;

			return String.format(
					"%d:%02d:%02d",
					(int)hours,
					(int)minutes,
					(int)seconds);
		}
	}

	/**
	 * Durations of 60 s or more are rounded to the nearest minute by (seconds + 30) / 60. So 89 s
	 * gives "1 min", 3569 s gives "59 min", 3570 s gives "1 hr", and 5400 s gives "1:30".
	 */
	public String formatReservedDuration(long milliseconds)
	{
		preload();
		
		if (milliseconds < 0) {
			return "negative";
		}

		long seconds = milliseconds / 1000;

		if (seconds < 60) {
			return seconds + " s";
		}

		long roundedMinutes = (seconds + 30) / 60;

		if (roundedMinutes < 60) {
			return roundedMinutes + " min";
		}

		long hours = roundedMinutes / 60;
		long minutes = roundedMinutes % 60;
		
		if (minutes == 0) {
			if (hours == 1) {
				return "1 hr";
			} else {
				return hours + " hrs";
			}
		}
		
		return String.format("%d:%02d", hours, minutes);
	}
	
	/**
	 * A time in the future has a negative delta and so returns "Just now". With timeOnly set, any
	 * delta of 60 minutes or more skips the hour and day wording and returns the clock time.
	 */
	public String formatSince(long timeMillis, boolean timeOnly)
	{
		preload();

		long now = System.currentTimeMillis();
		long delta = now - timeMillis;
		
		// just now
		if (delta < 60000) {
			return "Just now";
		}
		
		// minutes
		
		int minutes = (int)(delta / 60000);
		
		// Because delta is at least 60000 here, minutes is at least 1: one minute gives "About a
		// minute ago", 2 to 4 give "About N minutes ago", and 5 to 59 give "N minutes ago".
		if (minutes < 5) {
			if (minutes == 1) {
				return "About a minute ago";
			} else {
				String str = "About " + minutes;
				str += " minutes ago";
				return str;
			}
		} else if (minutes < 60) {
			String str = Integer.toString(minutes);
			str += " minutes ago";
			return str;
		}
		
		// hours
		
		if (!timeOnly) {
			int hours = minutes / 60;
			
			if (hours == 1) {
				return "About an hour ago";
			} else if (hours < 5) {
				String str = "About " + hours;
				str += " hours ago";
				return str;
			} else if (hours < 24) {
				String str = Integer.toString(hours);
				str += " hours ago";
				return str;
			}
			
			// days
			
			int days = hours / 24;
			
			// Only 1 to 3 days get relative text. Four days or more fall through to a short-month,
			// short-weekday date.
			if (days == 1) {
				return "Yesterday";
			} else if (days < 4) {
				String str = Integer.toString(days);
				str += " days ago";
				return str;
			}
		}

		// just format date

		Date date = new Date(timeMillis);

		if (timeOnly) {
			return formatTime(date);
		} else {
			return formatDate(date, MonthFormat.Short, WeekdayFormat.Short);
		}
	}
	
	/**
	 * date must be non-null, because getTime() is called directly.
	 */
	public String formatDeltaTime(Date date)
	{
		return formatSince(date.getTime(), true);
	}
	
	public String formatDeltaDate(
			GregorianDate date,
			boolean allowYesterday,
			boolean allowTomorrow,
			WeekdayFormat weekdayFormat)
	{
		preload();
		
		// The result is positive for past dates, so -1 means tomorrow.
		int daysAgo = new GregorianDate().count - date.count;
		
		if (daysAgo == 0) {
			return "Today";
		} else if (allowYesterday && daysAgo == 1) {
			return "Yesterday";
		} else if (allowTomorrow && daysAgo == -1) {
			return "Tomorrow";
		}
		
		return formatDate(date, MonthFormat.Short, weekdayFormat);
	}
	
	private char formatOrder[];
	private boolean isInitialized;
	/**
	 * true means the month is written before the day.
	 */
	private boolean isMonthBeforeDay;
	private DateFormat timeFormatter;
}
