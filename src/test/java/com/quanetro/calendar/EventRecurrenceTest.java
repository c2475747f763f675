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
}
