/*
 * Lets the user pick a time of day in a dialog and stores it as a long in the "StargatePrefs"
 * file, under this preference's key. The picker is filled in by reading that long back as a UTC
 * time. On OK, the chosen hour and minute are turned back into milliseconds the same way, so
 * saving and reading give the same time.
 */
package com.quanetro.stargate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TimePicker;

public class TimePickerDialogPreference extends DialogPreference {
	private TimePicker mTimePicker;
	private Context mContext;
	
	public TimePickerDialogPreference(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
		mContext = pContext;
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder pBuilder) {
		LinearLayout dialogLayout = new LinearLayout(mContext);
		dialogLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		mTimePicker = new TimePicker(mContext);
		mTimePicker.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		SharedPreferences prefs = mContext.getSharedPreferences("StargatePrefs", 0);
		// A value of -1 means no time has been stored yet, and the picker keeps its own starting
		// hour and minute.
		long startTimeMillis = prefs.getLong(getKey(), -1);
		
		if (startTimeMillis != -1) {
			Time startTime = new Time("UTC");
			startTime.set(startTimeMillis);
			mTimePicker.setCurrentHour(startTime.hour);
			mTimePicker.setCurrentMinute(startTime.minute);
		}

		mTimePicker.setIs24HourView(DateFormat.is24HourFormat(mContext));
		dialogLayout.addView(mTimePicker);
		pBuilder.setView(dialogLayout);
		
		super.onPrepareDialogBuilder(pBuilder);		
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
        	// Clearing focus makes the picker take in a value that is still being typed before it
        	// is read.
        	mTimePicker.clearFocus();

    		Time storedTime = new Time("UTC");
        	storedTime.hour = mTimePicker.getCurrentHour();
        	storedTime.minute = mTimePicker.getCurrentMinute();
            // A new UTC Time starts on the epoch day, so the result is milliseconds since
            // midnight: 14:30 gives 14×3,600,000 + 30×60,000 = 52,200,000.
            long startTimeMillis = storedTime.toMillis(true);
            
        	// The value is saved only if no change listener rejects it.
        	if (callChangeListener(startTimeMillis)) {
		        SharedPreferences prefs = mContext.getSharedPreferences("StargatePrefs", 0);
				SharedPreferences.Editor prefEditor = prefs.edit();
				prefEditor.putLong(getKey(), startTimeMillis);
	   			prefEditor.commit();
        	}
        }
    }
}
