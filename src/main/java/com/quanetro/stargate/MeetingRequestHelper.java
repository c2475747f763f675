package com.quanetro.stargate;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.RemoteException;

import java.io.IOException;

/**
 * Construct a Meeting Request message and store it in the message database
 * for later sending to the Exchange server.
 */

public class MeetingRequestHelper {

    final private String EMPTY_CC = "";   

    private String mOrganizerEmail;
    private String mOrganizerName;
    private String mAttendeeEmailList;
        
    public MeetingRequestHelper() {
        clear();
    }
      
    public void clear() {
        mOrganizerEmail = "";
        mOrganizerName = "";
        mAttendeeEmailList = "";
    }
    
    /**
     * Produces a formatted list of email addresses from the MeetingAttendees
     * table.  Every attendee except the organizer (relationship 2) is included.
     * @param cursor results from a query of the MeetingAttendees table
     * @return formatted string of email addresses to be used with sendMeetingRequest()
     */
    String parseAttendees(Cursor cursor) {
      
        String attendeesString = new String();
        
        try {
	        int emailColumnId = cursor.getColumnIndex("attendeeEmail");
	        int nameColumnId = cursor.getColumnIndex("attendeeName");
	        int relColumnId = cursor.getColumnIndex("attendeeRelationship");
	        
	        cursor.moveToFirst();
	        while (!cursor.isAfterLast()) {
	            String address = cursor.getString(emailColumnId);
	            String name = cursor.getString(nameColumnId);
	            int relationship = cursor.getInt(relColumnId);
	            
	            // Attendees with relationship 2 are skipped as the organizer.
	            if (relationship != 2) {
	                // The separator goes before each kept address after the first, so a skipped
	                // last row leaves no trailing ", ".
	                if (attendeesString.length() > 0) {
	                    attendeesString += ", "; 
	                }                
	                attendeesString += address;
	            }
	            cursor.moveToNext();
	        }
        }
        finally {
        	// The cursor is closed here, so the caller must not use attendeesCursor afterwards.
        	cursor.close();
        }

        return attendeesString;
    }
    
    /**
     * Construct a Meeting Request message and store it in the message database
     * for later sending to the Exchange server.
     * @param eventCursor the results from a query of the "Events" table in the built in
     * Calendar application database; you must get this yourself and pass it in
     * @param attendeesCursor the results from query of the "Attendees" table in the built in
     * Calendar application database; you must get this yourself and pass it in
     * @param parentActivity you must pass the activity identity; neededed for getting
     * the database and push controls
     * @return true if the database insertion was successful.  If push is turned off,
     * the net effect will be that the message is stored in the outgoing message
     * database but won't be sent to the Exchange server until a "normal" sync occurs.
     */
    public boolean sendMeetingRequest(Cursor eventCursor, Cursor attendeesCursor, Activity parentActivity) throws IOException {
    	
        boolean messageCreated = false;
        
        /*
         * Although there is some special handling required when parsing the attendees,
         * the rest is generally the contents of the event cursor.
         */
        String allTo = parseAttendees(attendeesCursor);
        
        eventCursor.moveToFirst();
        // Event columns are read by fixed position, so the query projection must keep this column
        // order.
        long start = eventCursor.getLong(7);
        String duration = eventCursor.getString(8);
        long end = eventCursor.getLong(20);
        String exchangeId = eventCursor.getString(19);
        int eas_sensitivity = 0;
        // The second move to the first row has no effect; the cursor is already there.
        eventCursor.moveToFirst();
        int allDay = eventCursor.getInt(4);
        String recurrence = eventCursor.getString(10);
        String timezone = eventCursor.getString(9);
        String subject = eventCursor.getString(1);
        String body = eventCursor.getString(2);
        String location = eventCursor.getString(3);
        int accessLevel = eventCursor.getInt(13);

        /*
         * If the attendees list is empty, don't send the message, because that
         * implies this is just a personal calendar entry, and not something that
         * includes other people. 
         */
        if (allTo != null && allTo.equals("") == false) {          

			MessageDbAdapter tempDBAdapter = null;
			StargateApp tempApp = (StargateApp)parentActivity.getApplication();
			if (tempApp != null)
				tempDBAdapter = tempApp.getMessageDb();
			
            if (tempDBAdapter != null) {
                // Organizer name is still empty here because clear() sets it and nothing in this
                // class assigns it.
                long rowId = tempDBAdapter.createMeetingRequest(
                        subject, 
                        mOrganizerName, 
                        allTo,                
                        EMPTY_CC, 
                        body,
                        1,
                        2097152, 
                        start,
                        end,
                        duration,
                        location,
                        accessLevel,
                        allDay,
                        recurrence,
                        timezone,
                        eas_sensitivity,
                        exchangeId);
                // The database returns -1 when the insert fails.
                if (rowId == -1) {
                    messageCreated = false;
                }
                else {    
                    messageCreated = true;
                    
                    SharedPreferences settings = parentActivity.getSharedPreferences("StargatePrefs", Context.MODE_PRIVATE);
            
                    boolean roamingSyncAllowed = settings.getBoolean("roaming_sync_schedule", false);                    
                    boolean userHasPushEnabled = settings.getBoolean("push_enabled", true);
                    // Push requires the user setting, and while roaming also requires roaming sync
                    // to be allowed.
                    boolean isPushEnabled = userHasPushEnabled && (roamingSyncAllowed ||
                        (StargateApp.isRoaming(parentActivity.getApplicationContext()) == false));

                    if (isPushEnabled) {
                        ISyncEngineOutOfBand tempSyncOB = tempApp.GetSyncOutOfBandService();
                        if (tempSyncOB != null) {
                            try {
                                // The row id is narrowed to int for the IPC call, so ids above
                                // Integer.MAX_VALUE would wrap.
                                int rowId_as_int = (int)rowId;
                                // A failed remote call is ignored; the message stays stored and
                                // goes out on a later sync.
                                tempSyncOB.SendMessage(1, rowId_as_int, tempApp.GetSyncCallback());
                            } 
                            catch (RemoteException e) {}
                        }
                    }
                }
            }
        }
        
        return messageCreated;
    }
    
    public static boolean isMessageDatabaseAvailable(Activity parentActivity) {    	
    	
        boolean available = false;
        MessageDbAdapter tempDBAdapter = null;
        
        StargateApp tempApp = (StargateApp)parentActivity.getApplication();
		if (tempApp != null)
			tempDBAdapter = tempApp.getMessageDb();
		
		if (tempDBAdapter != null) {
			// The database counts as available only when an adapter exists and
			// confirmDatabase(false) succeeds.
			if (tempDBAdapter.confirmDatabase(false)) {
				available = true;
			}
		}        
        return available;
    }
}
