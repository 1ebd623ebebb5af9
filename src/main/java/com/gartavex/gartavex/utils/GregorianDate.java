/*
 * Represents a calendar day in the proleptic Gregorian calendar as a day count, where 1 is January
 * 1st of year 1, alongside its year, month and day. Each public constructor computes or receives
 * the count and then derives year, month and day from it through dateFromDayCount, so out-of-range
 * input is normalized. The parcel constructor is the exception: it reads all four fields exactly
 * as written. Equality, hashing and ordering use only the count. count % 7 gives the weekday, with
 * 0 as Sunday and 1 as Monday.
 */
package com.gartavex.gartavex.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class GregorianDate implements Comparable<GregorianDate>, Parcelable {
	public final static class Date {
		public final byte day;
		public final byte month;
		public final short year;

		public Date(byte day, byte month, short year) {
			this.day = day;
			this.month = month;
			this.year = year;
		}
	}

	// Day count of January 1st, year 1.
	private static final int EPOCH = 1;

	public final int year;
	public final int month;
	public final int day;
	public final int count; // number of days since EPOCH

	public static boolean isLeapYear(int year) {
		if (year % 4 != 0) {
			return false;
		}
		if (year % 100 != 0) {
			return true;
		}
		return ((year % 400) == 0);
	}

	public static int daysInMonth(int year, int month) {
		switch (month) {
			case 1:
			case 3:
			case 5:
			case 10:
			case 12:
			case 7:
			case 8:
				return 31;
			case 2:
				return isLeapYear(year) ? 29 : 28;
			default:
				return 30;
		}
	}

	/**
	 * Counts the days before the year from 365-day years plus leap days under the 4/100/400 rule.
	 * It then adds the days before the month using a formula that treats February as 30 days, and
	 * subtracts 2 (1 in leap years) for months after February. Example: March 1st of year 1 gives
	 * 0 + 61 + 1 - 2 = 60, which is 31 + 28 + 1.
	 */
	public static int dayCountFromDate(int day, int month, int year) {
		int cnt = (year - 1) * 365 + (year - 1) / 4 - (year - 1) / 100 + (year - 1) / 400;
		cnt += (month * 367 - 362) / 12;
		if (month <= 2) {
			return cnt + day;
		} else {
			return cnt + day - (isLeapYear(year) ? 1 : 2);
		}
	}

	/**
	 * Values are round-tripped through the day count, so an invalid date rolls forward: (2023, 2,
	 * 30) becomes March 2nd 2023.
	 */
	public GregorianDate(int year, int month, int day) {
		count = dayCountFromDate(day, month, year);
		Date date = dateFromDayCount(count);
		this.year = date.year;
		this.month = date.month;
		this.day = date.day;
	}

	public GregorianDate(int count) {
		this.count = count;
		Date date = dateFromDayCount(count);
		this.year = date.year;
		this.month = date.month;
		this.day = date.day;
	}

	public GregorianDate(java.util.Date date, TimeZone tz) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(date);
		cal.setTimeZone(tz);

		// The calendar fields are read in tz, so the same instant can map to different days in
		// different zones.
		count = dayCountFromDate(cal.get(Calendar.DATE), cal.get(Calendar.MONTH)+1, cal.get(Calendar.YEAR));
		Date greg = dateFromDayCount(count);
		this.year = greg.year;
		this.month = greg.month;
		this.day = greg.day;
	}

	public GregorianDate(java.util.Date date) {
		this(date, TimeZone.getDefault());
	}

	public GregorianDate() {
		this(new java.util.Date());
	}

	/**
	 * Reads the fields in the same order that writeToParcel writes them; the two must change
	 * together.
	 */
	private GregorianDate(Parcel in) {
		year = in.readInt();
		month = in.readInt();
		day = in.readInt();
		count = in.readInt();
	}

	public static int now() {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(new java.util.Date());
		cal.setTimeZone(TimeZone.getDefault());
		return dayCountFromDate(cal.get(Calendar.DATE), cal.get(Calendar.MONTH)+1, cal.get(Calendar.YEAR));
	}

	/**
	 * Steps the day count and rebuilds the calendar date, so crossing a month or year boundary is
	 * handled by the count, then sets local hour, minute and second to zero.
	 */
	public java.util.Date midnight(int nDays) {
		GregorianDate newDate = new GregorianDate(this.count + nDays);

		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeZone(TimeZone.getDefault());
		cal.set(newDate.year, newDate.month-1, newDate.day, 0, 0, 0);
		return cal.getTime();
	}

	public java.util.Date midnight() {
		return midnight(0);
	}

	/**
	 * Splits the zero-based day index into 400-, 100-, 4- and 1-year cycles of 146097, 36524, 1461
	 * and 365 days. A fourth century or a fourth year can only be the extra day at the end of a
	 * 400- or 4-year cycle. That day belongs to the last year already counted, hence no +1.
	 */
	private static int yearFromDayCount(int N) {
		final int n0 = ((N-1) / 146097) >> 0;
		N = (N-1) % 146097;
		final int n1 = (N / 36524) >> 0;
		N = N % 36524;
		final int n2 = (N / 1461) >> 0;
		N = N % 1461;
		final int n3 = (N / 365) >> 0;

		final int year = 400 * n0 + 100 * n1 + 4 * n2 + n3;


		if (n1 == 4 || n3 == 4) {
			return year;
		} else {
			return year +1;
		}
	}

	public Date dateFromDayCount(int N) {
		int day, month, year;
		
		year = yearFromDayCount(N);

		int correction;
		if (N < dayCountFromDate(1, 3, year)) {
			correction = 0;
		} else {
			correction = isLeapYear(year) ? 1 : 2;
		}
		// Adding the correction makes the offset match a calendar with a 30-day February, which
		// inverts the month formula in dayCountFromDate. Example: count 60 (March 1st, year 1)
		// gives ((60 - 1 + 2) * 12 + 373) / 367 = 3.
		month = ((N - dayCountFromDate(1, 1, year) + correction) * 12 + 373) / 367;
		day = N - dayCountFromDate(1, month, year) + 1;

		return new Date((byte)day, (byte)month, (short)year);
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof GregorianDate)) {
			return false;
		}
		GregorianDate d2 = (GregorianDate)o;

		return this.count == d2.count;
	}

	@Override
	public int hashCode() {
		return this.count;
	}

	public int compareTo(GregorianDate d2) {
		if (this.count > d2.count) {
			return 1;
		} else if (this.count < d2.count) {
			return -1;
		} else {
			return 0;
		}
	}

	@Override
	public String toString() {
		String weekDay = GregorianUtilities.getLongWeekdays()[(this.count % 7)];
		StringBuilder str = new StringBuilder();

		str.append(weekDay).append(", ");
		str.append(GregorianUtilities.getMonths()[this.month-1]).append(" ").append(this.day);
		// 11, 12 and 13 take "th"; 1, 21 and 31 take "st", 2 and 22 take "nd", and 3 and 23 take
		// "rd".
		if ((this.day % 10 == 1) && (this.day != 11)) {
			str.append("st");
		} else if ((this.day % 10 == 2) && (this.day != 12)){
			str.append("nd");
		} else if ((this.day % 10 == 3) && (this.day != 13)){
			str.append("rd");
		} else {
			str.append("th");
		}

		str.append(" ").append(this.year);

		return str.toString(); 
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(year);
		out.writeInt(month);
		out.writeInt(day);
		out.writeInt(count);
	}

	public static final Creator<GregorianDate> CREATOR = new Creator<GregorianDate>() {
		public GregorianDate createFromParcel(Parcel in) {
			return new GregorianDate(in);
		}

		public GregorianDate[] newArray(int size) {
			return new GregorianDate[size];
		}
	};
}
