package com.quanetro.calendar;

import java.util.TimeZone;

/**
 * An RFC 2445 recurrence rule (RRULE) split into fields. parse reads the text; toString writes it
 * back in the order FREQ, UNTIL, COUNT, INTERVAL, WKST, BYDAY, BYMONTHDAY, BYMONTH, BYSETPOS.
 * A field left at 0 (or a count of 0) is not written. until is kept without the trailing Z and
 * written back with it.
 */
public class EventRecurrence {

	public static final int SECONDLY = 1;
	public static final int MINUTELY = 2;
	public static final int HOURLY = 3;
	public static final int DAILY = 4;
	public static final int WEEKLY = 5;
	public static final int MONTHLY = 6;
	public static final int YEARLY = 7;

	public static final int SU = 0x010000;
	public static final int MO = 0x020000;
	public static final int TU = 0x040000;
	public static final int WE = 0x080000;
	public static final int TH = 0x100000;
	public static final int FR = 0x200000;
	public static final int SA = 0x400000;

	private static final String[] FREQ_NAMES = { null, "SECONDLY", "MINUTELY", "HOURLY", "DAILY", "WEEKLY", "MONTHLY", "YEARLY" };
	private static final String[] DAY_NAMES = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };
	// the java.util.Calendar field that each FREQ steps
	private static final int[] FREQ_FIELDS = { 0, java.util.Calendar.SECOND, java.util.Calendar.MINUTE,
		java.util.Calendar.HOUR_OF_DAY, java.util.Calendar.DAY_OF_MONTH, java.util.Calendar.WEEK_OF_YEAR,
		java.util.Calendar.MONTH, java.util.Calendar.YEAR };

	public int freq;
	public String until;
	public int count;
	public int interval;
	public int wkst;

	// BYDAY: each day (SU..SA) with its ordinal, 0 for none (e.g. 2TU is TU with 2, -1FR is FR with -1)
	public int[] byday = new int[0];
	public int[] bydayNum = new int[0];
	public int bydayCount;

	public int[] bymonthday = new int[0];
	public int bymonthdayCount;

	public int[] bymonth = new int[0];
	public int bymonthCount;

	public int[] bysetpos = new int[0];
	public int bysetposCount;

	/** Maps a java.util.Calendar day of the week (SUNDAY..SATURDAY) to SU..SA. */
	public static int calendarDay2Day(int day) {
		if (day < java.util.Calendar.SUNDAY || day > java.util.Calendar.SATURDAY)
			throw new IllegalArgumentException("bad day of week: " + day);
		return SU << (day - java.util.Calendar.SUNDAY);
	}

	/** Length of a duration as the calendar stores it, "P<n>S" or "P<n>D"; 0 for none or another form. */
	public static long durationMillis(String duration) {
		if (duration == null || duration.length() < 3 || duration.charAt(0) != 'P')
			return 0;
		int len = duration.length();
		char unit = duration.charAt(len - 1);
		long n = unit == 'S' || unit == 'D' ? Long.parseLong(duration.substring(1, len - 1)) : 0;
		return unit == 'D' ? n * 86400000L : n * 1000L;
	}

	/**
	 * Start of an event's first occurrence not yet over at now: dtstart for a single event (no
	 * rrule), else the series' next occurrence, or -1 once the series has ended.
	 */
	public static long nextStart(String rrule, long dtstart, String duration, String timezone, long now) {
		if (rrule == null)
			return dtstart;
		EventRecurrence r = new EventRecurrence();
		r.parse(rrule);
		long length = durationMillis(duration);
		long start = r.occurrence(dtstart, length, timezone, now);
		return start >= 0 && start + length > now ? start : -1;
	}

	/** End of a series' last occurrence, from its UNTIL or COUNT; null for an endless series. */
	public static Long lastDate(String rrule, long dtstart, String duration, String timezone) {
		EventRecurrence r = new EventRecurrence();
		r.parse(rrule);
		if (r.until == null && r.count <= 0)
			return null;
		long length = durationMillis(duration);
		long start = r.occurrence(dtstart, length, timezone, Long.MAX_VALUE);
		return start < 0 ? dtstart + length : start + length;
	}

	/**
	 * Walks the occurrences from dtstart in the event's time zone: dtstart stepped by FREQ and
	 * INTERVAL, on each BYDAY day of every INTERVAL-th week for a weekly rule, up to UNTIL or COUNT.
	 * Returns the start of the first occurrence that ends after 'after'; when the series ends
	 * before that, the start of its last occurrence (-1 for none).
	 */
	private long occurrence(long dtstart, long duration, String timezone, long after) {
		TimeZone zone = timezone != null ? TimeZone.getTimeZone(timezone) : TimeZone.getDefault();
		long end = Long.MAX_VALUE;
		if (until != null) {
			// a date-time until is UTC; a date-only one takes in the whole day
			boolean dateOnly = until.indexOf('T') < 0;
			java.util.Calendar u = java.util.Calendar.getInstance(dateOnly ? zone : TimeZone.getTimeZone("UTC"));
			try {
				DateUtils.parseDateTime(until, u);
			} catch (DateException e) {
				throw new IllegalArgumentException("bad UNTIL: " + until);
			}
			end = u.getTimeInMillis() + (dateOnly ? 86400000L - 1 : 0);
		}
		int step = interval > 1 ? interval : 1;
		boolean weekDays = freq == WEEKLY && bydayCount > 0;
		int field = weekDays ? java.util.Calendar.DAY_OF_MONTH : FREQ_FIELDS[freq];
		java.util.Calendar cal = java.util.Calendar.getInstance(zone);
		cal.setTimeInMillis(dtstart);
		// days from the start of dtstart's week (WKST, Monday when not given) to dtstart
		int weekStart = wkst != 0 ? Integer.numberOfTrailingZeros(wkst) - 15 : java.util.Calendar.MONDAY;
		int offset = (cal.get(java.util.Calendar.DAY_OF_WEEK) - weekStart + 7) % 7;
		long last = -1;
		int found = 0;
		for (int n = 0;; n++) {
			cal.setTimeInMillis(dtstart);
			cal.add(field, weekDays ? n : n * step);
			long start = cal.getTimeInMillis();
			if (start > end)
				return last;
			if (weekDays && ((n + offset) / 7 % step != 0 || !hasDay(calendarDay2Day(cal.get(java.util.Calendar.DAY_OF_WEEK)))))
				continue;
			if (start + duration > after)
				return start;
			last = start;
			if (++found == count)
				return last;
		}
	}

	private boolean hasDay(int day) {
		for (int i = 0; i < bydayCount; i++) {
			if (byday[i] == day)
				return true;
		}
		return false;
	}

	/**
	 * Reads an RRULE such as "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE". All fields are reset first.
	 * Parts other than the ones this class keeps are skipped.
	 * @throws IllegalArgumentException when a part is malformed
	 */
	public void parse(String recur) {
		freq = 0;
		until = null;
		count = 0;
		interval = 0;
		wkst = 0;
		byday = new int[0];
		bydayNum = new int[0];
		bydayCount = 0;
		bymonthday = new int[0];
		bymonthdayCount = 0;
		bymonth = new int[0];
		bymonthCount = 0;
		bysetpos = new int[0];
		bysetposCount = 0;

		String[] parts = recur.toUpperCase().split(";");
		for (String part : parts) {
			if (part.length() == 0)
				continue;
			int eq = part.indexOf('=');
			if (eq <= 0)
				throw new IllegalArgumentException("bad part in rule: " + part);
			String name = part.substring(0, eq);
			String value = part.substring(eq + 1);
			if (name.equals("FREQ")) {
				freq = indexOf(FREQ_NAMES, value);
				if (freq <= 0)
					throw new IllegalArgumentException("bad FREQ: " + value);
			} else if (name.equals("UNTIL")) {
				until = value.endsWith("Z") ? value.substring(0, value.length() - 1) : value;
			} else if (name.equals("COUNT")) {
				count = parseNumber(value);
			} else if (name.equals("INTERVAL")) {
				interval = parseNumber(value);
			} else if (name.equals("WKST")) {
				wkst = parseDay(value);
			} else if (name.equals("BYDAY")) {
				String[] days = value.split(",");
				byday = new int[days.length];
				bydayNum = new int[days.length];
				for (int i = 0; i < days.length; i++) {
					String d = days[i];
					int len = d.length();
					if (len < 2)
						throw new IllegalArgumentException("bad BYDAY: " + value);
					byday[i] = parseDay(d.substring(len - 2));
					bydayNum[i] = len > 2 ? parseNumber(d.substring(0, len - 2)) : 0;
				}
				bydayCount = days.length;
			} else if (name.equals("BYMONTHDAY")) {
				bymonthday = parseList(value);
				bymonthdayCount = bymonthday.length;
			} else if (name.equals("BYMONTH")) {
				bymonth = parseList(value);
				bymonthCount = bymonth.length;
			} else if (name.equals("BYSETPOS")) {
				bysetpos = parseList(value);
				bysetposCount = bysetpos.length;
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("FREQ=").append(freq > 0 && freq < FREQ_NAMES.length ? FREQ_NAMES[freq] : "");
		if (until != null) {
			s.append(";UNTIL=").append(until);
			// a date-time until is UTC; a date-only one stays as it is
			if (until.indexOf('T') > 0 && !until.endsWith("Z"))
				s.append('Z');
		}
		if (count > 0)
			s.append(";COUNT=").append(count);
		if (interval > 0)
			s.append(";INTERVAL=").append(interval);
		if (wkst != 0)
			s.append(";WKST=").append(dayName(wkst));
		if (bydayCount > 0) {
			s.append(";BYDAY=");
			for (int i = 0; i < bydayCount; i++) {
				if (i > 0)
					s.append(',');
				if (bydayNum[i] != 0)
					s.append(bydayNum[i]);
				s.append(dayName(byday[i]));
			}
		}
		appendList(s, "BYMONTHDAY", bymonthday, bymonthdayCount);
		appendList(s, "BYMONTH", bymonth, bymonthCount);
		appendList(s, "BYSETPOS", bysetpos, bysetposCount);
		return s.toString();
	}

	private static void appendList(StringBuilder s, String name, int[] values, int count) {
		if (count <= 0)
			return;
		s.append(';').append(name).append('=');
		for (int i = 0; i < count; i++) {
			if (i > 0)
				s.append(',');
			s.append(values[i]);
		}
	}

	private static int indexOf(String[] names, String value) {
		for (int i = 0; i < names.length; i++) {
			if (value.equals(names[i]))
				return i;
		}
		return -1;
	}

	private static int parseDay(String value) {
		int i = indexOf(DAY_NAMES, value);
		if (i < 0)
			throw new IllegalArgumentException("bad day: " + value);
		return SU << i;
	}

	private static String dayName(int day) {
		for (int i = 0; i < DAY_NAMES.length; i++) {
			if (day == (SU << i))
				return DAY_NAMES[i];
		}
		throw new IllegalArgumentException("bad day: " + day);
	}

	private static int parseNumber(String value) {
		// a NumberFormatException is an IllegalArgumentException
		return Integer.parseInt(value.startsWith("+") ? value.substring(1) : value);
	}

	private static int[] parseList(String value) {
		String[] items = value.split(",");
		int[] result = new int[items.length];
		for (int i = 0; i < items.length; i++)
			result[i] = parseNumber(items[i]);
		return result;
	}
}
