/*
 * Content provider over one SQLite database holding tasks, categories, a category–task link table
 * and a table of deleted tasks. A static UriMatcher turns each URI under Tasks.AUTHORITY into an
 * integer code, and query, insert, update and delete each switch on that code to choose tables and
 * row filters. DatabaseHelper creates the schema when the database is first opened. Deleting a
 * single task first copies it into the deleted table if it has an exchange id. Category inserts
 * reuse an existing row with the same name. Successful mutations call sendChangeNotification,
 * which notifies observers and starts TaskWidgetService so the home-screen widget is rebuilt.
 */
package com.quanetro.tasks;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.quanetro.tasks.Tasks.CategoryColumns;
import com.quanetro.tasks.Tasks.CategoryTaskColumns;
import com.quanetro.tasks.Tasks.DeletedTasksColumns;
import com.quanetro.tasks.Tasks.TasksColumns;

/**
 * The contents provider that manages the tasks, category, category/task
 * and deleted tasks tables.
 * 
 **/
public final class TasksProvider extends ContentProvider {

    private static final String TAG = "TasksProvider";

    /**
     * Match codes returned by sUriMatcher. They only need to be distinct from each other and from
     * UriMatcher.NO_MATCH (-1); their order carries no meaning.
     */
    private static final int TASKS_URI_ID = 1;
    private static final int TASK_ITEM_URI_ID = 2;
    
    private static final int DELETED_TASKS_URI_ID = 7;
    
    private static final int CATEGORY_URI_ID = 3;
    private static final int CATEGORY_ITEM_URI_ID = 4;
    
    private static final int CATEGORY_TASK_URI_ID = 5;
    /**
     * For "category_task/#", the number is a task id: the URI addresses the link rows or
     * categories of that task.
     */
    private static final int CATEGORY_TASK_ITEM_URI_ID = 6;
    
    /**
     * For "task_category/#", the number is a category id: query returns the tasks linked to that
     * category.
     */
    private static final int TASK_CATEGORY_ITEM_URI_ID = 8;

    private static final UriMatcher sUriMatcher;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        
        DatabaseHelper(Context context) {
            // SQLiteOpenHelper compares Tasks.DATABASE_VERSION with the stored version and calls
            // onUpgrade when the stored version is lower.
            super(context, Tasks.DATABASE_NAME, null, Tasks.DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	// Column defaults apply when an insert omits a column: dates 0, priority 1
        	// (PRIORITY_NORMAL), privacy 0 (PRIVACY_NORMAL). A completed value of 0 means
        	// incomplete. The dirty columns have no default and stay NULL unless given.
        	db.execSQL("CREATE TABLE IF NOT EXISTS " + Tasks.TASKS_TABLE_NAME + " ("
                            + TasksColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + TasksColumns._SYNC_MARK + " INTEGER,"
                            + TasksColumns.EXCHANGE_ID + " TEXT,"
                            + TasksColumns.SUBJECT + " TEXT,"
                            + TasksColumns.BODY + " TEXT,"
                            + TasksColumns.START_DATE + " INTEGER default 0,"
                            + TasksColumns.DUE_DATE + " INTEGER default 0,"
                            + TasksColumns.REMINDER_TIME + " INTEGER default 0,"
                            + TasksColumns.COMPLETED_DATE + " INTEGER default 0,"
                            + TasksColumns.PRIORITY + " INTEGER default 1,"
                            + TasksColumns.PRIVATE + " INTEGER default 0,"
                            + TasksColumns.DIRTY + " INTEGER,"
                            + TasksColumns.DIRTY_BODY + " INTEGER"
                            + ");");

            // NAME is UNIQUE, so a plain insert of an existing name fails and returns -1. insert()
            // avoids this by looking the name up first.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Tasks.CATEGORY_TABLE_NAME + " ("
                    		+ CategoryColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    		+ CategoryColumns.NAME + " TEXT UNIQUE);");

            // The link table declares no key or uniqueness, so the schema itself does not reject a
            // repeated (category_id, task_id) pair. Rows get SQLite's implicit rowid.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Tasks.CATEGORY_TASK_TABLE_NAME + " ("
                    		+ CategoryTaskColumns.CAT_ID + " INTEGER,"
                    		+ CategoryTaskColumns.TASK_ID + " INTEGER);");
            
            // Here _id has no default value: delete() fills it with the removed task's own _id.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Tasks.DELETED_TASKS_TABLE_NAME + " ("
                    + DeletedTasksColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + DeletedTasksColumns._SYNC_MARK + " INTEGER,"
                    + DeletedTasksColumns.EXCHANGE_ID + " TEXT,"
                    + DeletedTasksColumns.SUBJECT + " TEXT"
                    + ");");
        }

        /**
         * onCreate issues CREATE TABLE IF NOT EXISTS statements, so on a database that already has
         * these tables they are kept as they are rather than migrated.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	onCreate(db);
        }
    }

    /** 
     * Delete Handling
     * 
     * For a single task, insert a record into the deleted tasks table if it
     * has an exchange id, then delete the original row
     * 
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        int count = 0;
        switch (sUriMatcher.match(uri)) {
        
            // Bulk deletion applies the caller's where clause directly to the tasks table and
            // records nothing in the deleted table. A null where removes every task.
            case TASKS_URI_ID:
        		count = db.delete(Tasks.TASKS_TABLE_NAME, where, whereArgs);
                break;
        
            // For "task/#", path segment 1 is the numeric task id; a where clause is rejected
            // rather than combined with it.
            case TASK_ITEM_URI_ID: {
                if (where != null) {
                    throw new IllegalArgumentException("Extra where arg is not" +
                            " supported with TASK_ITEM_URI_ID. " +
                            " Use TASKS_URI_ID instead");
                }

                // query rows to be deleted and insert corresponding records into deleted tasks table
                Cursor c = db.query(Tasks.TASKS_TABLE_NAME,
                                new String[] {TasksColumns._ID, TasksColumns.EXCHANGE_ID,
                                              TasksColumns.SUBJECT},
                                TasksColumns._ID + "= ? ",
                                new String[] {uri.getPathSegments().get(1)},
                                null, null, null /* groupBy, having, sortOrder */);

                // _id is the primary key, so the cursor holds zero or one row. A row is copied to
                // tasks_deleted only when its exchange id is non-null; tasks without one leave no
                // record.
                ContentValues deletedValues = new ContentValues();
                int numDeletedTasks = c.getCount();
                if (c != null && numDeletedTasks > 0 ) {
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        String exchangeId = c.getString(c.getColumnIndex(TasksColumns.EXCHANGE_ID));
                        if (exchangeId != null) {
                            deletedValues.clear();
                            deletedValues.put(DeletedTasksColumns._ID, Integer.valueOf(c.getInt(c.getColumnIndex(TasksColumns._ID))));
                            deletedValues.put(DeletedTasksColumns.EXCHANGE_ID, c.getString(c.getColumnIndex(TasksColumns.EXCHANGE_ID)));
                            deletedValues.put(DeletedTasksColumns.SUBJECT, c.getString(c.getColumnIndex(TasksColumns.SUBJECT)));
                            db.insert(Tasks.DELETED_TASKS_TABLE_NAME, null, deletedValues);
                        }            
                        // When no task has the given id, the delete below is skipped and count
                        // stays 0. The notification after the switch is still sent.
                        c.moveToNext();                    
                    }
                    
                    // Delete the original task using the task ID from the URI
                    count = db.delete(Tasks.TASKS_TABLE_NAME, TasksColumns._ID + "= ? ", 
                                new String[] {uri.getPathSegments().get(1)});
                    
                }
                c.close();
                break;
            }

        	
            // With no where clause, both the category table and the whole link table are emptied.
            // With a where clause, only the link table is filtered, so the clause must name
            // link-table columns. In both cases count reports only the link rows removed.
            case CATEGORY_URI_ID:
            	if (where == null) {
            		// delete all categories
            		db.delete(Tasks.CATEGORY_TABLE_NAME, where, whereArgs);
        		}
        		count = db.delete(Tasks.CATEGORY_TASK_TABLE_NAME, where,  whereArgs);
        		break;

            case CATEGORY_ITEM_URI_ID: {
                if (where != null) {
                    throw new IllegalArgumentException("Extra where arg is not" +
                            " supported with CATEGORY_ITEM_URI_ID. " +
                            " Use CATEGORY_URI_ID instead");
                }

                // Deletes just the category row; link rows pointing at its id are left in place.
                count = db.delete(Tasks.CATEGORY_TABLE_NAME,
                        CategoryColumns._ID + "= ? ",
                        new String[] {uri.getPathSegments().get(1)});
                        
            	break;
            }

            case CATEGORY_TASK_URI_ID:
            	throw new IllegalArgumentException("Please use CATEGORY_URI_ID instead " +
            			"to delete all categories");

            case CATEGORY_TASK_ITEM_URI_ID:
            	// Removes every link row for the task id in the URI, for example "category_task/7"
            	// unlinks task 7 from all its categories. Any where clause makes the call fail.
            	if (where == null) {
            		// delete all categories attached to the task
            		count = db.delete(Tasks.CATEGORY_TASK_TABLE_NAME,
            				CategoryTaskColumns.TASK_ID + "= ? ",
            				new String[]{uri.getPathSegments().get(1)});
            		break;
            	}
            	throw new IllegalArgumentException("Unknown URI " + uri);

            case DELETED_TASKS_URI_ID:
            	count = db.delete(Tasks.DELETED_TASKS_TABLE_NAME, where, whereArgs);
            	break;
            	
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Reached only by cases that did not throw, and sent even when count is 0.
        sendChangeNotification(uri);

        return count;

    }

    @Override
    public String getType(Uri uri) {
        // The same directory MIME type is reported for every URI, single-item URIs included.
        return Tasks.CONTENT_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) throws IllegalArgumentException, SQLException {
        long rowId;

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        switch (sUriMatcher.match(uri)) {

            case TASKS_URI_ID:
                // Validate and add default values
                ContentValues values;
            	if (initialValues != null) {
            	    // Works on a copy, so the caller's ContentValues are never changed by the
            	    // defaults added below.
            	    values = new ContentValues(initialValues);
            	}
            	else {
            	    values = new ContentValues();
            	}
            	
            	if (values.containsKey(TasksColumns.SUBJECT) != true) {
            	    // Resources.getSystem() gives framework resources, so
            	    // android.R.string.untitled resolves without the provider's Context. The body
            	    // defaults to an empty string.
            	    Resources r = Resources.getSystem();
            	    values.put(TasksColumns.SUBJECT, r.getString(android.R.string.untitled));
            	}
            	if (values.containsKey(TasksColumns.BODY) != true) {
            	    values.put(TasksColumns.BODY, "");
            	}
            	
            	rowId = db.insert(Tasks.TASKS_TABLE_NAME, null, values);
                // db.insert returns -1 on failure, which leaves the switch and ends at the
                // SQLException at the bottom. On success the returned URI is CONTENT_URI with the
                // row id appended, and the notification uses the request URI.
                if (rowId > 0) {
                    Uri insertedTasksUri = ContentUris.withAppendedId(Tasks.CONTENT_URI, rowId);
                    sendChangeNotification(uri);
                    return insertedTasksUri;
                }
            	break;

            // initialValues must be non-null and should carry NAME. Names are matched exactly and
            // case-sensitively. Inserting "Work" twice returns the same row URI both times, but
            // only the first call, which creates the row, sends a notification.
            case CATEGORY_URI_ID: {
            	// Look to see if the category exists first. If it does, return the row ID
            	boolean inserted = false;
            	// The name is compared exactly and case-sensitively.
            	Cursor c = db.query(Tasks.CATEGORY_TABLE_NAME, 
            						new String[] {CategoryColumns._ID}, 
            						CategoryColumns.NAME + " = ?", 
            						new String[] {initialValues.getAsString(CategoryColumns.NAME)}, 
            						null, null, null);
            	if (c == null || c.getCount() == 0) {
            		rowId = db.insert(Tasks.CATEGORY_TABLE_NAME, null, initialValues);
            		inserted = true;
            	}
            	else {
            		c.moveToFirst();
            		rowId = c.getLong(c.getColumnIndex(CategoryColumns._ID));
            	}
            	c.close();
                // rowId is -1 only when the fresh insert failed, which leads to the SQLException
                // below.
                if (rowId > 0) {
                    Uri insertedRowUri = ContentUris.withAppendedId(Tasks.CATEGORY_URI, rowId);
                    if (inserted == true) {
                    	// New category was inserted, so we need to send out our notifications
                    	sendChangeNotification(insertedRowUri);
                    }
                    return insertedRowUri;
                }
                break;
            }
            
            case CATEGORY_TASK_URI_ID:
            	ContentValues cv = new ContentValues();
            	String category_id = null;
            	// The category is resolved in order: an explicit CAT_ID wins; otherwise NAME is
            	// looked up and created if missing, and that creation sends no notification of its
            	// own. With neither key present, category_id stays null and the link is stored
            	// with a NULL category.
            	if (initialValues.containsKey(CategoryTaskColumns.CAT_ID) == true) {
            		category_id = initialValues.getAsString(CategoryTaskColumns.CAT_ID);
            	}
            	else if (initialValues.containsKey(CategoryColumns.NAME) == true) {
            		// attempt to lookup the category ID and use that in the insert
                	Cursor c = db.query(Tasks.CATEGORY_TABLE_NAME, 
							new String[] {CategoryColumns._ID}, 
							CategoryColumns.NAME + " = ?", 
							new String[] {initialValues.getAsString(CategoryColumns.NAME)}, 
							null, null, null);
                	if (c == null || c.getCount() == 0) {
                		// Category does not exist, so add it to the category table
                		cv.put(CategoryColumns.NAME, initialValues.getAsString(CategoryColumns.NAME));
                		long catId = db.insert(Tasks.CATEGORY_TABLE_NAME, null, cv);

                		// pass back the new category id
                		category_id = Long.toString(catId);
                	}
                	else {
                		c.moveToFirst();
                		category_id = c.getString(c.getColumnIndex(CategoryColumns._ID));
                	}
                	c.close();
            	}

            	// insert the category id associated with the task
        		cv.clear();
        		// cv may still hold NAME from the category insert, which is why it is cleared
        		// first and then given only the two link columns. TASK_ID is copied from the
        		// caller unchecked.
        		cv.put(CategoryTaskColumns.CAT_ID, category_id);
        		cv.put(CategoryTaskColumns.TASK_ID, initialValues.getAsString(CategoryTaskColumns.TASK_ID));
                // The returned id is the link table's implicit rowid, and the notification goes to
                // the new link row's URI.
                rowId = db.insert(Tasks.CATEGORY_TASK_TABLE_NAME, null, cv);
                if (rowId > 0) {
                    Uri insertedRowUri = ContentUris.withAppendedId(Tasks.CATEGORY_TASK_URI, rowId);
                    sendChangeNotification(insertedRowUri);
                    return insertedRowUri;
                }
        		break;
            	
            // Matched URIs not handled here, such as single items or the deleted table, cannot be
            // inserted through this method.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Reached whenever a handled case got a row id of 0 or less.
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public boolean onCreate() {
    	// Only the helper is built here; the database file is opened or created on the first
    	// getReadableDatabase/getWritableDatabase call.
    	mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (sUriMatcher.match(uri)) {
            case TASKS_URI_ID:
                qb.setTables(Tasks.TASKS_TABLE_NAME);
                break;

            case TASK_ITEM_URI_ID:
                qb.setTables(Tasks.TASKS_TABLE_NAME);
                // UriMatcher's "#" only matches numeric segments, so the id appended to the SQL
                // text is a number.
                qb.appendWhere(TasksColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
                
            case DELETED_TASKS_URI_ID:
            	qb.setTables(Tasks.DELETED_TASKS_TABLE_NAME);
            	break;

            case CATEGORY_URI_ID:
            	qb.setTables(Tasks.CATEGORY_TABLE_NAME);
            	break;

            case CATEGORY_ITEM_URI_ID:
            	qb.setTables(Tasks.CATEGORY_TABLE_NAME);
            	qb.appendWhere(CategoryColumns._ID + "=" + uri.getPathSegments().get(1));
            	break;
            	
            case CATEGORY_TASK_URI_ID:
            	throw new IllegalArgumentException("Please use CATEGORY_URI_ID to query categories");

            case TASK_CATEGORY_ITEM_URI_ID:
            	// Implicit join of tasks and links. For "task_category/3", the where clause keeps
            	// link rows with category_id 3 and joins each one to its task by _id, so the
            	// result has one row per linked task. The two tables share no column names, so
            	// unqualified projection columns such as _id resolve.
            	qb.setTables(Tasks.TASKS_TABLE_NAME + "," + Tasks.CATEGORY_TASK_TABLE_NAME);
            	qb.appendWhere(Tasks.CATEGORY_TASK_TABLE_NAME + "." + CategoryTaskColumns.CAT_ID + "=" +
            					uri.getPathSegments().get(1) + " and " +
            					Tasks.CATEGORY_TASK_TABLE_NAME + "." + CategoryTaskColumns.TASK_ID + "=" +
            					Tasks.TASKS_TABLE_NAME + "." + TasksColumns._ID);
            	break;

            case CATEGORY_TASK_ITEM_URI_ID:
            	// Mirror of the previous case: "category_task/7" yields the categories linked to
            	// task 7, joined through category._id.
            	qb.setTables(Tasks.CATEGORY_TABLE_NAME + "," + Tasks.CATEGORY_TASK_TABLE_NAME);
            	qb.appendWhere(Tasks.CATEGORY_TASK_TABLE_NAME + "." + CategoryTaskColumns.TASK_ID + "=" +
            					uri.getPathSegments().get(1) + " and " +
            					Tasks.CATEGORY_TASK_TABLE_NAME + "." + CategoryTaskColumns.CAT_ID + "=" +
            					Tasks.CATEGORY_TABLE_NAME + "." + CategoryColumns._ID);
            	break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        // Caller-supplied selection and sort are added after the URI-derived where clause. The
        // returned cursor belongs to the caller, who must close it.
        Cursor c = qb.query(db, projection, selection,
                selectionArgs, null /* no group */, null /* no filter */, sortOrder);

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;

        switch (sUriMatcher.match(uri)) {
            case TASKS_URI_ID:
                count = db.update(Tasks.TASKS_TABLE_NAME, values, where, whereArgs);
                break;

            case TASK_ITEM_URI_ID:
                String taskId = uri.getPathSegments().get(1);
                // The URI id is ANDed with any caller where clause, kept in parentheses so its ORs
                // cannot escape. For "task/5" with where "dirty=1", the filter is "_id=5 AND
                // (dirty=1)".
                count = db.update(Tasks.TASKS_TABLE_NAME, values, TasksColumns._ID + "=" + taskId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;

            case DELETED_TASKS_URI_ID:
            	count = db.update(Tasks.DELETED_TASKS_TABLE_NAME, values, where, whereArgs);
            	break;
            // Categories and links cannot be updated here; their URIs reach this default and
            // throw.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Sent even when no row changed.
        sendChangeNotification(uri);

        return count;
    }

    /**
     * sendChangeNotification
     *
     * Notify all clients via ContentResolver that an Item has been updated
     *
     */
    private synchronized void sendChangeNotification(Uri uri) {
        // A null observer means every registered observer of this URI is notified. The method is
        // synchronized on the provider instance, so concurrent calls run one at a time.
        getContext().getContentResolver().notifyChange(uri, null);
        
        // Start the widget service so the task widget gets refreshed
        Context appContext = getContext();
        if (appContext != null) {
            Intent intent = new Intent(appContext, TaskWidgetService.class);
            // Each start reaches TaskWidgetService.onStart, which rebuilds and pushes the widget,
            // so every notification costs one widget rebuild and task query.
            appContext.startService(intent);
        }
    }

    /**
     * Set in onCreate, which the framework runs before any query, insert, update or delete is
     * dispatched.
     */
    private DatabaseHelper mOpenHelper;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Unregistered URIs match as NO_MATCH and end in the default branches. A null path
        // registers the bare authority URI, which addresses the whole tasks table.
        sUriMatcher.addURI(Tasks.AUTHORITY, null, TASKS_URI_ID);
        // "#" accepts only a numeric segment, so "task/abc" does not match and is rejected as
        // unknown.
        sUriMatcher.addURI(Tasks.AUTHORITY, Tasks.TASK_SEGMENT + "/#", TASK_ITEM_URI_ID);

        sUriMatcher.addURI(Tasks.AUTHORITY, Tasks.DELETED_TASK_SEGMENT, DELETED_TASKS_URI_ID);
        sUriMatcher.addURI(Tasks.AUTHORITY, Tasks.CATEGORY_SEGMENT, CATEGORY_URI_ID);
        sUriMatcher.addURI(Tasks.AUTHORITY, Tasks.CATEGORY_SEGMENT + "/#", CATEGORY_ITEM_URI_ID);
        sUriMatcher.addURI(Tasks.AUTHORITY, Tasks.CATEGORY_TASK_SEGMENT, CATEGORY_TASK_URI_ID);
        sUriMatcher.addURI(Tasks.AUTHORITY, Tasks.CATEGORY_TASK_SEGMENT + "/#", CATEGORY_TASK_ITEM_URI_ID);
        sUriMatcher.addURI(Tasks.AUTHORITY, Tasks.TASK_CATEGORY_SEGMENT + "/#", TASK_CATEGORY_ITEM_URI_ID);
    }
}
