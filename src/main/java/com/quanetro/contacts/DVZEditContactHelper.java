/*
 * Defines the operations that EditContactActivity hands off to a helper. Two calls write the
 * contact, by creating a new one or saving edits, and two fill the activity's entry sections for
 * editing or inserting.
 */
package com.quanetro.contacts;

import android.os.Bundle;

//////////////////////////////////////////////////////////////////////////
abstract public class DVZEditContactHelper {
//////////////////////////////////////////////////////////////////////////
    
    protected abstract void create(EditContactActivity editActivty);
    protected abstract void buildEntriesForEdit(Bundle icicle, EditContactActivity editActivity);
    protected abstract void buildEntriesForInsert(Bundle extras, EditContactActivity editActivity);
    protected abstract void save(EditContactActivity editActivity);
}
