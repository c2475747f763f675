package com.quanetro.contacts;

import android.provider.Contacts;

import com.quanetro.contacts.EditContactActivity.EditEntry;

import java.util.ArrayList;

/**
 * Flat access to the editor's entry sections, and the legacy Contacts projections the Donut helper
 * reads by index.
 */
public class ContactEntryAdapter {

    /** Indices: 0 id, 1 name, 2 notes, 3 times contacted, 4 starred, 5 ringtone, 6 voicemail, 7 phonetic name. */
    public static final String[] CONTACT_PROJECTION = new String[] {
        Contacts.People._ID, Contacts.People.NAME, Contacts.People.NOTES, Contacts.People.TIMES_CONTACTED,
        Contacts.People.STARRED, Contacts.People.CUSTOM_RINGTONE, Contacts.People.SEND_TO_VOICEMAIL,
        Contacts.People.PHONETIC_NAME,
    };

    /** Indices: 0 id, 1 type, 2 label, 3 company, 4 title, 5 primary. */
    public static final String[] ORGANIZATIONS_PROJECTION = new String[] {
        Contacts.Organizations._ID, Contacts.Organizations.TYPE, Contacts.Organizations.LABEL,
        Contacts.Organizations.COMPANY, Contacts.Organizations.TITLE, Contacts.Organizations.ISPRIMARY,
    };

    /** Indices: 0 id, 1 number, 2 type, 3 label, 4 primary. */
    public static final String[] PHONES_PROJECTION = new String[] {
        Contacts.People.Phones._ID, Contacts.People.Phones.NUMBER, Contacts.People.Phones.TYPE,
        Contacts.People.Phones.LABEL, Contacts.People.Phones.ISPRIMARY,
    };

    /** Indices: 0 id, 1 kind, 2 data, 3 type, 4 label, 5 primary, 6 aux data. */
    public static final String[] METHODS_PROJECTION = new String[] {
        Contacts.People.ContactMethods._ID, Contacts.People.ContactMethods.KIND, Contacts.People.ContactMethods.DATA,
        Contacts.People.ContactMethods.TYPE, Contacts.People.ContactMethods.LABEL,
        Contacts.People.ContactMethods.ISPRIMARY, Contacts.People.ContactMethods.AUX_DATA,
    };

    /** Counts the entries of all sections; deleted ones only when includeDeleted is set. */
    public static int countEntries(ArrayList<ArrayList<EditEntry>> sections, boolean includeDeleted) {
        int count = 0;
        for (ArrayList<EditEntry> section : sections) {
            for (EditEntry entry : section) {
                if (includeDeleted || !entry.isDeleted) {
                    count++;
                }
            }
        }
        return count;
    }

    /** The pos-th entry across all sections, counted as countEntries counts them. */
    public static EditEntry getEntry(ArrayList<ArrayList<EditEntry>> sections, int pos, boolean includeDeleted) {
        for (ArrayList<EditEntry> section : sections) {
            for (EditEntry entry : section) {
                if (!includeDeleted && entry.isDeleted) {
                    continue;
                }
                if (pos-- == 0) {
                    return entry;
                }
            }
        }
        throw new IndexOutOfBoundsException();
    }
}
