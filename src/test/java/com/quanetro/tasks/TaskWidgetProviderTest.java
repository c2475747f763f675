/*
 * Checks the home-screen widget end to end. Creating a widget starts the update service, and that
 * service's built RemoteViews are inflated into views. The views are then checked for the six
 * earliest open tasks, a hidden empty placeholder, and click targets that open the task editor and
 * the list.
 */
package com.quanetro.tasks;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.quanetro.stargate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaskWidgetProviderTest {
	@Test
	public void showsSixOpenTasksByDueDate() {
		Application app = RuntimeEnvironment.getApplication();
		ContentResolver cr = app.getContentResolver();
		// A done task with the earliest due date (500), which must not appear.
		TaskListActivityTest.addTask(cr, "done", 500, 1, 9000, null);
		// Inserted in reverse, due 7000 down to 1000, so due order differs from insertion order;
		// task 7 falls past the six rows.
		for (int i = 7; i >= 1; i--)
			TaskListActivityTest.addTask(cr, "task " + i, i * 1000L, 1, 0, null);

		// Cleared so that the next started service is the one widget creation starts.
		shadowOf(app).clearStartedServices();
		shadowOf(AppWidgetManager.getInstance(app)).createWidget(TaskWidgetProvider.class, R.layout.tasks_appwidget);
		Intent update = shadowOf(app).getNextStartedService();
		assertEquals(TaskWidgetService.class.getName(), update.getComponent().getClassName());
		TaskWidgetService service = Robolectric.buildService(TaskWidgetService.class, update).create().startCommand(0, 1).get();

		// apply() inflates the RemoteViews into views that can be read and clicked.
		View widget = service.buildUpdate(app).apply(app, null);
		int[] rows = {R.id.widget_task1, R.id.widget_task2, R.id.widget_task3, R.id.widget_task4, R.id.widget_task5, R.id.widget_task6};
		for (int i = 0; i < rows.length; i++)
			assertEquals("task " + (i + 1), ((TextView) widget.findViewById(rows[i])).getText().toString());
		assertEquals(View.GONE, widget.findViewById(R.id.empty).getVisibility());
		widget.findViewById(R.id.widget_task_add_button_id).performClick();
		assertEquals(EditTask.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		widget.performClick();
		assertEquals(TaskListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
