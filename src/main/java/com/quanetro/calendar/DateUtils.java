/*
 * Parses compact dates of the form YYYYMMDD or YYYYMMDDThhmmss with an optional trailing Z into a
 * Calendar, checking that each field is made of digits and lies in range. parseDateTime clears the
 * calendar, reads each field from a fixed character offset, and returns true for date-only or
 * Z-suffixed input, false for local time.
 */
package com.quanetro.calendar;

import java.util.Calendar;

// A class that parses localtime or GMT dates
// a GMT date has a Z at the end. eg: 19970829T133000Z
public class DateUtils {

	/**
	 * Turns the digit at idx into its value, e.g. '7' gives 7.
	 */
	private static final int ctoi(String s, int idx) throws DateException {
		char ch = s.charAt(idx);
		if (ch < '0' || ch > '9')
			throw new DateException("Expected numeric character.  Got '" + ch + "'");
		return ch - '0';
	}

	private static final int check(int min, int max, int v) throws DateException {
		if (v < min || v > max)
			throw new DateException("field out of bounds.  max=" + max + " value=" + v);
		return v;
	}

	public static boolean parseDateTime(String dateTime, java.util.Calendar cal)
			throws DateException {

		int len = dateTime.length();

		// Length picks the form: 15 means no zone suffix, and 16 must end in Z.
		boolean isDateTime = (len == 15 || len == 16) && dateTime.charAt(8) == 'T';
		boolean isDate = len == 8;

		if (isDateTime || isDate) {
			// Clearing first stops milliseconds and earlier field values from carrying over.
			cal.clear();			
			cal.set(Calendar.YEAR,
					ctoi(dateTime, 0) * 1000 +
					ctoi(dateTime, 1) * 100 +
					ctoi(dateTime, 2) * 10 +
					ctoi(dateTime, 3));

			// Calendar months are zero-based, so "08" becomes 7 before the 0..11 check.
			cal.set(Calendar.MONTH, check(0, 11,
					ctoi(dateTime, 4) * 10 + ctoi(dateTime, 5) - 1));
			
			cal.set(Calendar.DAY_OF_MONTH, check(1, 31,
					ctoi(dateTime, 6) * 10 + ctoi(dateTime, 7)));

			if (isDateTime) {
				cal.set(Calendar.HOUR_OF_DAY, check(0, 23,
									  ctoi(dateTime, 9 ) * 10 + ctoi(dateTime, 10)));

				cal.set(Calendar.MINUTE, check(0, 59,
						  ctoi(dateTime, 11 ) * 10 + ctoi(dateTime, 12)));

				cal.set(Calendar.SECOND, check(0, 59,
					      ctoi(dateTime, 13 ) * 10 + ctoi(dateTime, 14)));
			}
			
			if (isDate && len == 8) {
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				return true;
			} else if (len == 15){
				// local time
				return false;
			}
			else if (len == 16 && dateTime.charAt(15) == 'Z'){
				// GMT
				return true;
			}
		}

		// Reached for other lengths, a missing T, or a 16-character string not ending in Z; in the
		// last case cal already holds the parsed fields.
		throw new DateException("Invalid time (expected YYYYMMDDThhmmssZ? got '" 
				+ dateTime + "').");
	}
}
