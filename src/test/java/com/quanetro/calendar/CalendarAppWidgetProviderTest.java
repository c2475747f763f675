/*
 * Checks the agenda widget as events are added. A past event alone leaves the empty-state view
 * shown. Once future events exist, the widget shows the earliest one's title, time and place plus
 * a count of the rest, and a click on it starts LaunchActivity.
 */
package com.quanetro.calendar;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.view.View;
import android.widget.TextView;

import com.quanetro.stargate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalendarAppWidgetProviderTest {
	/**
	 * Reads the text of a child of the rendered widget; the view with that id must exist and be a
	 * TextView.
	 */
	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	@Test
	public void showsNextEventAndCountOfLaterOnesButNotPastOnes() {
		Application app = RuntimeEnvironment.getApplication();
		ContentResolver cr = app.getContentResolver();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(CalendarAppWidgetProvider.class, R.layout.agenda_appwidget);
		long now = System.currentTimeMillis();

		LaunchActivityTest.addEvent(cr, "Yesterday", "Room 0", now - 86400000L);
		View widget = widgets.getViewFor(id);
		assertEquals(View.VISIBLE, widget.findViewById(R.id.no_events).getVisibility());
		assertEquals(View.GONE, widget.findViewById(R.id.title).getVisibility());

		// Review is inserted first and a day after Standup, so the widget must choose by start
		// time, not insertion order, to show Standup.
		long start = now + 86400000L;
		LaunchActivityTest.addEvent(cr, "Review", "Room 2", start + 86400000L);
		LaunchActivityTest.addEvent(cr, "Standup", "Room 1", start);
		widget = widgets.getViewFor(id);
		assertEquals(View.GONE, widget.findViewById(R.id.no_events).getVisibility());
		assertEquals("Standup", text(widget, R.id.title));
		// addEvent gives every event one hour, so the end passed here is start plus 3600000 ms.
		assertEquals(CalendarAppWidgetProvider.formatWhen(app, start, start + 3600000L, false), text(widget, R.id.when));
		assertEquals("Room 1", text(widget, R.id.where));
		// Review is the one event besides the shown one, so the plural string is taken with
		// quantity 1.
		assertEquals(app.getResources().getQuantityString(R.plurals.gadget_more_events, 1, 1), text(widget, R.id.conflict));
		assertEquals(View.VISIBLE, widget.findViewById(R.id.conflict).getVisibility());

		widget.performClick();
		assertEquals(LaunchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
