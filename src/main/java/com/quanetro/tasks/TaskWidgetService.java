/*
 * Builds the home-screen task widget's RemoteViews from the current task list and pushes it to the
 * widget whenever the service is started. onStart calls buildUpdate, which sets two click targets,
 * queries tasks in ascending due-date order and writes up to six subjects into fixed rows.
 * setNoEventsVisible switches between the empty view and the rows with their dividers, and
 * getViewIdFromPosition maps a row index to its view id. TasksProvider starts this service after
 * each change notification, so every data change leads to a rebuild.
 */
package com.quanetro.tasks;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.quanetro.stargate.R;

public class TaskWidgetService extends Service {
    /**
     * Must stay at or below 6: getViewIdFromPosition only knows six row ids and returns -1 for any
     * higher position.
     */
    private static final int MAX_SHOWN_TASKS = 6;    
    
    @Override
    public void onStart(Intent intent, int startId) {
        // Build the widget update
        RemoteViews updateViews = buildUpdate(this);

        // Push update for this widget to the home screen
        ComponentName thisWidget = new ComponentName(this, TaskWidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        // Passing a ComponentName rather than widget ids applies the same views to every placed
        // instance of TaskWidgetProvider.
        manager.updateAppWidget(thisWidget, updateViews);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only ever started, so binding clients get no interface.
        return null;
    }

    /**
     * Build a widget update to show the current tasks
     */
    public RemoteViews buildUpdate(Context context) {
        
        // Build an update that holds the updated task list
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.tasks_appwidget);
        
        // When user clicks on widget, launch the task list
        Intent intent = new Intent(context, TaskListActivity.class);
        // Both PendingIntents use request code 0, but their Intents name different activities, so
        // they stay distinct rather than one replacing the other.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 /* no
                                                                         * requestCode
                                                                         */,
                intent, 0 /* no flags */);
        views.setOnClickPendingIntent(R.id.tasks_appwidget, pendingIntent);
        
        Intent addTaskIntent = new Intent(context, EditTask.class);
        PendingIntent addPendingIntent = PendingIntent.getActivity(context, 0 /* no
                                                                         * requestCode
                                                                         */,
                addTaskIntent, 0 /* no flags */);
        views.setOnClickPendingIntent(R.id.widget_task_add_button_id, addPendingIntent);

        // Query tasks, sorted by due date
        Cursor cursor = TaskListActivity.getTaskListCursor(context, false, 0L,
                                          Tasks.TasksColumns.DUE_DATE + " ASC", 0);
        // A null cursor is handled like an empty one: the empty view is shown.
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                setNoEventsVisible(views, true);
            }
            else {
                // Tasks exist... show task list
                setNoEventsVisible(views, false);
                
                // Push the task subjects into the rows, blanking unused rows
                cursor.moveToPosition(-1);
                int i;
                // Always writes all six rows, so rows left over from a previous, longer list are
                // overwritten. With 4 tasks, rows 0–3 get subjects and rows 4–5 get a space; with
                // 9 tasks, only the 6 earliest-due are shown.
                for (i = 0; i < MAX_SHOWN_TASKS; i++) {
                    if (cursor.moveToNext()) {
                        views.setTextViewText(getViewIdFromPosition(i), 
                                cursor.getString(cursor.getColumnIndex(Tasks.TasksColumns.SUBJECT)));
                    }
                    else {
                        views.setTextViewText(getViewIdFromPosition(i), " ");
                    }
                }
            }
            // The subjects have already been copied into the RemoteViews, so the cursor can be
            // closed before the views are returned.
            cursor.close();
        }
        else {
            // no cursor... show the empty view
            setNoEventsVisible(views, true);
        }
        return views;
    }

    /**
     * Positions 0–5 map to widget_task1–widget_task6; any other value falls through to -1.
     */
    private int getViewIdFromPosition(int pos) {
        int id = -1;
        switch (pos) {
            case 0:
                id = R.id.widget_task1;
                break;
            case 1:
                id = R.id.widget_task2;
                break;
            case 2:
                id = R.id.widget_task3;
                break;
            case 3:
                id = R.id.widget_task4;
                break;
            case 4:
                id = R.id.widget_task5;
                break;
            case 5:
                id = R.id.widget_task6;
                break;
        }
        return id;
        
    }
    
    /**
     * visible == true shows the empty view and hides all six rows and six dividers; false does the
     * reverse, so exactly one of the two groups is ever shown.
     */
    private void setNoEventsVisible(RemoteViews views, boolean visible) {
        views.setViewVisibility(R.id.empty, visible ? View.VISIBLE : View.GONE);
        
        int event_visibility = visible ? View.GONE : View.VISIBLE;
        views.setViewVisibility(R.id.widget_task1, event_visibility);
        views.setViewVisibility(R.id.widget_task2, event_visibility);
        views.setViewVisibility(R.id.widget_task3, event_visibility);
        views.setViewVisibility(R.id.widget_task4, event_visibility);
        views.setViewVisibility(R.id.widget_task5, event_visibility);
        views.setViewVisibility(R.id.widget_task6, event_visibility);
        views.setViewVisibility(R.id.divider1, event_visibility);
        views.setViewVisibility(R.id.divider2, event_visibility);
        views.setViewVisibility(R.id.divider3, event_visibility);
        views.setViewVisibility(R.id.divider4, event_visibility);
        views.setViewVisibility(R.id.divider5, event_visibility);
        views.setViewVisibility(R.id.divider6, event_visibility);
    }
}
