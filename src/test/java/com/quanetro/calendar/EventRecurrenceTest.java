package com.quanetro.calendar;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class EventRecurrenceTest {
	@Test
	public void parsesRulesAndGivesThemBack() {
		String[] rules = {
			"FREQ=WEEKLY;UNTIL=20270101T000000Z;INTERVAL=2;WKST=SU;BYDAY=MO,WE",
			"FREQ=MONTHLY;COUNT=10;BYDAY=-1FR",
			"FREQ=YEARLY;BYMONTHDAY=15;BYMONTH=3",
		};
		for (String rule : rules) {
			EventRecurrence r = new EventRecurrence();
			r.parse(rule);
			assertEquals(rule, r.toString());
		}

		EventRecurrence r = new EventRecurrence();
		r.parse(rules[0]);
		assertEquals(EventRecurrence.WEEKLY, r.freq);
		assertEquals("20270101T000000", r.until);
		assertEquals(EventRecurrence.MO, r.byday[0]);
		assertEquals(EventRecurrence.WE, r.byday[1]);
		r.parse(rules[1]);
		assertEquals(10, r.count);
		assertEquals(-1, r.bydayNum[0]);
		r.parse(rules[2]);
		assertEquals(0, r.byday.length);
		assertEquals(15, r.bymonthday[0]);
		assertEquals(EventRecurrence.SU, EventRecurrence.calendarDay2Day(java.util.Calendar.SUNDAY));
	}

	private static final long HOUR = 3600000L, DAY = 24 * HOUR;

	@Test
	public void nextOccurrenceStepsByTheRuleAndEndsWithTheSeries() {
		long now = 1797595200000L;		// Fri 2026-12-18 12:00 UTC
		long monday = 1796029200000L;	// Mon 2026-11-30 09:00 UTC
		// daily every other day: Dec 17's is over, Dec 19's is next
		assertEquals(monday + 19 * DAY, EventRecurrence.nextStart("FREQ=DAILY;INTERVAL=2", monday + DAY, "P3600S", "UTC", now));
		// an occurrence under way is still the next one
		assertEquals(monday + 18 * DAY, EventRecurrence.nextStart("FREQ=DAILY", monday, "P1D", "UTC", now));
		// Mondays and Wednesdays of every other week from Sunday: Dec 14 and 16, then Dec 28
		assertEquals(monday + 28 * DAY, EventRecurrence.nextStart("FREQ=WEEKLY;INTERVAL=2;WKST=SU;BYDAY=MO,WE", monday, "P1800S", "UTC", now));
		// monthly on the 15th from June: 2027-01-15
		assertEquals(monday + 46 * DAY, EventRecurrence.nextStart("FREQ=MONTHLY", monday - 168 * DAY, "P3600S", "UTC", now));
		// a single event starts at dtstart
		assertEquals(monday, EventRecurrence.nextStart(null, monday, null, "UTC", now));

		// ended by COUNT (Nov 30, Dec 7, Dec 14) or by UNTIL: no next occurrence, lastDate at the last one's end
		assertEquals(-1, EventRecurrence.nextStart("FREQ=WEEKLY;COUNT=3;BYDAY=MO", monday, "P3600S", "UTC", now));
		assertEquals(Long.valueOf(monday + 14 * DAY + HOUR), EventRecurrence.lastDate("FREQ=WEEKLY;COUNT=3;BYDAY=MO", monday, "P3600S", "UTC"));
		assertEquals(-1, EventRecurrence.nextStart("FREQ=DAILY;UNTIL=20261210T090000Z", monday, "P3600S", "UTC", now));
		assertEquals(Long.valueOf(monday + 10 * DAY + HOUR), EventRecurrence.lastDate("FREQ=DAILY;UNTIL=20261210T090000Z", monday, "P3600S", "UTC"));
		// a date-only UNTIL takes in its day; an endless series has no lastDate
		assertEquals(Long.valueOf(monday + 7 * DAY + HOUR), EventRecurrence.lastDate("FREQ=WEEKLY;UNTIL=20261207", monday, "P3600S", "UTC"));
		assertEquals(null, EventRecurrence.lastDate("FREQ=WEEKLY", monday, "P3600S", "UTC"));
	}
}
