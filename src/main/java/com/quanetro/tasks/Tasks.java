package com.quanetro.tasks;

import android.net.Uri;

/**
 * RoadSync Task utilities
 * 
 */
public final class Tasks {

    /**
     * Must match the authority the provider is registered under, or none of the URIs below will
     * resolve.
     */
    public static final String AUTHORITY = "com.quanetro.roadsync.tasks";
    
    /**
     * Task priority
     */
    public static final int PRIORITY_LOW = 0;
    /**
     * PRIORITY_NORMAL is the schema default for the priority column.
     */
    public static final int PRIORITY_NORMAL = 1;
    public static final int PRIORITY_HIGH = 2;
    
    /**
     * Task privacy
     */
    public static final int PRIVACY_NORMAL = 0;				/* Default privacy level */
    /**
     * These values are stored in TasksColumns.PRIVATE, which defaults to PRIVACY_NORMAL.
     */
    public static final int PRIVACY_PERSONAL = 1;			/* personal */
    public static final int PRIVACY_PRIVATE = 2;			/* private */
    public static final int PRIVACY_CONFIDENTIAL = 3;		/* confidential */
    
    /**
     * RoadSync Database
     */
    public static final String DATABASE_NAME = "tasks.db";
    /**
     * Raising this runs DatabaseHelper.onUpgrade on existing installs.
     */
    public static final int DATABASE_VERSION = 2;
    public static final String TASKS_TABLE_NAME = "tasks";
    public static final String CATEGORY_TABLE_NAME = "category";
    public static final String CATEGORY_TASK_TABLE_NAME = "category_tasks";
    /**
     * Holds tombstones for removed tasks that had an exchange id.
     */
    public static final String DELETED_TASKS_TABLE_NAME = "tasks_deleted";
    
    /**
     * ContentProvider related
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.quanetro.roadsync.tasks";
    public static final String TASK_SEGMENT = "task";
    public static final String DELETED_TASK_SEGMENT = "deleted";
    public static final String CATEGORY_TASK_SEGMENT = "category_task";
    public static final String CATEGORY_SEGMENT = "category";
    public static final String TASK_CATEGORY_SEGMENT = "task_category";


    /**
     * Tasks base Content URI
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    /**
     * Base for single-task URIs; append the row id.
     */
    public static final Uri CONTENT_ITEM_URI = Uri.parse("content://" + AUTHORITY +
    													 "/" + TASK_SEGMENT);
    /**
     * Deleted-task rows are read and cleared through this URI.
     */
    public static final Uri DELETED_CONTENT_URI = Uri.parse("content://" + AUTHORITY +
    		 												 "/" + DELETED_TASK_SEGMENT);
    public static final Uri CATEGORY_URI = Uri.parse("content://" + AUTHORITY +
													 "/" + CATEGORY_SEGMENT);
    public static final Uri CATEGORY_TASK_URI = Uri.parse("content://" + AUTHORITY +
			 											   "/" + CATEGORY_TASK_SEGMENT);
    /**
     * TASK_CATEGORY_URI with a category id lists tasks in that category; CATEGORY_TASK_URI with a
     * task id lists that task's categories.
     */
    public static final Uri TASK_CATEGORY_URI = Uri.parse("content://" + AUTHORITY +
			   											  "/" + TASK_CATEGORY_SEGMENT);
    
    /**
     * Tasks Table columns
     */
    public static final class TasksColumns {
    	/**
    	 * The unique id for a row
    	 * <P>Type: INTEGER</P>
    	 */
    	public static final String _ID = "_id";
    	
    	/**
    	 * Sync mark
    	 * <P>Type: INTEGER</P>
    	 */
    	public static final String _SYNC_MARK = "sync_mark";
    	
    	/**
    	 * Exchange task id (uid)
    	 * <P>Type: TEXT</P>
    	 */
    	public static final String EXCHANGE_ID = "exchange_id";
    	
    	/**
    	 * Task Subject
    	 * <P>Type: TEXT</P>
    	 */
    	public static final String SUBJECT = "subject";
    	
    	/**
    	 * Task body
    	 * <P>Type: TEXT</P>
    	 */
    	public static final String BODY = "body";
    	
    	/**
    	 * Task start date
    	 * <P>Type: INTEGER</P>
    	 */
    	public static final String START_DATE = "start_date";
    	
    	/**
    	 * Task due date
    	 * <P>Type: INTEGER</P>
    	 */
    	public static final String DUE_DATE = "due_date";
    	
    	/**
    	 * Task reminder time
    	 * <P>Type: INTEGER</P>
    	 */
    	public static final String REMINDER_TIME = "reminder_time";
    	
    	/**
    	 * Task completed date (0 if incomplete)
    	 * <P>Type: INTEGER</P>
    	 */
    	public static final String COMPLETED_DATE = "completed";
    	
    	/**
    	 * Task priority
    	 * <P>Type: INTEGER</P>
    	 */
    	public static final String PRIORITY = "priority";
    	
    	/**
    	 * Task privacy
    	 * <P>Type: INTEGER</P>
    	 */
    	public static final String PRIVATE = "private";
    	
    	/**
    	 * Used to set the dirty flag.  When an item in this table
    	 * has been sync'ed, this should be set to 0
    	 * <P>Type: INTEGER</P>
    	 */
    	public static final String DIRTY = "dirty";
    	
    	/**
    	 * Used to indicate only the exchange body has been modified.
    	 * <P>Type: INTEGER</P>
    	 */
    	public static final String DIRTY_BODY = "dirty_body";
    	
    }
    
    /**
     * Deleted Tasks Table columns
     */
    public static final class DeletedTasksColumns {
    	/**
    	 * The unique id for a row
    	 * <P>Type: INTEGER</P>
    	 */
    	public static final String _ID = "_id";
    	
    	/**
    	 * Sync mark
    	 * <P>Type: INTEGER</P>
    	 */
    	public static final String _SYNC_MARK = "sync_mark";
    	
    	/**
    	 * Exchange task id (uid)
    	 * <P>Type: TEXT</P>
    	 */
    	public static final String EXCHANGE_ID = "exchange_id";
    	
    	/**
    	 * Task Subject
    	 * <P>Type: TEXT</P>
    	 */
    	public static final String SUBJECT = "subject";
    }
    
    /**
     * Category table columns
     */
    public static final class CategoryColumns {
    	/**
    	 * The row id
    	 * <P>Type: INTEGER</P>
    	 */
    	public static final String _ID = "_id";
    	
    	/**
    	 * The category name
    	 * <P>Type: TEXT</P>
    	 */
    	public static final String NAME = "name";
    }
    
    /**
     * Category_Task table columns
     */
    public static final class CategoryTaskColumns {
    	/**
    	 * The category row id
    	 * <P>Type: INTEGER</P>
    	 */
    	public static final String CAT_ID = "category_id";
    	
    	/**
    	 * The task row id
    	 * <P>Type: INTEGER</P>
    	 */
    	public static final String TASK_ID = "task_id";
    }
}
