/*
 * Implements the helper against the legacy Contacts.People provider. buildEntriesForEdit reads the
 * person row and its organization, phone and contact-method rows into the activity's entry lists.
 * buildEntriesForInsert clears those lists and seeds default rows. create and save then walk the
 * same sections as one flat list through ContactEntryAdapter, turn each entry into ContentValues
 * with toValues, and insert, update or delete provider rows. Both write paths count non-empty
 * fields and delete the person when the count is zero. Postal entries are replaced with the
 * activity's Exchange address strings, and the activity's address and name fields are mirrored
 * into its shadow database.
 */
package com.quanetro.contacts;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetro.contacts.EditContactActivity.EditEntry;
import com.quanetro.stargate.ContactsChangeDetectHandler;
import com.quanetro.stargate.Folders;
import com.quanetro.stargate.Preferences;
import com.quanetro.stargate.R;
import com.quanetro.stargate.SyncHandler;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

//////////////////////////////////////////////////////////////////////////
public class DVZEditContactHelperDonut extends DVZEditContactHelper {
//////////////////////////////////////////////////////////////////////////
    
    @Override
    protected void create(EditContactActivity editActivty) {

        // time to save the data in the db
        ContentValues values = new ContentValues();
        // Counts fields that hold real content: the name and each non-empty entry except ringtone
        // and send-to-voicemail. A count of zero at the end deletes the person that was just
        // inserted.
        int fields = 0;

        String name = editActivty.mNameView.getText().toString();
        // TextUtils.isGraphic is false for empty or whitespace-only text, so a blank name is still
        // stored but does not count as a field.
        if (name != null && TextUtils.isGraphic(name)) {
            fields++;
        }
        values.put(Contacts.People.NAME, name);
        values.put(Contacts.People.PHONETIC_NAME,
                editActivty.mPhoneticNameView.getText().toString());
        // The person row is tagged with the literal account value non_syncable instead of a real
        // account.
        values.put("_sync_account", "non_syncable");
        
        // save the person (get the uri to work with)
        Uri contactUri = editActivty.mResolver.insert(Contacts.People.CONTENT_URI, values);
        // The new row id is the last path segment of the returned URI. It keys the group
        // memberships, the shadow record and the aux data below.
        long contactId = ContentUris.parseId(contactUri);
        
        // add to contact list
        try {
            // Catching Throwable means even runtime errors from this call do not stop the create.
            Contacts.People.addToMyContactsGroup(editActivty.mResolver, contactId);
        } catch (Throwable ignore) {
            // failures adding to the "My Contacts" group are ignored
        }
        
        // add to the Exchange contacts group, if there is one
        long id = SyncHandler.getIdOfExchangeContactsGroup(editActivty.mResolver, editActivty);
        // An id of -1 is taken to mean there is no Exchange group, so membership is added only for
        // a real group id.
        if (id != -1) {
            Contacts.People.addToGroup(editActivty.mResolver, contactId, id);
        }
        
        // now write photo
        if (editActivty.mPhoto != null) {
            final ByteArrayOutputStream os =
                    new ByteArrayOutputStream();
            // The bitmap is compressed to JPEG at quality 75, and those bytes become the photo
            // data of the new person.
            editActivty.mPhoto.compress(Bitmap.CompressFormat.JPEG, 75, os);
            Contacts.People.setPhotoData(editActivty.getContentResolver(), contactUri, os.toByteArray());
        }
        
        // Passing false to both countEntries and getEntry keeps the count and the flat index over
        // mSections in step.
        int count = ContactEntryAdapter.countEntries(editActivty.mSections, false);
        for (int index = 0; index < count; index++) {
            EditContactActivity.EditEntry entry = ContactEntryAdapter.getEntry(editActivty.mSections, index, false);

            // A kind of -1 marks a radio-button entry whose value lives in a column of the person
            // row itself, which the else branch handles. Any other kind becomes a child row under
            // the person.
            if (entry.kind != -1) {
                values.clear();
                
                // check if this is an Exchange address we have modified
                if (entry.kind == Contacts.KIND_POSTAL && (entry.isDeleted == false)) {
                    // update address with any changes
                    if (entry.type == Contacts.ContactMethodsColumns.TYPE_WORK) {
                        // A postal entry that is not deleted has its text replaced with the string
                        // the activity builds from its Exchange address fields, so the stored
                        // address matches the aux data saved below. For example, a TYPE_WORK entry
                        // takes the work display string.
                        entry.data = editActivty.buildExchangeWorkAddressDisplayString();
                    }
                    if (entry.type == Contacts.ContactMethodsColumns.TYPE_HOME) {
                        entry.data = editActivty.buildExchangeHomeAddressDisplayString();
                    }
                    if (entry.type == Contacts.ContactMethodsColumns.TYPE_OTHER) {
                        entry.data = editActivty.buildExchangeOtherAddressDisplayString();
                    }
                }
                
                // toValues fills values and returns true only when the entry's data column, or an
                // organization title, has graphic text. Blank entries therefore insert nothing and
                // are not counted.
                if (toValues(entry, values)) {
                    // insert the new record under the person
                    entry.uri = editActivty.mResolver.insert(
                            Uri.withAppendedPath(contactUri, entry.contentDirectory), values);
                    // Recording the new id on the entry means a later save sees a nonzero id and
                    // updates this row instead of inserting a second one.
                    entry.id = ContentUris.parseId(entry.uri);
                    // Ringtone and send-to-voicemail rows are written but not counted, so a
                    // contact holding only those settings is still deleted as empty.
                    if (Contacts.People.CUSTOM_RINGTONE.equals(entry.column)
                            || Contacts.People.SEND_TO_VOICEMAIL.equals(entry.column)) {
                        // do nada
                    } else {
                        fields++;
                    }
                }
            } else {
                // radio button entry, stored on the person record itself
                final String data = entry.getData();
                values.clear();
                // A blank radio value leaves the person column untouched and adds nothing to the
                // count.
                if (data != null && TextUtils.isGraphic(data)) {
                    values.put(entry.column, data);
                    editActivty.mResolver.update(contactUri, values, null, null);
                    if (Contacts.People.CUSTOM_RINGTONE.equals(entry.column)
                            || Contacts.People.SEND_TO_VOICEMAIL.equals(entry.column)) {
                        // do nada
                    } else {
                        fields++;
                    }
                }
            }
        }
        
        // if we didn't save any fields, delete the newly inserted record
        if (fields == 0) {
            // With no counted field, the new person is deleted and the caller receives
            // RESULT_CANCELED without a URI.
            editActivty.mResolver.delete(contactUri, null, null);
            editActivty.setResult(Activity.RESULT_CANCELED);
        } else {
            // added from Android, so we must add a shadow contact entry
            // first calculate the checksum...
            ContactsChangeDetectHandler.CheckSumCollection sum =
                ContactsChangeDetectHandler.calculateContactChecksum(editActivty.mResolver, null,
                        contactId);
            
            // now store new record
            editActivty.mContactsShadowDb.createContactRecord(contactId,
                    String.valueOf(contactId),
                    64L,
                    sum.checksumPeople,
                    sum.checksumPicture, 
                    sum.checksumNote,
                    sum.checksumPhones,
                    sum.checksumOrg,
                    sum.checksumContMeth);
            // store aux data
            editActivty.mContactsShadowDb.storeAuxData(contactId,
                    editActivty.mWorkAddressStreet,
                    editActivty.mWorkAddressCity,
                    editActivty.mWorkAddressState,
                    editActivty.mWorkAddressPostalCode,
                    editActivty.mWorkAddressCountry,
                    editActivty.mHomeAddressStreet,
                    editActivty.mHomeAddressCity,
                    editActivty.mHomeAddressState,
                    editActivty.mHomeAddressPostalCode,
                    editActivty.mHomeAddressCountry,
                    editActivty.mOtherAddressStreet,
                    editActivty.mOtherAddressCity,
                    editActivty.mOtherAddressState,
                    editActivty.mOtherAddressPostalCode,
                    editActivty.mOtherAddressCountry,
                    name,
                    editActivty.mFirstName,
                    editActivty.mLastName,
                    editActivty.mMiddleName);

            // this android contact was added by the user, so set the Folders DB table Contacts
            // flag for local changes
            if (!Folders.getFolderHasLocalChangesFlagByType(editActivty.getContentResolver(),
                    9)) {
                // The local-changes flag for folder type 9 is written only when it is not already
                // set.
                Folders.setFolderHasLocalChangesFlagByType(editActivty.getContentResolver(),
                        9, true);
            }

            // mUri now names the inserted person. The result intent carries it as data and the
            // typed name as EXTRA_SHORTCUT_NAME.
            editActivty.mUri = contactUri;
            
            // Setup the shortcut intent with the uri of the person
            Intent intent = new Intent().setData(editActivty.mUri).putExtra(Intent.EXTRA_SHORTCUT_NAME, name);

            // The result is set before the toast is shown. The activity must still finish for the
            // caller to receive the URI.
            editActivty.setResult(Activity.RESULT_OK, intent);
            
            Toast.makeText(editActivty, R.string.contactCreatedToast,
                        Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Loads an existing person into the activity, and requires mUri to name that person. The
     * person row fills the name, photo, notes, ringtone, voicemail and phonetic name.
     * Organizations, phones and contact methods then fill their lists up to fixed caps, and the
     * Exchange postal entries are populated last.
     */
    @Override
    protected void buildEntriesForEdit(Bundle icicle, EditContactActivity editActivity) {
        
        // In CONTACT_PROJECTION as read below, column 1 is the name, 2 the notes, 5 the ringtone,
        // 6 send-to-voicemail and 7 the phonetic name.
        Cursor personCursor = editActivity.mResolver.query(editActivity.mUri,
                ContactEntryAdapter.CONTACT_PROJECTION, null, null, null);
        
        // A null cursor, or one with no rows, means the URI names no person, so the activity is
        // finished and no entries are built.
        if (personCursor == null) {
            Log.e("EditContactActivity", "invalid contact uri: " + editActivity.mUri);
            editActivity.finish();
            return;
        }

        if (!personCursor.moveToFirst()) {
            Log.e("EditContactActivity", "invalid contact uri: " + editActivity.mUri);
            editActivity.finish();
            personCursor.close();
            return;
        }

        // releaseCursor records whether the finally block still owns personCursor. It turns false
        // once the cursor is closed early, so a later exception does not close it a second time.
        boolean releaseCursor = true;
        try {
            // Every section is cleared first, so repeated builds do not duplicate entries.
            int count = editActivity.mSections.size();
            for (int index = 0; index < count; index++) {
                ArrayList<EditContactActivity.EditEntry> entries = editActivity.mSections.get(index);
                entries.clear();
            }

            editActivity.mNameView.setText(personCursor.getString(1));
            // The listener is added after setText, so loading the stored name does not notify the
            // activity as if the user had typed it.
            editActivity.mNameView.addTextChangedListener(editActivity);

            editActivity.mPhoto = Contacts.People.loadContactPhoto(
                    editActivity, editActivity.mUri,
                    0, null);

            // A null photo selects the no-photo state. Otherwise the bitmap is shown and stays in
            // mPhoto for save.
            if (editActivity.mPhoto == null) {
                editActivity.setPhotoPresent(false);
            } else {
                editActivity.setPhotoPresent(true);
                editActivity.mPhotoImageView.setImageBitmap(editActivity.mPhoto);
            }
            
            
            Uri orgsUri = Uri.withAppendedPath(editActivity.mUri,
                    Contacts.Organizations.CONTENT_DIRECTORY);

            Cursor orgsCursor = editActivity.mResolver.query(orgsUri,
                    ContactEntryAdapter.ORGANIZATIONS_PROJECTION, null, null, null);
            
            if (orgsCursor != null) {
                try {
                    // The loop stops once mOrgEntries holds one entry, and only TYPE_WORK rows are
                    // taken. At most the first work organization is loaded, and rows of other
                    // types are skipped.
                    while (orgsCursor.moveToNext() && editActivity.mOrgEntries.size() < 1) {
                        int type = orgsCursor.getInt(1);
                        if (type == Contacts.OrganizationColumns.TYPE_WORK) {
                            // ready to be inserted
                            String label = orgsCursor.getString(2);
                            String company = orgsCursor.getString(3);
                            String title = orgsCursor.getString(4);
                            // Column 0 is the organization row id, used to build its own URI.
                            // Columns 2 to 4 are the label, company and title, and column 5 is the
                            // primary flag.
                            long orgId = orgsCursor.getLong(0);
                            Uri uri = ContentUris.withAppendedId(Contacts.Organizations.CONTENT_URI, orgId);
                            EditEntry entry = EditEntry.newOrganizationEntry(editActivity, label, type, company, title, uri, orgId);
                            long isPrimary = orgsCursor.getLong(5);
                            entry.isPrimary = isPrimary != 0;
                            editActivity.mOrgEntries.add(entry);
                        }
                    }
                } finally {
                    orgsCursor.close();
                }
            }
            
            // A notes entry is created only when the notes column is non-null.
            if (!personCursor.isNull(2)) {
                EditEntry entry = EditEntry.newNotesEntry(editActivity,
                        personCursor.getString(2), editActivity.mUri);
                editActivity.mNoteEntries.add(entry);
            }

            // Ringtone and send-to-voicemail entries are left out when Preferences.isBuildType
            // reports type 5.
            if (Preferences.isBuildType(editActivity, 5) == false) {
                EditEntry entry = EditEntry.newRingtoneEntry(editActivity,
                        personCursor.getString(5), editActivity.mUri);
                editActivity.mOtherEntries.add(entry);
            }
            
            if (Preferences.isBuildType(editActivity, 5) == false) {
                EditEntry entry = EditEntry.newSendToVoicemailEntry(editActivity,
                        personCursor.getString(6), editActivity.mUri);
                editActivity.mOtherEntries.add(entry);
            }
            
            editActivity.mPhoneticNameView.setText(
                    personCursor.getString(7));
            editActivity.mPhoneticNameView.addTextChangedListener(editActivity);

            // mark that the personCursor will be closed after extracting
            // all the information from the contact
            personCursor.close();
            // Closing the cursor here and clearing both the flag and the reference keeps the
            // finally block away from a closed cursor.
            releaseCursor = false;
            personCursor = null;
            
            Uri phonesUri = Uri.withAppendedPath(editActivity.mUri,
                    Contacts.People.Phones.CONTENT_DIRECTORY);

            // build the cursor for displaying all the phones, including the
            // secondary ones
            Cursor phonesCursor = editActivity.mResolver.query(phonesUri,
                    ContactEntryAdapter.PHONES_PROJECTION, null, null, null);

            if (phonesCursor != null) {
                try {
                    boolean mobileAdded = false;
                    boolean workAdded = false;
                    boolean homeAdded = false;
                    boolean faxAdded = false;
                    // At most four phones are loaded, one for each of mobile, work, home and work
                    // fax. Later rows of a type already added, and rows of other types, are
                    // skipped. For example, rows mobile, mobile, home yield two entries: the first
                    // mobile and the home.
                    while (phonesCursor.moveToNext() && editActivity.mPhoneEntries.size() < 4) {
                        int type = phonesCursor.getInt(2);
                        if (((type == Contacts.PhonesColumns.TYPE_MOBILE) && (mobileAdded == false))
                            || ((type == Contacts.PhonesColumns.TYPE_WORK) && (workAdded == false)) 
                            || ((type == Contacts.PhonesColumns.TYPE_HOME) && (homeAdded == false)) 
                            || ((type == Contacts.PhonesColumns.TYPE_FAX_WORK) && (faxAdded == false))) { 
                            String label = phonesCursor.getString(3);
                            String number = phonesCursor.getString(1);
                            long id = phonesCursor.getLong(0);
                            long isPrimary = phonesCursor.getLong(4);
                            // Each phone URI is built under this person's phones directory using
                            // the row id from column 0.
                            Uri uri = ContentUris.withAppendedId(phonesUri, id);
                            
                            boolean primary = isPrimary != 0;
                            EditEntry entry = EditEntry.newPhoneEntry(editActivity, label, type, number, uri, id);
                            
                            entry.isPrimary = primary;
                            
                            editActivity.mPhoneEntries.add(entry);
                            if (type == Contacts.PhonesColumns.TYPE_MOBILE) {
                                mobileAdded = true;
                            }
                            if (type == Contacts.PhonesColumns.TYPE_WORK) {
                                workAdded = true;
                            }
                            if (type == Contacts.PhonesColumns.TYPE_HOME) {
                                homeAdded = true;
                            }
                            if (type == Contacts.PhonesColumns.TYPE_FAX_WORK) {
                                faxAdded = true;
                            }
                        }
                    }
                } finally {
                    phonesCursor.close();
                }
                
                // setup the entries to be shown
                editActivity.setupPhoneEntries();
            }
            
            // build the cursor for displaying all the contact methods, including the
            // secondary ones
            Uri methodsUri = Uri.withAppendedPath(editActivity.mUri,
                    Contacts.People.ContactMethods.CONTENT_DIRECTORY);

            Cursor methodsCursor = editActivity.mResolver.query(methodsUri,
                    ContactEntryAdapter.METHODS_PROJECTION, null, null,
                    null);

            // The three Exchange address strings are built before the loop. An empty one lets the
            // first matching Android address take its place below.
            String exh = editActivity.buildExchangeHomeAddressDisplayString();
            String exw = editActivity.buildExchangeWorkAddressDisplayString();
            String exo = editActivity.buildExchangeOtherAddressDisplayString();
            
            if (methodsCursor != null) {
                try {
                    while (methodsCursor.moveToNext()) {
                        // In METHODS_PROJECTION, column 0 is the id, 1 the kind, 2 the data, 3 the
                        // type, 4 the label and 5 the primary flag.
                        int kind = methodsCursor.getInt(1);
                        String label = methodsCursor.getString(4);
                        String data = methodsCursor.getString(2);
                        int type = methodsCursor.getInt(3);
                        long id = methodsCursor.getLong(0);
                        long isPrimary = methodsCursor.getLong(5);
                        Uri uri = ContentUris.withAppendedId(methodsUri, id);

                        EditEntry entry = null;
                        
                        switch (kind) {
                            case Contacts.KIND_EMAIL:
                                // Email entries are added while fewer than three are active, so
                                // extra email rows are dropped. A primary row sets
                                // mPrimaryEmailAdded, which suppresses the blank primary holder
                                // added later.
                                if (editActivity.getNumActiveEmailEntries() < 3) {
                                    entry = EditEntry.newEmailEntry(editActivity, label, type, data, uri, id);
                                    entry.isPrimary = isPrimary != 0;
                                    editActivity.mEmailEntries.add(entry);
                                    if (isPrimary != 0) {
                                        editActivity.mPrimaryEmailAdded = true;
                                    }
                                }
                                break;
                            case Contacts.KIND_POSTAL:
                                // for postal addresses, we want to take exchange over local
                                
                                // if this is an exchange address, save it for later
                                // switch out the addresses as needed
                                if ((type == Contacts.ContactMethodsColumns.TYPE_HOME && (data.equals(exh) || exh.length() == 0))
                                        || (type == Contacts.ContactMethodsColumns.TYPE_WORK && (data.equals(exw) || exw.length() == 0))
                                        || (type == Contacts.ContactMethodsColumns.TYPE_OTHER && (data.equals(exo) || exo.length() == 0)) ) {
                                    // A postal row is kept only when its type is home, work or
                                    // other and its text equals that type's Exchange string, or
                                    // that string is empty. For example, a home row equal to exh
                                    // is kept, but a differing home row is dropped while exh is
                                    // non-empty.
                                    entry = EditEntry.newPostalEntry(editActivity, label, type, data, uri, id);
                                    entry.isPrimary = isPrimary != 0;
                                    editActivity.mExchangePostalEntries.add(entry);
                                    
                                    // an empty exchange home / work / other address takes over
                                    // the one from the Android address book
                                    if (type == Contacts.ContactMethodsColumns.TYPE_HOME) {
                                        // Once exh has taken this row's text, a second home row
                                        // must equal it to be kept. The text is also copied into
                                        // mHomeAddressStreet, and mContactChanged makes save
                                        // rewrite the aux data.
                                        if (exh.length() == 0) {
                                            exh = data;
                                            editActivity.mContactChanged = true;
                                            editActivity.mHomeAddressStreet = data;
                                        }
                                    }
                                    if (type == Contacts.ContactMethodsColumns.TYPE_WORK) {
                                        if (exw.length() == 0) {
                                            exw = data;
                                            editActivity.mContactChanged = true;
                                            editActivity.mWorkAddressStreet = data;
                                        }
                                    }
                                    if (type == Contacts.ContactMethodsColumns.TYPE_OTHER) {
                                        if (exo.length() == 0) {
                                            exo = data;
                                            editActivity.mContactChanged = true;
                                            editActivity.mOtherAddressStreet = data;
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    } // loop through contact methods cursor
                } finally {
                    methodsCursor.close();
                }
            } // if (methodsCursor != null)

            // now populate the entries for the three exchange addresses
            editActivity.populateExchangePostalEntries();
            
            // Saved state, when present, is merged into the entries through addFromExtras, which
            // is given the contact-methods URI.
            if (icicle != null) {
                editActivity.addFromExtras(icicle, methodsUri);
            }

            // If there is no primary email in the resolver, add an empty holder so the user
            // can set the primary email later.
            if (!editActivity.mPrimaryEmailAdded) {
                // The holder points at the person's contact-methods directory with home type and
                // is marked primary.
                EditEntry entry = EditEntry.newEmailEntry(editActivity, Uri.withAppendedPath(editActivity.mUri, Contacts.People.ContactMethods.CONTENT_DIRECTORY), Contacts.ContactMethodsColumns.TYPE_HOME);
                entry.isPrimary = true;
                editActivity.mEmailEntries.add(entry);
            }
            
        } finally {
            // Closes personCursor only when an exception left it open before the early close
            // above.
            if (releaseCursor) {
                personCursor.close();
            }
        }
    }
    
    /**
     * Writes the edited state back to the person at mUri. The name and phonetic name go first,
     * then the photo if it changed. Each flat entry is then updated, inserted or deleted according
     * to its id and whether its text is blank. Finally the person is either deleted as empty or
     * re-added to My Contacts, and the aux data is rewritten if anything changed.
     */
    @Override
    protected void save(EditContactActivity editActivity) {
        final ContentValues values = new ContentValues();

        // Counted the same way as in create: zero counted fields at the end deletes the whole
        // person.
        int fields = 0;

        String name = editActivity.mNameView.getText().toString();
        if (name != null && TextUtils.isGraphic(name)) {
            fields++;
        }
        values.put(Contacts.People.NAME, name);
        values.put(Contacts.People.PHONETIC_NAME,
                editActivity.mPhoneticNameView.getText().toString());
        // The name and phonetic name are written before any entry, even when the person is deleted
        // further down.
        editActivity.mResolver.update(editActivity.mUri, values, null, null);
        
        // The photo is written only when mPhotoChanged is set. A null mPhoto then clears the
        // stored photo data instead of writing JPEG bytes.
        if (editActivity.mPhotoChanged) {
            
            if (editActivity.mPhoto != null) {
                final ByteArrayOutputStream os =
                    new ByteArrayOutputStream();
                editActivity.mPhoto.compress(Bitmap.CompressFormat.JPEG, 75, os);
                Contacts.People.setPhotoData(editActivity.mResolver, editActivity.mUri, os.toByteArray());
            } else {
                Contacts.People.setPhotoData(editActivity.mResolver, editActivity.mUri, null);
            }
        }
        
        int count = ContactEntryAdapter.countEntries(editActivity.mSections, false);
        for (int index = 0; index < count; index++) {
            EditContactActivity.EditEntry entry = ContactEntryAdapter.getEntry(editActivity.mSections, index, false);
            final int kind = entry.kind;
            
            // update exchange address before saving
            String data = entry.getData();
            // A postal entry that is not deleted takes the Exchange display string for its type,
            // and entry.data is overwritten too. Other kinds keep the text returned by getData().
            if (kind == Contacts.KIND_POSTAL && (entry.isDeleted == false)) {
                if (entry.type == Contacts.ContactMethodsColumns.TYPE_WORK) {
                    data = editActivity.buildExchangeWorkAddressDisplayString();
                }
                if (entry.type == Contacts.ContactMethodsColumns.TYPE_HOME) {
                    data = editActivity.buildExchangeHomeAddressDisplayString();
                }
                if (entry.type == Contacts.ContactMethodsColumns.TYPE_OTHER) {
                    data = editActivity.buildExchangeOtherAddressDisplayString();
                }
                entry.data = data;
            }            
            
            boolean deleted = false;

            // Null or whitespace-only text marks the entry for removal. For a postal entry this is
            // judged on the Exchange string, not on what its view held.
            if (data == null || !TextUtils.isGraphic(data)) {
                deleted = true;
            }

            // A radio-button entry updates a column on the row at entry.uri. A blank one sets that
            // column to null rather than deleting a row, and continue skips the child-row logic.
            if (kind == -1) {
                // radio button entry. field should already exist.
                // update it or delete it if blank
                values.clear();
                if (!deleted) {
                    values.put(entry.column, data);
                    editActivity.mResolver.update(entry.uri, values, null, null);
                    if (Contacts.People.CUSTOM_RINGTONE.equals(entry.column)
                            || Contacts.People.SEND_TO_VOICEMAIL.equals(entry.column)) {
                        // do nada
                    } else {
                        fields++;
                    }
                } else {
                    values.put(entry.column, (String) null);
                    editActivity.mResolver.update(entry.uri, values, null, null);
                }
                continue;
            }
            
            if (!deleted) {
                values.clear();

                // Unlike in create, the result of toValues is not checked here; the blank test
                // above has already decided.
                toValues(entry, values);

                // A nonzero id means a stored row exists, so it is updated in place. A zero id
                // inserts at entry.uri.
                if (entry.id != 0) {
                    // an existing record
                    editActivity.mResolver.update(entry.uri, values, null, null);
                } else {
                    // a new record
                    editActivity.mResolver.insert(entry.uri, values);
                }
                if (Contacts.People.CUSTOM_RINGTONE.equals(entry.column)
                        || Contacts.People.SEND_TO_VOICEMAIL.equals(entry.column)) {
                    // do nada
                } else {
                    fields++;
                }
            } else {
                // may have had text, cleared it, so we need to delete
                if (entry.id != 0) {
                    // A blank entry with a zero id has no stored row, so nothing is deleted for
                    // it.
                    editActivity.mResolver.delete(entry.uri, null, null);
                }
            }
        }

        if (fields == 0) {
            // With nothing counted, the person is deleted and mUri is cleared, so the caller gets
            // RESULT_CANCELED with no URI.
            editActivity.mResolver.delete(editActivity.mUri, null, null);
            editActivity.mUri = null;
            editActivity.setResult(Activity.RESULT_CANCELED);
        } else {
            long contactId = ContentUris.parseId(editActivity.mUri);
            
            // add to contacts group
            try {
                // Every successful save re-adds the person to My Contacts, and errors are
                // swallowed as in create.
                Contacts.People.addToMyContactsGroup(editActivity.mResolver, contactId);
            } catch (Throwable ignore) {
                // failures adding to the "My Contacts" group are ignored
            }
                        
            // The result intent carries the person URI as its data.
            editActivity.setResult(Activity.RESULT_OK, new Intent().setData(editActivity.mUri));

            // write shadow Exchange data if the contact or its photo changed
            if (editActivity.mContactChanged || editActivity.mPhotoChanged) {
                // The aux data is rewritten only when mContactChanged or mPhotoChanged is set.
                // Loading a contact whose Exchange address was empty sets mContactChanged during
                // the edit build.
                editActivity.mContactsShadowDb.storeAuxData(
                contactId,
                editActivity.mWorkAddressStreet,
                editActivity.mWorkAddressCity,
                editActivity.mWorkAddressState, 
                editActivity.mWorkAddressPostalCode, 
                editActivity.mWorkAddressCountry,
                editActivity.mHomeAddressStreet,
                editActivity.mHomeAddressCity,
                editActivity.mHomeAddressState, 
                editActivity.mHomeAddressPostalCode, 
                editActivity.mHomeAddressCountry,
                editActivity.mOtherAddressStreet,
                editActivity.mOtherAddressCity,
                editActivity.mOtherAddressState, 
                editActivity.mOtherAddressPostalCode, 
                editActivity.mOtherAddressCountry,
                name,
                editActivity.mFirstName,
                editActivity.mLastName,
                editActivity.mMiddleName
                );
                
                // The saved toast appears only on this branch, so a save with neither change set
                // shows no toast.
                Toast.makeText(editActivity, R.string.contactSavedToast, android.widget.Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Prepares the sections for a new contact. create later writes these entries under the
     * inserted person.
     */
    @Override
    protected void buildEntriesForInsert(Bundle icicle, EditContactActivity editActivity) {
        // Clears every section, as the edit path does, before seeding rows.
        int count = editActivity.mSections.size();
        for (int index = 0; index < count; index++) {
            ArrayList<EditContactActivity.EditEntry> entries = editActivity.mSections.get(index);
            entries.clear();
        }

        if (icicle != null) {
            // addFromExtras gets null where the edit path passes the contact-methods URI. It runs
            // before the blank-email check, so that check sees any primary email it adds.
            editActivity.addFromExtras(icicle, null);
        }

        // Shows the add-picture drawable in place of a photo.
        editActivity.mPhotoImageView.setImageResource(R.drawable.ic_menu_add_picture);
            
        // if no primary email address has been set (for sync); add a blank row
        if (!editActivity.mPrimaryEmailAdded) {
            // create builds each insert URI from contentDirectory, so the null URI here is not
            // used for the insert.
            EditEntry entry = EditEntry.newEmailEntry(editActivity, null, Contacts.ContactMethodsColumns.TYPE_HOME);
            entry.isPrimary = true;
            editActivity.mEmailEntries.add(entry);
        }
        
        if (Preferences.isBuildType(editActivity, 5) == false) {
            EditEntry entry = EditEntry.newRingtoneEntry(editActivity,  null, editActivity.mUri);
            editActivity.mOtherEntries.add(entry);
        }
        
        if (Preferences.isBuildType(editActivity, 5) == false) {
            // Send-to-voicemail starts as "0" and the ringtone as null. Neither counts as a field
            // when create runs.
            EditEntry entry = EditEntry.newSendToVoicemailEntry(editActivity, "0", editActivity.mUri);
            editActivity.mOtherEntries.add(entry);
        }
    }
    
    /**
     * Fills values for one entry's row and returns whether it carries content. It is true when the
     * entry's data column has graphic text, or, for an organization, when the title does. The
     * label, kind and type are put first, then the primary flag and the data column.
     */
    protected boolean toValues(EditContactActivity.EditEntry entry, ContentValues values) {
        boolean notEmpty = false;

        String label = null;
        // Without a view, label stays null, so a custom type stores a null label.
        if (entry.view != null) {
            label = ((TextView) entry.view.findViewById(R.id.label)).getText().toString();
        }
        switch (entry.kind) {
            case Contacts.KIND_EMAIL:
                // A label is stored only for TYPE_CUSTOM. Predefined types store null in the label
                // column.
                values.put(Contacts.People.ContactMethods.LABEL,
                        entry.type == Contacts.ContactMethodsColumns.TYPE_CUSTOM ?
                                label : null);

                values.put(Contacts.ContactMethods.KIND,
                        Contacts.KIND_EMAIL);

                values.put(Contacts.ContactMethods.TYPE,
                        entry.type);
                break;
            case Contacts.KIND_POSTAL:
                values.put(Contacts.People.ContactMethods.LABEL,
                        entry.type == Contacts.ContactMethodsColumns.TYPE_CUSTOM ?
                                label : null);

                values.put(Contacts.ContactMethods.KIND,
                        Contacts.KIND_POSTAL);

                values.put(Contacts.ContactMethods.TYPE,
                        entry.type);
                break;
            case Contacts.KIND_IM:
                values.put(Contacts.ContactMethods.KIND, Contacts.KIND_IM);

                values.put(Contacts.ContactMethods.TYPE,
                        Contacts.ContactMethods.TYPE_OTHER);
                values.putNull(Contacts.People.ContactMethods.LABEL);

                // IM rows always use TYPE_OTHER with a null label. The protocol goes into
                // AUX_DATA, encoded from entry.type, or from entry.label when the type is -1.
                if (entry.type != -1) {
                    values.put(Contacts.ContactMethods.AUX_DATA,
                            Contacts.ContactMethods.encodePredefinedImProtocol(entry.type));
                } else {
                    // custom protocol, taken from the entry label
                    values.put(Contacts.ContactMethods.AUX_DATA,
                            Contacts.ContactMethods.encodeCustomImProtocol(entry.label.toString()));
                }
                break;
            case Contacts.KIND_PHONE:
                values.put(Contacts.People.ContactMethods.LABEL,
                        entry.type == Contacts.PhonesColumns.TYPE_CUSTOM ?
                                label : null);
                // Phones get a label and TYPE only; no KIND value is put for them.
                values.put(Contacts.Phones.TYPE,
                        entry.type);
                break;
            case Contacts.KIND_ORGANIZATION: {
                values.put(Contacts.People.ContactMethods.LABEL,
                        entry.type == Contacts.OrganizationColumns.TYPE_CUSTOM ?
                                label : null);
                values.put(Contacts.ContactMethods.TYPE,
                        entry.type);
                // The title is read from the data2 view when one exists. A graphic title alone
                // makes the entry non-empty, even if the data column is blank.
                if (entry.view != null) {
                    entry.data2 = ((TextView) entry.view.findViewById(
                            R.id.data2)).getText().toString();
                }
                if (TextUtils.isGraphic(entry.data2)) {
                    values.put(Contacts.Organizations.TITLE,
                            entry.data2.toString());
                    notEmpty = true;
                } else {
                    values.putNull(Contacts.Organizations.TITLE);
                }
                break;
            }

            default:
                // Unknown kinds are logged, then written with the raw label, kind and type,
                // without the custom-only label rule.
                Log.w("EditContactActivity", "unknown kind " + entry.kind);
                values.put(Contacts.People.ContactMethods.LABEL,
                        label);

                values.put(Contacts.ContactMethods.KIND,
                        entry.kind);

                values.put(Contacts.ContactMethods.TYPE,
                        entry.type);
                break;
        }

        // The primary flag is written under the Phones ISPRIMARY column name for every kind, and
        // only when it is true.
        if (entry.isPrimary)
            values.put(Contacts.People.Phones.ISPRIMARY, 1);
        // entry.data is refreshed from the view only when syncDataWithView is set. Otherwise the
        // data already on the entry is used, such as the Exchange address set by create.
        if (entry.view != null && entry.syncDataWithView) {
            entry.data = ((TextView) entry.view.findViewById(
                R.id.data)).getText().toString();
        }

        // Blank data writes null to the entry's column and leaves notEmpty as it was.
        if (!TextUtils.isGraphic(entry.data)) {
            values.putNull(entry.column);
        } else {
            values.put(entry.column, entry.data.toString());
            notEmpty = true;
        }

        return notEmpty;
    };
}
