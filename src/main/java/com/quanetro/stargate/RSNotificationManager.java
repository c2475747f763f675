package com.quanetro.stargate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.text.TextUtils;

/**
 * New email notification support
 * Encapsulating android Notification services
 */
class RSNotificationManager {
	/**
	 * Notification ids are taken from the range between MIN and MAX, counting outward from
	 * CENTRAL.
	 */
	private static final int MESSAGE_NOTIFICATION_ID_MIN_VALUE = R.string.weekday_day;
	private static final int MESSAGE_NOTIFICATION_ID_CENTRAL_VALUE = 2131263487;
	private static final int MESSAGE_NOTIFICATION_ID_MAX_VALUE = 2131296255;

	// Does what it says. Called when a new Exchange Message is received. Will notify the user based on user
	// preferences.
	public static void setNotification(Context context, SharedPreferences settings, String displayName, String subject, long messageId, long timeReceived)
	{
		// Only notify when the status bar option is checked.
		if( settings.getBoolean("email_alerts_status_bar", true) )
		{
			// Get number of new messages, if none of any thing exit, if multiple messages launch message list,
			// Otherwise launch active message
			int lastMessageNotificationID = settings.getInt("status_bar_notify_id", 0);
			// Counted before the old notification is cleared, and clearNotification also resets
			// the stored new-message prefs.
			int newMessageCount = Folders.getTotalCountForColumn(context.getContentResolver(), "new_message_count");
			clearNotification(context,settings);
			if( newMessageCount > 0 )
			{
				Cursor foldersWithNew = null;
				NotificationManager notificationManager;
				Notification notification;
				
				// These are user preferences, set in the settings
				boolean alertVibrate;
				String alertRingtone;
				String alertLEDColor;
				
		        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		        alertVibrate = settings.getBoolean("email_alerts_vibrate", false);
		        alertRingtone = settings.getString("email_alerts_ringtone", null);
		        alertLEDColor = settings.getString("email_alerts_led_color", "0");
		        
		        // The message in the status bar at the top of the device.
				String displayScrollingText = null;
	        
				// Ticker text is the name, the subject, or both on two lines. It stays null when
				// neither is given.
				if( displayName != null || subject != null )
				{
					displayScrollingText = displayName;
					if( displayName != null && subject != null )
						displayScrollingText = displayName + "\n" + subject;
					else if( subject != null )
						displayScrollingText = subject;
				}
				
				notification = new Notification(R.drawable.new_email_notification, displayScrollingText, timeReceived);
				
				// Take action based on number of messages received.
				if( newMessageCount == 1 && messageId > 0)
				{
					// Notify single message
					Intent messageNotify = new Intent(context,MessageTextView.class);
					messageNotify.putExtra("_id", messageId);
					messageNotify.addFlags( Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
                    messageNotify.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
                    messageNotify.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                    messageNotify.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
					// Request code 0 together with CANCEL_CURRENT replaces any earlier pending
					// intent for this activity, so only the latest extras are used.
					PendingIntent notificationIntent = PendingIntent.getActivity(context, 0, messageNotify, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT );
					notification.setLatestEventInfo(context, displayName, subject, notificationIntent);
				}
				else  // Notify multiple messages. launch into StargateMessageList with New Messages inbox. 
				{
					// Notify multiple messages i.e. note a summaries
					Intent messageNotify = new Intent(context,StargateMessageList.class);
                    messageNotify.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
					messageNotify.putExtra( "com.quanetro.stargate.StargateMessageList.JumpToTop", true);

					// Is there a Folder with new messages. If so put it in the extra so when the user is taken into StargateMessageList it is in the correct view?
					// Otherwise use the row id of the user mail folder.
					foldersWithNew = Folders.getRowIdsForCountGreaterThanZero(context.getContentResolver(), "new_message_count");
					if( foldersWithNew != null && foldersWithNew.moveToFirst()  ) 
					{

						// check if folder count is exactly one, if so put that folder id into extra. Otherwise use the user mail folder
						if( foldersWithNew.getCount() != 1 )
						{
							messageNotify.putExtra("folder_id", Folders.getRowIdByType(context.getContentResolver(), 2002));
						}
						else
						{
							messageNotify.putExtra("folder_id", foldersWithNew.getInt(foldersWithNew.getColumnIndex("_id")));
						}
					}
					else
						messageNotify.putExtra("folder_id", Folders.getRowIdByType(context.getContentResolver(), 2002));
					
					PendingIntent notificationIntent = PendingIntent.getActivity(context, 0, messageNotify, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT );
					notification.setLatestEventInfo(context,String.format(context.getResources().getQuantityString(R.plurals.new_exchange_messages_notification, newMessageCount), newMessageCount),"", notificationIntent);
				}
				// Add the appropriate options from the settings;
				
				// Vibration
				if( alertVibrate )
					notification.defaults = Notification.DEFAULT_VIBRATE;
				// Sound				
				notification.sound = TextUtils.isEmpty(alertRingtone) ? null : Uri.parse(alertRingtone);
				// Behaviour flags
				notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
				notification.audioStreamType = AudioManager.USE_DEFAULT_STREAM_TYPE;
				//LED Flash Colour, blink on for 1 second. off 1 second
				notification.ledARGB = Preferences.getEmailNotificationLEDColor(alertLEDColor);
				notification.ledOnMS = 1000;    
				notification.ledOffMS = 1000;

				// Reuses the id stored before clearNotification ran, so the new post replaces the
				// same slot. An id of 0 means none has been stored yet.
				if( lastMessageNotificationID == 0 )
					lastMessageNotificationID = GetMessageNotificationID(1, true);
				
				// Remember the notification id and new message count.
				SharedPreferences.Editor prefEditor = settings.edit();
				prefEditor.putInt("status_bar_notify_id", lastMessageNotificationID);
				if( messageId > 0 )
					prefEditor.putInt("status_bar_notify_message_id", (int)messageId);                   
				prefEditor.putInt("new_message_count", newMessageCount);
				prefEditor.commit();
	            
				// Post the notification
				notificationManager.notify(lastMessageNotificationID ,notification);
				
				if( foldersWithNew != null )
					foldersWithNew.close();
			}
		}
	}
	
	// Simply cancels the notification bar icon.
	public static void clearNotification( Context context,SharedPreferences settings )
	{
		int lastMessageNotificationID;
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		lastMessageNotificationID = settings.getInt("status_bar_notify_id", 0);
		if( lastMessageNotificationID != 0 )
			notificationManager.cancel(lastMessageNotificationID);
		
		Preferences.ClearNewMessagePrefs(settings,null);
	}
	
	/**
	 * A single-message id is CENTRAL + userID, capped at MAX. Otherwise it is CENTRAL - userID,
	 * floored at MIN. Example: userID 1, single → CENTRAL + 1.
	 */
	public static int GetMessageNotificationID(int userID, boolean singleMessageNotification )
	{
		// Starts at the central value and is clamped to min and max
		int notifyID = MESSAGE_NOTIFICATION_ID_CENTRAL_VALUE;
		if( singleMessageNotification )
		{
			notifyID += userID; 
			if( notifyID > MESSAGE_NOTIFICATION_ID_MAX_VALUE )
				notifyID = MESSAGE_NOTIFICATION_ID_MAX_VALUE;
		}
		else
		{
			notifyID -= userID; 
			if( notifyID < MESSAGE_NOTIFICATION_ID_MIN_VALUE )
				notifyID = MESSAGE_NOTIFICATION_ID_MIN_VALUE;
			
		}
		
		return notifyID;
	}

	/**
	 * Reposts the summary without sound, vibration or lights, even when only one message is new.
	 */
	public static void resetNotification(Context context,SharedPreferences settings)
	{
		if( settings.getBoolean("email_alerts_status_bar", true) )
		{
			// Get number of new messages, if none of any thing exit, if multiple messages launch message list,
			// Otherwise launch active message
			int lastMessageNotificationID = settings.getInt("status_bar_notify_id", 0);
			int newMessageCount = Folders.getTotalCountForColumn(context.getContentResolver(), "new_message_count");
			clearNotification( context,settings );
			
			if( newMessageCount > 0 )
			{
				Cursor foldersWithNew;
				NotificationManager notificationManager;
				Notification notification;
				
		        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		         String displayScrollingText = null;
				
				notification = new Notification(R.drawable.new_email_notification, displayScrollingText, System.currentTimeMillis());
				
				Intent messageNotify = new Intent(context,StargateMessageList.class);
                messageNotify.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
				messageNotify.putExtra( "com.quanetro.stargate.StargateMessageList.JumpToTop", true);

				// Is there a Folder with new messages. If so put it in the extra so when the user is taken into StargateMessageList it is in the correct view?
				// Otherwise use the row id of the user mail folder.
				foldersWithNew = Folders.getRowIdsForCountGreaterThanZero(context.getContentResolver(), "new_message_count");
				if( foldersWithNew != null && foldersWithNew.moveToFirst()  ) 
				{

					// check if folder count is exactly one, if so put that folder id into extra. Otherwise use the user mail folder
					if( foldersWithNew.getCount() != 1 )
					{
						messageNotify.putExtra("folder_id", Folders.getRowIdByType(context.getContentResolver(), 2002));
					}
					else
					{
						messageNotify.putExtra("folder_id", foldersWithNew.getInt(foldersWithNew.getColumnIndex("_id")));
					}
				}
				else
					messageNotify.putExtra("folder_id", Folders.getRowIdByType(context.getContentResolver(), 2002));
					
				PendingIntent notificationIntent = PendingIntent.getActivity(context, 0, messageNotify, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT );
				notification.setLatestEventInfo(context,String.format(context.getResources().getQuantityString(R.plurals.new_exchange_messages_notification, newMessageCount), newMessageCount),"", notificationIntent);
				
				// No Vibration or sound.
				notification.sound = null;
				// Behaviour flags
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				notification.audioStreamType = AudioManager.USE_DEFAULT_STREAM_TYPE;
				if( lastMessageNotificationID == 0 )
					lastMessageNotificationID = GetMessageNotificationID(1, true);
				
				// Remember the notification id and new message count.
				SharedPreferences.Editor prefEditor = settings.edit();
				prefEditor.putInt("status_bar_notify_id", lastMessageNotificationID);
				prefEditor.putInt("new_message_count", newMessageCount);
				prefEditor.commit();
				// Post the notification.
				notificationManager.notify(lastMessageNotificationID ,notification);
				
				if( foldersWithNew != null )
				{
					foldersWithNew.close();
				}
			}
		}
	}
	
}
