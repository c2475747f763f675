/*
 * Applies contact add-or-update commands, read as a stream of WBXML events, to the Android
 * contacts provider and mirrors each result in a shadow database. parseAddOrUpdateContactCommand
 * collects field values as text events arrive and does all writing when the closing tag of the
 * command is reached. On SDK 4 and below it writes directly through the legacy Contacts API; on
 * later SDKs it queues operations in a SyncHandlerHelperEclair and applies them as a batch. Both
 * paths then store per-section checksums and extra data in mContactsShadowDb. mStopSync is read
 * before every event, so setting it ends parsing early.
 */
package com.quanetro.stargate;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Handler;
import android.provider.Contacts;
import android.provider.Contacts.Extensions;
import android.provider.Contacts.People;
import java.io.IOException;

/**
 * Extends Handler, but the only behaviour shown is the contact command parser and the state it
 * reads.
 */
public class SyncHandler extends Handler {
	/**
	 * Supplies the application context for the batch path and the localized warning put in front
	 * of truncated notes; it is dereferenced without a null check, so it must be set before
	 * parsing.
	 */
	private SyncEngine mSyncEngine = null;
	/**
	 * Receives the server id for client-created items and, after each write, the contact record
	 * with its checksums and the extra data.
	 */
	private ContactsDbAdapter mContactsShadowDb = null;
	/**
	 * Checked at the top of the event loop; once true, the loop exits before the closing tag is
	 * handled, so a partly read item is dropped without any write.
	 */
	private boolean mStopSync = false;
	/**
	 * Used only on the legacy path, as the prefix of the stored extension value
	 * "<mExchangeDataId>||<exchange_id>".
	 */
	private final String mExchangeDataId;

	/*
	 * Parses an add-or-update contact command from the server, writes the contact, its phones,
	 * e-mails, addresses, organization, note and picture into the contacts database, then
	 * records checksums in the shadow database.
	 */
	private void parseAddOrUpdateContactCommand(WbxmlParser wbxml, ContentResolver contactsDb, long contactsGroupId) throws IOException {
		int token;
		String tag;
		String value;
		boolean done = false;
    	// Nesting depth below the command element: every start tag increments it, and every end
    	// tag at a depth above zero decrements it; an end tag at zero is the command's own close.
    	int inToken = 0;
		
		String exchange_id = null;
		String client_id = null;
    	String firstName = null;
    	String lastName = null;
    	String middleName = null;

    	String primaryPhone = null;
    	String businessPhone = null;
    	String businessFax = null;
    	String email1 = null, email2 = null, email3 = null;
    	String homePhone = null;
    	String mobilePhone = null;
		String fileAs = null;
		String body = null;
		String companyName = null;
		String jobTitle = null;
		
		String homeAddressCity = null;
		String homeAddressCountry = null;
		String homeAddressPostalCode = null;
		String homeAddressState = null;
		String homeAddressStreet = null;
		
		String workAddressCity = null;
		String workAddressCountry = null;
		String workAddressPostalCode = null;
		String workAddressState = null;
		String workAddressStreet = null;
		
		String otherAddressCity = null;
		String otherAddressCountry = null;
		String otherAddressPostalCode = null;
		String otherAddressState = null;
		String otherAddressStreet = null;
		
		// Defaults to 1, so an item without a status tag is applied; any other value parsed from
		// the status tag skips every write.
		int itemSyncStatus = 1;
		// Set only when a start tag named "1d" appears; without it, the closing step records the
		// id mapping but writes no contact data.
		boolean hasProperties = false;
		// Must be set before the body text arrives, because the warning prefix is added at the
		// moment the body is parsed; a truncation tag that comes after the body has no effect.
		boolean noteIsTruncated = false;
		byte[] pictureData = null;
		
		while (!done && !mStopSync) {
		    token = wbxml.nextEvent();
		    switch (token) {
		        case 1: // start tag
		        	tag = wbxml.getTagName();
		            // Tag names arrive as hex strings, the same form the text case parses with
		            // base 16.
		            if (tag.equals("1d")) {
		            	hasProperties = true;
		            }
		        	inToken++;
		            break;
		        case 2: // end tag
		            if (inToken == 0) {
		                done = true;
		                if (itemSyncStatus == 1) {
		                	// When the server echoed a client contact ID, the shadow row for that
		                	// client id gets the server id; on SDK 5 and later the contact found
		                	// by the server id also gets it as its source id.
		                	if (client_id != null) {
			                	mContactsShadowDb.updateExchangeId(client_id, exchange_id);
			                	if (StargateApp.SDK_VERSION >= 5) {
			                		long contactId = findContactIdByExchangeId(contactsDb, exchange_id);
			                		SyncHandlerHelperEclair.addAndApplyNewInsertOpSourceId(contactsDb, contactId, exchange_id);
			                	}
		                	}
		                	if (hasProperties) {
		        				String displayName = null;
		        				// fileAs is used as the display name only if it contains one of
		        				// the name parts; for example, fileAs "Smith, John" with firstName
		        				// "John" stays as it is. Otherwise the parts are joined in first,
		        				// middle, last order with single spaces: fileAs "Boss" with John
		        				// and Smith gives "John Smith". If no part is set, the name is
		        				// null.
		        				if (fileAs != null && 
		        					(firstName != null && fileAs.contains(firstName) || 
		        					 middleName != null && fileAs.contains(middleName) || 
		        					 lastName != null && fileAs.contains(lastName))) {
		
		        					displayName = fileAs;
		        				}
		        				else {
		        					if (firstName != null) {
		        						displayName = firstName;
		        					}
		        					if (middleName != null) {
		        						if (displayName == null) {
		        							displayName = middleName;
		        						}
		        						else {
		        							displayName += " " + middleName;
		        						}
		        					}
		        					if (lastName != null) {
		        						if (displayName == null) {
		        							displayName = lastName;
		        						}
		        						else {
		        							displayName += " " + lastName;
		        						}
		        					}
		        				}
		        				// Each checksum starts at 0 and is chained through successive
		        				// checksumFrom calls, so the value depends on the order of the
		        				// calls as well as the inputs; reordering them changes what is
		        				// stored.
		        				int checksumPeople = 0, checksumPicture = 0, checksumNote = 0,
		        					checksumPhones = 0, checksumOrg = 0, checksumContMeth = 0;
		        				try {
			        				long contactId = -1;
			        				boolean addingNewContact = true;
			        				// A result of -1 means no contact is linked to this server id,
			        				// which selects the insert branch on both paths.
			        				contactId = findContactIdByExchangeId(contactsDb, exchange_id);
			            			if (StargateApp.SDK_VERSION <= 4) {
			        					Uri personUri;
				        				if (contactId != -1) {
				        					addingNewContact = false;
				        					logV(0, "parseAddOrUpdateContactCommand() - contacts found ["+fileAs+"], will update");
				        					// The opening parenthesis here is closed by each
				        					// suffix below; for contact 42 the phone filter reads
				        					// "(" + PERSON_ID + "=42 and (type < 5))".
				        					String cleanupWhere = "(" + Contacts.Phones.PERSON_ID+"=" + contactId;
				        					// Phones, contact methods and organizations matching
				        					// these filters are deleted before the fresh values
				        					// are added, so repeated updates do not pile up
				        					// duplicate rows.
				        					RemoveContactData(contactsDb, Contacts.Phones.CONTENT_URI, cleanupWhere+" and (type < 5))");
				        					RemoveContactData(contactsDb, Contacts.ContactMethods.CONTENT_URI, cleanupWhere+" and ((kind = 1) or ((kind = 2) and (type < 4))))");
					            			RemoveContactData(contactsDb, Contacts.Organizations.CONTENT_URI, cleanupWhere+" and (type = 1))");
				        				}
			        					ContentValues initialValues = new ContentValues();
			        					if (displayName != null) {
			        						// The name is trimmed before both the insert and the
			        						// checksum, so the checksum is computed from exactly
			        						// the stored text.
			        						displayName = displayName.trim(); 
			        					}
			        					initialValues.put(People.NAME, displayName);
			        					checksumPeople = ContactsChangeDetectHandler.checksumFromString(displayName, checksumPeople);
			        					// The note is always written, so a null body clears an
			        					// existing note on update.
			        					initialValues.put(People.NOTES, body);
			        					checksumNote = ContactsChangeDetectHandler.checksumFromString(body, checksumNote);

			        					// Update the existing row or insert a new one
			        					if (!addingNewContact) {
			        						// Updates the person row in place; its child rows were
			        						// cleared above and are added again below.
			        						personUri = Uri.withAppendedPath(People.CONTENT_URI, Long.toString(contactId));
			        						contactsDb.update(personUri, initialValues, null, null);
			        					}
			        					else {
			        						logV(0, "parseAddOrUpdateContactCommand() - new contact ["+fileAs+"]");
			        						// New rows get a fixed _sync_account value and
			        						// send-to-voicemail 0.
			        						initialValues.put("_sync_account","non_syncable");
			        						initialValues.put(People.SEND_TO_VOICEMAIL, 0);
			        						personUri = contactsDb.insert(People.CONTENT_URI, initialValues);
			            					// The new row id, taken from the returned URI, keys
			            					// every child row inserted below.
			            					contactId = ContentUris.parseId(personUri);
			                    			// An extension row ties the new person to the server
			                    			// id; failure to insert it is only logged, and the
			                    			// contact is kept.
			                    			ContentValues extentionValues = new ContentValues();
			                    			extentionValues.put("name", "RS_Exchange_Id");
			                    			extentionValues.put("value", mExchangeDataId + "||" + exchange_id);
			                    			extentionValues.put(Extensions.PERSON_ID, contactId);
			                    			Uri extentionUri = contactsDb.insert(Extensions.CONTENT_URI, extentionValues);
			                        		if (ContentUris.parseId(extentionUri) < 1) {
			                        			logV(2, "parseAddOrUpdateContactCommand() - failed to incert Extention");
			                        		}
			        					}
			        					
			        					// Receives addingNewContact so the picture call can tell a
			        					// new row from an updated one; the picture checksum is
			        					// taken even when pictureData is null.
			        					AddPictureToContact(contactsDb, personUri, pictureData, addingNewContact);
			        					checksumPicture = ContactsChangeDetectHandler.checksumFromByteArr(pictureData, checksumPicture);
			        					// primaryPhone, chosen while parsing, is passed with every
			        					// number; a null number is still passed, and its checksum
			        					// still advances.
			        					AddPhoneNumberToContact(contactsDb, homePhone, Contacts.Phones.TYPE_HOME, primaryPhone, contactId);
			        					checksumPhones = ContactsChangeDetectHandler.checksumFromString(homePhone, checksumPhones);
			        					AddPhoneNumberToContact(contactsDb, mobilePhone, Contacts.Phones.TYPE_MOBILE, primaryPhone, contactId);
			        					checksumPhones = ContactsChangeDetectHandler.checksumFromString(mobilePhone, checksumPhones);
			        					AddPhoneNumberToContact(contactsDb, businessPhone, Contacts.Phones.TYPE_WORK, primaryPhone, contactId);
			        					checksumPhones = ContactsChangeDetectHandler.checksumFromString(businessPhone, checksumPhones);
			        					AddPhoneNumberToContact(contactsDb, businessFax, Contacts.Phones.TYPE_FAX_WORK, primaryPhone, contactId);
			        					checksumPhones = ContactsChangeDetectHandler.checksumFromString(businessFax, checksumPhones);
			    		    			
			        					// The raw address is taken out before both the write and
			        					// the checksum, so both see the same value.
			        					email1 = EASEmail.ExtractRawEmailAddr(email1);
			        					AddContactMethodToContact(contactsDb, email1, Contacts.ContactMethodsColumns.TYPE_OTHER, Contacts.KIND_EMAIL, false, contactId);
			        					checksumContMeth = ContactsChangeDetectHandler.checksumFromString(email1, checksumContMeth);
			        					email2 = EASEmail.ExtractRawEmailAddr(email2);
			        					AddContactMethodToContact(contactsDb, email2, Contacts.ContactMethodsColumns.TYPE_OTHER, Contacts.KIND_EMAIL, false, contactId);
			        					checksumContMeth = ContactsChangeDetectHandler.checksumFromString(email2, checksumContMeth);
			        					email3 = EASEmail.ExtractRawEmailAddr(email3);
			        					AddContactMethodToContact(contactsDb, email3, Contacts.ContactMethodsColumns.TYPE_OTHER, Contacts.KIND_EMAIL, false, contactId);
			        					checksumContMeth = ContactsChangeDetectHandler.checksumFromString(email3, checksumContMeth);
			
			        					// Only a non-empty joined address is written; on this path
			        					// the checksum covers the joined string and the type.
			        					String addressString = BuildAddressString(homeAddressCity, homeAddressCountry, homeAddressPostalCode, homeAddressState, homeAddressStreet);
			        					if (addressString != null && addressString.length() != 0) {
			        						AddAddressToContact(contactsDb, Contacts.ContactMethodsColumns.TYPE_HOME, contactId, addressString);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromString(addressString, checksumContMeth);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromInt(Contacts.ContactMethodsColumns.TYPE_HOME, checksumContMeth);
			        					}
			        					addressString = BuildAddressString(workAddressCity, workAddressCountry, workAddressPostalCode, workAddressState, workAddressStreet);
			        					if (addressString != null && addressString.length() != 0) {
			        						AddAddressToContact(contactsDb, Contacts.ContactMethodsColumns.TYPE_WORK, contactId, addressString);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromString(addressString, checksumContMeth);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromInt(Contacts.ContactMethodsColumns.TYPE_WORK, checksumContMeth);
			        					}
			        					addressString = BuildAddressString(otherAddressCity, otherAddressCountry, otherAddressPostalCode, otherAddressState, otherAddressStreet);
			        					if (addressString != null && addressString.length() != 0) {
			        						AddAddressToContact(contactsDb, Contacts.ContactMethodsColumns.TYPE_OTHER, contactId, addressString);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromString(addressString, checksumContMeth);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromInt(Contacts.ContactMethodsColumns.TYPE_OTHER, checksumContMeth);
			        					}
			
			        					// Organization is passed even when both company and title
			        					// are null; its checksum covers both values in that order.
			        					AddOrganizationToContact(contactsDb, companyName, jobTitle, Contacts.OrganizationColumns.TYPE_WORK, contactId);
			        					checksumOrg = ContactsChangeDetectHandler.checksumFromString(companyName, checksumOrg);
			        					checksumOrg = ContactsChangeDetectHandler.checksumFromString(jobTitle, checksumOrg);
			
			        					// Group membership is set only for new contacts; a failure
			        					// to add to the group is logged and a failure to add to My
			        					// Contacts is ignored, so neither aborts the item.
			        					if (addingNewContact) {
			        						if (contactsGroupId != -1) {
			        							try {
			        								People.addToGroup(contactsDb, contactId, contactsGroupId);
			        							}
			        							catch (Throwable t) {
			        								logV(2, 
			        									"Failed to add contact to \"Exchange contacts\" group"+
			        									" - Exception thrown: "+t.getMessage()+
			        									" ["+t.getClass().getSimpleName()+"]");
			        							}
			        						}
			        						try {
			        							People.addToMyContactsGroup(contactsDb, contactId);
			        						}
			        						catch (Throwable e) {}
			        					}
			        				}
			            			else {
										// On this path every write is queued in the helper and
										// nothing reaches the provider until one of the apply
										// calls at the end.
										SyncHandlerHelperEclair helper = new SyncHandlerHelperEclair();
			            				ContentValues cntValues = new ContentValues();
			            				if (contactId != -1) {
			        						addingNewContact = false;
				        					logV(0, "parseAddOrUpdateContactCommand() - contacts found ["+fileAs+"], will update");
				        					// An existing contact's data is removed through the
				        					// helper before the new rows are queued, matching the
				        					// legacy delete-then-add order.
				        					SyncHandlerHelperEclair.removeContactData(this, contactsDb, contactId);
			        					}
			        					else {
			        						logV(0, "parseAddOrUpdateContactCommand() - new contact ["+fileAs+"]");
				        					helper.addNewContactOp(mSyncEngine.getApplicationContext(), exchange_id);
			        					}
										// cntValues is a scratch object passed to every queued
										// insert below.
										cntValues.clear();
										if (displayName != null) {
			        						displayName = displayName.trim(); 
			        					}
			        					// Unlike the legacy path, the people checksum here also
			        					// covers the first, middle and last names, in that order.
			        					helper.addOrUpdateName(contactsDb, contactId, displayName, firstName, middleName, lastName);
			        					checksumPeople = ContactsChangeDetectHandler.checksumFromString(displayName, checksumPeople);
			        					checksumPeople = ContactsChangeDetectHandler.checksumFromString(firstName, checksumPeople);
			        					checksumPeople = ContactsChangeDetectHandler.checksumFromString(middleName, checksumPeople);
			        					checksumPeople = ContactsChangeDetectHandler.checksumFromString(lastName, checksumPeople);
			        					// A note row is queued only for a non-null body, so an
			        					// update without a body leaves no note after the removal
			        					// above.
			        					if (body != null) {
				        					helper.addNewInsertOpNote(cntValues, contactId, body);
					        				checksumNote = ContactsChangeDetectHandler.checksumFromString(body, checksumNote);
			        					}
			        					helper.addNewInsertOpPhoto(cntValues, contactId, pictureData, addingNewContact);
			        					checksumPicture = ContactsChangeDetectHandler.checksumFromByteArr(pictureData, checksumPicture);
			        					helper.addNewInsertOpPhoneHome(cntValues, contactId, homePhone, primaryPhone);
			        					checksumPhones = ContactsChangeDetectHandler.checksumFromString(homePhone, checksumPhones);
			        					helper.addNewInsertOpPhoneMobile(cntValues, contactId, mobilePhone, primaryPhone);
			        					checksumPhones = ContactsChangeDetectHandler.checksumFromString(mobilePhone, checksumPhones);
			        					helper.addNewInsertOpPhoneWork(cntValues, contactId, businessPhone, primaryPhone);
			        					checksumPhones = ContactsChangeDetectHandler.checksumFromString(businessPhone, checksumPhones);
			        					helper.addNewInsertOpPhoneFaxWork(cntValues, contactId, businessFax, primaryPhone);
			        					checksumPhones = ContactsChangeDetectHandler.checksumFromString(businessFax, checksumPhones);
			        					email1 = EASEmail.ExtractRawEmailAddr(email1);
			        					helper.addNewInsertOpEmailOther(cntValues, contactId, email1);
			        					checksumContMeth = ContactsChangeDetectHandler.checksumFromString(email1, checksumContMeth);
			        					email2 = EASEmail.ExtractRawEmailAddr(email2);
			        					helper.addNewInsertOpEmailOther(cntValues, contactId, email2);
			        					checksumContMeth = ContactsChangeDetectHandler.checksumFromString(email2, checksumContMeth);
			        					email3 = EASEmail.ExtractRawEmailAddr(email3);
			        					helper.addNewInsertOpEmailOther(cntValues, contactId, email3);
			        					checksumContMeth = ContactsChangeDetectHandler.checksumFromString(email3, checksumContMeth);
			        					
			        					String addressString = BuildAddressString(homeAddressCity, homeAddressCountry, homeAddressPostalCode, homeAddressState, homeAddressStreet);
			        					if (addressString != null && addressString.length() != 0) {
			        						// The address parts are passed separately, and the
			        						// checksum chains each part and then the type instead
			        						// of the joined string.
			        						helper.addNewInsertOpPostalHome(cntValues,
			        								contactId,
			        								homeAddressStreet,
			        								homeAddressCity,
			        								homeAddressState,
			        								homeAddressPostalCode,
			        								homeAddressCountry);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromString(homeAddressStreet, checksumContMeth);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromString(homeAddressCity, checksumContMeth);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromString(homeAddressState, checksumContMeth);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromString(homeAddressPostalCode, checksumContMeth);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromString(homeAddressCountry, checksumContMeth);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromInt(Contacts.ContactMethodsColumns.TYPE_HOME, checksumContMeth);
			        					}
			        					addressString = BuildAddressString(workAddressCity, workAddressCountry, workAddressPostalCode, workAddressState, workAddressStreet);
			        					if (addressString != null && addressString.length() != 0) {
			        						helper.addNewInsertOpPostalWork(cntValues,
			        								contactId,
			        								workAddressStreet,
			        								workAddressCity,
			        								workAddressState,
			        								workAddressPostalCode,
			        								workAddressCountry);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromString(workAddressStreet, checksumContMeth);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromString(workAddressCity, checksumContMeth);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromString(workAddressState, checksumContMeth);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromString(workAddressPostalCode, checksumContMeth);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromString(workAddressCountry, checksumContMeth);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromInt(Contacts.ContactMethodsColumns.TYPE_WORK, checksumContMeth);
			        					}
			        					addressString = BuildAddressString(otherAddressCity, otherAddressCountry, otherAddressPostalCode, otherAddressState, otherAddressStreet);
			        					if (addressString != null && addressString.length() != 0) {
			        						helper.addNewInsertOpPostalOther(cntValues,
			        								contactId,
			        								otherAddressStreet,
			        								otherAddressCity,
			        								otherAddressState,
			        								otherAddressPostalCode,
			        								otherAddressCountry);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromString(otherAddressStreet, checksumContMeth);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromString(otherAddressCity, checksumContMeth);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromString(otherAddressState, checksumContMeth);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromString(otherAddressPostalCode, checksumContMeth);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromString(otherAddressCountry, checksumContMeth);
			        						checksumContMeth = ContactsChangeDetectHandler.checksumFromInt(Contacts.ContactMethodsColumns.TYPE_OTHER, checksumContMeth);
			        					}
		
			        					helper.addNewInsertOpOrganization(cntValues, contactId, companyName, jobTitle);
		        						checksumOrg = ContactsChangeDetectHandler.checksumFromString(companyName, checksumOrg);
		        						checksumOrg = ContactsChangeDetectHandler.checksumFromString(jobTitle, checksumOrg);
		        						// With contactId still -1 the contact is new, and the
		        						// batch apply returns its id; otherwise the existing id is
		        						// kept.
		        						if (contactId == -1) {
		        							contactId = helper.applyBatchOpsAndReturnId(contactsDb);
		        						}
		        						else {
		            						helper.applyBatchOps(contactsDb);
		        						}
		        					}
			        				// A shadow record is written only when an id is known, so a
			        				// new contact whose batch returns -1 gets no record.
			        				if (contactId != -1) {
			        					mContactsShadowDb.createContactRecord(contactId, exchange_id, 0L, checksumPeople, checksumPicture, checksumNote, checksumPhones, checksumOrg, checksumContMeth);
			
			        					// The legacy path stores the address and name parts
			        					// alongside the record; the later path stores only the id.
			        					if (StargateApp.SDK_VERSION <= 4) {
			        						mContactsShadowDb.storeAuxData(contactId, workAddressStreet, workAddressCity, workAddressState, workAddressPostalCode, workAddressCountry, 
				        															  homeAddressStreet, homeAddressCity, homeAddressState, homeAddressPostalCode, homeAddressCountry,
				        															  otherAddressStreet, otherAddressCity, otherAddressState, otherAddressPostalCode, otherAddressCountry,
				        															  fileAs, firstName, lastName, middleName);
			        					}
			        					else {
			        						mContactsShadowDb.storeAuxData(contactId);
			        					}
			        				}
		        				}
		        				catch (RuntimeException e) {
		        					logU(2, R.string.log_item_skipped, fileAs);
			        				logV(2, "RuntimeException thrown: "+e.getMessage()+" ["+e.getClass().getSimpleName()+"]");
			        				logCrashStack(e);
		        				}
		        				// Pauses 100 ms after every item that had properties, whether or
		        				// not the write succeeded; an interruption is ignored.
		        				try {
		        					Thread.sleep(100);
		        				}
		        				catch (Throwable e) {}
		                	}
		                }
		            }
		            else {
		                inToken--;
		            }
		            break;
		        case 3: // text value
		            // The tag is parsed as base 16 outside any try block, so a non-hex tag throws
		            // NumberFormatException out of the method.
		            tag = wbxml.getTagName();
		            value = wbxml.getValue();
		            switch (Integer.parseInt(tag, 16)) {
		            	case 0x0d://server contact ID
		            		logV(0, "parseAddOrUpdateContactCommand() - contacts ID : "+value);
							exchange_id = value;
							break;
		            	case 0x0c://client contact ID
		            		client_id = value;
		            		break;
		            	case 0x0e://status
		            		// A non-numeric status throws NumberFormatException out of the method,
		            		// the same way as a non-hex tag.
		            		itemSyncStatus = Integer.parseInt(value);
		            		if (itemSyncStatus > 1) {
		            			logV(2, "parseAddOrUpdateContactCommand() - Status : "+itemSyncStatus+" - Will skip item.");
		            		}
		            		break;
		            	case 0x013c://Picture
		            		// The text is turned into bytes with the platform's default charset
		            		// before it is decoded from Base64.
		            		pictureData = Base64.decodeBase64(value.getBytes());
		            		break;
						// The work address parts use tags 0x010d to 0x0111; the home and other
						// address parts below follow the same order in their own ranges.
						case 0x010d://City
							workAddressCity = value;
							break;
						case 0x010e://Country
							workAddressCountry = value;
							break;
						case 0x010f://Post Code
							workAddressPostalCode = value;
							break;
						case 0x0110://State
							workAddressState = value;
							break;
						case 0x0111://Street
							workAddressStreet = value;
							break;
						case 0x0112://Fax Number
							businessFax = value;
							break;
						case 0x0113://Business phone
							businessPhone = value;
							// Business becomes primary unless a mobile number was already seen.
							// For example, home then business gives business; mobile then business
							// keeps mobile; business then home keeps business.
							if (primaryPhone == null || mobilePhone == null) {
								primaryPhone = businessPhone;
							}
							break;
						case 0x0119://Company
							companyName = value;
							break;
						case 0x011b://Email1 address
							email1 = value;
							break;
						case 0x011c://Email2 address
							email2 = value;
							break;
						case 0x011d://Email3 address
							email3 = value;
							break;
						case 0x011e://FileAs
							fileAs = value;
							break;
						case 0x011f://First Name
							firstName = value;
							break;
						case 0x0121://City
							homeAddressCity = value;
							break;
						case 0x0122://Country
							homeAddressCountry = value;
							break;
						case 0x0123://Postal code
							homeAddressPostalCode = value;
							break;
						case 0x0124://State
							homeAddressState = value;
							break;
						case 0x0125://Street
							homeAddressStreet = value;
							break;
						case 0x0127://Home Phone
							homePhone = value;
							// Home becomes primary only when no number has been chosen yet.
							if (primaryPhone == null) {
								primaryPhone = homePhone;
							}
							break;
						case 0x0128://Job Title
							jobTitle = value;
							break;
						case 0x0129://Last name
							lastName = value;
							break;
						case 0x012a://Middle name
							middleName = value;
							break;
						case 0x012b://Mobile Phone
							mobilePhone = value;
							// Mobile always takes over as primary, whatever was seen before it.
							primaryPhone = mobilePhone;
							break;
						case 0x012d://City
							otherAddressCity = value;
							break;
						case 0x012e://Country
							otherAddressCountry = value;
							break;
						case 0x012f://Postal code
							otherAddressPostalCode = value;
							break;
						case 0x0130://State
							otherAddressState = value;
							break;
						case 0x0131://Street
							otherAddressStreet = value;
							break;
						// Both body tags write the same variable, so if both appear, the later one
						// wins.
						case 0x0109://Body
						case 0x110b://noteBodyPart
							body = value;
							if (body != null) {
								// CRLF is replaced first so that it becomes one newline rather
								// than two; any lone CR then becomes a newline, and the result is
								// trimmed.
								body = body.replace("\r\n", "\n");
								body = body.replace('\r', '\n').trim();
								boolean bodyLenOne = true;
								for (int b = 0; b < body.length(); b++) {
									char cc = body.charAt(b);
									if (cc != '\n') {
										bodyLenOne = false;
										break;
									}
								}
								// Text made only of line breaks ends up null. For example,
								// "\r\n\r\n" becomes "\n\n", which trims to "", and the body is
								// then set to null.
								if (body.length() == 0 || bodyLenOne) {
									body = null;
								}
								if (noteIsTruncated && body != null) {
									// The warning is prefixed only if a truncation tag came
									// earlier in the stream; the prefixed text is what the note
									// write and its checksum receive.
									body = mSyncEngine.getString(R.string.contact_note_truncated_warning).concat(body);
								}
							}
							break;
						case 0x10b://Note Truncated
						case 0x110d://truncated
							// Only "1" or "true" sets the flag; any other value leaves it as it
							// was, and once set it stays set for the rest of the item.
							if (value.equals("1") || value.equals("true")) {
								noteIsTruncated = true;
							}
							break;
		            	// Text in any other tag is read and then ignored.
		            	default:
		            		break;
		            }
		            break;
		    }
		}
	}
}
