package com.quanetro.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetro.launcher.LauncherActivity;
import com.quanetro.stargate.Folders;
import com.quanetro.stargate.Preferences;
import com.quanetro.stargate.R;
import com.quanetro.stargate.RegistrationUserInfoScreenActivity;
import com.quanetro.stargate.StargateApp;
import com.quanetro.stargate.SyncHandler;

import java.text.DateFormat;
import java.util.Date;

/**
 Application to handle viewing/editing of a task.  This application will
 handle saving of the task when it finishes.  There are two ways to use this,
 if it is provided with an URL (from the Uri), then it uses that to do it's
 queries.  If it is NULL, then it assumes a new item needs to be generated.
*/
public class EditTask extends Activity implements View.OnClickListener
{
  /** Request code for the launcher activity. */
  private static final int ACTIVITY_LAUNCH_STARGATE_VIEW = 128;
  private static final int ACTIVITY_EXPIRED_APP = 129;
  /** Constants identifying the dialog window to create.  */
  private final int DIALOG_EDIT_SUBJECT = 1;
  private final int DIALOG_EDIT_PRIORITY = 2;
  private final int DIALOG_EDIT_NOTES = 3;
  private final int DIALOG_PICK_START_DATE = 4;
  private final int DIALOG_PICK_DUE_DATE = 5;
  private final int DIALOG_SYNC_REQUIRED = 6;
  
  // Layout elements
  private TextView mSubjectTextView;  
  private TextView mDueDateTextView;
  private TextView mStartDateTextView;
  private TextView mNotesTextView;
  private TextView mPriorityTextView;
  private ImageView mPrivacyTextView;
  
  private TextView mCategoriesTextView;
  
  // Formatter for the displayed dates
  DateFormat mDateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);

  /** Initial ContentValues to use */
  private ContentValues mInitialValues = null;

  /** Columns queried for the task. */
  private static final String [] TASK_PROJECTION = new String []
  {
    "_id",
    "subject",
    "due_date",
    "completed",
    "body",
    "priority",
    "private",
    "start_date",
  };
  
  /** Cursor that will hold the values queried from database. */
  private Cursor mTaskCursor;
  
  /** Variable to hold important URI */
  private Uri mUri;
  
  /** Variables to hold changed data. */
  private String mSubject = null;
  private int mSubjectOriginalHash = 0;
  Date mDueDate = null;
  Date mDueDateOriginal = null;
  private Date mStartDate;
  private Date mStartDateOriginal;
  Date mCompletedDate = null;
  Date mCompletedDateOrignal = null;
  String mBody = null;
  int mBodyOriginalHash = 0;
  int mPriority = 0;
  int mPriorityOriginal = 0;
  int mPrivate = 0;
  int mPrivateOriginal = 0;
  String mCategoryString = "";
  
  private SharedPreferences mPrefs = null;

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onCreate(Bundle icicle)
  {
    super.onCreate(icicle);
    int priority;
    int priorityOriginal;
    int privateInt;
    int privateOriginal;
    long mId = 0;
    
    mPrefs = getSharedPreferences("StargatePrefs", MODE_PRIVATE);
    
    // Folder type 7 holds the user's tasks
    String tasksSyncKey = Folders.getSyncKeyByType(this.getContentResolver(),
      7);
    
    String protocolVersion =
      mPrefs.getString("eas_protocol_version", "0");


    if ((Double.valueOf(protocolVersion) < 2.5)
        && (Double.valueOf(protocolVersion) != 0))
    {
          
      new AlertDialog.Builder(EditTask.this)
          .setMessage(R.string.ACTION_REQUIRES_EXCHANGE_2003_SP2)
          .setPositiveButton(getString(R.string.dialog_ok),
              new DialogInterface.OnClickListener()
              {
                public void onClick(DialogInterface dialog, int which)
                {
                  EditTask.this.finish();
                }
              })
       .setOnCancelListener(new DialogInterface.OnCancelListener() {
           public void onCancel(DialogInterface dialog)
           {
             EditTask.this.finish();
           }
       })
          .create().show();  
    }
    else if (tasksSyncKey.equals("0"))
    {
      showDialog(DIALOG_SYNC_REQUIRED);
    }
    else
    {
      // Grab what was passed.
      mUri = getIntent().getData();
      if (mUri != null)
      {
        mTaskCursor = managedQuery(mUri, TASK_PROJECTION, null, null, null);
        if (mTaskCursor == null || mTaskCursor.getCount() == 0)
        {
          // Error out
          finish();
          return;
        }
      }
      
      // Set the correct view, and bind the needed interfaces to it.
      setContentView(R.layout.task_edit_activity);
      findViewById(R.id.edit_task_subject_value).setOnClickListener(this);
      findViewById(R.id.edit_task_priority).setOnClickListener(this);
      findViewById(R.id.edit_task_duedate).setOnClickListener(this);
      findViewById(R.id.edit_task_startdate).setOnClickListener(this);
      findViewById(R.id.edit_task_notes).setOnClickListener(this);
      findViewById(R.id.edit_task_privacy).setOnClickListener(this);
      View categoryView = findViewById(R.id.edit_task_category);
      if(mUri == null)
      {
        // This is an add, and the categories will not work yet
        categoryView.setVisibility(View.GONE);
        findViewById(R.id.edit_task_category_divider).setVisibility(View.GONE);
      }
    
      // Process the cursor to build values that will be moved
      if (mTaskCursor != null)
      {
        mTaskCursor.moveToFirst();
        mInitialValues = new ContentValues();

        mSubject = mTaskCursor.getString(mTaskCursor.
          getColumnIndex("subject"));
        mSubjectOriginalHash = mSubject.hashCode();
        mBody = mTaskCursor.getString(mTaskCursor.getColumnIndex("body"));
        mBodyOriginalHash = (mBody == null) ? 0 : mBody.hashCode();
        
        priorityOriginal = priority = mTaskCursor.getInt(mTaskCursor.
          getColumnIndex("priority"));
        mPriorityOriginal = mPriority = priority;
        
        privateOriginal = privateInt = mTaskCursor.getInt(mTaskCursor.
          getColumnIndex("private"));
        mPrivateOriginal = mPrivate = privateInt;
        
        mId = mTaskCursor.getLong(mTaskCursor.getColumnIndex("_id"));
        
        long def = mTaskCursor.getLong(mTaskCursor.getColumnIndex("due_date"));
        long complete = mTaskCursor.getLong(mTaskCursor.getColumnIndex("completed"));
        long startDate = mTaskCursor.getLong(mTaskCursor.getColumnIndex("start_date"));
        
        mCategoryString = getCategories(mId);
        if(mCategoryString.equals(""))
        {
          categoryView.setVisibility(View.GONE);
          findViewById(R.id.edit_task_category_divider).setVisibility(View.GONE);
        }
        
        if (def != 0)
        {
          // Strip the times
          def = 1000L * (def / 1000L);
          // Setup the initial dates
          mDueDate = new Date(def);
          mDueDate.setHours(0);
          mDueDate.setMinutes(0);
          mDueDate.setSeconds(0);
          
          mDueDateOriginal = new Date(def);
          mDueDateOriginal.setHours(0);
          mDueDateOriginal.setMinutes(0);
          mDueDateOriginal.setSeconds(0);
        }
        if (complete != 0)
        {
          mCompletedDate = new Date(complete);
          mCompletedDateOrignal = new Date(complete);
        }
        if (startDate != 0)
        {
          //Strip the times
          startDate = 1000L * (startDate / 1000L);
          
          mStartDate = new Date(startDate);
          mStartDate.setHours(0);
          mStartDate.setMinutes(0);
          mStartDate.setSeconds(0);
          
          mStartDateOriginal = new Date(startDate);
          mStartDateOriginal.setHours(0);
          mStartDateOriginal.setMinutes(0);
          mStartDateOriginal.setSeconds(0);
        }
      }
      else
      {
        // This is a creation, get ready for it.
        mSubjectOriginalHash = (mSubject = "").hashCode();
        mBodyOriginalHash = (mBody = "").hashCode();
        // Normal priority, not private
        priorityOriginal = priority = 1;
        mPriorityOriginal = mPriority = priority;
        privateOriginal = 0;
        mPrivateOriginal = mPrivate = privateOriginal;
        // Start a dialog to get information about the subject.
        showDialog(DIALOG_EDIT_SUBJECT);
      }
  
      // Now that the variables have collected data, populate them to the
      // screen.
      mSubjectTextView = (TextView)findViewById(R.id.edit_task_subject_value);
      mDueDateTextView = (TextView)findViewById(R.id.edit_task_duedate_value);
      mStartDateTextView = (TextView)findViewById(R.id.edit_task_startdate_value);
      mNotesTextView = (TextView)findViewById(R.id.edit_task_notes_value);
      mPriorityTextView = (TextView)findViewById(R.id.edit_task_priority_value);
      
      mCategoriesTextView = (TextView)findViewById(R.id.edit_task_category_value);
      
      mPrivacyTextView = (ImageView)findViewById(R.id.edit_task_privacy_button);
      
      if (mSubject != null)
      {
        mSubjectTextView.setText(mSubject);
      }
      if (mDueDate != null)
      {
        mDueDateTextView.setText(mDateFormatter.format(mDueDate));
      }
      else
      {
        mDueDateTextView.setText(R.string.edit_task_none);
      }
      if (mStartDate != null)
      {
        mStartDateTextView.setText(mDateFormatter.format(mStartDate));
      }
      else
      {
        mStartDateTextView.setText(R.string.edit_task_none);
      }
      
      mNotesTextView.setText(mBody);
      
      if (mPriority == 0)
      {
        mPriorityTextView.setText(R.string.menu_priority_low_task);
      }
      else if (mPriority == 2)
      {
        mPriorityTextView.setText(R.string.menu_priority_high_task);
      }
      else
      {
        mPriorityTextView.setText(R.string.menu_priority_normal_task);
      }
      
      if (mPrivate == 0 ||
          mPrivate == 1 ||
          mPrivate == 3)
      {
        mPrivacyTextView.setImageResource(R.drawable.lock_open);
      }
      else
      {
        mPrivacyTextView.setImageResource(R.drawable.lock);
      }
      
      mCategoriesTextView.setText(mCategoryString);
      
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    
    // Check the storage space, and if there is none available, tell the user and exit.
    if (!StargateApp.isMinimumRequiredStorageAvailable())
    {
      Toast.makeText(this, R.string.err_out_of_storage_space, Toast.LENGTH_SHORT).show();
      
      finish();
    }
    // Check for an expired application.
    else if (StargateApp.isAppExpired(EditTask.this, true))
    {
      // If app has expired then bring it up to the expired screen immediately
      StargateApp.LaunchAppExpiredActivity(EditTask.this, ACTIVITY_EXPIRED_APP);
    }
    // Launch view is needed
    else if (RegistrationUserInfoScreenActivity.displayRegistrationScreen(this)
        || !SyncHandler.AreSettingsReadyForSync(this))
    {
      // Go to the launch screen and let it handle it.
      Intent i = new Intent(this, LauncherActivity.class);
      i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivityForResult(i, ACTIVITY_LAUNCH_STARGATE_VIEW);
    }
    // Proceed as usual...
    else 
    {
      // If the build is set to demo and the application is in demo mode, display
      // the demo screen.
      if (Preferences.getBuildType(this) == 1 && !StargateApp.isFullApplication(this))
      {
        StargateApp.displayDemoDaysRemainingDialog(this);
        
        StargateApp.continueStartupSequence(this, false, StargateApp.determineStartupStatus(this));
      }
      else
      {
        StargateApp.continueStartupSequence(this, false, StargateApp.determineStartupStatus(this));
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == ACTIVITY_LAUNCH_STARGATE_VIEW)
    {
      // Finish if registration or the sync settings are still incomplete.
      if ( RegistrationUserInfoScreenActivity.displayRegistrationScreen(this)
          || !SyncHandler.AreSettingsReadyForSync(this))
      {
        finish();
      }
    }
    else if (requestCode == ACTIVITY_EXPIRED_APP)
    {
      finish();
    }
  }
  
  public String getCategories(long id)
  {
    String returnString;
    
    if(mTaskCursor != null)
    {
      StringBuilder builder = new StringBuilder();
      
      ContentResolver cr = this.getContentResolver();

      Uri resultUri = Uri.withAppendedPath(
          Tasks.CATEGORY_TASK_URI, Long.toString(id));
  
      // Get cursor.
      Cursor categories = cr.query(resultUri, new String[] {"category.name"}, null, null, null);
      
      try
      {
        for(categories.moveToFirst(); categories.isAfterLast() == false; )
        {
          String cat = categories.getString(
              categories.getColumnIndex("category.name"));
          
          builder.append(cat);
          
          categories.moveToNext();
          
          if(!categories.isAfterLast())
          {
            builder.append(", ");
          }
        }
      }
      finally
      {
        categories.close();
      }
  
      returnString = builder.toString();
    }
    else
    {
      returnString = "";
    }
    
    return returnString;
  }
  
  //
  // On click listener for the Buttons on this screen.
  //
  public void onClick(View v)
  {
    switch (v.getId())
    {
      case (R.id.edit_task_subject_value):
        showDialog(DIALOG_EDIT_SUBJECT);
        break;
      case (R.id.edit_task_priority):
        showDialog(DIALOG_EDIT_PRIORITY);
        break;
      case (R.id.edit_task_startdate):
        showDialog(DIALOG_PICK_START_DATE);
        break;
      case (R.id.edit_task_duedate):
        showDialog(DIALOG_PICK_DUE_DATE);
        break;
      case (R.id.edit_task_notes):
        showDialog(DIALOG_EDIT_NOTES);
        break;
      case (R.id.edit_task_privacy):
        if(mPrivate == 2)
        {
          mPrivate = 0;
          mPrivacyTextView.setImageResource(R.drawable.lock_open);
        }
        else
        {
          mPrivate = 2;
          mPrivacyTextView.setImageResource(R.drawable.lock);
        }
        break;
    }
  }
  
  //
  // Listener for the DueDate date picker.
  //
  DatePickerDialog.OnDateSetListener mDueDatePicker 
    = new DatePickerDialog.OnDateSetListener()
  {
    public void onDateSet(DatePicker view, int year, int monthOfYear,
        int dayOfMonth)
    {
      Date newDueDate = new Date();
      newDueDate.setYear(year - 1900);
      newDueDate.setDate(dayOfMonth);
      newDueDate.setMonth(monthOfYear);
      // Set the day again in case it overflowed the previous month.
      newDueDate.setDate(dayOfMonth);
      newDueDate.setHours(0);
      newDueDate.setMinutes(0);
      newDueDate.setSeconds(0);
      // The datepicker might be setting things down to the second, nuke
      // any millisecond accuracy.
      long newDateMillis = 1000 * (newDueDate.getTime() / 1000);
      newDueDate.setTime(newDateMillis);
      
      // If there is a startdate, and the value is previous to the start date.
      if (mStartDate != null && newDueDate.getTime() < mStartDate.getTime())
      {
        // Pop up a prolem dialog.
        new AlertDialog.Builder(EditTask.this)
          .setMessage(R.string.tasks_dialog__duedate_constraint)
          .setNeutralButton(R.string.dialog_ok,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dlg, int sumthin) {}})
              .show();
      }
      else
      {
        // If the due date hasn't been set yet -- setup a new one.
        if (mDueDate == null)
        {
          mDueDate = new Date();
        }
        // Time doesn't matter for a due date, this will cause editing to discount
        // due date changes that are just the changing of time in it.
        mDueDate = (Date)newDueDate.clone();
          
        // Update the displayed date, and finish
        mDueDateTextView.setText(mDateFormatter.format(mDueDate));
      }
    }
  };
    
  //
  // Listener for the StartDate date picker.
  //
  DatePickerDialog.OnDateSetListener mStartDatePicker 
    = new DatePickerDialog.OnDateSetListener()
  {
    public void onDateSet(DatePicker view, int year, int monthOfYear,
        int dayOfMonth)
    {
      Date oldDate = null;
      if (mStartDate == null)
      {
        mStartDate = new Date();
        mStartDate.setHours(0);
        mStartDate.setMinutes(0);
        mStartDate.setSeconds(0);
        // The datepicker might be setting things down to the second, nuke
        // any millisecond accuracy.
        long newDateMillis = 1000 * (mStartDate.getTime() / 1000);
        mStartDate.setTime(newDateMillis);
      }
      else
      {
        // Remember the previous start date to keep the gap to the due date.
        oldDate = (Date)mStartDate.clone();
      }
      mStartDate.setYear(year - 1900);
      mStartDate.setDate(dayOfMonth);
      mStartDate.setMonth(monthOfYear);
      // Set the day again in case it overflowed the previous month.
      mStartDate.setDate(dayOfMonth);
      
      // Update the displayed date, and finish
      mStartDateTextView.setText(mDateFormatter.format(mStartDate));
      
      // See if a due date has been set
      if (mDueDate == null)
      {
        // Due date not set -- so set it to the same as the start.
        mDueDate = (Date)mStartDate.clone();
        mDueDateTextView.setText(mDateFormatter.format(mDueDate));
      }
      else if (oldDate == null)
      {
        // No previous start date -- move the due date up if the start is
        // now after it.
        if (mStartDate.after(mDueDate) == true)
        {
          mDueDate = (Date)mStartDate.clone();
          mDueDateTextView.setText(mDateFormatter.format(mDueDate));
        }
      }
      else
      {
        // The old start date was set, so utilize the same gap.
        
        // the offset in milliseconds
        long offset = mStartDate.getTime() - oldDate.getTime();
        long currentDateMillis = mDueDate.getTime();
        mDueDate.setTime(currentDateMillis + offset);
        mDueDateTextView.setText(mDateFormatter.format(mDueDate));
      }
    }
  };
  
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog result = null;
    LayoutInflater factory = LayoutInflater.from(EditTask.this);
    final View textEntryView = factory.inflate(R.layout.edit_task_text_entry,
        null);
    
    switch(id)
    {
      case(DIALOG_EDIT_SUBJECT):
      {
        // Make sure the edit text box is loaded with the current subject.
        ((EditText)textEntryView.
          findViewById(R.id.edit_task_subject_edit_field)).setText(mSubject);
        
        result = new AlertDialog.Builder(EditTask.this)
          .setTitle(R.string.subject)
          .setView(textEntryView)
          .setPositiveButton(R.string.dialog_ok,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                { // Grab new data, and set the textView with it.
                  mSubject = ((EditText)textEntryView.
                    findViewById(R.id.edit_task_subject_edit_field)).getText().
                    toString();
                  mSubjectTextView.setText(mSubject);
                }})
          .setNegativeButton(R.string.dialog_cancel,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                { // Nothing, but reload the value just incase
                  ((EditText)textEntryView.
                    findViewById(R.id.edit_task_subject_edit_field)).
                    setText(mSubject);
                }})
          .setOnCancelListener(new DialogInterface.OnCancelListener(){
            public void onCancel(DialogInterface dialog)
            { // Nothing, but reload the value just incase
              ((EditText)textEntryView.
                findViewById(R.id.edit_task_subject_edit_field)).
                setText(mSubject);
             }})
          .create();
        
      } break;
      
      case(DIALOG_EDIT_PRIORITY):
      {
        result = new AlertDialog.Builder(EditTask.this)
          .setTitle(R.string.edit_task_priority_label)
          .setSingleChoiceItems(R.array.importance_choice_array,
              mPriority,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                  mPriority = whichButton;
                  
                  if (mPriority == 0)
                  {
                    mPriorityTextView.setText(R.string.menu_priority_low_task);
                  }
                  else if (mPriority == 2)
                  {
                    mPriorityTextView.setText(R.string.menu_priority_high_task);
                  }
                  else
                  {
                    mPriorityTextView.setText(R.string.menu_priority_normal_task);
                  }
                  removeDialog(DIALOG_EDIT_PRIORITY);
                }})
          .create();
      } break;
      
      case(DIALOG_EDIT_NOTES):
      {
        // Make sure the edit text box is loaded with the current notes.
        ((EditText)textEntryView.
          findViewById(R.id.edit_task_subject_edit_field)).setText(mBody);
        
        result = new AlertDialog.Builder(EditTask.this)
          .setTitle(R.string.edit_task_notes_label)
          .setView(textEntryView)
          .setPositiveButton(R.string.dialog_ok,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                { // Grab new data, and set the textView with it.
                  mBody = ((EditText)textEntryView.
                    findViewById(R.id.edit_task_subject_edit_field)).getText().
                    toString();
                  mNotesTextView.setText(mBody);
                }})
          .setNegativeButton(R.string.dialog_cancel,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                { // Nothing, but reload the value just incase
                  ((EditText)textEntryView.
                    findViewById(R.id.edit_task_subject_edit_field)).
                    setText(mBody);
                }})
          .setOnCancelListener(new DialogInterface.OnCancelListener(){
            public void onCancel(DialogInterface dialog)
            { // Nothing, but reload the value just incase
              ((EditText)textEntryView.
                findViewById(R.id.edit_task_subject_edit_field)).
                setText(mBody);
             }})
          .create();
      } break;
      
      case(DIALOG_PICK_START_DATE):
        result = new AlertDialog.Builder(EditTask.this)
        .setTitle(R.string.edit_task_startdate_label)
        .setItems(R.array.set_startdate_options_array,
          new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton)
            {
              if (whichButton == 0)
              {
                int year;
                int month;
                int day;
                
                if (mStartDate != null)
                {
                  year = mStartDate.getYear() + 1900;
                  month = mStartDate.getMonth();
                  day = mStartDate.getDate();
                }
                else
                {
                  Date temp = new Date();
                  
                  year = temp.getYear() + 1900;
                  month = temp.getMonth();
                  day = temp.getDate();
                }
                
                // Launch a DatePickerDialog
                DatePickerDialog dpd = new DatePickerDialog(EditTask.this,
                    mStartDatePicker,
                    year, month, day);
                dpd.show();
              }
              else
              {
                // The user choose none.
                mStartDate = null;
                mStartDateTextView.setText(R.string.edit_task_none);
              }
            }
            })
        .create();
        break;
      
      case(DIALOG_PICK_DUE_DATE):
        result = new AlertDialog.Builder(EditTask.this)
        .setTitle(R.string.edit_task_duedate_label)
        .setItems(R.array.set_duedate_options_array,
          new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton)
            {
              if (whichButton == 0)
              {
                int year;
                int month;
                int day;
                
                if (mDueDate != null)
                {
                  year = mDueDate.getYear() + 1900;
                  month = mDueDate.getMonth();
                  day = mDueDate.getDate();
                }
                else
                {
                  Date temp = new Date();
                  
                  year = temp.getYear() + 1900;
                  month = temp.getMonth();
                  day = temp.getDate();
                }
                
                // Launch a DatePickerDialog
                DatePickerDialog dpd = new DatePickerDialog(EditTask.this,
                    mDueDatePicker,
                    year, month, day);
                dpd.show();
              }
              else
              {
                // The user choose none.  Setup both the due and start to None
                //  as start dates cannot come after due dates.
                mDueDate = null;
                mDueDateTextView.setText(R.string.edit_task_none);
                mStartDate = null;
                mStartDateTextView.setText(R.string.edit_task_none);
              }
            }
            })
        .create();
        break;
        
      case (DIALOG_SYNC_REQUIRED):
        result = new AlertDialog.Builder(EditTask.this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.widget_no_tasks_msg)
        .setMessage(R.string.ACTION_REQUIRES_SUCCESSFUL_SYNC)
        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

          public void onClick(DialogInterface dialog, int whichButton)
          {
            EditTask.this.finish();
          }
        })
       .setOnCancelListener(new DialogInterface.OnCancelListener() {
           public void onCancel(DialogInterface dialog)
           {
             EditTask.this.finish();
           }
       })
        .create();
        break;
    }
    
    return result;
  }
  
  // Callback used to actually save the item.
  public void save()
  {
    // Get a resolver
    ContentResolver cr = getContentResolver();
    
    ContentValues values = new ContentValues();
    
    if (mSubject != null)
    {
      if (mSubject.hashCode() != mSubjectOriginalHash)
      {
        values.put("subject", mSubject);
      }
    }
    if (mBody != null)
    {
      if (mBody.hashCode() != mBodyOriginalHash)
      {
        values.put("body", mBody);
        values.put("dirty_body", 1);
      }
    }
    if (mDueDate != null)
    {
      // Due Date will have no time -- so compare just the year/month/day.
      if ((mDueDateOriginal == null) 
          || mDueDate.getYear() != mDueDateOriginal.getYear()
            || mDueDate.getMonth() != mDueDateOriginal.getMonth()
              || mDueDate.getDate() != mDueDateOriginal.getDate())
      {
        values.put("due_date", mDueDate.getTime());
      }
    }
    else if (mDueDate == null && mDueDateOriginal != null)
    {
      values.put("due_date", 0);
    }
    if (mStartDate != null)
    {
      // Start Date will have no time -- so compare just the year/month/day.
      if ((mStartDateOriginal == null) 
          || mStartDate.getYear() != mStartDateOriginal.getYear()
            || mStartDate.getMonth() != mStartDateOriginal.getMonth()
              || mStartDate.getDate() != mStartDateOriginal.getDate())
      {
        values.put("start_date", mStartDate.getTime());
      }
    }
    else if (mStartDate == null && mStartDateOriginal != null)
    {
      values.put("start_date", 0);
    }
    if (mPriority != mPriorityOriginal)
    {
      values.put("priority", mPriority);
    }
    if (mPrivate != mPrivateOriginal)
    {
      values.put("private", mPrivate);
    }
    
    // Do the update, if there are things for it to update.
    if (values.size() > 0)
    {
      // A change occurred -- make sure to mark it dirty.
      values.put("dirty", 1);
      
      
      if (mUri != null)
      {
        cr.update(mUri, values, null, null);
      }
      else
      {
        // Insert a new task
        Uri resultUri = cr.insert(Tasks.CONTENT_URI, values);
        ContentUris.parseId(resultUri);
      }
    }
  }
  
    
  // Override the Key Down so as to map the back button to saving changes.  This
  // is not needed for Android 2.0+.
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean result = false;
    switch(keyCode)
    {
      case KeyEvent.KEYCODE_BACK:
        if (StargateApp.SDK_VERSION < 5 && event.getRepeatCount() == 0)
        {
          this.onBackPressed();
          result = true;
          break;
        }
      default:
        result = super.onKeyDown(keyCode, event);
    }
    return result;
  }
  
  //
  // Handler for BackPressed event.  Saves the task and finishes.
  //
  public void onBackPressed()
  {
    this.save();
    this.finish();
  }
}
