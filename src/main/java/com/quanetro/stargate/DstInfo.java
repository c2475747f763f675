package com.quanetro.stargate;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time zone lookups for the server's time zone records (SyncHandler.MS_TimeZoneInfo): names and
 * daylight saving rules on one side, Java time zone IDs on the other.
 */
public class DstInfo {

	/** A daylight saving change: month is 0-based, weekDay 0 = Sunday, hour is the local hour it happens at. */
	public static class DstTime {
		public int year;
		public int month;
		public int monthDay;
		public int weekDay;
		public int hour;
	}

	public static class DstValues {
		public boolean mFoundDstStart = false;
		public boolean mFoundDstEnd = false;
		public DstTime mDstStart = new DstTime();
		public DstTime mDstEnd = new DstTime();
		/** Minutes added to the standard bias while daylight time is on (-60 for a one hour shift). */
		public int daylightBias = 0;
	}

	/**
	 * Java ID for a record's standard time name: the name itself if it is a Java ID, or this
	 * device's zone if that is its English name ("Eastern Standard Time"); else null, and the
	 * caller matches by the daylight saving rules.
	 */
	public static String getJavaTimeZone(String name) {
		TimeZone local = TimeZone.getDefault();
		if (local.getID().equals(name) || local.getDisplayName(false, TimeZone.LONG, Locale.US).equals(name))
			return local.getID();
		for (String id : TimeZone.getAvailableIDs()) {
			if (id.equals(name))
				return id;
		}
		return null;
	}

	/**
	 * Java ID of a zone with the given bias (minutes, UTC = local + bias) whose daylight saving
	 * changes in std's year fall on the record's dates (month 1-based, 0 = no daylight time; day =
	 * week of the month, 5 = last), or null.
	 */
	public static String findTimeZoneByDST(int bias, SyncHandler.DVZ_SYSTEMTIME std, SyncHandler.DVZ_SYSTEMTIME dst,
			int stdBias, int dstBias) {
		java.util.List<String> ids = new java.util.ArrayList<String>(java.util.Arrays.asList(TimeZone.getAvailableIDs(-bias * 60 * 1000)));
		ids.add(0, TimeZone.getDefault().getID());	// this device's zone first
		for (String id : ids) {
			if (TimeZone.getTimeZone(id).getRawOffset() != -bias * 60 * 1000)
				continue;
			DstValues values = calculateDSTValues(std.year, id);
			if (dst.month == 0) {
				if (!values.mFoundDstStart && !values.mFoundDstEnd)
					return id;
			} else if (values.mFoundDstStart && values.mFoundDstEnd && values.daylightBias == dstBias
					&& matches(values.mDstStart, dst) && matches(values.mDstEnd, std)) {
				return id;
			}
		}
		return null;
	}

	private static boolean matches(DstTime t, SyncHandler.DVZ_SYSTEMTIME s) {
		int week = convertAbsoluteToRelative(t.year, t.month, t.monthDay);
		boolean last = t.monthDay + 7 > java.time.YearMonth.of(t.year, t.month + 1).lengthOfMonth();
		return t.month + 1 == s.month && t.weekDay == s.dayOfWeek && t.hour == s.hour
				&& (week == s.day || (last && s.day == 5));
	}

	/** The daylight saving start and end of the zone in the year, if it has them. */
	public static DstValues calculateDSTValues(int year, String tzId) {
		DstValues values = new DstValues();
		ZoneRules rules = TimeZone.getTimeZone(tzId).toZoneId().getRules();
		Instant end = LocalDateTime.of(year + 1, 1, 1, 0, 0).toInstant(ZoneOffset.UTC);
		ZoneOffsetTransition tr = rules.nextTransition(LocalDateTime.of(year, 1, 1, 0, 0).toInstant(ZoneOffset.UTC).minusSeconds(1));
		while (tr != null && tr.getInstant().isBefore(end)) {
			boolean dstAfter = rules.isDaylightSavings(tr.getInstant());
			boolean dstBefore = rules.isDaylightSavings(tr.getInstant().minusSeconds(1));
			if (dstAfter && !dstBefore) {
				values.mFoundDstStart = true;
				set(values.mDstStart, tr);
				values.daylightBias = -(int) rules.getDaylightSavings(tr.getInstant()).toMinutes();
			} else if (dstBefore && !dstAfter) {
				values.mFoundDstEnd = true;
				set(values.mDstEnd, tr);
			}
			tr = rules.nextTransition(tr.getInstant());
		}
		return values;
	}

	private static void set(DstTime t, ZoneOffsetTransition tr) {
		ZonedDateTime local = tr.getInstant().atZone(tr.getOffsetBefore());
		t.year = local.getYear();
		t.month = local.getMonthValue() - 1;
		t.monthDay = local.getDayOfMonth();
		t.weekDay = local.getDayOfWeek().getValue() % 7;
		t.hour = local.getHour();
	}

	/** Week of the month (1 = days 1-7) the date falls in. */
	public static int convertAbsoluteToRelative(int year, int month, int monthDay) {
		return (monthDay - 1) / 7 + 1;
	}
}
