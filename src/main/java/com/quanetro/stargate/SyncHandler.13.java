/*
 * Parses the WBXML bodies of sync and provisioning responses and applies them to local state. Each
 * parse method reads events from a WbxmlParser until the end tag of the element it was called
 * inside. It counts nested start tags so that it can find that end tag. Text values are switched
 * on their tag name, read as a hexadecimal number. Provisioning values are written to
 * SharedPreferences, and email changes, draft updates and deletions go through EASEmailManager
 * while holding its monitor. All loops share mStopSync, so setting it from any method ends every
 * parse loop at its next event.
 */
package com.quanetro.stargate;

import android.content.SharedPreferences;
import android.os.Handler;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class SyncHandler extends Handler {

    /**
     * Every parse loop tests this before reading the next event; parseChangeMessageDraftsCommand
     * sets it when a draft can't be found, which stops parsing without reaching the closing end
     * tag.
     */
    private boolean	mStopSync = false;
    /**
     * Read for the protocol version and written by parseProvisionData; it must be set before that
     * method runs, because mPrefs.edit() is called on it without a check.
     */
    private SharedPreferences	mPrefs = null;
    /**
     * Error code stored together with mStopSync; the only value set here is the -1006 returned by
     * getEmailByExchangeId.
     */
    private int		mError = 0;
    private String mErrorDescription = null;

    // Reads the provisioning policy values and stores the changed ones in the preferences.
    private void parseProvisionData(WbxmlParser wbxml)
	throws IOException
    {
	String tagName;
	int event;
	boolean done = false, cache_updated = false;
	// Depth of nested elements opened since entry; an end tag at depth 0 closes the element this
	// method was called inside.
	int	inToken = 0;

	// Each policy defaults to 0 when its tag is absent, so a missing policy compares equal to a
	// missing preference and nothing is written for it.
	int	device_password_enabled = 0;
	int	alphanumeric_password_required = 0;
	int	device_encryption_enabled = 0;
	int	password_recovery_enabled = 0;
	int	doc_browse_enabled = 0;
	int	attachments_enabled = 0;
	int	min_device_password_length = 0;
	int	max_inactivity_time_device_lock = 0;
	int	max_device_pass_failed_attempts = 0;
	int	max_attachment_size = 0;
	int	allow_simple_password = 0;
	int	device_password_expiration = 0;
	int	device_password_history = 0;

	// Example: for <A><B>1</B></A> followed by the caller's end tag, the depth goes 1, 2, 1, 0,
	// and only that last end tag sets done.
	while (!done && !mStopSync)    {
	    event = wbxml.nextEvent();
	    switch (event) {
	    case 1: // start tag
		inToken++;
		break;
	    case 2: // end tag
		if (0 == inToken) {
		    done = true;
		} else {
		    inToken--;
		}
		break;
	    case 3: // text
		String temp;

                tagName = wbxml.getTagName();
		temp = wbxml.getValue();

		// The parser gives tag names as hex strings, so "e0e" becomes 3598 here; a value that
		// isn't a decimal integer makes Integer.parseInt throw NumberFormatException out of the
		// method, before any preference is written.
		switch (Integer.parseInt(tagName, 16)) {
		case 3598:
		    logV(0, "parseProvisionData() - DevicePasswordEnabled : " + temp);
		    device_password_enabled = Integer.parseInt(temp);
		    break;
		case 3599:
		    logV(0, "parseProvisionData() - AlphanumericDevicePasswordRequired : " + temp);
		    alphanumeric_password_required = Integer.parseInt(temp);
		    break;
		case 3600:
		    logV(0, "parseProvisionData() - DeviceEncryptionEnabled : " + temp);
		    device_encryption_enabled = Integer.parseInt(temp);
		    break;
		case 3601:
		    logV(0, "parseProvisionData() - PasswordRecoveryEnabled : " + temp);
		    password_recovery_enabled = Integer.parseInt(temp);
		    break;
		case 3602:
		    logV(0, "parseProvisionData() - DocumentBrowseEnabled : " + temp);
		    doc_browse_enabled = Integer.parseInt(temp);
		    break;
		case 3603:
		    logV(0, "parseProvisionData() - AttachmentsEnabled : " + temp);
		    attachments_enabled = Integer.parseInt(temp);
		    break;
		case 3604:
		    logV(0, "parseProvisionData() - MinDevicePasswordLength : " + temp);
		    min_device_password_length = Integer.parseInt(temp);
		    break;
		case 3605:
		    logV(0, "parseProvisionData() - MaxInactivityTimeDeviceLock : " + temp);
		    max_inactivity_time_device_lock = Integer.parseInt(temp);
		    break;
		case 3606:
		    logV(0, "parseProvisionData() - MaxDevicePasswordFailedAttempts : " + temp);
		    max_device_pass_failed_attempts = Integer.parseInt(temp);
		    break;
		case 3607:
		    logV(0, "parseProvisionData() - MaxAttachmentSize : " + temp);
		    max_attachment_size = Integer.parseInt(temp);
		    break;
		case 3608:
		    logV(0, "parseProvisionData() - AllowSimpleDevicePassword : " + temp);
		    allow_simple_password = Integer.parseInt(temp);
		    break;
		case 3609:
		    logV(0, "parseProvisionData() - DevicePasswordExpiration : " + temp);
		    device_password_expiration = Integer.parseInt(temp);
		    break;
		case 3610:
		    logV(0, "parseProvisionData() - DevicePasswordHistory : " + temp);
		    device_password_history = Integer.parseInt(temp);
		    break;
		default:
		    break;
		}
		break;
	    } // end switch (event)
	} // end while (!done)

	// Update shared preferences
	SharedPreferences.Editor prefEditor = mPrefs.edit();

	// Set when a password-related policy differs from the stored value; the branches below assign
	// it instead of OR-ing into it, so the result depends on the last of them that matched.
	cache_updated = false;

	// Each stored value is read with default 0 and written only when it differs, so an unchanged
	// policy leaves its preference untouched.
	if (mPrefs.getInt("passw_enabled", 0) != device_password_enabled) {
	    prefEditor.putInt("passw_enabled", device_password_enabled);
	    cache_updated = true;
	}
	if (mPrefs.getInt("alphanumeric_passw_required", 0) != alphanumeric_password_required) {
	    prefEditor.putInt("alphanumeric_passw_required", alphanumeric_password_required);
	    cache_updated = (device_password_enabled == 1) ? true : false;
	}
	if (mPrefs.getInt("encryption_enabled", 0) != device_encryption_enabled) {
	    prefEditor.putInt("encryption_enabled", device_encryption_enabled);
	}
	if (mPrefs.getInt("recovery_enabled", 0) != password_recovery_enabled) {
	    prefEditor.putInt("recovery_enabled", password_recovery_enabled);
	}
	if (mPrefs.getInt("doc_browse_enabled", 0) != doc_browse_enabled) {
	    prefEditor.putInt("doc_browse_enabled", doc_browse_enabled);
	}
	if (mPrefs.getInt("attachment_enabled", 0) != attachments_enabled) {
	    prefEditor.putInt("attachment_enabled", attachments_enabled);
	}
	if (mPrefs.getInt("passw_length", 0) != min_device_password_length) {
	    prefEditor.putInt("passw_length", min_device_password_length);
	    cache_updated = (device_password_enabled == 1) ? true : false;
	}
	if (mPrefs.getInt("device_lock_time", 0) != max_inactivity_time_device_lock) {
	    prefEditor.putInt("device_lock_time", max_inactivity_time_device_lock);
	    cache_updated = (device_password_enabled == 1) ? true : false;
	}
	if (mPrefs.getInt("number_of_attempts", 0) != max_device_pass_failed_attempts) {
	    prefEditor.putInt("number_of_attempts", max_device_pass_failed_attempts);
	    cache_updated = (device_password_enabled == 1) ? true : false;
	}
	if (mPrefs.getInt("max_attachment_size", 0) != max_attachment_size) {
	    prefEditor.putInt("max_attachment_size", max_attachment_size);
	}
	if (mPrefs.getInt("allow_simple_passw", 0) != allow_simple_password) {
	    prefEditor.putInt("allow_simple_passw", allow_simple_password);
	    cache_updated = (device_password_enabled == 1) ? true : false;
	}
	if (mPrefs.getInt("password_expiration", 0) != device_password_expiration) {
	    prefEditor.putInt("password_expiration", device_password_expiration);
	    if (device_password_expiration == 0) { // there is no expiration time
		prefEditor.putLong("password_expiration_time", (long)0);
	    } else { // passw expiration is set in days, convert this to absolute time
		// The (long) cast is needed: 30 days is 30 * 86400000 = 2,592,000,000 ms, which is more
		// than Integer.MAX_VALUE and would overflow in int arithmetic.
		long timeForPasswordExpiration = System.currentTimeMillis() + ((long)device_password_expiration * 86400000L); // # of miliseconds for device_password_expiration days.
		prefEditor.putLong("password_expiration_time", timeForPasswordExpiration);
	    }
	    cache_updated = (device_password_enabled == 1) ? true : false;
	}
	if (mPrefs.getInt("passw_history", 0) != device_password_history) {
	    prefEditor.putInt("passw_history", device_password_history);
	}

	// The flag is raised only on SDK version 8 or later, and only when cache_updated holds after
	// all the comparisons above.
	if (StargateApp.SDK_VERSION >= 8 && cache_updated) {
	    // password related policies changed and have to be applied again
	    prefEditor.putBoolean("update_prov_policies", true);
	}

	// Nothing reaches the preferences until this commit, so all changes from one provisioning
	// response are written together.
	prefEditor.commit();
    }

    /**
     * Applies a change command for an email: it collects the item's ID, read state and follow-up
     * flags, then updates the stored flags when the enclosing element ends.
     */
    private void parseChangeMessageCommand(WbxmlParser wbxml, EASEmailManager emailMgr)
	throws IOException
    {
	String tagName;
	int event;
	boolean done = false;
	int	inToken = 0;

        String  exchange_id = null;
        boolean	rflag_update = false, is_read = false, is_followup = false;
	int	flagsToChange = 0, flagsToValue = 0;
	int	followup_flags = 0;

	while (!done && !mStopSync)    {
	    event = wbxml.nextEvent();
	    switch (event) {
	    case 1: // start tag
                tagName = wbxml.getTagName();

                // The follow-up element is handed to parseSyncEmailFollowupFlag without counting
                // its depth, so that helper has to consume it through its own end tag, or that end
                // tag would end this command early.
                if (tagName.equals("23a")) {
                    is_followup = true;
                    followup_flags = parseSyncEmailFollowupFlag(wbxml, null);
                    break;
                }

		inToken++;
		break;
	    case 2: // end tag
		if (0 == inToken) {
		    done = true;

                    // apply the changes to the current entry
                    if (exchange_id != null
                        && (is_followup || rflag_update)) {
                        flagsToChange = flagsToValue = 0;
                        if (rflag_update) {
                            // Example: a read status of "1" gives mask 0x41 with value 0x41, and
                            // any other read value gives mask 0x41 with value 0, which clears both
                            // bits.
                            flagsToChange = 0x41;
                            flagsToValue = is_read ? (1 | 0x40) : 0;
                        }
                        if (is_followup) {
                            flagsToChange |= 0x1c000;
                            flagsToValue |= followup_flags;
                        }
                        
                        if (flagsToChange != 0) {
                            try {
                                // Locks the manager so this update is serialized with other code
                                // that synchronizes on the same object.
                                synchronized (emailMgr) {
                                    emailMgr.updateEmailFlagsByExchangeId(exchange_id, flagsToChange, flagsToValue);
                                }
                            } catch (RuntimeException e) {
                                logU(2, R.string.log_exception_thrown_while_processing_item, exchange_id);
                                logV(2, "RuntimeException thrown: " + e.getMessage() + " [" + e.getClass().getSimpleName() + "]");
                                logCrashStack(e);
                            }
                        }
                    }

		} else {
		    inToken--;
		}
		break;
	    case 3: // text
		String temp;

                tagName = wbxml.getTagName();
		temp = wbxml.getValue();

		switch (Integer.parseInt(tagName, 16)) {
		case 533:
		    logV(0, "parseChangeMessageCommand()  - read status : " + temp);
                    // Only the exact text "1" counts as read; any other value still marks the read
                    // state as changed, so it is cleared.
                    if (temp.equals("1")) is_read = true;
                    rflag_update = true;
		    break;
		case 13:
		    logV(0, "parseChangeMessageCommand()  - ID : " + temp);
                    exchange_id = temp;
		    break;
		default:
		    break;
		}
		break;
	    } // end switch (event)
	} // end while (!done)

    }   // end parseChangemessageCommand

    // Applies a change command for an item of the Drafts folder.
    private void parseChangeMessageDraftsCommand(WbxmlParser wbxml, EASEmailManager emailMgr)
	throws IOException
    {
	String tagName;
	int event;
	boolean done = false;
	int	inToken = 0;

	// Starts empty; getEmailByExchangeId fills it when the ID arrives, and each field tag received
	// sets its value on it.
	EASEmail message = new EASEmail();
	int	flags;
	int	attachment_flags;
        int	flags_to_change;
	Date	date_recieved = new Date();
        String  exchange_id = null;

	// flags holds the new bit values and flags_to_change the mask of bits that the command
	// actually carried; bits outside the mask are not touched by the final update.
	flags = attachment_flags = flags_to_change = 0;

	while (!done && !mStopSync) {
	    event = wbxml.nextEvent();
	    switch (event) {
	    case 1: // start tag
                tagName = wbxml.getTagName();

                // Either attachment tag replaces the message's attachment list with a freshly
                // parsed one, and bit 8 enters the mask so the returned attachment bits are
                // applied.
                if (tagName.equals("206")
                    || tagName.equals("110e")) {
                    ArrayList<EASEmailAttachment> attachmentList = new ArrayList<EASEmailAttachment>();

                    attachment_flags = parseSyncEmailAttachments(wbxml, attachmentList);
                    flags |= attachment_flags;
                    flags_to_change |= 8;
                    message.setAttachmentList(attachmentList);
                    break;
                }

                if (tagName.equals("23a")) {
                    // following flag information
                    flags |= parseSyncEmailFollowupFlag(wbxml, message);
                    flags_to_change |= 0x1c000;
                    break;
                }

		inToken++;
		break;
	    case 2: // end tag
		// The command is applied only when its enclosing element closes; if mStopSync was set
		// earlier, the loop exits first and nothing is inserted.
		if (0 == inToken) {
		    done = true;
		    try {
                        synchronized (emailMgr) {
                            emailMgr.insertEmail(message);
                        }
                        // The flag update has its own catch, so a failure there is logged against
                        // the ID and doesn't skip the sleep or reach the outer handler.
                        try {
                            synchronized (emailMgr) {
                                emailMgr.updateEmailFlagsByExchangeId(exchange_id, flags_to_change, flags);
                            }
                        } catch (RuntimeException e) {
                            logU(2, R.string.log_exception_thrown_while_processing_item, exchange_id);
                            logV(2, "RuntimeException thrown (drafts): " + e.getMessage() + " [" + e.getClass().getSimpleName() + "]");
                            logCrashStack(e);
                        }
                        try {
                            // Waits 100 ms after each draft; an interrupt or any other Throwable
                            // from the sleep is ignored.
                            Thread.sleep(100);
                        } catch (Throwable t) {
                        }
                    } catch (RuntimeException e) {
                        logU(2, R.string.log_item_skipped, message.getSubject()+"from "+message.getFromAddr());
                        logV(2, "RuntimeException thrown (drafts): " + e.getMessage() + " [" + e.getClass().getSimpleName() + "]");
                        logCrashStack(e);
                    }
		} else {
		    inToken--;
		}
		break;
	    case 3: // text
		String temp;

                tagName = wbxml.getTagName();
		temp = wbxml.getValue();

		switch (Integer.parseInt(tagName, 16)) {
		case 534:
		    // From protocol version 12.0 on, the address text is stored as received; older
		    // versions split the list and rebuild it through MessageDbAdapter.
		    if (Preferences.GetEASProtocolVersionAsNumber(mPrefs) >= 12.0) {
			message.setToAddr(temp);
		    } else {
			message.setToAddr(MessageDbAdapter.BuildAddressStringFromList(EASEmail.splitEmailList(temp, true)));
		    }
		    break;
		case 532:
		    logV(0, "Subject : " + temp);
		    message.setSubject(temp);
		    break;
		case 524:
		case 4363:
		    logV(0, "Body size : " + temp.length());
                    // Replaces CRLF before lone CR, so "a\r\nb\rc" becomes "a\nb\nc"; the reverse
                    // order would turn each CRLF into two newlines.
                    temp = temp.replace("\r\n", "\n").replace('\r', '\n');
		    message.setMessageBody(temp);
		    break;
		case 527:
		    // A date that fails to parse falls back to the current time instead of leaving the
		    // message undated.
		    date_recieved = ParseDateTime(temp, false);
		    if (null == date_recieved) {
			date_recieved = new Date();
		    }
		    
		    message.setDate(date_recieved);
		    break;
		case 536:
		    logV(0, "From : " + temp);
		    if (Preferences.GetEASProtocolVersionAsNumber(mPrefs) >= 12.0) {
			message.setFromAddr(temp);
		    } else {
			message.setFromAddr(MessageDbAdapter.BuildAddressStringFromList(EASEmail.splitEmailList(temp, true)));
		    }
		    break;
		case 535:
		    if (Preferences.GetEASProtocolVersionAsNumber(mPrefs) >= 12.0) {
			message.setCcAddr(temp);
		    } else {
			message.setCcAddr(MessageDbAdapter.BuildAddressStringFromList(EASEmail.splitEmailList(temp, true)));
		    }
		    break;
		case 530:
		    message.setImportance(Integer.parseInt(temp));
		    break;
		case 13:
		    logV(0, "parseChangeMessageDraftsCommand() - ID : " + temp);
		    exchange_id = temp;
		    
		    // load the existing draft into the message
		    int tempErr = emailMgr.getEmailByExchangeId(exchange_id, message);
		    // -1006 stops the whole sync and records the error, so the draft is neither inserted
		    // nor updated.
		    if (tempErr == -1006) {
			mStopSync = true;
			mError = tempErr;
			mErrorDescription = "Can't find draft message ("+exchange_id+")";
		    }
		    break;
		case 561:
		    Date starttime = ParseDateTime(temp, false);

		    if (null == starttime) {
			starttime = new Date();
		    }
		    message.setMeetingRequestStartTime(starttime);
		    break;
		case 542:
		    Date endtime = ParseDateTime(temp, false);

		    if (null == endtime) {
			endtime = new Date();
		    }
		    message.setMeetingRequestEndTime(endtime);
		    break;
		case 562:
		    message.setMeetingRequestSensitivity(Integer.parseInt(temp));
		    break;
		case 545:
		    message.setMeetingRequestLocation(temp);
		    break;
		case 564:
		    message.setMeetingRequestGlobalObjId(temp);
		    break;
		case 531:
		    logV(0, "Message Class : " + temp);
                    // Compared in lower case so that the server's casing doesn't matter; an
                    // unlisted message class leaves the meeting status unchanged.
                    temp = temp.toLowerCase();
                    if (temp.equals("ipm.schedule.meeting.request")) {
                        message.setMeetingRequestStatus(1);
                    } else if (temp.equals("ipm.schedule.meeting.canceled")) {
                        message.setMeetingRequestStatus(5);
                    } else if (temp.equals("ipm.schedule.meeting.resp.pos")) {
                        message.setMeetingRequestStatus(6);
                    } else if (temp.equals("ipm.schedule.meeting.resp.tent")) {
                        message.setMeetingRequestStatus(7);
                    } else if (temp.equals("ipm.schedule.meeting.resp.neg")) {
                        message.setMeetingRequestStatus(8);
                    }
		    break;
		case 565:
		    message.setThreadTopic(temp);
		    break;
                case 526:
		case 4365:
                    if (temp.equals("1") || temp.equals("true")) {
			logV(0, "TRUNCATED");
			flags |= 4;
                    }
		    // The truncated bit always enters the mask, so a value other than "1" or "true" clears
		    // it on the stored draft.
		    flags_to_change |= 4;
                    break;
                case 533:
		    // As for ordinary messages, bits 0x41 are both set for "1" and both cleared for any
		    // other read value.
		    flags_to_change |= 0x41;
		    if (temp.equals("1")) {
			flags |= (1 | 0x40); 
		    }
                    break;
                case 4358:
                    // Only the value "2" sets 0x200, and any other value clears it, because the
                    // mask bit is always added.
                    if (temp.equals("2")) flags |= 0x200;
		    flags_to_change |= 0x200;
                    break;
		default:
		    break;
		}
		break;
	    } // end switch (event)
	} // end while (!done)


    }   // end parseChangeMessageDraftsCommand

    /**
     * Deletes the email whose ID appears inside the command, once the enclosing element ends; a
     * command without an ID deletes nothing, and a failed delete is logged without stopping the
     * parse.
     */
    private void parseDeleteMessageCommand(WbxmlParser wbxml, EASEmailManager emailMgr) throws IOException {
	String tagName;
	int event;
	boolean done = false;
	int	inToken = 0;

        String  exchange_id = null; 

	while (!done && !mStopSync) {
	    event = wbxml.nextEvent();
	    switch (event) {
	    case 1: // start tag
		inToken++;
		break;
	    case 2: // end tag
		if (0 == inToken) {
		    done = true;

                    if (exchange_id != null) {
                        try {
                            synchronized (emailMgr) {
                                emailMgr.deleteEmail(exchange_id);
                            }
                        } catch (RuntimeException e) {
                            logU(2, R.string.log_exception_thrown_while_processing_item, exchange_id);
                            logV(2, "RuntimeException thrown: " + e.getMessage() + " [" + e.getClass().getSimpleName() + "]");
                            logCrashStack(e);
                        }
                    }
		} else {
		    inToken--;
		}
		break;
	    case 3: // text
		String temp;

                tagName = wbxml.getTagName();
		temp = wbxml.getValue();

		switch (Integer.parseInt(tagName, 16)) {
		case 13:
		    logV(0, "parseDeleteMessageCommand()  - ID : " + temp);
                    exchange_id = temp;
		    break;
		default:
		    break;
		}
		break;
	    }   // end switch(event)
	}   // end while

    }   // end parseDeleteMessageCommand
}
