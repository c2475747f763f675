/*
 * Loads a single raw contact from the Android contacts provider into an edit activity, and writes
 * the edited result back. buildEntriesForEdit maps the incoming uri to a raw contact of the
 * account type held by RSAccountAuthenticatorService, then GetRawContactsData copies that
 * contact's data rows into the activity's entry lists and its name, address and photo fields;
 * buildEntriesForInsert seeds a new contact from intent extras only. save and create walk the
 * activity's sections and use toValues to fill each row's ContentValues. They queue insert, update
 * and delete operations on a SyncHandlerHelperEclair, apply them as one batch, update the shadow
 * database and set the activity result. Every method reads and writes the passed-in activity's
 * fields directly, so save relies on mNameId, mPhotoID and the address fields that the edit build
 * step left behind.
 */
package com.quanetro.contacts;

import android.app.Activity;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetro.contacts.EditContactActivity.EditEntry;
import com.quanetro.stargate.ContactsChangeDetectHandler;
import com.quanetro.stargate.Folders;
import com.quanetro.stargate.R;
import com.quanetro.stargate.RSAccountAuthenticatorService;
import com.quanetro.stargate.SyncHandlerHelperEclair;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Implements the DVZEditContactHelper hooks against the ContactsContract raw-contact and data
 * tables. It keeps no fields of its own, so all state lives on the EditContactActivity handed to
 * each call.
 */
public class DVZEditContactHelperEclair extends DVZEditContactHelper {
    //=========================================================================
    //                              PROTECTED
    //=========================================================================
	@Override
	protected void buildEntriesForEdit(Bundle extras, EditContactActivity eca)
	{
        // Every section list is emptied first, so rebuilding the screen never stacks the stored
        // rows on top of entries from an earlier build.
        int numSections = eca.mSections.size();
        for (int i=0; i<numSections; i++) {
            ArrayList<EditEntry> entries = eca.mSections.get(i);
            entries.clear();
        }

        final Intent intent = eca.getIntent();

        /*
        * Resolve the RoadSync raw contact behind the incoming contact or
        * raw contact uri.
        */
       Uri contactUri = intent.getData();
       // The authority and the resolved MIME type together decide how the uri is mapped to a raw
       // contact.
       String authority = contactUri.getAuthority();
       String typeFromIntent = intent.resolveType(eca.mResolver);
       
       // Only uris under the ContactsContract authority are resolved here. For any other authority
       // eca.mUri keeps the value it already had, and GetRawContactsData queries that value.
       if (ContactsContract.AUTHORITY.equals(authority)) {
           ArrayList<String> rawContactIdList = null;
           // A raw contact uri is first lifted to its aggregate contact. All raw contacts of the
           // sync account under that aggregate are then collected, so the row that gets edited can
           // differ from the one that was passed in.
           if (ContactsContract.RawContacts.CONTENT_ITEM_TYPE.equals(typeFromIntent)) {
               long rawContactId = ContentUris.parseId(contactUri);
               long contactId = 
                   SyncHandlerHelperEclair.queryForContactIdFromRawContactId(eca.mResolver, rawContactId);
               // The helper returns -1 when the raw contact has no aggregate. Dialog 5 is shown
               // and nothing is loaded.
               if (contactId == -1) {
                   eca.showDialog( 5);
                   return;     // ABORT
               }
               rawContactIdList = queryForRawContactId(eca.mResolver, contactId);
           } else if (ContactsContract.Contacts.CONTENT_ITEM_TYPE.equals(typeFromIntent)) {
               long contactId = ContentUris.parseId(contactUri);
               rawContactIdList =  queryForRawContactId(eca.mResolver, contactId);
           } 
           // The list is null for an aggregate that has no raw contact of the account type. It is
           // also null for a uri whose type is neither a raw contact nor a contact, because
           // neither branch above runs.
           if (rawContactIdList == null) {
               eca.showDialog(3);
               return;     // ABORT
           }
           // With several matching raw contacts, dialog 4 is shown, but loading still goes on with
           // the first id the provider returned.
           if (rawContactIdList.size() > 1) {
               eca.showDialog(4);
           }
           // From here on, eca.mUri names a raw contact row. GetRawContactsData appends the entity
           // directory to it, and save parses the raw contact id back out of it.
           eca.mUri = Uri.withAppendedPath(ContactsContract.RawContacts.CONTENT_URI, rawContactIdList.get(0));
       }

       // The stored data is loaded before the extras, so values from extras are added on top of
       // the stored rows rather than replaced by them.
       GetRawContactsData(eca);

        if (extras != null) {
            eca.addFromExtras(extras, null);
        }

        // The listener is attached only after GetRawContactsData has filled the name view, so
        // loading the stored display name does not reach the activity's text-change callbacks.
        eca.mNameView.addTextChangedListener(eca);

        // mPrimaryEmailAdded is set by GetRawContactsData only when a loaded email row is flagged
        // primary. Without one, a blank primary home email entry is offered, and only while fewer
        // than three email entries are active.
        if (!eca.mPrimaryEmailAdded) { // empty contact card -- add one 
            if (eca.getNumActiveEmailEntries() < 3) {
                EditContactActivity.EditEntry entry = EditContactActivity.EditEntry.newEmailEntry(eca, 
                        Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "contact_methods"), 
                        Email.TYPE_HOME);
                entry.isPrimary = true;
                eca.mEmailEntries.add(entry);
            }
        }

	    return;
	    
	}

    /**
     * Collects, as strings, the _ID of each raw contact under contactId whose ACCOUNT_TYPE equals
     * the sync account type, in whatever order the provider returns them. It returns null, never
     * an empty list, when the cursor is null or nothing matches.
     */
    private ArrayList<String> queryForRawContactId(ContentResolver resolver, long contactId) {
        Cursor c = null;
        ArrayList<String> rawContactIdList = null;

        try {
            // The contact id is concatenated into the selection instead of being bound as an
            // argument. No sort order is given, so "first" later means the provider's default
            // order.
            c = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[] {ContactsContract.RawContacts._ID, ContactsContract.RawContacts.ACCOUNT_TYPE},
                    ContactsContract.RawContacts.CONTACT_ID + "=" + contactId, null, null);
            if (c != null) {
                
                while (c.moveToNext()) {
                    // Column 0 is _ID in the projection, so rows without an id are skipped before
                    // their account type is read.
                    if (!c.isNull(0)) {
                        String rawcontactId = 
                                c.getString(c.getColumnIndex(ContactsContract.RawContacts._ID));
                        String account_type = 
                                c.getString(c.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
                        if (RSAccountAuthenticatorService.ROADSYNC_ACCOUNT_TYPE.equals(account_type)) {
                            if (rawContactIdList == null) {
                                // The list is created lazily, and that is what lets callers treat
                                // null as meaning no matching raw contact.
                                rawContactIdList = new ArrayList<String>(0);
                            }
                            rawContactIdList.add(rawcontactId);
                        }
                    }
                }
            }
        } finally {
            // The cursor is closed in finally, so it is released even when reading a row throws.
            if (c != null) {
                c.close();
            }
        }
        return rawContactIdList;
    }


	/**
	 * Reads every data row of the raw contact in eca.mUri through its entity directory. Rows are
	 * dispatched on MIMETYPE into the activity's entry lists and fields, with a cap per kind.
	 * Afterwards the activity's phone and postal setup runs on what was gathered.
	 */
	private void GetRawContactsData(EditContactActivity eca)
	{
     	Cursor cursor;
     	// Columns 1 and 2 are read by position, and everything else by name through
     	// getColumnIndex. Aliases such as DISPLAY_NAME, NUMBER, NOTE and COMPANY map onto the
     	// listed DATA columns. City, region, postcode and country sit past DATA5, which is why
     	// they are projected explicitly.
     	final String[] PROJECTION = new String[] {
    			ContactsContract.RawContacts.SOURCE_ID,          //0
    			ContactsContract.RawContacts.Entity.DATA_ID,     //1
                ContactsContract.Data.MIMETYPE,     //2
                ContactsContract.Data.DATA1,        //3
                ContactsContract.Data.DATA2,        //4
                ContactsContract.Data.DATA3,        //5
                ContactsContract.Data.DATA4,        //6
                ContactsContract.Data.DATA5,        //7
              
                CommonDataKinds.StructuredPostal.CITY,         //8
                CommonDataKinds.StructuredPostal.REGION,       //9
                CommonDataKinds.StructuredPostal.POSTCODE,     //10
                CommonDataKinds.StructuredPostal.COUNTRY,      //11
                ContactsContract.Data.DATA15,                  //12 photo
                ContactsContract.Data.IS_PRIMARY,              //13
    	};
    	// Entity.CONTENT_DIRECTORY under a raw contact uri returns one row per data row, joined
    	// with that raw contact's columns.
    	Uri contactUri = Uri.withAppendedPath(eca.mUri, ContactsContract.RawContacts.Entity.CONTENT_DIRECTORY);
    	cursor = eca.mResolver.query(contactUri, PROJECTION, null, null, null);
    	
    	// These flags hold each phone type (mobile, work, home, work fax) and each address type
    	// (home, work, other) to its first row. Later rows of the same type are dropped.
    	boolean workAdded = false;
    	boolean mobileAdded = false;
    	boolean homeAdded = false;
    	boolean faxAdded = false;
    	
    	boolean hasHomeAddress = false;
    	boolean hasWorkAddress = false;
    	boolean hasOtherAddress = false;
    	
    	try{ 	
    		// The loop depends on rows reading through to a continue. The photo branch is last and
    		// has none.
    		while (cursor.moveToNext()) {
                //skip rows without a data id
                if( cursor.isNull(1) )
                    continue;

                
                String resultType = cursor.getString(2);
                EditEntry entry;
                // The name row fills the name view and the three name parts. Its data id goes into
                // mNameId, which save checks to choose between updating and inserting the name.
                if (resultType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
                    int name_id = cursor.getInt(1);
                    eca.mNameView.setText(null);
                    eca.mNameView.setText(cursor.getString(cursor.getColumnIndex(StructuredName.DISPLAY_NAME)));
                    eca.mFirstName  = cursor.getString(cursor.getColumnIndex(StructuredName.GIVEN_NAME));
                    eca.mLastName   = cursor.getString(cursor.getColumnIndex(StructuredName.FAMILY_NAME));
                    eca.mMiddleName = cursor.getString(cursor.getColumnIndex(StructuredName.MIDDLE_NAME)); 
                    eca.mNameId = name_id;
                    continue;
                }
                
                if ( resultType.equals(Organization.CONTENT_ITEM_TYPE))
                { 
                	// Only one organization entry is ever loaded, and it must be of TYPE_WORK.
                	// Rows of any other type are skipped, and once one entry exists all later
                	// organization rows are ignored.
                	if(eca.mOrgEntries.size()<1)
                	{
                    	int type  = cursor.getInt(cursor.getColumnIndex(Organization.TYPE));
                        if (type != Organization.TYPE_WORK) {
                            continue;
                        }
                        String label = cursor.getString(cursor.getColumnIndex(Organization.LABEL));
                        String company = cursor.getString(cursor.getColumnIndex(Organization.COMPANY));
                        String title = cursor.getString(cursor.getColumnIndex(Organization.TITLE));
                        long id = cursor.getInt(1);
                        Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
                        entry = EditEntry.newOrganizationEntry(eca, label, type, company, title, uri, id);
                        // IS_PRIMARY holds 0 or 1, so any non-zero value marks the entry primary.
                        entry.isPrimary = !(cursor.getInt(cursor.getColumnIndex(Organization.IS_PRIMARY)) == 0);
                        eca.mOrgEntries.add(entry);                                
                	}
                    continue;
                 }

                // Notes have no cap: each note row becomes its own entry.
                if ( resultType.equals(Note.CONTENT_ITEM_TYPE)) { 
                    String data = cursor.getString(cursor.getColumnIndex(Note.NOTE));
                    long id = cursor.getInt(1);
                    Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
                    entry = EditEntry.newNotesEntry(eca, data, uri, id);
                    eca.mNoteEntries.add(entry);                                
                    continue;
                 }
                
               if ( resultType.equals(Phone.CONTENT_ITEM_TYPE)) { 
                	// At most four phone entries, one each of mobile, work, home and work fax. For
                	// example, rows mobile, mobile, home give the first mobile and the home; the
                	// second mobile is skipped because mobileAdded is already true. Types such as
                	// TYPE_OTHER never load.
                	if(eca.mPhoneEntries.size()<4)
                	{
                    	int type  = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
                        if (!((type == Phone.TYPE_MOBILE && !mobileAdded) || 
                           (type == Phone.TYPE_WORK && !workAdded) ||
                           (type == Phone.TYPE_HOME && !homeAdded) ||
                           (type == Phone.TYPE_FAX_WORK && !faxAdded))) {
                            continue;
                        }
                        String label = cursor.getString(cursor.getColumnIndex(Phone.LABEL));
                        String data = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                        long id = cursor.getInt(1);
                        Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
                        entry = EditEntry.newPhoneEntry(eca, label, type, data, uri, id);
                        entry.isPrimary = !(cursor.getInt(cursor.getColumnIndex(Phone.IS_PRIMARY)) == 0);
                        eca.mPhoneEntries.add(entry);                                

                        // The flag is raised only after the entry is added, so a type skipped by
                        // the size cap leaves its flag down.
                        if (type == Phone.TYPE_MOBILE) {
                            mobileAdded = true;
                        }
                        if (type == Phone.TYPE_WORK) {
                            workAdded = true;
                        }
                        if (type == Phone.TYPE_HOME) {
                            homeAdded = true;
                        }
                        if (type == Phone.TYPE_FAX_WORK) {
                            faxAdded = true;
                        }
                	}
                    continue;
                 }
                
               if ( resultType.equals(Email.CONTENT_ITEM_TYPE)) { 
            	   // Emails are limited only by count and not by type. With four stored emails,
            	   // the first three in cursor order are kept.
            	   if(eca.getNumActiveEmailEntries() < 3)
            	   {
                    	String label = cursor.getString(cursor.getColumnIndex(Email.LABEL));
                        int type  = cursor.getInt(cursor.getColumnIndex(Email.TYPE));
                        String data = cursor.getString(cursor.getColumnIndex(Email.DATA));
                        int id = cursor.getInt(1);
                        Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);

                        boolean isPrimary = !(cursor.getInt(cursor.getColumnIndex(Email.IS_PRIMARY)) == 0);

                        entry = EditEntry.newEmailEntry(eca, label, type, data, uri, id);
                        entry.isPrimary = isPrimary;
                        eca.mEmailEntries.add(entry);

                        // This flag suppresses the blank primary email that buildEntriesForEdit
                        // would otherwise add.
                        if (isPrimary) {
                            eca.mPrimaryEmailAdded = true;
                        }
                   }
                    continue;
               }
               
               // Postal types are compared with the legacy ContactMethodsColumns constants, whose
               // home, work and other values equal StructuredPostal's. The first row of each type
               // copies its structured fields into the matching activity fields and gets a display
               // string as its entry data. Rows of any other type, or repeats, are read and then
               // dropped.
               if (resultType.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
            	   int type  = cursor.getInt(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.TYPE));
                   String label = cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.LABEL));
                   boolean isPrimary = !(cursor.getInt(cursor.getColumnIndex(StructuredPostal.IS_PRIMARY)) == 0);
                   long id = cursor.getInt(1);
                   Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
            	   if(type == Contacts.ContactMethodsColumns.TYPE_HOME && !hasHomeAddress)
            	   {
            		   hasHomeAddress = true;    
            		   eca.mHomeAddressStreet = cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.STREET));
    				   eca.mHomeAddressCity = cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.CITY));
    				   eca.mHomeAddressState = cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.REGION));
    				   eca.mHomeAddressPostalCode = cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.POSTCODE));
    				   eca.mHomeAddressCountry = cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.COUNTRY));
    				   String data  = eca.buildExchangeHomeAddressDisplayString();
                       entry = EditEntry.newPostalEntry(eca, label, type, data, uri, id);
                       entry.isPrimary = isPrimary;
                       eca.mExchangePostalEntries.add(entry);      
            		      		   
            	   }else if(type == Contacts.ContactMethodsColumns.TYPE_WORK && !hasWorkAddress)
            	   {
            		   hasWorkAddress=true;
            		   eca.mWorkAddressStreet = cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.STREET));
        			   eca.mWorkAddressCity = cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.CITY));
        			   eca.mWorkAddressState = cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.REGION));
        			   eca.mWorkAddressPostalCode = cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.POSTCODE));
        			   eca.mWorkAddressCountry= cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.COUNTRY));
        			   String data  = eca.buildExchangeWorkAddressDisplayString();
            		   entry = EditEntry.newPostalEntry(eca, label, type, data, uri, id);
                       entry.isPrimary = isPrimary;
                       eca.mExchangePostalEntries.add(entry);
            	   }else if(type == Contacts.ContactMethodsColumns.TYPE_OTHER && !hasOtherAddress )
            	   {
            		   hasOtherAddress = true;
            		   eca.mOtherAddressStreet = cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.STREET));
        			   eca.mOtherAddressCity = cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.CITY));
        			   eca.mOtherAddressState = cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.REGION));
        			   eca.mOtherAddressPostalCode = cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.POSTCODE));
        			   eca.mOtherAddressCountry= cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.COUNTRY));
        			   String data  = eca.buildExchangeOtherAddressDisplayString();
            		   entry = EditEntry.newPostalEntry(eca, label, type, data, uri, id);
                       entry.isPrimary = isPrimary;
                       eca.mExchangePostalEntries.add(entry);
            	   }

            	   continue;
               }
               
              if (resultType.equals(Photo.CONTENT_ITEM_TYPE)) {
            	   // Photo.PHOTO is the DATA15 column projected above. A null or empty blob marks
            	   // the photo absent and leaves mPhotoID unchanged.
            	   byte[] photoData = cursor.getBlob(cursor.getColumnIndex(Photo.PHOTO));
            	   if(photoData != null && photoData.length > 0)
            	   {
            		   int id = cursor.getInt(1);
            		   eca.mPhoto = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
            		   // Keeping the row id makes save update this photo row instead of inserting
            		   // a second one. If several rows carry a photo, the last decoded one wins.
            		   eca.mPhotoID = id;
            		   eca.setPhotoPresent(true);
            		   eca.mPhotoImageView.setImageBitmap(eca.mPhoto);
            	   }else
            	   {
            		   eca.setPhotoPresent(false);
            	   }
               }
               
    		}//end-while	    		     		
    	}finally {
    		// The cursor is closed before the activity's setup methods run, even when row parsing
    		// throws.
    		cursor.close();
    	}  
    	
        // Both calls come after the loop, so they see every phone and postal entry gathered above.
        eca.setupPhoneEntries();
        eca.populateExchangePostalEntries();
    }
    /**
	 * Saves the edited contact and sets the activity result.
	 */
    @Override
    protected void save(EditContactActivity eca) 
    {
        // The helper instance gathers the queued operations, and applyBatchOps below sends them to
        // the resolver together. One ContentValues object is reused and cleared between
        // operations.
        SyncHandlerHelperEclair syncHelper = new SyncHandlerHelperEclair();
        ContentValues values = new ContentValues();
 
        // Counts the name plus each non-empty entry, except those for the ringtone and voicemail
        // columns. If it ends at zero, the raw contact itself is deleted.
        int nValidPDIMCount = 0;
        //Get the raw contact id
        long rawContactId = ContentUris.parseId(eca.mUri);

        //Save off the name
        String name = eca.mNameView.getText().toString();
        // isGraphic needs at least one non-whitespace printable character, so a name of only
        // spaces does not count.
        if(name != null && TextUtils.isGraphic(name)) 
        {
            nValidPDIMCount += 1; //hardwired name counted for now as always data 
        }
        //save off the name, either update if exists or insert new
        if( eca.mNameId != -1 )
        {
            Uri nameUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, eca.mNameId);
           // mNameId is not -1 only if GetRawContactsData found a name row. The existing-row path
           // goes through the resolver, while the other path queues an insert built in values.
           syncHelper.addOrUpdateName(eca.mResolver, rawContactId, name, eca.mFirstName, eca.mMiddleName, eca.mLastName);
        } else {  //new
            syncHelper.addNewInsertOpName(values, rawContactId, name, eca.mFirstName, eca.mMiddleName, eca.mLastName);
        }
        // Cleared so that name fields put into values do not carry over into the photo operation.
        values.clear();
        
       // If photo changed.
      if( eca.mPhotoChanged )
      {
       // photoData stays null when the photo was removed. The update below then writes a null
       // photo into the existing row.
       byte[] photoData = null;
       if(eca.mPhoto != null) // picture to insert
       {
               ByteArrayOutputStream baos = new ByteArrayOutputStream() ;
               // The bitmap is re-encoded as JPEG at quality 75, whatever format it was loaded
               // from.
               eca.mPhoto.compress(Bitmap.CompressFormat.JPEG, 75, baos );
               photoData = baos.toByteArray();
       }
       // mPhotoID was set only when a non-empty photo row was loaded. Otherwise a new photo row is
       // queued, with false here where create passes true.
       if( eca.mPhotoID != -1 )  // update
       { 
        final Uri pPhotoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, eca.mPhotoID ) ;
        syncHelper.addNewUpdateOpPhoto(values, rawContactId, pPhotoUri, photoData);
       }else {
    	   syncHelper.addNewInsertOpPhoto(values, rawContactId, photoData, false);
       }
      }

        // countEntries and getEntry share the same flag, so index i walks one flat sequence across
        // all sections.
        final int entrycount = ContactEntryAdapter.countEntries(eca.mSections, false);

       for (int i = 0; i < entrycount; i++) {
        EditEntry entry = ContactEntryAdapter.getEntry(eca.mSections, i, false);
        int entryKind = entry.kind;

        String data = entry.getData();
        
        // build display string of postal address.
        if (entryKind == Contacts.KIND_POSTAL && !entry.isDeleted) {
            // For a postal entry, the saved string is rebuilt from the activity's address fields
            // and not from the view, and the emptiness test below uses that rebuilt text.
            if (entry.type == Contacts.ContactMethodsColumns.TYPE_WORK) {
                data = eca.buildExchangeWorkAddressDisplayString();
            }
            if (entry.type == Contacts.ContactMethodsColumns.TYPE_HOME) {
                data = eca.buildExchangeHomeAddressDisplayString();
            }
            if (entry.type == Contacts.ContactMethodsColumns.TYPE_OTHER) {
                data = eca.buildExchangeOtherAddressDisplayString();
            }
            entry.data = data;
        }

        // Empty data either deletes the stored row or does nothing. For example, a phone entry
        // with id 42 cleared to "" queues a delete of its uri, while a new entry left blank queues
        // nothing.
        boolean isDataEmpty = (data == null 
                || !TextUtils.isGraphic(data));

           values.clear();
            if (isDataEmpty) {
                if (entry.id != 0) {  // delete the existing row
                    syncHelper.addDeleteToOps(entry.uri);
                }
            }else
            {
                values.clear();
                // toValues also pulls the latest view text into the entry. Its return value is not
                // used here; counting happens separately below.
                toValues(entry, values, eca);
                if( entry.id != 0 ){ 
                	syncHelper.addUpdateToOps(entry.uri, values);
                } else {	
                	syncHelper.addInsertToOps(values, rawContactId);
                }
     		 // Entries whose column is custom_ringtone or send_to_voicemail are saved but do not
     		 // keep the contact alive.
     		 if (!("custom_ringtone".equals(entry.column) ||
                     "send_to_voicemail".equals(entry.column))) {
                 nValidPDIMCount += 1;
             	}
            } 
            
       }

        // All operations queued above are applied before the decision to delete, so a contact left
        // with no data first has its rows cleared.
        syncHelper.applyBatchOps(eca.mResolver);
        // The caller_is_syncadapter=true parameter makes the provider remove the raw contact
        // outright, instead of only flagging it as deleted for a later sync.
        if(nValidPDIMCount == 0) {
            // There were no name, phone numbers, IMs, or email addresses.
            // So we are effectively deleting the contact.
    		eca.mUri = eca.mUri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
            eca.mResolver.delete(eca.mUri, null, null);

        }
        else 
        {
            // This parses the raw contact id out of mUri. Shadow aux data is stored, and the toast
            // shown, only when the contact or photo was marked changed.
            long contactId = ContentUris.parseId(eca.mUri);
            if (eca.mContactChanged || eca.mPhotoChanged) 
            {
                eca.mContactsShadowDb.storeAuxData(contactId);
                Toast.makeText(eca, R.string.contactSavedToast, Toast.LENGTH_SHORT).show(); //we only toast when there is an update, otherwise its silent
            }
        }
        
        //other required intent stuff
        Intent resultIntent = new Intent();

        // The authority of the uri that opened the screen decides the form of the returned uri.
        Uri rawUri = eca.getIntent().getData();
        final String legacyAuthority = Contacts.AUTHORITY;                    
        final Uri legacyUri = Contacts.People.CONTENT_URI;
        // The lookup uri is derived from the raw contact uri after the batch has been applied, so
        // it reflects any deletion done above.
        Uri contactLookupUri = ContactsContract.RawContacts.getContactLookupUri(eca.mResolver, eca.mUri);

        // A missing intent uri yields a null authority, which then falls through to the lookup-uri
        // branch.
        final String authority = rawUri == null ? null : rawUri.getAuthority();
        // Callers that opened a legacy Contacts uri receive a People uri built from the aggregate
        // contact id while the contact still exists. All other callers receive the lookup uri,
        // which is null once the contact was deleted.
        if( legacyAuthority.equals(authority) && contactLookupUri != null )
        {
            //Lookup the aggregate contact and associate incoming rawcontact id with it
            long associateContactId = ContentUris.parseId(ContactsContract.Contacts.lookupContact(eca.mResolver, contactLookupUri));
            final Uri peopleRefUri = ContentUris.withAppendedId(legacyUri, associateContactId); //pass back in this case a legacy style contact id
            resultIntent.setData(peopleRefUri);

        }else {  //else we pass back the lookup uri
            resultIntent.setData(contactLookupUri);
        }
        // RESULT_OK is set on every path through save, including the one that deleted the contact.
        eca.setResult(Activity.RESULT_OK, resultIntent);

    }
    
    //utility func, fills the values for an entry and returns true if it holds any data
    protected boolean toValues(EditEntry entry, ContentValues values, EditContactActivity eca)
    {
        String label = null;
        boolean bIncludedInCount = false;

        // Entries never bound to a view keep their stored data and a null label.
        if (entry.view != null) 
        {
            label = ((TextView) entry.view.findViewById(R.id.label)).getText().toString();
            // Only entries with syncDataWithView set take their data from the view's text; the
            // label is always read from the view.
            if (entry.syncDataWithView) {
                entry.data = ((TextView) entry.view.findViewById(R.id.data)).getText().toString();
            }
        }
        // Kinds use the legacy Contacts constants, and -1 marks a note.
        switch (entry.kind) {

            case Contacts.KIND_PHONE: {
                // handle defaults of phone types
                if (entry.type != Phone.TYPE_CUSTOM) {
                    // A standard type drops the label, so the provider shows the type's own name.
                    label = null;
                }

                values.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                values.put(Phone.LABEL, label);
                values.put(Phone.TYPE, entry.type );

                if(!TextUtils.isGraphic(entry.data)) 
                {   // need to even check now as we filtered out already
                    values.putNull(Phone.NUMBER); 
                } else 
                {   // This counts as something
                    values.put(Phone.NUMBER, entry.data.toString());
                    bIncludedInCount = true; 
                }
                break;
            }

            case Contacts.KIND_EMAIL: {
                if (entry.type != Email.TYPE_CUSTOM) {
                    label = null;
                }
                values.put(Email.MIMETYPE, Email.CONTENT_ITEM_TYPE);
                values.put(Email.LABEL, label);
                values.put(Email.TYPE, entry.type  );

                if(!TextUtils.isGraphic(entry.data)) 
                {   // need to even check now as we filtered out already
                    values.putNull(Email.DATA); 
                }else 
                {   // This counts as something
                    values.put(Email.DATA, entry.data.toString());
                    bIncludedInCount = true; 
                }

                break;
            }

            case Contacts.KIND_POSTAL: {
                if (entry.type != CommonDataKinds.StructuredPostal.TYPE_CUSTOM) {
                    label = null;
                }
                values.put(StructuredPostal.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
                values.put(StructuredPostal.LABEL, label);
                values.put(StructuredPostal.TYPE, entry.type );
                
                // An empty postal entry writes only the mimetype, label and type columns and
                // returns false.
                if(!TextUtils.isGraphic(entry.data)) 
                {   // need to even check now as we filtered out already
                }
                else
                {	// This counts as something
                	// entry.data only gates this step. The structured columns come from the
                	// activity's address fields for the entry's type, so a custom-typed address
                	// with text writes no address fields and returns false.
                	if(entry.type == CommonDataKinds.StructuredPostal.TYPE_HOME)
                	{
                		SyncHandlerHelperEclair.addPostalFieldsToValues(values, eca.mHomeAddressStreet,eca.mHomeAddressCity,
                				eca.mHomeAddressState,eca.mHomeAddressPostalCode,eca.mHomeAddressCountry);
                		bIncludedInCount = true;
                	}else if(entry.type == CommonDataKinds.StructuredPostal.TYPE_WORK)
                	{
                		SyncHandlerHelperEclair.addPostalFieldsToValues(values, eca.mWorkAddressStreet,eca.mWorkAddressCity,
                				eca.mWorkAddressState,eca.mWorkAddressPostalCode,eca.mWorkAddressCountry);
                		bIncludedInCount = true;
                	}else if(entry.type == CommonDataKinds.StructuredPostal.TYPE_OTHER)	
                	{
                		SyncHandlerHelperEclair.addPostalFieldsToValues(values, eca.mOtherAddressStreet,eca.mOtherAddressCity,
                				eca.mOtherAddressState,eca.mOtherAddressPostalCode,eca.mOtherAddressCountry);
                		bIncludedInCount = true;
                	}
                }
                break;
            }

            case Contacts.KIND_ORGANIZATION: {
                if (entry.type != CommonDataKinds.Organization.TYPE_CUSTOM) {
                    label = null;
                }
                values.put(Organization.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
                values.put(Organization.LABEL, label);
                values.put(Organization.TYPE, entry.type);

                if (entry.view != null) {
                    // The title is read from the view whenever one exists, with or without
                    // syncDataWithView.
                    entry.data2 = ((TextView) entry.view.findViewById(R.id.data2)).getText().toString();
                }
                if (!TextUtils.isGraphic(entry.data2)) {
                    values.putNull(Organization.TITLE); 
                } else {   // This counts as something
                    values.put(Organization.TITLE, entry.data2.toString());
                    bIncludedInCount = true;
                }

                // Organization.DATA is the company column, so an entry with a title but no company
                // still counts and writes a null company.
                if(!TextUtils.isGraphic(entry.data)) {   // need to even check now as we filtered out already
                    values.putNull(Organization.DATA); 
                } else {   // This counts as something
                    values.put(Organization.DATA, entry.data.toString());
                    bIncludedInCount = true; 
                }
                break;
            }

            case -1: { // note
                // The note checks for null explicitly, before isGraphic, and sets its mimetype
                // after the text.
                if(entry.data == null || !TextUtils.isGraphic(entry.data)) {   // need to even check for empty
                    values.putNull(Note.NOTE);
                } else {   // This counts as something
                    values.put(Note.NOTE, entry.data.toString());
                    bIncludedInCount = true;
                }
                values.put(Note.MIMETYPE, Note.CONTENT_ITEM_TYPE);

                break;
            }

            default: {
                // An unknown kind only logs. The values then hold at most the IS_PRIMARY flag, and
                // the method returns false.
                Log.w("EditContactActivity", "unknown kind " + entry.kind);
            }
        }

        if (entry.isPrimary) {
            // A non-primary entry writes nothing here, so an update leaves the row's stored
            // primary flag as it was.
            values.put(ContactsContract.Data.IS_PRIMARY, 1);
        }
        
        return bIncludedInCount;
    }
    
    /**
	 * Creates the contact from the entries and sets the activity result.
	 */
    @Override
	protected void create(EditContactActivity eca) 
	{
        // Builds a whole new raw contact as one batch, in which the raw-contact insert is queued
        // first and every later insert is queued with rawContactId still -1.
        SyncHandlerHelperEclair syncHelper = new SyncHandlerHelperEclair();
        ContentValues values = new ContentValues();

        int nValidPDIMCount = 0;
        // The real id is known only once the batch has run, when it is parsed from the first
        // result.
        long rawContactId = -1;
        
    	// This operation must stay first, because the first batch result is read below as the new
    	// raw contact's uri.
    	syncHelper.addNewContactOp(eca, null);
        
    	String name = eca.mNameView.getText().toString();
        if(name != null && TextUtils.isGraphic(name)) {
            nValidPDIMCount += 1;
        }

        // The name insert is queued even for an empty name; an empty name simply does not raise
        // the count.
        syncHelper.addNewInsertOpName(values, rawContactId, name, eca.mFirstName, eca.mMiddleName, eca.mLastName);
        values.clear();

        // If photo was available
        if( eca.mPhoto != null)
        {	
	        // Any photo present is inserted as JPEG at quality 75, with the true flag where save
	        // passes false.
	        ByteArrayOutputStream baos = new ByteArrayOutputStream() ;
	        eca.mPhoto.compress(Bitmap.CompressFormat.JPEG, 75, baos );
	        byte[] photoData = baos.toByteArray();
	        syncHelper.addNewInsertOpPhoto(values, rawContactId, photoData, true);
        }
        final int entrycount = ContactEntryAdapter.countEntries(eca.mSections, false);

        /**
         * Phase One: handle all entries
         */
        for (int i = 0; i < entrycount; i++) 
        	{
        		// Unlike save, nothing is deleted here. An entry for which toValues returns false
        		// is not inserted at all.
        		EditEntry entry = ContactEntryAdapter.getEntry(eca.mSections, i, false);
                values.clear();
                               
                // build display string of postal address.
                if (entry.kind == Contacts.KIND_POSTAL && !entry.isDeleted) 
                {
                	// Postal entries get their display string rebuilt from the activity's address
                	// fields before toValues checks it.
                	if (entry.type == Contacts.ContactMethodsColumns.TYPE_WORK)
		                    entry.data = eca.buildExchangeWorkAddressDisplayString();
		                if (entry.type == Contacts.ContactMethodsColumns.TYPE_HOME)
		                    entry.data = eca.buildExchangeHomeAddressDisplayString();
		                if (entry.type == Contacts.ContactMethodsColumns.TYPE_OTHER)
		                    entry.data = eca.buildExchangeOtherAddressDisplayString();
            	}

                //add it
                if(toValues(entry, values, eca)) {
                    syncHelper.addInsertToOps(values, rawContactId);

                    if (!("custom_ringtone".equals(entry.column) ||
                            "send_to_voicemail".equals(entry.column))) {
                        nValidPDIMCount += 1;
                    }
                }
                    
        	}

        /**
        * Apply the changes to the resolver
        */
        if(nValidPDIMCount == 0)
        {
            // With nothing worth saving, the batch is never applied, so no raw contact is created.
            eca.setResult(Activity.RESULT_CANCELED);
        	
        }else{
            // A null result array means the batch failed, and the activity result becomes
            // cancelled.
            ContentProviderResult[] results = syncHelper.applyBatchOps(eca.mResolver);
            if(results == null)
            	eca.setResult(Activity.RESULT_CANCELED);
            else
            {
                // results[0] belongs to the raw-contact insert queued first, and its uri ends in
                // the new raw contact id.
                Uri newContactUri = results[0].uri;
                rawContactId = ContentUris.parseId(newContactUri);
                //Add it to the shadow table
                ContactsChangeDetectHandler.CheckSumCollection cs = ContactsChangeDetectHandler.calculateContactChecksum(eca.mResolver, null, rawContactId);
                // The checksums are computed after the batch, so the shadow record matches what
                // the provider actually stored. The id is passed both as a number and as its
                // decimal string, along with the flag value 0x40.
                eca.mContactsShadowDb.createContactRecord(rawContactId, String.valueOf(rawContactId), 0x40, cs.checksumPeople,
                        cs.checksumPicture, cs.checksumNote, cs.checksumPhones,cs.checksumOrg, cs.checksumContMeth);
                                      
                eca.mContactsShadowDb.storeAuxData(rawContactId);
                
                //Flag local changes on the contacts folder (type 9)
                eca.getSharedPreferences("StargatePrefs", Context.MODE_PRIVATE);
                // The folder flag is written only when it is not already set.
                if (!Folders.getFolderHasLocalChangesFlagByType(eca.getContentResolver(), 9))
                {
                	Folders.setFolderHasLocalChangesFlagByType(eca.getContentResolver(), 9, true);
                }
                
                // Set the mUri to the newly created contact data
                eca.mUri = newContactUri;
                // The result carries the new raw contact uri and the typed name as the shortcut
                // name.
                Intent resultIntent = new Intent().setData(eca.mUri).putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
                eca.setResult(Activity.RESULT_OK, resultIntent);
                Toast.makeText(eca, R.string.contactCreatedToast, Toast.LENGTH_SHORT).show();
            } 
            
        }
	}
    
    /**
     * Prepares a new contact without reading the provider. It clears the sections, applies any
     * extras, shows the add-picture image and, unless the extras supplied a primary email, adds a
     * blank primary home email. Unlike the edit path, this one has no three-email cap.
     */
    @Override
    protected void buildEntriesForInsert(Bundle extras, EditContactActivity eca)
    {
        int numSections = eca.mSections.size();

        for (int i=0; i<numSections; i++) {
            ArrayList<EditEntry> entries = eca.mSections.get(i);
            entries.clear();

        }

        /*
         * No access to the database yet. Populate from the passed-in extras, if available.
        */
       if (extras != null) {
           eca.addFromExtras(extras, null);
       }
       eca.mPhotoImageView.setImageResource(R.drawable.ic_menu_add_picture);

       if (!eca.mPrimaryEmailAdded) { // empty contact card -- add one 
           // This entry gets a null uri, where the edit path passes a data uri. It carries no
           // stored row id for save or create to act on.
           EditContactActivity.EditEntry entry = EditContactActivity.EditEntry.newEmailEntry(
                   eca, null, 
                   Contacts.ContactMethodsColumns.TYPE_HOME);
           entry.isPrimary = true;
           eca.mEmailEntries.add(entry);
       }
    }

}
