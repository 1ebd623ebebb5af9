/*
 * Supplies localized weekday and month names for date display, plus a few week and month
 * calculations on GregorianDate day counts. The four name arrays are loaded together on first use
 * from a raw JSON resource. English defaults replace any array the resource lacks or fails to
 * provide. Weekday arrays are indexed by count % 7, so they must start with Sunday.
 */
package com.gartavex.gartavex.utils;

import android.content.Context;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.R;
import com.gartavex.gartavex.network.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GregorianUtilities {
	private static String[] weekdays = null;
	private static String[] months = null;
	private static String[] longWeekdays = null;
	private static String[] longMonths = null;

	/**
	 * A missing key gives null so that loadSymbols can substitute its default; each element is
	 * read through optString.
	 */
	private static String[] parseArray(JSONObject dict, String key) {
		JSONArray arr = dict.optJSONArray(key);
		if (arr == null) {
			return null;
		}

		int len = arr.length();
		String [] here = new String[len];
		for (int i=0; i < len; i++) {
			here[i] = arr.optString(i);
		}

		return here;
	}

	private static void loadSymbols() {
		// weekdays marks the load as done. After one pass all four arrays are non-null, because
		// each null is filled separately below.
		if (weekdays != null) {
			return;
		}

		try {
			// TODO: push the "raw.gregorian" resource into a real localization file
			Context context = MainApplication.getContext();
			String json = NetworkUtils.loadResults(context.getResources().openRawResource(R.raw.gregorian));
			JSONTokener tokener = new JSONTokener(json);
			JSONObject dict = new JSONObject(tokener);
			weekdays = parseArray(dict, "shortWeeks");
			longWeekdays = parseArray(dict, "longWeeks");
			months = parseArray(dict, "shortMonths");
			longMonths = parseArray(dict, "longMonths");
		} catch (Throwable err) {
		}

		// just in case something went wrong ...
		if (weekdays == null) {
			weekdays = "Sun,Mon,Tue,Wed,Thu,Fri,Sat".split(",");
		}
		if (longWeekdays == null) {
			longWeekdays = "Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday".split(",");
		}
		if (months == null) {
			months = "Jan,Feb,Mar,Apr,May,Jun,Jul,Aug,Sep,Oct,Nov,Dec".split(",");
		}
		if (longMonths == null) {
			longMonths = "January,February,March,April,May,June,July,August,September,October,November,December".split(",");
		}
	}

	public static String[] getLongMonths() {
		loadSymbols();
		return longMonths;
	}

	public static String[] getLongWeekdays() {
		loadSymbols();
		return longWeekdays;
	}

	public static String[] getMonths() {
		loadSymbols();
		return months;
	}

	public static String[] getWeekdays() {
		loadSymbols();
		return weekdays;
	}

	public static GregorianDate dateAtOffset(int offset) {
		GregorianDate now = new GregorianDate();
		return new GregorianDate(now.count + offset);
	}

	/**
	 * The week starts on Monday (weekday index 1).
	 */
	public static final int STARTOFWEEK = 1;

	public static GregorianDate startOfWeek(GregorianDate day, int offsetWeeks) {
		// Counts the days since Monday: a Monday has count % 7 == 1, giving (1 + 6) % 7 = 0.
		// Example: count 10 is a Wednesday, so start is 2 and the week begins at count 8;
		// offsetWeeks then shifts by whole weeks.
		int start = (day.count + 6) % 7;
		int count = (day.count - start + (offsetWeeks * 7));

		return new GregorianDate(count);
	}

	public static int dayOfWeek(GregorianDate day) {
		return day.count % 7;
	}

	public static String dayOfWeekString(GregorianDate day) {
		loadSymbols();
		return weekdays[day.count % 7];
	}

	/**
	 * Counts the days between the first of this month and the first of the next, wrapping December
	 * to January of the following year; February 2024 gives 29.
	 */
	public static int daysInMonth(int month, int year) {
		GregorianDate startDay = new GregorianDate(year, month, 1);
		month += 1;
		if (month > 12) {
			month = 1;
			year += 1;
		}
		GregorianDate endDay = new GregorianDate(year, month, 1);
		
		return endDay.count - startDay.count;
	}

	public static int daysInMonth(GregorianDate day) {
		return daysInMonth(day.month, day.year);
	}
}
