/*
 * Lets the user edit one contact of the Exchange account, or fill in a new one from an insert
 * intent. onCreate gathers six entry lists into mSections, picks a helper by platform level, and
 * lets it fill the lists and the public name and address fields; insert mode then pads phones and
 * addresses to fixed slots. buildViews turns every non-deleted entry into a row whose edits flag
 * mContactChanged, while the name and postal addresses are edited in dialogs that write the name
 * and address fields. Done hands the whole activity to the helper's create or save, then closes.
 */
package com.quanetro.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Contacts;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanetro.stargate.ContactsDbAdapter;
import com.quanetro.stargate.R;
import com.quanetro.stargate.StargateApp;

import java.util.ArrayList;

/**
 * Edits one contact of the Exchange account, or creates one. The helper for the platform's contacts
 * API fills the entry sections from the stored contact and writes them back when Done is pressed.
 */
public class EditContactActivity extends Activity implements TextWatcher, View.OnClickListener {

    public ContentResolver mResolver;
    public Uri mUri;
    public ContactsDbAdapter mContactsShadowDb;

    public TextView mNameView;
    public TextView mPhoneticNameView;
    public ImageView mPhotoImageView;
    public Bitmap mPhoto;
    public boolean mPhotoChanged = false;
    /**
     * Set by any watched text edit and by OK in the name or postal dialog; nothing in this class
     * clears it.
     */
    public boolean mContactChanged = false;
    /**
     * Becomes true once an email added from the extras is primary, so later ones default to
     * non-primary.
     */
    public boolean mPrimaryEmailAdded = false;
    public long mPhotoID = -1;
    public long mNameId = -1;

    /**
     * Name parts shown in mNameView as the non-empty ones joined by spaces; the name dialog writes
     * them.
     */
    public String mFirstName, mLastName, mMiddleName;
    /**
     * Address parts for each slot, in the street, city, state, postal code, country order that
     * getAddress and setAddress use; postal rows only show a display string built from them.
     */
    public String mWorkAddressStreet, mWorkAddressCity, mWorkAddressState, mWorkAddressPostalCode, mWorkAddressCountry;
    public String mHomeAddressStreet, mHomeAddressCity, mHomeAddressState, mHomeAddressPostalCode, mHomeAddressCountry;
    public String mOtherAddressStreet, mOtherAddressCity, mOtherAddressState, mOtherAddressPostalCode, mOtherAddressCountry;

    /**
     * All entry lists in the fixed order phones, emails, postal, organizations, notes, other;
     * ContactEntryAdapter counts positions through them in that order, so rows appear in it too.
     */
    public ArrayList<ArrayList<EditEntry>> mSections = new ArrayList<ArrayList<EditEntry>>();
    public ArrayList<EditEntry> mPhoneEntries = new ArrayList<EditEntry>();
    public ArrayList<EditEntry> mEmailEntries = new ArrayList<EditEntry>();
    public ArrayList<EditEntry> mExchangePostalEntries = new ArrayList<EditEntry>();
    public ArrayList<EditEntry> mOrgEntries = new ArrayList<EditEntry>();
    public ArrayList<EditEntry> mNoteEntries = new ArrayList<EditEntry>();
    public ArrayList<EditEntry> mOtherEntries = new ArrayList<EditEntry>();

    private DVZEditContactHelper mHelper;
    /**
     * True when launched with ACTION_INSERT; it makes Done call create instead of save.
     */
    private boolean mInsert;
    private ViewGroup mList;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mResolver = getContentResolver();
        mContactsShadowDb = ((StargateApp) getApplication()).getContactsDb();

        setContentView(R.layout.edit_contact);
        mNameView = (TextView) findViewById(R.id.name);
        mNameView.setOnClickListener(this);
        mPhoneticNameView = (TextView) findViewById(R.id.phonetic_name);
        mPhotoImageView = (ImageView) findViewById(R.id.photoImage);
        mList = (ViewGroup) findViewById(R.id.list);
        findViewById(R.id.saveButton).setOnClickListener(this);
        findViewById(R.id.discardButton).setOnClickListener(this);

        mSections.add(mPhoneEntries);
        mSections.add(mEmailEntries);
        mSections.add(mExchangePostalEntries);
        mSections.add(mOrgEntries);
        mSections.add(mNoteEntries);
        mSections.add(mOtherEntries);

        // API level 5 and up takes the Eclair helper; older platforms take the Donut one, which
        // reads the legacy Contacts projections.
        mHelper = Build.VERSION.SDK_INT >= 5 ? new DVZEditContactHelperEclair() : new DVZEditContactHelperDonut();
        Intent intent = getIntent();
        mInsert = Intent.ACTION_INSERT.equals(intent.getAction());
        mUri = intent.getData();
        if (mInsert) {
            mHelper.buildEntriesForInsert(intent.getExtras(), this);
            // Padding runs after the helper has filled the lists, so entries it added keep their
            // slot and only missing types get blanks.
            setupPhoneEntries();
            populateExchangePostalEntries();
            // Only in insert mode does typing in the name view mark the contact changed.
            mNameView.addTextChangedListener(this);
        } else {
            mHelper.buildEntriesForEdit(intent.getExtras(), this);
            // Editing with no data URI stops here, so no default entries or rows are made.
            if (mUri == null) {
                return;
            }
        }
        // Guarantees one work organization row and one notes row, so both can be filled in even
        // when the contact has none.
        if (mOrgEntries.isEmpty()) {
            mOrgEntries.add(EditEntry.newOrganizationEntry(this, null, Contacts.OrganizationColumns.TYPE_WORK, null, null, null, 0));
        }
        if (mNoteEntries.isEmpty()) {
            mNoteEntries.add(EditEntry.newNotesEntry(this, null, mUri));
        }
        buildViews();
    }

    /** One row per entry: label and editable data (organizations add the title). */
    private void buildViews() {
        // Clearing first means a repeated call does not leave duplicate rows.
        mList.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        // Deleted entries get no row; getEntry with the same flag keeps index i in step with this
        // count.
        int count = ContactEntryAdapter.countEntries(mSections, false);
        for (int i = 0; i < count; i++) {
            final EditEntry entry = ContactEntryAdapter.getEntry(mSections, i, false);
            // Ringtone and send-to-voicemail entries carry data but are never shown as rows.
            if (entry.column != null && entry.column.equals(Contacts.People.CUSTOM_RINGTONE)
                    || entry.column != null && entry.column.equals(Contacts.People.SEND_TO_VOICEMAIL)) {
                continue;
            }
            boolean org = entry.kind == Contacts.KIND_ORGANIZATION;
            View view = inflater.inflate(org ? R.layout.edit_contact_entry_org : R.layout.edit_contact_entry, mList, false);
            ((TextView) view.findViewById(R.id.label)).setText(entry.label);
            TextView data = (TextView) view.findViewById(R.id.data);
            // Text is set before any watcher is attached, so filling the row does not mark the
            // contact changed.
            data.setText(entry.data);
            if (entry.kind == Contacts.KIND_EMAIL) {
                data.setHint(R.string.contact_email_label);
            } else if (entry.kind == Contacts.KIND_POSTAL) {
                data.setHint(R.string.contact_postal_address);
            }
            if (org) {
                TextView data2 = (TextView) view.findViewById(R.id.data2);
                data2.setText(entry.data2);
                data2.addTextChangedListener(this);
            }
            if (entry.kind == Contacts.KIND_POSTAL) {
                // Addresses are edited field by field in the postal dialog.
                data.setFocusable(false);
                data.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showPostalDialog(entry);
                    }
                });
            } else {
                // From here getData reads this row's text instead of the stored data.
                entry.syncDataWithView = true;
                data.addTextChangedListener(this);
            }
            // Kept so the postal dialog and getData can reach the row's views later.
            entry.view = view;
            mList.addView(view);
        }
    }

    /**
     * The name view, Done and Discard share this listener; Done saves through the helper as insert
     * or update, then closes the editor.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.saveButton) {
            if (mInsert) {
                mHelper.create(this);
            } else {
                mHelper.save(this);
            }
            finish();
        } else if (v.getId() == R.id.discardButton) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (v.getId() == R.id.name) {
            showNameDialog();
        }
    }

    /**
     * Only OK copies the three fields back; the shown name is the non-empty parts joined by single
     * spaces, e.g. first A, middle empty, last B gives "A B".
     */
    private void showNameDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setTitle(R.string.contact_name_label);
        dialog.setContentView(R.layout.edit_contact_entry_name_dialog);
        final EditText first = (EditText) dialog.findViewById(R.id.edit_contact_first_name_id);
        final EditText middle = (EditText) dialog.findViewById(R.id.edit_contact_middle_name_id);
        final EditText last = (EditText) dialog.findViewById(R.id.edit_contact_last_name_id);
        first.setText(mFirstName);
        middle.setText(mMiddleName);
        last.setText(mLastName);
        dialog.findViewById(R.id.edit_contact_name_ok_button_id).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mFirstName = first.getText().toString();
                mMiddleName = middle.getText().toString();
                mLastName = last.getText().toString();
                mNameView.setText(join(" ", mFirstName, mMiddleName, mLastName));
                mContactChanged = true;
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.edit_contact_name_cancel_button_id).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Loads the five fields of the slot matching entry.type; on OK it stores them back, rebuilds
     * the entry's display text and updates its row. entry.view must exist, which buildViews
     * ensures before any tap can open this dialog.
     */
    private void showPostalDialog(final EditEntry entry) {
        final Dialog dialog = new Dialog(this);
        dialog.setTitle(R.string.contact_postal_address);
        dialog.setContentView(R.layout.edit_contact_entry_postal_dialog);
        final int[] ids = { R.id.edit_contact_entry_postal_street_id, R.id.edit_contact_entry_postal_city_id,
                R.id.edit_contact_entry_postal_state_id, R.id.edit_contact_entry_postal_code_id,
                R.id.edit_contact_entry_postal_country_id };
        String[] fields = getAddress(entry.type);
        for (int i = 0; i < ids.length; i++) {
            ((EditText) dialog.findViewById(ids[i])).setText(fields[i]);
        }
        dialog.findViewById(R.id.edit_contact_entry_postal_ok_button_id).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String[] f = new String[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    f[i] = ((EditText) dialog.findViewById(ids[i])).getText().toString();
                }
                setAddress(entry.type, f);
                entry.data = buildAddressDisplayString(f[0], f[1], f[2], f[3], f[4]);
                ((TextView) entry.view.findViewById(R.id.data)).setText(entry.data);
                mContactChanged = true;
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.edit_contact_entry_postal_cancel_button_id).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Any type other than home or work maps to the other-address fields; a new array is returned
     * each call, so changing it leaves the fields as they are.
     */
    private String[] getAddress(int type) {
        if (type == Contacts.ContactMethodsColumns.TYPE_HOME) {
            return new String[] { mHomeAddressStreet, mHomeAddressCity, mHomeAddressState, mHomeAddressPostalCode, mHomeAddressCountry };
        } else if (type == Contacts.ContactMethodsColumns.TYPE_WORK) {
            return new String[] { mWorkAddressStreet, mWorkAddressCity, mWorkAddressState, mWorkAddressPostalCode, mWorkAddressCountry };
        }
        return new String[] { mOtherAddressStreet, mOtherAddressCity, mOtherAddressState, mOtherAddressPostalCode, mOtherAddressCountry };
    }

    /**
     * Uses the same type mapping as getAddress; f needs five values in street, city, state, code,
     * country order.
     */
    private void setAddress(int type, String[] f) {
        if (type == Contacts.ContactMethodsColumns.TYPE_HOME) {
            mHomeAddressStreet = f[0]; mHomeAddressCity = f[1]; mHomeAddressState = f[2]; mHomeAddressPostalCode = f[3]; mHomeAddressCountry = f[4];
        } else if (type == Contacts.ContactMethodsColumns.TYPE_WORK) {
            mWorkAddressStreet = f[0]; mWorkAddressCity = f[1]; mWorkAddressState = f[2]; mWorkAddressPostalCode = f[3]; mWorkAddressCountry = f[4];
        } else {
            mOtherAddressStreet = f[0]; mOtherAddressCity = f[1]; mOtherAddressState = f[2]; mOtherAddressPostalCode = f[3]; mOtherAddressCountry = f[4];
        }
    }

    /**
     * Null and empty parts are skipped, so separators never double or dangle: join(", ", null,
     * "X", "", "Y") gives "X, Y".
     */
    private static String join(String sep, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part != null && part.length() > 0) {
                if (sb.length() > 0) {
                    sb.append(sep);
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }

    /** Street, then city, state and postal code, then country, one line each; empty parts left out. */
    private static String buildAddressDisplayString(String street, String city, String state, String postalCode, String country) {
        // Worked case: street S, city C, empty state, code P, no country gives join(", ", C, "") =
        // "C", then join(" ", "C", "P") = "C P", and the result "S\nC P"; all parts empty gives an
        // empty string.
        return join("\n", street, join(" ", join(", ", city, state), postalCode), country);
    }

    /**
     * Each of these three renders one slot's current fields with the same layout as the postal
     * rows.
     */
    public String buildExchangeHomeAddressDisplayString() {
        return buildAddressDisplayString(mHomeAddressStreet, mHomeAddressCity, mHomeAddressState, mHomeAddressPostalCode, mHomeAddressCountry);
    }

    public String buildExchangeWorkAddressDisplayString() {
        return buildAddressDisplayString(mWorkAddressStreet, mWorkAddressCity, mWorkAddressState, mWorkAddressPostalCode, mWorkAddressCountry);
    }

    public String buildExchangeOtherAddressDisplayString() {
        return buildAddressDisplayString(mOtherAddressStreet, mOtherAddressCity, mOtherAddressState, mOtherAddressPostalCode, mOtherAddressCountry);
    }

    /**
     * Counts emails not flagged deleted, the same rule countEntries uses with includeDeleted
     * false, limited to the email list.
     */
    public int getNumActiveEmailEntries() {
        int count = 0;
        for (EditEntry entry : mEmailEntries) {
            if (!entry.isDeleted) {
                count++;
            }
        }
        return count;
    }

    /** Exchange keeps one mobile, work, home and work fax number: a blank entry stands for each missing one. */
    public void setupPhoneEntries() {
        int[] types = { Contacts.PhonesColumns.TYPE_MOBILE, Contacts.PhonesColumns.TYPE_WORK,
                Contacts.PhonesColumns.TYPE_HOME, Contacts.PhonesColumns.TYPE_FAX_WORK };
        ArrayList<EditEntry> sorted = new ArrayList<EditEntry>();
        // The first entry of each type wins; later duplicates and entries of other types are
        // dropped. E.g. [home, mobile, mobile] becomes [first mobile, blank work, home, blank work
        // fax].
        for (int type : types) {
            EditEntry found = null;
            for (EditEntry entry : mPhoneEntries) {
                if (entry.type == type && found == null) {
                    found = entry;
                }
            }
            if (found == null) {
                // A blank entry points at the contact's phones directory when the contact URI is
                // known; on insert it has none.
                found = EditEntry.newPhoneEntry(this, null, type, null,
                        mUri == null ? null : Uri.withAppendedPath(mUri, Contacts.People.Phones.CONTENT_DIRECTORY), 0);
            }
            sorted.add(found);
        }
        // Cleared and refilled in place because mSections holds this same list object; assigning a
        // new list would detach it.
        mPhoneEntries.clear();
        mPhoneEntries.addAll(sorted);
    }

    /** Exchange keeps a home, work and other address: a blank entry stands for each missing one. */
    public void populateExchangePostalEntries() {
        int[] types = { Contacts.ContactMethodsColumns.TYPE_HOME, Contacts.ContactMethodsColumns.TYPE_WORK,
                Contacts.ContactMethodsColumns.TYPE_OTHER };
        ArrayList<EditEntry> sorted = new ArrayList<EditEntry>();
        for (int type : types) {
            EditEntry found = null;
            for (EditEntry entry : mExchangePostalEntries) {
                if (entry.type == type && found == null) {
                    found = entry;
                }
            }
            if (found == null) {
                // A missing slot gets an entry whose text is built from that slot's address
                // fields, so any fields already set still show.
                found = EditEntry.newPostalEntry(this, null, type, buildAddressDisplayString(getAddress(type)[0],
                        getAddress(type)[1], getAddress(type)[2], getAddress(type)[3], getAddress(type)[4]),
                        mUri == null ? null : Uri.withAppendedPath(mUri, Contacts.People.ContactMethods.CONTENT_DIRECTORY), 0);
            }
            sorted.add(found);
        }
        // Refilled in place for the same reason as the phone list.
        mExchangePostalEntries.clear();
        mExchangePostalEntries.addAll(sorted);
    }

    public void setPhotoPresent(boolean present) {
        // Shows the contact picture placeholder when a photo exists, otherwise an add-picture
        // icon.
        mPhotoImageView.setImageResource(present ? R.drawable.ic_contact_picture : R.drawable.ic_menu_add_picture);
    }

    /** Adds the name, phone, email, company, title, postal address and notes an insert intent carries. */
    public void addFromExtras(Bundle extras, Uri methodsUri) {
        // TextUtils.isGraphic rejects values made only of whitespace, so blank extras change
        // nothing.
        String name = extras.getString(Contacts.Intents.Insert.NAME);
        if (name != null && TextUtils.isGraphic(name)) {
            mNameView.setText(name);
        }
        String phonetic = extras.getString(Contacts.Intents.Insert.PHONETIC_NAME);
        if (phonetic != null && TextUtils.isGraphic(phonetic)) {
            mPhoneticNameView.setText(phonetic);
        }
        String phone = extras.getString(Contacts.Intents.Insert.PHONE);
        if (phone != null && TextUtils.isGraphic(phone)) {
            // Phone type defaults to mobile; the entry is appended, and it takes a slot only if
            // setupPhoneEntries runs afterwards.
            int type = extras.getInt(Contacts.Intents.Insert.PHONE_TYPE, Contacts.PhonesColumns.TYPE_MOBILE);
            mPhoneEntries.add(EditEntry.newPhoneEntry(this, null, type, phone, mUri == null ? null
                    : Uri.withAppendedPath(mUri, Contacts.People.Phones.CONTENT_DIRECTORY), 0));
        }
        String email = extras.getString(Contacts.Intents.Insert.EMAIL);
        if (email != null && TextUtils.isGraphic(email)) {
            int type = extras.getInt(Contacts.Intents.Insert.EMAIL_TYPE, Contacts.ContactMethodsColumns.TYPE_HOME);
            EditEntry entry = EditEntry.newEmailEntry(this, null, type, email, methodsUri, 0);
            // Unless the extra says otherwise, the first email added is primary and any later one
            // is not.
            entry.isPrimary = extras.getBoolean(Contacts.Intents.Insert.EMAIL_ISPRIMARY, !mPrimaryEmailAdded);
            mPrimaryEmailAdded |= entry.isPrimary;
            mEmailEntries.add(entry);
        }
        String company = extras.getString(Contacts.Intents.Insert.COMPANY);
        String title = extras.getString(Contacts.Intents.Insert.JOB_TITLE);
        // Either a company or a title replaces all organization entries with a single work entry
        // holding both.
        if ((company != null && TextUtils.isGraphic(company)) || (title != null && TextUtils.isGraphic(title))) {
            mOrgEntries.clear();
            mOrgEntries.add(EditEntry.newOrganizationEntry(this, null, Contacts.OrganizationColumns.TYPE_WORK, company, title, null, 0));
        }
        String postal = extras.getString(Contacts.Intents.Insert.POSTAL);
        if (postal != null && TextUtils.isGraphic(postal)) {
            int type = extras.getInt(Contacts.Intents.Insert.POSTAL_TYPE, Contacts.ContactMethodsColumns.TYPE_HOME);
            // The whole postal text goes into the street field of the slot matching the type, home
            // by default; the slot's other four fields become null.
            setAddress(type, new String[] { postal, null, null, null, null });
        }
        String notes = extras.getString(Contacts.Intents.Insert.NOTES);
        if (notes != null && TextUtils.isGraphic(notes)) {
            // Notes from the extras replace any existing notes entry.
            mNoteEntries.clear();
            mNoteEntries.add(EditEntry.newNotesEntry(this, notes, mUri));
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Any change in a watched field marks the contact changed.
     */
    public void afterTextChanged(Editable s) {
        mContactChanged = true;
    }

    /**
     * Every id other than 4 gets the not-found dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // 4: several contacts of this account are joined, the first is edited; 3 and 5: none, so
        // the editor closes.
        if (id == 4) {
            return new AlertDialog.Builder(this).setMessage(R.string.edit_merged_contact_error_explanation)
                    .setPositiveButton(R.string.dialog_ok, null).create();
        }
        return new AlertDialog.Builder(this).setMessage(R.string.contact_not_found)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        finish();
                    }
                }).create();
    }

    /** One editable field of the contact: its kind and type, its data and where it is stored. */
    public static class EditEntry {
        /**
         * A Contacts.KIND value, or -1 for notes, ringtone and voicemail entries, which are
         * columns of the contact row and so have no contentDirectory.
         */
        public int kind;
        public int type;
        public String label;
        public String data;
        /**
         * Job title; only organization entries set it.
         */
        public String data2;
        /**
         * Column the data maps to; buildViews also checks it to hide ringtone and voicemail
         * entries.
         */
        public String column;
        public String contentDirectory;
        public Uri uri;
        public long id;
        public boolean isPrimary;
        public boolean isDeleted;
        /**
         * buildViews sets it for every row except postal ones, whose text comes from the dialog.
         */
        public boolean syncDataWithView;
        public View view;

        private EditEntry(int kind, String label, int type, String data, Uri uri, long id, String column, String contentDirectory) {
            this.kind = kind;
            this.label = label;
            this.type = type;
            this.data = data;
            this.uri = uri;
            this.id = id;
            this.column = column;
            this.contentDirectory = contentDirectory;
        }

        /**
         * While the row exists and is synced, data is refreshed from the row's data field before
         * being returned; postal and rowless entries return the stored value.
         */
        public String getData() {
            if (view != null && syncDataWithView) {
                data = ((TextView) view.findViewById(R.id.data)).getText().toString();
            }
            return data;
        }

        /**
         * Phones use the platform phone labels, organizations a fixed company label, and every
         * other kind the contact-method labels; a custom label is passed on to the platform
         * helpers.
         */
        private static String typeLabel(Context context, int kind, int type, String label) {
            if (kind == Contacts.KIND_PHONE) {
                return Contacts.Phones.getDisplayLabel(context, type, label).toString();
            } else if (kind == Contacts.KIND_ORGANIZATION) {
                return context.getString(R.string.gal_company_label);
            }
            return Contacts.ContactMethods.getDisplayLabel(context, kind, type, label).toString();
        }

        /**
         * The factories differ in kind, label rule, the column holding the data and the
         * sub-directory of the contact where it is kept.
         */
        public static EditEntry newPhoneEntry(EditContactActivity activity, String label, int type, String data, Uri uri, long id) {
            return new EditEntry(Contacts.KIND_PHONE, typeLabel(activity, Contacts.KIND_PHONE, type, label), type, data, uri, id,
                    Contacts.People.Phones.NUMBER, Contacts.People.Phones.CONTENT_DIRECTORY);
        }

        public static EditEntry newEmailEntry(EditContactActivity activity, String label, int type, String data, Uri uri, long id) {
            return new EditEntry(Contacts.KIND_EMAIL, typeLabel(activity, Contacts.KIND_EMAIL, type, label), type, data, uri, id,
                    Contacts.ContactMethods.DATA, Contacts.People.ContactMethods.CONTENT_DIRECTORY);
        }

        /**
         * A blank email of the given type with id 0.
         */
        public static EditEntry newEmailEntry(EditContactActivity activity, Uri uri, int type) {
            return newEmailEntry(activity, null, type, null, uri, 0);
        }

        public static EditEntry newPostalEntry(EditContactActivity activity, String label, int type, String data, Uri uri, long id) {
            return new EditEntry(Contacts.KIND_POSTAL, typeLabel(activity, Contacts.KIND_POSTAL, type, label), type, data, uri, id,
                    Contacts.ContactMethods.DATA, Contacts.People.ContactMethods.CONTENT_DIRECTORY);
        }

        public static EditEntry newOrganizationEntry(EditContactActivity activity, String label, int type, String company,
                String title, Uri uri, long id) {
            // Company goes into data and title into data2, so one row edits both.
            EditEntry entry = new EditEntry(Contacts.KIND_ORGANIZATION, typeLabel(activity, Contacts.KIND_ORGANIZATION, type, label),
                    type, company, uri, id, Contacts.Organizations.COMPANY, Contacts.Organizations.CONTENT_DIRECTORY);
            entry.data2 = title;
            return entry;
        }

        public static EditEntry newNotesEntry(EditContactActivity activity, String data, Uri uri, long id) {
            // Notes take kind -1, type 0 and a fixed label rather than a type label.
            return new EditEntry(-1, activity.getString(R.string.label_notes), 0, data, uri, id,
                    Contacts.People.NOTES, null);
        }

        public static EditEntry newNotesEntry(EditContactActivity activity, String data, Uri uri) {
            return newNotesEntry(activity, data, uri, 0);
        }

        public static EditEntry newRingtoneEntry(EditContactActivity activity, String data, Uri uri) {
            // No label, since these entries never get a row.
            return new EditEntry(-1, null, 0, data, uri, 0, Contacts.People.CUSTOM_RINGTONE, null);
        }

        public static EditEntry newSendToVoicemailEntry(EditContactActivity activity, String data, Uri uri) {
            return new EditEntry(-1, null, 0, data, uri, 0, Contacts.People.SEND_TO_VOICEMAIL, null);
        }
    }
}
