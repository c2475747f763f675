/*
 * Lets the user search either the device contacts or, through the sync service, the GAL, and pick
 * one entry whose name and email go back to the calling activity. The search button is disabled
 * until fillData runs. Local searches query the contacts provider directly; GAL searches start a
 * remote session, wait for its callback, and reload that session's stored rows through a Handler
 * on the UI thread. Every view method reads the one shared cursor mGalListIterator, using column
 * indexes the list adapter fixes when it is created. Tapping a row returns it as a Parcelable and
 * finishes; long-pressing opens a details dialog whose Add button can copy a GAL row into the
 * device address book.
 */
package com.quanetro.stargate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.Contacts;
import android.text.Spannable;
import android.text.style.CharacterStyle;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * This class is responsible for displaying GAL search results to the user
 */

public class GalSearchList extends ListActivity {

    /**
     * Menu item added to the options menu
     */
    public static final int CANCEL_MENU_ID = Menu.FIRST + 0;

    /**
     * Return result key
     */
    public static final String GAL_RESULT = "gal_result";

    /**
     * Maximum number of search results
     */
    public static final int MAX_SEARCH_RESULT = 50;
    
    /**
     * Search group key
     */
    public static final String GAL_SEARCH_GROUP = "gal_search_group";

    /**
     * Local Contact Search Type
     */
    public static final int SEARCH_LOCAL_CONTACTS_TYPE = 0;

    /**
     * GAL Contact Search Type
     */
    public static final int SEARCH_GAL_TYPE = 1;

    /**
     * This is an object returned by results
     */
    public static final class GALContactInfo implements Parcelable {
        /**
         * The picked name and email. writeToParcel and createFromParcel handle them in the same
         * order, so the two must change together.
         */
        public String mName;
        public String mEmail;

        @Override
        public int describeContents() {
            // Nothing here needs special marshalling, such as file descriptors, so no content
            // flags are reported.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // The write order (name, then email) is the read order used by CREATOR; swapping
            // either side would exchange the fields on the receiving end.
            parcel.writeString(mName);
            parcel.writeString(mEmail);
        }

        /**
         * GAL results parcelable creator
         */
        public static final Parcelable.Creator<GALContactInfo> CREATOR
                = new Parcelable.Creator<GALContactInfo>() {
                    
            /*
             * (non-Javadoc)
             * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
             */
            public GALContactInfo createFromParcel(Parcel in) {
                // Rebuilds the entry by reading strings in exactly the order writeToParcel wrote
                // them.
                GALContactInfo entry = new GALContactInfo();
                entry.mName = in.readString();
                entry.mEmail = in.readString();
                return entry;
            }

            /*
             * (non-Javadoc)
             * @see android.os.Parcelable.Creator#newArray(int)
             */
            public GALContactInfo[] newArray(int size) {
                return new GALContactInfo[size];
            }
        };
    }

    /**
     * GAL Message handler
     */
    private static final int GAL_FINISHED_MSG = 0x1;

    /**
     * This holds an iterator for search results
     */
    private Cursor mGalListIterator = null;

    /**
     * Column indexes into mGalListIterator, set once by the EfficientAdapter constructor and
     * reused by the adapter, the details dialog and addContactToResults. Any cursor swapped in
     * later must keep the same column layout. mSessionId is 0 when no GAL session is known, which
     * is always the case in local mode.
     */
    private int mEmailColumnIdx = 0;
    private int mDisplayNameColumnIdx = 0;
    private int mRowIdColumnIdx = 0;
    private int mSessionId = 0;
    private int mSearchType = SEARCH_GAL_TYPE;

    /**
     * Entries picked by the user. finish() returns them only when the list is non-empty. It is
     * created in onCreate after the first fillData call, before any click can reach
     * addContactToResults.
     */
    private ArrayList<GALContactInfo> mResults;

    /**
     * The progress dialog for a running GAL search. The GAL_FINISHED_MSG handler dismisses it and
     * sets it back to null.
     */
    private ProgressDialog mDialog;

    /**
     * Opened only in GAL mode, so every use of it (the handler's success branch and doGALSearch)
     * must stay on GAL-only paths.
     */
    private GALDbAdapter mDbHelper;

    /**
     * Handler use to update the GAL list view from the GAL callback
     */
    private Handler mHandler = new Handler() {

        /*
         * (non-Javadoc)
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(Message msg) {
            // Created while the activity is constructed, so messages posted from the binder
            // callback are handled on that thread, where the cursor and views may be touched.
            switch (msg.what) {
                case GAL_FINISHED_MSG:
                {
                    // Message layout: arg1 is the error code (0 on success), arg2 the session id,
                    // and obj the error description, which may be absent when doGALSearch posts a
                    // failure itself.
                    final int syncError = msg.arg1;
                    if (syncError != 0) {

                        // If the error was not Cancelled then print out a toast
                        if (syncError != -1007) {
                            // The message text comes from the application, built from the error
                            // code and the server's description.
                            Toast.makeText(GalSearchList.this,
                                    ((StargateApp)getApplication()).GetErrorStringToDisplay(syncError, (String)msg.obj),
                                    Toast.LENGTH_LONG).show();
                        }
                        // On failure the current cursor stays as it is. fillData(false) still
                        // re-enables the search button but suppresses the empty-results toast.
                        fillData(false);
                    } else {
                        // The old cursor is released and closed before being replaced, so each
                        // completed search leaves only one open, managed results cursor.
                        if (mGalListIterator != null) {
                            stopManagingCursor(mGalListIterator);
                            mGalListIterator.close();
                        }
                        // Loads the rows stored for the session id that SyncFinished has just
                        // saved in mSessionId.
                        mGalListIterator = mDbHelper.getGALContactsWithEmail(mSessionId);
                        // Passing true lets fillData warn the user when the finished search
                        // produced no rows.
                        fillData(true);
                        // A count above the cap is reported. For example, 73 stored results exceed
                        // 50, so 73 is formatted into gal_too_many_results_msg.
                        int result = mDbHelper.getResultsCount(mSessionId);
                        if (result > MAX_SEARCH_RESULT) {
                            String moreResultMsg = getResources().getString(R.string.gal_too_many_results_msg);
                            moreResultMsg = String.format(moreResultMsg, result);
                            Toast.makeText(
                                    GalSearchList.this,
                                    moreResultMsg,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    // Clearing the reference after dismissing lets the next doGALSearch create a
                    // fresh dialog.
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    mDialog = null;
                }
                    break;

                default:
                    // Any other message code falls through to the base Handler.
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Search GAL callback
     */
    private ISyncCallback mCallback = new ISyncCallback.Stub() {
        // ISyncCallback requires these methods; this screen reacts only to SyncFinished.
        public void MessageSendFinished(int messageLocalId) {
            // Not needed in this application
        }

        public void ReportSyncState(int status) {
            // Not needed in this application
        }

        public void ChangesRecievedFromServer(String collectionExchId) {
            // Not needed in this application
        }

        // Called by the sync service through the Stub, so this can run off the UI thread. It
        // therefore records the result and hands the rest to mHandler. Once the activity is
        // finishing, the result is dropped.
        public void SyncFinished(int syncSessionId, int err, String errDescription) {
            // Remember the session id so its results can be reloaded later
            if (!isFinishing()) {
                SharedPreferences prefs =
                    getSharedPreferences(
                            "StargatePrefs", MODE_PRIVATE);
                SharedPreferences.Editor prefEditor = prefs.edit();
                // Persisting the id lets a later onCreate reload the rows of the last completed
                // search.
                prefEditor.putInt("last_gal_session_id",
                        syncSessionId);
                prefEditor.commit();
                mSessionId = syncSessionId;
                // Packs the error into arg1, the session into arg2 and the description into obj,
                // which is the layout handleMessage unpacks.
                mHandler.sendMessage(mHandler.obtainMessage(GAL_FINISHED_MSG, err, syncSessionId, errDescription));
            }
        }

        // Required by ISyncCallback; nothing happens here.
        public void InfiniteSyncLoop() {
            // empty
        }
    };

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate must run before any window or content setup below.
        super.onCreate(savedInstanceState);

        // Disable GAL search for users with a known protocol version below 2.5
        SharedPreferences prefs =
            getSharedPreferences("StargatePrefs", MODE_PRIVATE);

        // The default "0" means the version is unknown. The check below treats 0.0 as allowed, so
        // a missing preference never blocks the search.
        String protocolVersion = prefs.getString("eas_protocol_version",
                "0");

        // For example, "2.0" parses to 2.0, which is below 2.5 and non-zero, so the dialog
        // appears. "12.1" and the default "0" skip it.
        if ((Double.valueOf(protocolVersion) < 2.5)
                && (Double.valueOf(protocolVersion) != 0.0)) {
            Dialog d;
            d = new AlertDialog.Builder(this)
            .setMessage(R.string.ACTION_REQUIRES_EXCHANGE_2003_SP2)
            .setPositiveButton(getString(R.string.dialog_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int which) {
                            finish();
                        }
                    }
            )
            .setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            finish();
                        }
                    }
            ).create();
            // The dialog does not stop onCreate; the list is still built behind it. Both the OK
            // button and cancelling end the activity.
            d.show();
        }

        // Get the search group id set by the caller
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getInt returns 0 when the key is absent, so extras without GAL_SEARCH_GROUP
            // select the local contacts search.
            mSearchType = extras.getInt(GAL_SEARCH_GROUP);
        }
        
        // Only the local mode changes the title; GAL mode keeps the activity's own label.
        if(mSearchType == SEARCH_LOCAL_CONTACTS_TYPE) {
            setTitle(R.string.gal_search_local_contacts_option);
        }

        setContentView(R.layout.gal_list);
        // The button is disabled by search() and enabled again by fillData, which prevents
        // overlapping searches.
        Button searchButton = (Button) findViewById(R.id.gal_search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                search();
            }
        });

        if (mSearchType == SEARCH_LOCAL_CONTACTS_TYPE) {            
            // The initial "*" is glob-matched, so every contact with an email is listed straight
            // away, without error toasts.
            doLocalSearch("*", false);
        } else {

            // Open the database
            mDbHelper = new GALDbAdapter(this);
            // The adapter is opened before the first query below and stays open for later GAL
            // searches.
            mDbHelper.open();

            // Shows the rows of the last completed GAL search, if SyncFinished saved a session id
            // earlier. With id 0 the cursor may be empty, and fillData then shows the empty view.
            mSessionId = prefs.getInt("last_gal_session_id", 0);
            mGalListIterator = mDbHelper.getGALContactsWithEmail(mSessionId);
            fillData(false);
        }
        
        // Must exist before finish() runs, because finish() checks isEmpty() unconditionally.
        mResults = new ArrayList<GALContactInfo>(0);

        EditText searchView = (EditText) findViewById(R.id.gal_search_field);
        if (searchView != null) {
            // Puts the cursor in the search field so the user can type at once.
            if (!searchView.isFocused()) {
                searchView.requestFocus();
            }
        }

        // Hook up the list click listeners
        ListView listView = getListView();
        // A long press opens details and a short click picks the row; both handlers receive the
        // list position.
        listView.setOnItemLongClickListener(mItemLongClickListener);
        listView.setOnItemClickListener(mItemClickListener);
    }

    /*
     * (non-Javadoc)
     * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The base ListActivity handling runs first.
        super.onListItemClick(l, v, position, id);

        // Adds the row only in touch mode; other selections are left to the item click listener.
        if (v.isInTouchMode()) {
            addContactToResults(position);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#finish()
     */
    @Override
    public void finish() {
        // Any known session id, including one reloaded from preferences in onCreate, is cancelled
        // on the service before the activity closes. A RemoteException is only printed.
        if (mSessionId != 0) {
            ISyncEngineOutOfBand syncService = ((StargateApp)getApplication()).GetSyncOutOfBandService();
            if (syncService != null) {
                try {
                    syncService.CancelSyncSession(mSessionId);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        // A result intent is set only when something was picked. Otherwise the activity closes
        // with the platform's default cancelled result.
        if (!mResults.isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList(GAL_RESULT, mResults);
            Intent mIntent = new Intent();
            mIntent.putExtras(bundle);
            setResult(RESULT_OK, mIntent);
        }
        // super.finish() must come last so that setResult above takes effect.
        super.finish();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // The cancel item is added after the base menu and placed with Menu.FIRST ordering.
        menu.add(Menu.NONE, CANCEL_MENU_ID, Menu.FIRST,
                R.string.gal_menu_cancel).setIcon(
                R.drawable.delete_menu_48x48);
        return result;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the handled cancel item; any other id takes the base class's answer.
        boolean result = true;

        switch (item.getItemId()) {
            case CANCEL_MENU_ID:
                // Cancel goes through the overridden finish(), so it also cancels the session and
                // returns any picks.
                finish();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Search user defined keywords
     */
    private void search() {
        // Whitespace-only input trims to an empty string, so the empty-query toast appears and no
        // search starts.
        EditText searchView = (EditText) findViewById(R.id.gal_search_field);
        String query = searchView.getText().toString();
        if (query.length() > 0) {
            query = query.trim();
        }
        if (query.length() > 0) {
            Button searchButton = (Button) findViewById(R.id.gal_search_button);
            // Disabled here and enabled again by fillData, either directly for local searches or
            // from the handler for GAL searches.
            searchButton.setEnabled(false);

            if (mSearchType == SEARCH_GAL_TYPE) {
                // The query is already trimmed here, so the second trim has no effect.
                doGALSearch(query.trim());
            } else {
                doLocalSearch(query.trim(), true);
            }
        } else {
            // An empty query starts nothing and leaves the button enabled.
            Toast.makeText(this, R.string.gal_empty_search_string_msg,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Display the search result list
     * 
     * @param allowToastMessage
     *            flag to enable toast message display
     */
    private void fillData(boolean allowToastMessage) {
        // Managing the cursor ties it to the activity lifecycle. The handler stops managing and
        // closes the previous cursor before a new one arrives.
        if (mGalListIterator != null) {
            startManagingCursor(mGalListIterator);
        }
        ListView listView = getListView();
        // Forces visible rows to redraw from the current cursor, since the adapter keeps no row
        // data of its own.
        listView.invalidateViews();
        View emptyView = listView.getEmptyView();
        // Falls back to the layout's android:id/empty view when the list has none attached.
        if (emptyView == null) {
            emptyView = findViewById(android.R.id.empty);
        }

        // A non-empty cursor shows the list; a null or empty one shows the empty view and hides
        // the list.
        if ((mGalListIterator != null) && (mGalListIterator.getCount() != 0)) {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // The adapter is created only once. Because it reads mGalListIterator on every call,
            // later cursors show up without creating a new adapter.
            if (getListAdapter() == null) {
                setListAdapter(new EfficientAdapter(this));
            }
        } else {
            if (allowToastMessage) {
                Toast.makeText(this, R.string.gal_empty_results_msg,
                        Toast.LENGTH_SHORT).show();
            }

            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        Button searchButton = (Button) findViewById(R.id.gal_search_button);
        // Pairs with search(), which disables the button. Every search path ends here, including
        // failed GAL searches.
        searchButton.setEnabled(true);
    }

    /**
     * Performs a search in the local contacts by name or email address.
     * 
     * {@link Contacts}
     * 
     * @param searchStr   search string
     * @param allowToastMessage   prompts an error msg if needed
     */
    private void doLocalSearch(String searchStr, boolean allowToastMessage) {
        
        // Used by the pre-Eclair query below; the Eclair branch fetches its own resolver.
        ContentResolver  content = getContentResolver();

        // An empty search string keeps the current cursor and only refreshes the view.
        if(searchStr.length() > 0) {

            if (mGalListIterator != null) {                
                // The old cursor is closed before it is replaced, so only the newest result set
                // stays open.
                mGalListIterator.close();
            }
            
            // API level 4 and below use the older Contacts provider. Newer levels go through
            // SyncHandlerHelperEclair.
            if (StargateApp.SDK_VERSION <= 4) {
                StringBuilder buffer = new StringBuilder();
                // Builds a selection over email contact methods that matches the upper-cased name
                // from its start or after a space, or the upper-cased email address from its
                // start, using three bound glob arguments.
                buffer.append("((");
                buffer.append(Contacts.ContactMethods.KIND);
                buffer.append("=");
                buffer.append(Contacts.KIND_EMAIL);
                buffer.append(") and ((");
                buffer.append("UPPER(" + Contacts.People.NAME + ")");
                buffer.append(" GLOB ?) or (");
                buffer.append("UPPER(" + Contacts.People.NAME + ")");
                buffer.append(" GLOB ?) or (");
                buffer.append("UPPER(" + Contacts.People.ContactMethods.DATA + ")");
                buffer.append(" GLOB ?)))");
                
                // For the search "jo", the arguments are "JO*" (name starts with JO), "* JO*" (a
                // later word starts with JO) and "JO*" (email starts with JO). Upper-casing both
                // sides makes the match case-insensitive.
                String[] args = new String[] {searchStr.toUpperCase() + "*", "* " + searchStr.toUpperCase() + "*", searchStr.toUpperCase() +"*"};

                // The projection supplies the _ID, DATA and NAME columns that the adapter looks
                // up, and rows are sorted by name in ascending order.
                mGalListIterator = content.query(Contacts.ContactMethods.CONTENT_URI,
                        new String[] { Contacts.ContactMethods._ID, 
                                        Contacts.ContactMethods.DATA,
                                        Contacts.People.NAME,
                                        },
                        buffer == null ? null : buffer.toString(),args, Contacts.ContactMethods.NAME + " ASC");
            }
            else {           
                /**
                 * Perform a search through the Eclair contacts helper.
                 * @see SyncHandlerHelperEclair
                 */
               mGalListIterator = SyncHandlerHelperEclair.getRawContactsCursorFromSearchString(getContentResolver(), searchStr);
            }
        }
        // Refreshes the list; allowToastMessage decides whether an empty result is announced.
        fillData(allowToastMessage);
    }
    
    /**
     * Do the GAL search and display the progress dialog to the user
     * 
     * @param query
     *            search string
     */
    private void doGALSearch(String query) {
        // The dialog is created before the remote call so it is on screen while the service works.
        // The handler dismisses it.
        mDialog = new ProgressDialog(this);
        mDialog.setMessage(getResources().getString(
                R.string.gal_search_progress_dialog_label));
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog only asks the service to cancel the session. The button is
                // re-enabled by the handler once SyncFinished reports back.
                if (mSessionId != 0) {
                    ISyncEngineOutOfBand syncService = ((StargateApp)getApplication()).GetSyncOutOfBandService();
                    if (syncService != null) {
                        try {
                            syncService.CancelSyncSession(mSessionId);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        // Shown before the service call, so even the failure paths below have a dialog for the
        // handler to dismiss.
        mDialog.show();
        ISyncEngineOutOfBand syncService = ((StargateApp)getApplication()).GetSyncOutOfBandService();
        if (syncService != null) {
            try {
                // Deletes the rows stored for the previous session before the new search replaces
                // mSessionId.
                mDbHelper.deleteSearchResult(mSessionId);                
                // Passes 0 and 49 (MAX_SEARCH_RESULT - 1) along with the query and callback. The
                // returned id becomes the session that finish() and the dialog's cancel listener
                // refer to.
                mSessionId = syncService.GALSearch(1, query, 0, MAX_SEARCH_RESULT-1, mCallback);
            } catch (RemoteException e) {
                Toast.makeText(this, R.string.engine_unavailable,
                        Toast.LENGTH_SHORT).show();
                StargateApp app = (StargateApp)getApplication();
                // The failure is also logged with its exception message.
                app.logV(1, 0, 2, "Failed to do GAL search : " + e.getMessage());
                // Finishes the search as a cancelled one, which dismisses the dialog and enables
                // the button again without a second toast.
                mHandler.sendMessage(mHandler.obtainMessage(GAL_FINISHED_MSG, -1007, 0));
            }
        } else {
            // Without a service, the same cancelled-style message is posted, so the handler
            // dismisses the dialog and re-enables the button.
            Toast.makeText(this, R.string.engine_unavailable,
                    Toast.LENGTH_SHORT).show();
            mHandler.sendMessage(mHandler.obtainMessage(GAL_FINISHED_MSG, -1007, 0));
        }
    }

    /**
     * Add the selected GAL contact to the device contacts
     */
    private void addToContacts() {

        // One ContentValues object is cleared and refilled for each insert below.
        ContentValues values = new ContentValues();
        ContentResolver cr = getContentResolver();

        // With no rows there is nothing to copy, so the activity closes.
        if(mGalListIterator.getCount() == 0) {
            finish();
            return;
        }

        // Get the ContactsShadow database
        ContactsDbAdapter contactsShadowDb = (ContactsDbAdapter)((StargateApp)this.getApplication()).getContactsDb();
        // Without the shadow database the contact could not be recorded, so the activity closes
        // before anything is inserted.
        if(contactsShadowDb == null) {
            finish();
            return;
        }

        // Insert the main contact name
        String name = mGalListIterator
                .getString(mGalListIterator.getColumnIndex("display_name"));
        // The values come from the row the cursor currently points at, which displayContactDetails
        // positioned before showing the dialog.
        values.put(Contacts.PeopleColumns.NAME, name);
        values.put("_sync_account", "non_syncable");

        // Insert the contact into the People database
        Uri contactUri = cr.insert(Contacts.People.CONTENT_URI, values);
        // The new person's id is taken from the returned URI, and the child rows below are
        // inserted under that URI.
        long contactId = ContentUris.parseId(contactUri);

        // Add the new person to "My Contacts" group
        try {
            // A failure to join the group is ignored, so the contact is still created.
            Contacts.People.addToMyContactsGroup(cr, contactId);
        } catch (Throwable e) {

            // If this fails just eat the error and continue to run.
        }

        // Add the new contact Id to the 'Exchange Contacts' Group
        long groupId = SyncHandler.getIdOfExchangeContactsGroup(cr, this);
        // -1 means no matching group was found, and that step is skipped.
        if(groupId != -1)
            Contacts.People.addToGroup(cr, contactId, groupId);

        // Add the Mobile Phone Data
        Uri phoneUri = Uri.withAppendedPath(contactUri,
                Contacts.People.Phones.CONTENT_DIRECTORY);
        // The mobile, home and work numbers are each inserted as a separate phone row under the
        // new person, even when the GAL value is empty.
        values.clear();
        values.put(Contacts.PhonesColumns.TYPE, Contacts.PhonesColumns.TYPE_MOBILE);
        values.put(Contacts.PhonesColumns.NUMBER, mGalListIterator
                .getString(mGalListIterator.getColumnIndex("mobile_phone")));
        getContentResolver().insert(phoneUri, values);

        // Add the Home Phone Data
        phoneUri = Uri.withAppendedPath(contactUri,
                Contacts.People.Phones.CONTENT_DIRECTORY);
        values.clear();
        // This is the home number; the type column tells the three phone rows apart.
        values.put(Contacts.PhonesColumns.TYPE, Contacts.PhonesColumns.TYPE_HOME);
        values.put(Contacts.PhonesColumns.NUMBER, mGalListIterator
                .getString(mGalListIterator.getColumnIndex("home_phone")));
        getContentResolver().insert(phoneUri, values);

        // Add the Work Phone Data
        phoneUri = Uri.withAppendedPath(contactUri,
                Contacts.People.Phones.CONTENT_DIRECTORY);
        values.clear();
        // This is the work number, from the work_phone column.
        values.put(Contacts.PhonesColumns.TYPE, Contacts.PhonesColumns.TYPE_WORK);
        values.put(Contacts.PhonesColumns.NUMBER, mGalListIterator
                .getString(mGalListIterator.getColumnIndex("work_phone")));
        getContentResolver().insert(phoneUri, values);

        // Add the email address
        Uri emailUri = Uri.withAppendedPath(contactUri,
                Contacts.People.ContactMethods.CONTENT_DIRECTORY);
        values.clear();
        // The email is stored as a work-type email contact method.
        values.put(Contacts.ContactMethodsColumns.KIND, Contacts.KIND_EMAIL);
        values.put(Contacts.ContactMethodsColumns.TYPE, Contacts.ContactMethodsColumns.TYPE_WORK);
        values.put(Contacts.ContactMethodsColumns.DATA, mGalListIterator
                    .getString(mGalListIterator.getColumnIndex("email")));
        getContentResolver().insert(emailUri, values);

        // Add the business related information
        Uri organizationsUri = Uri.withAppendedPath(contactUri,
                Contacts.Organizations.CONTENT_DIRECTORY);
        values.clear();
        // The title and company are stored as one primary work organization.
        values.put(Contacts.OrganizationColumns.TYPE, Contacts.OrganizationColumns.TYPE_WORK);
        values.put(Contacts.OrganizationColumns.TITLE, mGalListIterator
                .getString(mGalListIterator.getColumnIndex("title")));
        values.put(Contacts.OrganizationColumns.COMPANY, mGalListIterator
                .getString(mGalListIterator.getColumnIndex("company")));
        // The organization is flagged as the person's primary one.
        values.put(Contacts.OrganizationColumns.ISPRIMARY, 1);
        getContentResolver().insert(organizationsUri, values);

        // Get the checksums
        ContactsChangeDetectHandler.CheckSumCollection checkSumState = ContactsChangeDetectHandler
                .calculateContactChecksum(cr, null, contactId);

        // Create the ContactsShadow record
        contactsShadowDb.createContactRecord(contactId, String.valueOf(contactId),
                64L, checkSumState.checksumPeople,
                checkSumState.checksumPicture, checkSumState.checksumNote,
                checkSumState.checksumPhones, checkSumState.checksumOrg,
                checkSumState.checksumContMeth);

        // Store the auxiliary data
        contactsShadowDb.storeAuxData(contactId, "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", name, mGalListIterator
                        .getString(mGalListIterator.getColumnIndex("first_name")),
                mGalListIterator.getString(mGalListIterator
                        .getColumnIndex("last_name")), "");

        // Mark the contacts folder as having outbound changes
        if (Folders.getFolderHasLocalChangesFlagByType(getContentResolver(),
                9) == false) {
            // The flag is written only when it is not already set, which avoids a redundant
            // update.
            Folders.setFolderHasLocalChangesFlagByType(getContentResolver(),
                    9, true);
        }

        // Display the contact created Toast and return
        Toast.makeText(this, R.string.contactCreatedToast, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Add the selected GAL contact to the device contacts.  For 2.0 devices.
     * @see SyncHandlerHelperEclair
     */
    private void addToContactsEclair() {

        // -1 stands in for the id in every queued operation. The real id is known only after
        // applyBatchOpsAndReturnId runs the batch.
        long contactId = -1;
        ContentResolver cr = getContentResolver();

        if(mGalListIterator.getCount() == 0)
            finish();

        // Get the ContactsShadow database
        ContactsDbAdapter contactsShadowDb = (ContactsDbAdapter)((StargateApp)this.getApplication()).getContactsDb();
        if(contactsShadowDb == null)
            finish();

        // The helper collects the operations and applies them together in one batch at the end.
        SyncHandlerHelperEclair syncHelperEclair = new SyncHandlerHelperEclair();
        ContentValues contactProps = new ContentValues();
        // First create the new raw contact
        syncHelperEclair.addNewContactOp(this, null);
        // Insert the main contact name
        contactProps.clear();
        String name = mGalListIterator
                .getString(mGalListIterator.getColumnIndex("display_name"));
        // The full, first and last names come from the current row; the middle name is always
        // empty.
        syncHelperEclair.addNewInsertOpName(contactProps,
                            contactId,
                            name,
                            mGalListIterator.getString(mGalListIterator.getColumnIndex("first_name")),
                            "", // no middle name
                            mGalListIterator.getString(mGalListIterator.getColumnIndex("last_name")));
        
        // The mobile number is passed as the last argument of every phone operation below, next to
        // each phone's own number.
        String primaryPhone = mGalListIterator
                .getString(mGalListIterator.getColumnIndex("mobile_phone"));

        // Add the Home Phone Data        
        syncHelperEclair.addNewInsertOpPhoneHome(contactProps,
                contactId,
                mGalListIterator.getString(mGalListIterator.getColumnIndex("home_phone")),
                primaryPhone);

        // Add the Mobile Phone Data        
        syncHelperEclair.addNewInsertOpPhoneMobile(contactProps,
                contactId,
                primaryPhone,
                primaryPhone);

        // Add the Work Phone Data        
        syncHelperEclair.addNewInsertOpPhoneWork(contactProps,
                contactId,
                mGalListIterator.getString(mGalListIterator.getColumnIndex("work_phone")),
                primaryPhone);

        // Add the Other email address
        syncHelperEclair.addNewInsertOpEmailOther(contactProps, 
                contactId, 
                mGalListIterator.getString(mGalListIterator.getColumnIndex("email")));        

        // Add the Business Information
        syncHelperEclair.addNewInsertOpOrganization(contactProps, 
                contactId, 
                mGalListIterator.getString(mGalListIterator.getColumnIndex("company")), // company
                mGalListIterator.getString(mGalListIterator.getColumnIndex("title")));  // title

        // Apply the changes to the database
        contactId = syncHelperEclair.applyBatchOpsAndReturnId(cr);
        
        
        // If the contact was created, record it in the ContactsShadow database
        if(contactId != -1) {
            // Get the checksums
            ContactsChangeDetectHandler.CheckSumCollection checkSumState = ContactsChangeDetectHandler.calculateContactChecksum(cr, null, contactId);
    
            // Create the ContactsShadow record
            contactsShadowDb.createContactRecord(contactId, String.valueOf(contactId),
                    64L, checkSumState.checksumPeople,
                    checkSumState.checksumPicture, checkSumState.checksumNote,
                    checkSumState.checksumPhones, checkSumState.checksumOrg,
                    checkSumState.checksumContMeth);
    
            // Store the auxiliary data
            contactsShadowDb.storeAuxData(contactId);
    
            // Mark the contacts folder as having outbound changes
            if (Folders.getFolderHasLocalChangesFlagByType(getContentResolver(),
                    9) == false) {
                // Set only when the batch returned a real id and the flag is not already set.
                Folders.setFolderHasLocalChangesFlagByType(getContentResolver(),
                        9, true);
            }
    
            // Display the contact created Toast and return
            Toast.makeText(this, R.string.contactCreatedToast, Toast.LENGTH_SHORT).show();
        }
    }    

    /**
     * This is a list management class. Used to Optimize the GAL list by caching
     * the results
     */
    private class EfficientAdapter extends BaseAdapter {
        /**
         * Inflates row views for getView when no recycled view is supplied.
         */
        private LayoutInflater mInflater;

        public EfficientAdapter(Context context) {
            // The column indexes are fixed here from the cursor in place when fillData first
            // creates the adapter.
            mInflater = LayoutInflater.from(context);

            if (mSearchType == SEARCH_LOCAL_CONTACTS_TYPE) {
                if (StargateApp.SDK_VERSION <= 4) {
                    // The pre-Eclair local cursor carries the provider's own _ID, NAME and DATA
                    // columns, looked up by name.
                    mRowIdColumnIdx = mGalListIterator.getColumnIndex(Contacts.ContactMethods._ID);
                    mDisplayNameColumnIdx = mGalListIterator.getColumnIndex(Contacts.PeopleColumns.NAME);
                    mEmailColumnIdx = mGalListIterator.getColumnIndex(Contacts.ContactMethodsColumns.DATA);                           
                }
                else {
                    // For the Eclair cursor, the helper turns the old column names into indexes of
                    // its own result set.
                    mEmailColumnIdx = SyncHandlerHelperEclair.getColumnIndexFromOldCol(Contacts.ContactMethodsColumns.DATA);                           
                    mDisplayNameColumnIdx = SyncHandlerHelperEclair.getColumnIndexFromOldCol(Contacts.PeopleColumns.NAME);                    
                    mRowIdColumnIdx = SyncHandlerHelperEclair.getColumnIndexFromOldCol(Contacts.ContactMethods._ID);
                }
            } else {
                // GAL rows are read by the _id, display_name and email column names.
                mRowIdColumnIdx = mGalListIterator.getColumnIndex(Contacts.People._ID);
                mDisplayNameColumnIdx = mGalListIterator.getColumnIndex("display_name");
                mEmailColumnIdx = mGalListIterator.getColumnIndex("email");
            }
        }

        /*
         * (non-Javadoc)
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() {
            // Never reports fewer than one row. On an empty cursor, getView cannot move to the row
            // and leaves it unfilled, and fillData hides the list in that case anyway.
            int count;
            // Every adapter method moves the shared cursor inside synchronized (this), so a move
            // and the reads that follow it stay together.
            synchronized (this) {
                count = mGalListIterator.getCount();
                if (count == 0) {
                    count = 1;
                }
            }
            return count;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Object getItem(int position) {
            int rowId;
            synchronized (this) {
                // Returns the row id as an Integer, or the position itself when the cursor is
                // empty.
                if (mGalListIterator.getCount() > 0) {
                    mGalListIterator.moveToPosition(position);
                    rowId = mGalListIterator.getInt(mRowIdColumnIdx);
                } else {
                    rowId = position;
                }
            }
            return Integer.valueOf(rowId);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId(int position) {
            long rowId;
            synchronized (this) {
                // Same lookup as getItem, returned as a long: the row id, or the position on an
                // empty cursor.
                if (mGalListIterator.getCount() > 0) {
                    mGalListIterator.moveToPosition(position);
                    rowId = mGalListIterator.getInt(mRowIdColumnIdx);
                } else {
                    rowId = position;
                }
            }
            return rowId;
        }

        /**
         * {@link android.widget.ListAdapter#getView(int, View, ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Recycled row views keep their holder in the tag, so the child lookups run only when
            // a view is inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.gal_list_item, null);

                // Creates a ViewHolder and store references to the item to
                // display
                holder = new ViewHolder();
                holder.display_name = (TextView) convertView.findViewById(R.id.gal_full_name);
                holder.email = (TextView) convertView.findViewById(R.id.gal_email);
                convertView.setTag(holder);
            } else {
                // A recycled view reuses the holder stored when it was inflated.
                holder = (ViewHolder) convertView.getTag();
            }

            synchronized (this) {
                // If the position cannot be reached, the view is returned with whatever text it
                // held before.
                if (mGalListIterator.moveToPosition(position)) {
                    holder.position = position;
                    holder.display_name.setText(mGalListIterator.getString(mDisplayNameColumnIdx));
                    holder.email.setText(mGalListIterator.getString(mEmailColumnIdx));
                }
            }

            return convertView;
        }

        /**
         * Caches a row's two text views and the position it last showed.
         */
        public class ViewHolder {
            TextView display_name;
            TextView email;
            long position;
        }
    }

    /**
     * Handles the GAL item long press selected
     */
    private AdapterView.OnItemLongClickListener mItemLongClickListener = 
        new AdapterView.OnItemLongClickListener() {

        public boolean onItemLongClick(
                AdapterView<?> parent, View view, int position, long id) {
            // Returning true consumes the long press, so no item click follows it.
            displayContactDetails(position);
            return true;
        }
    };

    /**
     * Handles the GAL item click
     */
    private AdapterView.OnItemClickListener mItemClickListener = 
        new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A normal click picks the row and ends the activity.
            addContactToResults(position);
        }
    };

    /**
     * This shows the details of a contact and, for GAL items, allows the user
     * to add the contact to his/her contact list
     * 
     * @param position
     *            position of the GAL record
     */
    private void displayContactDetails(final int position) {
        // onCreate runs when the dialog is first shown. By then setContentView has been called
        // below, so the buttons can be found.
        Dialog contactDetailsDialog = new Dialog(this) {

            /*
             * (non-Javadoc)
             * @see android.app.Dialog#onCreate(android.os.Bundle)
             */
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                Button okButton = (Button) findViewById(R.id.gal_details_ok_button_id);
                okButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dismiss();
                    }
                });

                // Add the click listener to the ADD button if this is a GAL
                // item only
                Button addButton = 
                    (Button)findViewById(R.id.gal_details_add_button_id);
                // Only GAL rows can be added; in local mode the Add button is hidden.
                if (mSearchType == GalSearchList.SEARCH_GAL_TYPE) {
                    addButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The same SDK level split as doLocalSearch picks the old Contacts API
                            // or the Eclair helper.
                            if (StargateApp.SDK_VERSION <= 4) {
                                addToContacts();
                            }
                            else {
                                addToContactsEclair();
                            }                            
                            // The dialog closes after the add, whatever its outcome.
                            dismiss();
                        }
                    });
                } else {
                    addButton.setVisibility(View.GONE);
                }
            }
        };

        // Check to see if its a valid position
        boolean closeView = false;
        // An unreadable position closes the whole activity instead of showing the dialog.
        if (mGalListIterator == null)
            closeView = true;
        else if (!(mGalListIterator.moveToPosition(position)))
            closeView = true;

        // A successful move also leaves the cursor on the row that the field reads below, and the
        // Add button, rely on.
        if ((closeView == false)
                && (mGalListIterator.getCount() > 0)) {
            // The no-title feature must be requested before setContentView, as Android requires.
            contactDetailsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            contactDetailsDialog.setContentView(R.layout.gal_details_dialog);

            TextView fieldView;
            String fieldTextString;
            String fieldTag;
            fieldView = (TextView) contactDetailsDialog
                    .findViewById(R.id.gal_details_display_name_field_id);
            // The name and email use the adapter's cached indexes; the GAL-only fields below are
            // looked up by name.
            fieldTextString = mGalListIterator.getString(mDisplayNameColumnIdx);
            fieldTag = getString(R.string.gal_display_name_label);
            setMessageDetailsField(fieldView, fieldTextString, fieldTag);

            fieldView = (TextView) contactDetailsDialog
                    .findViewById(R.id.gal_details_email_field_id);
            fieldTextString = mGalListIterator.getString(mEmailColumnIdx);
            fieldTag = getString(R.string.gal_email_label);
            setMessageDetailsField(fieldView, fieldTextString, fieldTag);

            // In local mode the text becomes empty and is never refilled, so
            // setMessageDetailsField hides the title, company and phone fields.
            if (mSearchType == GalSearchList.SEARCH_LOCAL_CONTACTS_TYPE) {
                fieldTextString = "";
            }
            
            fieldView = (TextView) contactDetailsDialog
                    .findViewById(R.id.gal_details_title_field_id);
            // The GAL cursor supplies title and company; local mode leaves them empty.
            if (mSearchType == GalSearchList.SEARCH_GAL_TYPE) {
                fieldTextString = mGalListIterator.getString(mGalListIterator
                        .getColumnIndex("title"));
            }
            fieldTag = getString(R.string.gal_contact_title_label);
            setMessageDetailsField(fieldView, fieldTextString, fieldTag);

            fieldView = (TextView) contactDetailsDialog
                    .findViewById(R.id.gal_details_company_field_id);
            if (mSearchType == GalSearchList.SEARCH_GAL_TYPE) {
                fieldTextString = mGalListIterator.getString(mGalListIterator
                        .getColumnIndex("company"));
            }
            fieldTag = getString(R.string.gal_company_label);
            setMessageDetailsField(fieldView, fieldTextString, fieldTag);

            fieldView = (TextView) contactDetailsDialog
                    .findViewById(R.id.gal_details_work_number_field_id);
            // The work, home and mobile numbers come only from GAL rows.
            if (mSearchType == GalSearchList.SEARCH_GAL_TYPE) {
                fieldTextString = mGalListIterator.getString(mGalListIterator
                        .getColumnIndex("work_phone"));
            }
            fieldTag = getString(R.string.gal_work_phone_label);
            setMessageDetailsField(fieldView, fieldTextString, fieldTag);

            fieldView = (TextView) contactDetailsDialog
                    .findViewById(R.id.gal_details_home_number_field_id);
            if (mSearchType == GalSearchList.SEARCH_GAL_TYPE) {
                fieldTextString = mGalListIterator.getString(mGalListIterator
                        .getColumnIndex("home_phone"));
            }
            fieldTag = getString(R.string.gal_home_phone_label);
            setMessageDetailsField(fieldView, fieldTextString, fieldTag);

            fieldView = (TextView) contactDetailsDialog
                    .findViewById(R.id.gal_details_mobile_number_field_id);
            if (mSearchType == GalSearchList.SEARCH_GAL_TYPE) {
                fieldTextString = mGalListIterator.getString(mGalListIterator
                        .getColumnIndex("mobile_phone"));
            }
            fieldTag = getString(R.string.gal_mobile_phone_label);
            setMessageDetailsField(fieldView, fieldTextString, fieldTag);
        } else
            closeView = true;

        // Close the view or display the dialog
        if (closeView)
            finish();
        else
            contactDetailsDialog.show();
    }

    /**
     * This function sets the message details text and displays a tag string in
     * bold
     * 
     * @param fieldView
     *            must be a textview containing the actual text displayed
     * @param fieldText
     *            must be a string containing the actual text displayed
     * @param label
     *            must be a string containing the label of the field data
     */
    private void setMessageDetailsField(TextView fieldView, String fieldText, String label) {
        // A null or empty value hides the whole field, label included.
        if ((fieldText == null) || (fieldText.length() == 0)) {
            fieldView.setVisibility(View.GONE);
        } else {
            // Builds a single-color state list for the label span.
            ColorStateList colorStateList = new ColorStateList(
                    new int[][] { new int[2] }, new int[] { 0xFFFFFAB7 });
            CharacterStyle charStyle = new TextAppearanceSpan(null, Typeface.BOLD, -1,
                    colorStateList, null);
            // The text must read back as a Spannable, so fieldView needs a spannable buffer type
            // or the cast below throws.
            fieldView.setText(label + ": " + fieldText);
            Spannable spanText = (Spannable) fieldView.getText();
            // The span covers the label plus the colon. For example, "Email" has length 5, so
            // characters 0 to 6 ("Email:") are bold.
            spanText.setSpan(charStyle, 0, label.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * This function adds the selected email to the result list
     * 
     * @param position
     *            position of the GAL item
     */
    private void addContactToResults(int position) {
        // A position the cursor cannot reach is ignored. Otherwise one pick is recorded and
        // finish() returns it at once.
        if (mGalListIterator.moveToPosition(position)) {
            GALContactInfo item = new GALContactInfo();
            item.mEmail = mGalListIterator.getString(mEmailColumnIdx);
            item.mName = mGalListIterator.getString(mDisplayNameColumnIdx);
            mResults.add(item);
            finish();
        }
    }
}
