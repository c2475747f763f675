/*
 * Edits one draft email row in the app's message database, and creates that row first when started
 * by a mailto link or a share intent. onCreate picks or creates the row id, and
 * PopulateMessageData copies the row's columns into the header and body fields. A text watcher
 * then marks the draft modified, so onPause, finish and the outbox path write the fields back
 * through StoreMessageData. Sending validates the addresses, moves the row to the outbox on a
 * worker thread and asks the out-of-band sync engine to send it; finish purges drafts left empty
 * or still carrying flag bit 2. Nested classes supply contact auto-completion, address tokenizing,
 * and touch routing between the outer scroll view and the web view that shows the original
 * message.
 */
package com.quanetro.stargate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetro.launcher.LauncherActivity;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class MessageEditView extends Activity 
{    
    /**
     * Menu item ids only need to be distinct. The show and hide cc ids are both removed and one of
     * them is re-added on every menu preparation, so after each preparation just one of them is in
     * the menu.
     */
    private static final int SHOW_CC_MENU_ID = Menu.FIRST + 0;
    private static final int HIDE_CC_MENU_ID = Menu.FIRST + 2;
    private static final int DISCARD_MENU_ID = Menu.FIRST + 4;
    private static final int IMPORTANCE_MENU_ID = Menu.FIRST + 5;
    private static final int ATTACHMENTS_MENU_ID = Menu.FIRST + 6;
    private static final int SEND_MENU_ID = Menu.FIRST + 7;
    /**
     * Offset in density-independent units that is subtracted from the screen height when sizing
     * the body field; setBodyTextMinHeight scales it by the display's scaledDensity.
     */
    private static final int BODY_VIEW_SCREEN_LOCATION = 146;
    
    /**
     * Ids passed to showDialog and switched on in onCreateDialog.
     */
    private static final int DIALOG_IMPORTANCE_CHOICE = 1;
    private static final int DIALOG_CONFIRM_DISCARD = 2;
    private static final int DIALOG_SEND_NOW_LATER = 3;
    private static final int DIALOG_GAL_CHOICE = 4;
    
    /**
     * Shared message database taken from the application object in onCreate; every read, update,
     * folder move and purge in this activity goes through it.
     */
    private MessageDbAdapter mMessageDbHelper = null;
    /**
     * Row id of the draft being edited. It is null until onCreate resolves it from saved state,
     * the intent extras or a newly created row, and a null or non-positive value makes onResume
     * finish the activity.
     */
    private Long mRowId = null;
    /**
     * Row id of the message this draft was made from, read in PopulateMessageData; the view
     * original button loads that row's body.
     */
    private long mParentRowId = -1;
    /**
     * In-memory copy of the row's flags column, kept in step with the database whenever the code
     * updates flags. Bit 2 drives purging and silent discard, bit 8 the attachment icon and bit
     * 0x10 the view original button.
     */
    private int mMessageFlags = 0;
    /**
     * Importance index 0, 1 or 2 as chosen in the importance dialog; 0 and 2 show an icon and any
     * other value hides it. Every updateMessage call writes it back.
     */
    private int mMessageImportance = 1;
    /**
     * Set by the text watcher and by an importance change, and cleared only after a successful
     * StoreMessageData. It decides whether onPause, finish and SaveInOutbox write the fields back.
     */
    private boolean mMessageModified = false;
    /**
     * Columns read from the legacy contacts provider, both for the initial auto-complete cursor
     * and for filter queries on older SDKs.
     */
    private static final String[] EMAIL_PROJECTION = {
        Contacts.ContactMethods._ID,
        Contacts.ContactMethods.DATA,
        Contacts.ContactMethods.NAME,
    };
    /**
     * Auto-complete adapter shared by the to, cc and bcc fields. It stays null when the contacts
     * query returns no cursor, and the fields then get no adapter.
     */
    private ContactListAdapter mContactsAdapter = null;
    
    /**
     * Lets an address or subject field wrap over several lines only while it has focus, and
     * collapses it back to one line when focus leaves.
     */
    private View.OnFocusChangeListener multiLineFocusListener = new View.OnFocusChangeListener() 
    {
        public void onFocusChange(View v, boolean hasFocus) 
        {
            if(hasFocus == true)
            {
                ((EditText)v).setSingleLine(false);
            }
            else
            {
                ((EditText)v).setSingleLine(true);
            }                
        }        
    };
    
    /**
     * Returns false so the Enter key is not consumed here; the field collapses to one line and
     * onKeyUp can still move focus to the next header field.
     */
    private View.OnKeyListener multiLineEntryListener = new View.OnKeyListener() 
    {
        public boolean onKey(View v, int keyCode, KeyEvent event) 
        {
            if(keyCode == KeyEvent.KEYCODE_ENTER)
            {
                ((EditText)v).setSingleLine(true);
            }
            return false;
        }
    };
    
    /**
     * Attached in PopulateMessageData only after the stored text has been set, so loading a draft
     * does not count as an edit.
     */
    private TextWatcher mTextWatcher = new TextWatcher() 
    {
        public void afterTextChanged(Editable s) 
        {
            mMessageModified = true;
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after){}
        public void onTextChanged(CharSequence s, int start, int before, int count){}
    };
    
    /**
     * Resolves the draft to edit and builds the screen. The storage, trial-expiry and registration
     * or sync-settings checks each end the activity before any row is touched. Otherwise a VIEW or
     * SENDTO intent with a mailto uri, or a SEND or SEND_MULTIPLE intent, creates a new row in the
     * drafts folder, and any other intent edits the row named by the "_id" extra. The intent
     * branches are skipped when saved state already supplied a row id, so recreating the activity
     * does not create a second draft.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // check for drafts folder
        int draftsFolder = Folders.getRowIdByType(getContentResolver(), 1001);
            
        setTitle(R.string.message_edit);
        
        // If there is not enough storage space to write then just finish and show toast
        if (!StargateApp.isMinimumRequiredStorageAvailable())
        {
            Toast.makeText(this, R.string.err_out_of_storage_space, Toast.LENGTH_SHORT).show();
            // mRowId is still null on these early exits, so the finish override skips both saving
            // and purging.
            finish();
        }
        else if (StargateApp.isAppExpired(this))
        {
            // The app is a trial edition that has now expired.
            StargateApp.LaunchAppExpiredActivity(this, INTENT_REQUEST_CODE_EXPIRED_APP);
            finish();
        }
        else if (RegistrationUserInfoScreenActivity.displayRegistrationScreen(this)
                || !SyncHandler.AreSettingsReadyForSync(this))
        {
            // The launcher is started so the user can complete registration or sync settings;
            // onActivityResult for this request code finishes again if they are still incomplete.
            Intent i = new Intent(this, LauncherActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            this.startActivityForResult(i, INTENT_REQUEST_CODE_LAUNCH_STARGATE_VIEW);
            finish();
        }

        else
        {
            // Get the messages db object
            mMessageDbHelper = ((StargateApp)this.getApplication()).getMessageDb();
            if (mMessageDbHelper == null)
            {
                finish();
            }
            
            // We will need to override the layout inflater so that we can insert a custom scroll bar
            this.getLayoutInflater().setFactory(new MessageEditLayoutFactory(this));
            
            // The factory must be installed before this inflation, so that any RSEditScrollView or
            // RSMessageEditWebView tag in the layout is built by MessageEditLayoutFactory.
            setContentView(R.layout.message_edit_view);
            final ScrollView mainLayout = (ScrollView)findViewById(R.id.message_edit_view_layout_id);
            mainLayout.setScrollBarStyle(ScrollView.SCROLLBARS_OUTSIDE_INSET);
    
            /* Initilize the variables the may not have been set. */
            if (savedInstanceState != null) 
            {
                // Bundle.getLong returns 0 when the key is missing, so state saved without a row
                // id yields 0 here, which onResume treats as no draft and finishes.
                mRowId = savedInstanceState.getLong("_id");
            }
    
            Intent intent = getIntent();
            String action = intent.getAction();
            
            // Fill in the automatic GAL launch buttons if available.
            ImageButton button = (ImageButton)findViewById(R.id.gal_button_for_to);
            // Each GAL button records which field should receive the chosen addresses. The user's
            // choice in the dialog arrives later, so mGalSelectedField is already set when showGal
            // uses it as the request code.
            button.setOnClickListener(new View.OnClickListener()
            {
               public void onClick(View v)
               {   
                  showGalChoiceDialog();
                  mGalSelectedField = INTENT_REQUEST_CODE_GAL_FOR_TO_FIELD; 
               }
            });
            
            button = (ImageButton)findViewById(R.id.gal_button_for_cc);
            button.setOnClickListener(new View.OnClickListener()
            {
               public void onClick(View v)
               {   
                  showGalChoiceDialog(); 
                  mGalSelectedField = INTENT_REQUEST_CODE_GAL_FOR_CC_FIELD;
               }
            });
            
            button = (ImageButton)findViewById(R.id.gal_button_for_bcc);
            button.setOnClickListener(new View.OnClickListener()
            {
               public void onClick(View v)
               {   
                  showGalChoiceDialog(); 
                  mGalSelectedField = INTENT_REQUEST_CODE_GAL_FOR_BCC_FIELD;
               }
            });
            
            // Check to see if this intent came from an android system intent or from the Stargate inbox
            // view a received message
            if (mRowId == null && (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SENDTO.equals(action)))
            {
                // A mailto uri describes the new message.
                Uri dataUri = intent.getData();
                if (dataUri != null)
                {
                    try
                    {
                        // A uri without a scheme gives null here, and the resulting exception is
                        // caught below and reported with a toast, like any other exception from
                        // createMailtoMessage.
                        if (dataUri.getScheme().equalsIgnoreCase("mailto"))
                        {
                            // createMailtoMessage sets mRowId itself once the row has been
                            // created.
                            createMailtoMessage(intent, draftsFolder);
                        }
                    }
                    catch (Exception ex)
                    {
                        Toast.makeText(this, R.string.new_message_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            else if (mRowId == null && (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)))
            {
                // New message with possible attachments  
                String messageText = intent.getStringExtra(Intent.EXTRA_TEXT);
                // Address extras may arrive as String arrays or as plain strings; getAddressExtra
                // turns either form into one comma-separated string or null.
                String bcc = getAddressExtra(intent, Intent.EXTRA_BCC);
                String cc = getAddressExtra(intent, Intent.EXTRA_CC);
                String to = getAddressExtra(intent, Intent.EXTRA_EMAIL);
                String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
    
                // A negative id means creation failed; mRowId then stays null and the activity
                // finishes below.
                long newMessageId = mMessageDbHelper.createNewMessage(draftsFolder);
                if (newMessageId >= 0)
                {
                    mRowId = new Long(newMessageId);
                    // The row is only updated when at least one extra is present, so a share with
                    // no text, subject or addresses leaves an empty draft.
                    if (messageText != null || bcc != null || cc != null || to != null || subject != null)
                    {
                        if (messageText != null)
                        {
                            // Add the signature
                            SharedPreferences prefs = getSharedPreferences("StargatePrefs", 0);
                            String sig = prefs.getString("email_signature", "");
                            // The signature preference is appended straight onto the shared text,
                            // with no separator added here; an unset preference appends the empty
                            // default.
                            messageText = messageText + sig;
                        }
                        
                        // Update the fields
                        mMessageDbHelper.updateMessage(newMessageId, to, cc, bcc, subject, messageText, mMessageImportance);
                    }

                    // First check for multiple file attachments.
                    Uri streamUri[] = null;
                    // EXTRA_STREAM may hold one Uri, an ArrayList of Uris or a Parcelable array.
                    // Each form is normalized into streamUri, and a cast failure drops all
                    // attachments by leaving streamUri null.
                    Object sharedStreamData = (intent.getExtras() != null) ? intent.getExtras().get(Intent.EXTRA_STREAM) : null;
                    if (sharedStreamData != null)
                    {   
                        if (sharedStreamData instanceof Uri) //Has a singular attachment to send.
                        {
                            streamUri = new Uri[1];
                            streamUri[0] = (Uri)sharedStreamData;
                        }
                        else if (sharedStreamData instanceof ArrayList) //Has multiple attachment URIs to add.
                        {
                            try
                            {
                                // The generic cast is unchecked, so a ClassCastException can only
                                // surface when an element is read as a Uri inside the loop, which
                                // is still inside this try.
                                ArrayList<Uri> arrayListStreamUri = (ArrayList<Uri>)sharedStreamData;
                                streamUri = new Uri[arrayListStreamUri.size()];
                                for (int i=0; i<streamUri.length; ++i)
                                {
                                    streamUri[i] = arrayListStreamUri.get(i);
                                }
                            }
                            catch (ClassCastException ex)
                            {
                                ex.printStackTrace();
                                streamUri = null;
                            }
                        }
                        //Hopefully, all others are Uri arrays instead.
                        else
                        {
                            try
                            {
                                // A non-array extra fails this cast, and a non-Uri element fails
                                // the cast inside the loop; the catch below handles both.
                                Parcelable[] parcelableStreamUri = (Parcelable[])sharedStreamData;
                                streamUri = new Uri[parcelableStreamUri.length];
                                for (int i=0; i<streamUri.length; ++i)
                                {
                                    streamUri[i] = (Uri)parcelableStreamUri[i];
                                }
                            }
                            catch (ClassCastException ex)
                            {
                                ex.printStackTrace();
                                streamUri = null;
                            }
                        }
                    }                    
                    //If attachment URIs were found, add use them all for attachments.
                    if (streamUri != null)
                    {
                        //Since we have an intent with attachment URIs, create 
                        //message attachments for each.
                        for (int i=0; i<streamUri.length; ++i)
                        {
                            //This will route us to the AttachmentAdd screen and create the new attachment.
                            Intent newIntent = new Intent(MessageEditView.this, AttachmentAdd.class);
                            // AttachmentAdd is started once per stream, all with the same request
                            // code, so onActivityResult runs the attachment refresh after each one
                            // returns.
                            newIntent.putExtra("_id", mRowId);
                            newIntent.putExtra(Intent.EXTRA_STREAM, streamUri[i]);
                            startActivityForResult(newIntent, INTENT_REQUEST_CODE_VIEW_ATTACHMENTS);
                        }
                    }
                }
            }
            else
            {
                // Editing an existing message whose row id was passed in the extras
                if (mRowId == null)
                {
                    // An absent "_id" extra makes getLong return 0, which later makes onResume
                    // finish. With no extras at all, mRowId stays null and the activity finishes
                    // right away.
                    Bundle extras = getIntent().getExtras();
                    if (extras != null)
                    {
                        mRowId = extras.getLong("_id");
                    }
                }
            }
            
            if (mRowId == null) 
            {
                finish();
            }
            else
            {
                // get the buttons. we'll need them for both large screen and small screen designs.
                final Button viewOriginal = (Button)findViewById(R.id.view_original);
                // The original message loads only on demand: the web view is revealed, the button
                // hides itself, and the parent row's stored body is rendered as HTML.
                viewOriginal.setOnClickListener(new View.OnClickListener() 
                {
                    public void onClick(View view) 
                    {    
                        // The original body is shown as html in the WebView, so make that one visible.
                        WebView moreWebView =(WebView) findViewById(R.id.original_body_html);
                        moreWebView.setVisibility(View.VISIBLE);
                        // TODO: remove magic constant 115?
                        moreWebView.setInitialScale(115); //Hopefully makes things a little more readable.
                        
                        //Get rid of the view original button.
                        view.setVisibility(View.GONE);
                        
                        // OK, NOW QUERY THE ORIGINAL MESSAGE AND LOAD IT UP.
                        Cursor originalMessage = mMessageDbHelper.fetchMessageForView(mParentRowId);
                        if (originalMessage != null)
                        {
                            originalMessage.moveToFirst();
                            // moveToFirst on an empty cursor leaves it after the last row, so an
                            // empty result leaves the web view blank.
                            if (!originalMessage.isAfterLast())
                            {
                                String bodyText = originalMessage.getString(originalMessage.getColumnIndex("message_body"));
                                moreWebView.loadDataWithBaseURL("email://", bodyText, "text/html", "utf-8", null);
                            }
                            originalMessage.close();
                        }
                    }
                });
                
                // The original body WebView stays hidden until requested.
                final WebView moreWebView =(WebView) findViewById(R.id.original_body_html);
                // The web view starts hidden, and the view original handler is the only code here
                // that reveals it.
                moreWebView.setVisibility(View.GONE);
                    
                // If there are contacts, then setup the auto-completers
                ContentResolver content = getContentResolver();
                // Only contact methods of kind 1 are fetched, which the inline note marks as
                // email. This cursor is the adapter's initial data and stays open until onDestroy
                // swaps it out.
                Cursor allContactMethods = content.query(Contacts.ContactMethods.CONTENT_URI,
                                                       EMAIL_PROJECTION,
                                                       // email (kind=1)
                                                       Contacts.ContactMethods.KIND +"=1",  
                                                       null, 
                                                       Contacts.ContactMethods.DEFAULT_SORT_ORDER);

                if (allContactMethods != null) 
                {   
                    mContactsAdapter = new ContactListAdapter(this, allContactMethods);
                }   

                // Must run after the adapter is built, because it attaches mContactsAdapter to the
                // address fields.
                PopulateMessageData();
                
                // On large screen devices we have additional buttons that provide the same functions
                // as the menu provides.
                if (StargateApp.IsLargeScreenDevice(this))
                {
                    // The toolbar buttons repeat the menu actions on large screens.
                    setupToolBarButtons();
                }
                
                // Scrolls 100 pixels upward after a 100 ms delay. ScrollView clamps the position,
                // so content already near the top simply ends at 0.
                mainLayout.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        // We put this on a slight delay because if you use 'fullScroll(ScrollView.FOCUS_UP)' at this point
                        // in the activity the size of the top view is used to scroll. This size of the toolbar at the top 
                        // of the activity changes, and the scroll position is not correct. This work-around works, most of
                        // the time.
                        mainLayout.scrollBy(0, -100);
                    }
                }, 100);
            }
        }
    }
    
    private void createMailtoMessage(Intent intent, int folderID)
    {
        String dataAsStr = intent.getData().toString();
        long newMessageId = mMessageDbHelper.createNewMessage(folderID);
        if (newMessageId >= 0)
        {
            mRowId = new Long(newMessageId);
            String bodyContent = null;
            String ccFieldContent = null;
            String subjectFieldContent = null;
            String toFieldContent = null;
            
            // The recipients are everything between "mailto:" and the "?" that starts the parameters.
            String recipientBundle = null;
            int qmarkIndex = dataAsStr.indexOf("?");
            int mailtoStrLen = "mailto".length();
            try
            {
                if (qmarkIndex == -1)
                {
                    // URLDecoder also turns '+' into a space, and it throws
                    // IllegalArgumentException on a malformed percent escape, which the catch
                    // below handles by keeping the raw text.
                    recipientBundle = URLDecoder.decode(dataAsStr.substring(mailtoStrLen + 1), "UTF-8");
                }
                else
                {
                    recipientBundle = URLDecoder.decode(dataAsStr.substring(mailtoStrLen + 1, qmarkIndex), "UTF-8");
                }
                
                // Now, append the comma separated recipients to the 'to' field.
                toFieldContent = addAddressToString(null, recipientBundle.split(","));
            }
            catch (Exception e)
            {
                // Keep the recipients undecoded when their escapes are malformed.
                String rawRecipients = (qmarkIndex == -1) ? dataAsStr.substring(mailtoStrLen + 1) : dataAsStr.substring(mailtoStrLen + 1, qmarkIndex);
                toFieldContent = addAddressToString(null, rawRecipients.split(","));
            }

            // Now handle the rest of the mailto parameters...
            dataAsStr = "dvz://" + dataAsStr;
            Uri uriForParser = Uri.parse(dataAsStr);
            List<String> tempList;

            // First, see if there's a body/cc/subject fields.
            tempList = uriForParser.getQueryParameters("body");
            // getQueryParameters returns decoded values. Only the first body and subject values
            // are kept, while every cc and to value is added.
            if (tempList != null && tempList.size() > 0)
            {
                bodyContent = tempList.get(0); // We only support a single body parameter
            }
            tempList = uriForParser.getQueryParameters("cc");
            if (tempList != null && tempList.size() > 0)
            {
                // ccFieldContent is still null at this point, so the joined values become the
                // whole cc field.
                ccFieldContent =
                    addAddressToString(ccFieldContent, tempList.toArray(new String[tempList.size()]));
            }
            tempList = uriForParser.getQueryParameters("subject");
            if (tempList != null && tempList.size() > 0)
            {
                subjectFieldContent = tempList.get(0); // We only support a single subject parameter
            }
            tempList = uriForParser.getQueryParameters("to");
            if (tempList != null && tempList.size() > 0)
            {
                // To values from the query are appended, separated by ", ", after the recipients
                // taken from before the "?".
                toFieldContent =
                    addAddressToString(toFieldContent, tempList.toArray(new String[tempList.size()]));
            }
            
            // Check the 'To' field again for content.  If nothing is found we can revert to
            // checking the bundles to find some.
            if (toFieldContent == null || toFieldContent.length() == 0)
            {
                // Only a String array extra is used on this fallback path, joined with ", "; a
                // plain String EXTRA_EMAIL is ignored here, unlike in getAddressExtra.
                String[] toFields = null;
                Object sharedInfoData = null;
                
                if(intent.getExtras() != null)
                {
                    sharedInfoData = intent.getExtras().get(Intent.EXTRA_EMAIL);
                }
                if (sharedInfoData != null)
                {
                    if (sharedInfoData instanceof String[])
                    {
                        toFields = (String[])sharedInfoData;
                        toFieldContent = "";

                        for (int i = 0; i < toFields.length; ++i)
                        {
                            if (i >= 1)
                            {
                                toFieldContent = toFieldContent.concat(", ");
                            }
                            toFieldContent = toFieldContent.concat(toFields[i]);
                        }
                    }
                }
            }
            
            if (bodyContent == null)
            {
                bodyContent = intent.getStringExtra(Intent.EXTRA_TEXT);
            }
            // A mailto uri gives no bcc here, so bcc always comes from the extras.
            String bccFieldContent = getAddressExtra(intent, Intent.EXTRA_BCC);
            if (ccFieldContent == null)
            {
                ccFieldContent = getAddressExtra(intent, Intent.EXTRA_CC);
            }
            if (subjectFieldContent == null)
            {
                subjectFieldContent = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            }
            if (bodyContent != null)
            {
                // add the signature
                SharedPreferences prefs = getSharedPreferences("StargatePrefs", 0);
                bodyContent = bodyContent + prefs.getString("email_signature", "");
            }
            
            // One write stores every field with the current importance, which is still the default
            // of 1 for a new draft.
            mMessageDbHelper.updateMessage(mRowId.longValue(), toFieldContent, ccFieldContent, bccFieldContent, subjectFieldContent, bodyContent, mMessageImportance);
        }
    }
    
    // EXTRA_EMAIL, EXTRA_CC and EXTRA_BCC are String arrays; a plain String is taken as it is.
    private String getAddressExtra(Intent intent, String name)
    {
        Object extra = (intent.getExtras() != null) ? intent.getExtras().get(name) : null;
        return (extra instanceof String[]) ? addAddressToString(null, (String[])extra) : (extra instanceof String) ? (String)extra : null;
    }

    /**
     * Appends each address to oldString with ", " between entries. With oldString null the first
     * address starts the string, and an empty array returns oldString unchanged, possibly null.
     * Example: ("x", {"y", "z"}) gives "x, y, z".
     */
    private String addAddressToString(String oldString, String[] newAddresses)
    {
        String finalString = oldString;

        for (String newAddress : newAddresses)
        {
            if(finalString != null)
            {
                finalString += ", ";
            }
            else
            {
                finalString = "";
            }
            
            finalString += newAddress;
        }

        return finalString;
    }

    /**
     * Request codes for startActivityForResult. The three GAL codes must stay consecutive, because
     * onActivityResult matches them as the range 4 to 6 and showGal passes mGalSelectedField
     * straight through as the code.
     */
    private final int INTENT_REQUEST_CODE_VIEW_ATTACHMENTS = 1;
    private final int INTENT_REQUEST_CODE_LAUNCH_STARGATE_VIEW = 2;
    private final int INTENT_REQUEST_CODE_EXPIRED_APP = 3;
    private final int INTENT_REQUEST_CODE_GAL_FOR_TO_FIELD = 4;
    private final int INTENT_REQUEST_CODE_GAL_FOR_CC_FIELD = 5;
    private final int INTENT_REQUEST_CODE_GAL_FOR_BCC_FIELD = 6;
    
    /**
     * Opens the GAL search list with the search group index chosen in the GAL choice dialog; the
     * request code is whichever field code a GAL button stored last.
     */
    protected void showGal(int searchType)
    {        
        // we'll process the GAL activity results in onActivityResult
        Intent i = new Intent(this, GalSearchList.class);
        i.putExtra("gal_search_group",searchType);
        startActivityForResult(i,mGalSelectedField);
    }
    
    /**
     * When the marketing check reports that it handled the request, the choice dialog is not shown
     * and no search starts, although the button still records its field.
     */
    private void showGalChoiceDialog()
    {
        // show dialog only if app is not Basic Edition
        if (!AppProtectionUI.showMarketingDialogIfBasicEdition(this, 3))
        {
            showDialog(DIALOG_GAL_CHOICE);
        }
    }
    
    
    /**
     * Re-reads the row's flags on every resume, so changes made while paused are picked up. A
     * missing row, or a row id that is null or not positive, ends the activity. Builds of type 1
     * that are not the full application then show the demo days remaining dialog.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        
        if(mRowId != null && mRowId > 0)
        {
            boolean finish = false;
            Cursor message = mMessageDbHelper.fetchMessageForView(mRowId);
            if (message != null)
            {
                try
                {
                    if (message.getCount() > 0)
                    {
                        mMessageFlags = message.getInt(message.getColumnIndex("flags"));
                    }
                    else
                    {
                        // The message must have been deleted, so finish the activity
                        finish = true;
                    }
                }
                finally
                {
                    if (message != null)
                    {
                        // Turn off messages cursor
                        message.close();
                    }
                }
            }
            else
            {
                // The message must have been deleted, so finish the activity
                finish = true;
            }
             
            if (finish)
            {
                finish();
            }
            else if (Preferences.getBuildType(this) == 1
                    && !StargateApp.isFullApplication(this))
            {
                // Demo days remaining 'nag' code
                StargateApp.displayDemoDaysRemainingDialog(this);
            }
        }
        else
        {
            finish();
        }
    }
    
    /**
     * Saves only when something changed and at least one field has content. StoreMessageData
     * clears mMessageModified on success, so a finish that follows does not write the same data
     * again.
     */
    @Override
    protected void onPause()
    {
        // Always store the message data (unless for some reason there is no data)
        if (mMessageModified && !IsMessageDataEmpty())
        {
            if (StoreMessageData())
            {
                // Notify the user that this item has been saved in the Drafts folder
                Toast.makeText(this, R.string.saved_drafts, Toast.LENGTH_SHORT).show();
            }
        }
        super.onPause();
    }
    
    /**
     * Handles returns from the attachment screen, the launcher, the expiry screen and the GAL
     * search list, matched by request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (requestCode == INTENT_REQUEST_CODE_VIEW_ATTACHMENTS)
        {
            // The flags are re-read because adding an attachment changes the stored row, and bit 8
            // controls the attachment icon refreshed below.
            if (mRowId != null && mRowId > 0)
            {
                Cursor message = mMessageDbHelper.fetchMessageForView(mRowId);
                if (message != null)
                {
                    try
                    {
                        if (message.getCount() > 0)
                        {
                            mMessageFlags = message.getInt(message.getColumnIndex("flags"));
                        }
                    }
                    finally
                    {
                        if (message != null)
                        {
                            // Turn off messages cursor
                            message.close();
                        }
                    }
                }
                

                // Was the dirty bit already set? If so, then nothing changed for this message.
                if ( ((mMessageFlags & 2) == 0) && 
                         (IsMessageDataEmpty() == true) )
                {
                    // Set the dirty bit since this message is a new, and empty message that we just
                    // added an attachment to.
                    mMessageDbHelper.updateMessageFlags(mRowId.longValue(), 2, 2);
                    // Mirrors the database update, so later checks in discardMessage and finish
                    // see bit 2 without another query.
                    mMessageFlags |= 2;
                }
                DisplayMessageAttachmentIcon();
            }
        }
        else if (requestCode == INTENT_REQUEST_CODE_LAUNCH_STARGATE_VIEW)
        {
            // CHECK TO SEE IF SETTINGS STILL AREN'T DONE.
            if (RegistrationUserInfoScreenActivity.displayRegistrationScreen(this) || 
                !SyncHandler.AreSettingsReadyForSync(this) )
            {
                // Still need to finish the activity
                finish();
            }
        }
        else if (requestCode == INTENT_REQUEST_CODE_EXPIRED_APP)
        {
            // Finish this activity
            finish();
        }
        else if (requestCode >= INTENT_REQUEST_CODE_GAL_FOR_TO_FIELD &&
                 requestCode <= INTENT_REQUEST_CODE_GAL_FOR_BCC_FIELD) // gal activity return...
        {
           if (resultCode == RESULT_OK)
           {   
              // extract the returned GAL items
              Bundle extras = data.getExtras();
              ArrayList< GalSearchList.GALContactInfo > items = 
                      extras.getParcelableArrayList("gal_result");
              
              MultiAutoCompleteTextView textField= null;
               
              // determine the field we're going to fill with the results - but if the 
              // selected field appears to be invalid, just jump out
              switch(requestCode)
              {
                 case INTENT_REQUEST_CODE_GAL_FOR_TO_FIELD:
                    textField = (MultiAutoCompleteTextView)findViewById(R.id.to);
                    break;
                 case INTENT_REQUEST_CODE_GAL_FOR_CC_FIELD:
                    textField = (MultiAutoCompleteTextView)findViewById(R.id.cc);
                    break;
                 case INTENT_REQUEST_CODE_GAL_FOR_BCC_FIELD:
                    textField = (MultiAutoCompleteTextView)findViewById(R.id.bcc);
                    break;
                 default:
                    // should never happen
                    Toast.makeText(this, "invalid field id", Toast.LENGTH_SHORT).show();
                    return;
              }
              
              // Append the returned addresses to any existing text in the field, separated by commas.
              String fillField = textField.getText().toString();
              
              // get the results and append them to the field
              for(int i=0; i< items.size(); i++)
              {
                    GalSearchList.GALContactInfo r = items.get(i);
                    
                    if(fillField.length() > 0) // if there's already a value, add a comma separator
                    {
                       fillField += ",";
                    }
                    
                    fillField += r.mEmail; // HACK - if we hope to put anything else in that field and still 
                                            // post to the proper email string, we need to do something here.
              }
              textField.setText(fillField);

              // Put focus on the subject so the keyboard does not hide the contents of the to/cc/bcc views.
              TextView subjectView = (TextView)findViewById(R.id.subject);
              subjectView.requestFocus();
           }
        }
    }
    
    
    /**
     * Wires the large-screen toolbar, whose buttons call the same methods as the options menu;
     * onCreate calls it only when StargateApp reports a large screen.
     */
    private void setupToolBarButtons()
    {
        // enable the toolbar
        findViewById(R.id.toolbar_layout_id).setVisibility(View.VISIBLE);

        // setup the buttons
        View tool_bar_button = findViewById(R.id.tool_bar_send); 
        tool_bar_button.setVisibility(View.VISIBLE);
        tool_bar_button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                sendMessage();
            }
        });
        
        tool_bar_button = findViewById(R.id.tool_bar_attachments);
        tool_bar_button.setVisibility(View.VISIBLE);
        tool_bar_button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                openAttachmentView();
            }
        });
        
        // Setup the priority button
        tool_bar_button = findViewById(R.id.tool_bar_priority);
        tool_bar_button.setVisibility(View.VISIBLE);
        tool_bar_button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                MessageEditView.this.showDialog(DIALOG_IMPORTANCE_CHOICE);
            }
        });
        
        // Setup the show/hide cc and bcc fields button
        tool_bar_button = findViewById(R.id.tool_bar_show_cc_bcc);
        tool_bar_button.setVisibility(View.VISIBLE);
        // The current state is read from the bcc row: when it is visible both rows are hidden, and
        // otherwise both are shown. A draft that opened with only the bcc row hidden therefore
        // shows both rows on the first press.
        tool_bar_button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if (MessageEditView.this.findViewById(R.id.bcc_row).getVisibility() == View.VISIBLE)
                {
                    hideCCAndBCC();
                }
                else
                {
                    showCCAndBCC();
                }
            }
        });
        
        // Setup the discard button
        tool_bar_button = findViewById(R.id.tool_bar_discard);
        tool_bar_button.setVisibility(View.VISIBLE);
        tool_bar_button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                discardMessage();
            }
        });
    }
    
    /**
     * Shows both the cc and the bcc row. On large screens the toolbar toggle's label switches to
     * the hide text, and onContentChanged tells the activity that its views changed.
     */
    private void showCCAndBCC()
    {
        View view = findViewById(R.id.cc_row);
        view.setVisibility(View.VISIBLE);
        view = findViewById(R.id.bcc_row);
        view.setVisibility(View.VISIBLE);
        
        if (StargateApp.IsLargeScreenDevice(this))
        {
            Button b = (Button)findViewById(R.id.tool_bar_show_cc_bcc);
            b.setText(R.string.menu_hide_cc);
        }

        this.onContentChanged();
    }
    
    /**
     * Counterpart of showCCAndBCC. Hidden fields keep their text, so hidden addresses are still
     * stored and validated.
     */
    private void hideCCAndBCC()
    {
        View view = findViewById(R.id.cc_row);
        view.setVisibility(View.GONE);
        view = findViewById(R.id.bcc_row);
        view.setVisibility(View.GONE);
        
        if (StargateApp.IsLargeScreenDevice(this))
        {
            Button b = (Button)findViewById(R.id.tool_bar_show_cc_bcc);
            b.setText(R.string.menu_show_cc);
        }
        this.onContentChanged();
    }
    
    /**
     * The attachment screen receives the row id as "_id"; when it returns, onActivityResult
     * refreshes the flags and the attachment icon.
     */
    private void openAttachmentView()
    {
        // Open the Attachment View
        Intent i = new Intent(this, AttachmentAdd.class);
        i.putExtra("_id", mRowId);
        startActivityForResult(i, INTENT_REQUEST_CODE_VIEW_ATTACHMENTS);
    }
    
    /**
     * Sends at once unless push is disabled in preferences, or the device is roaming while roaming
     * sync is off; in those cases the send now or later dialog is shown instead. push_enabled
     * defaults to true and roaming_sync_schedule to false.
     */
    private void sendMessage()
    {
        // Check for background data
        boolean pushPossible = true;
        
        SharedPreferences prefs = getSharedPreferences("StargatePrefs", 0);
        if (!prefs.getBoolean("push_enabled", true) ||
           (!prefs.getBoolean("roaming_sync_schedule", false) && StargateApp.isRoaming(this)))
        {
            pushPossible = false;
        }
        if (pushPossible)
        {
            SendMessage();
        }
        else
        {
            // Ask if they would like to queue the email for send later.
            showDialog(DIALOG_SEND_NOW_LATER);
        }
    }
    
    /**
     * Skips confirmation when nothing was edited and the draft is either empty or has bit 2 set;
     * in every other case it asks through the confirm dialog, whose OK purges the row and
     * finishes. An edited draft always reaches the dialog, because mMessageModified stays true
     * until a successful save.
     */
    private void discardMessage()
    {
        // Confirm that they really want to discard the message
        if (!mMessageModified && 
             (((mMessageFlags & 2) == 2)
                 || (IsMessageDataEmpty()) ) )
        {
            // This is an empty message, OR possibly a UNMODIFIED reply/forward.
            // We just remove it without confirmation.
            mMessageDbHelper.purgeMessage(mRowId);
            finish();
        }
        else
        {
            // Ask for confirmation before discarding the message
            showDialog(DIALOG_CONFIRM_DISCARD);
        }
    }
        
    /**
     * The ordinals give the menu order: send 0, attachment 1, priority 2, show cc 3, discard 4, so
     * the cc toggle added in onPrepareOptionsMenu lands between priority and discard.
     */
    private enum eButtonOrder {
        eSendButtonOrder,
        eAttachmentButtonOrder,
        ePriorityButtonOrder,
        eShowCcButtonOrder,
        eDiscardButtonOrder,
        };
        
    /**
     * Builds the four fixed items; the Basic edition gets the same items without alphabetic
     * shortcuts. The cc toggle is not added here because its label depends on the cc row's current
     * visibility.
     */
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        super.onCreateOptionsMenu(menu);
        if (StargateApp.isBasicEdition(this))
        {
            menu.add(0, SEND_MENU_ID, eButtonOrder.eSendButtonOrder.ordinal(), R.string.menu_send).setIcon(R.drawable.send_48x48);
            menu.add(0, ATTACHMENTS_MENU_ID, eButtonOrder.eAttachmentButtonOrder.ordinal(), R.string.menu_add_attachment).setIcon(R.drawable.attachment_add_48x48);
            menu.add(0, IMPORTANCE_MENU_ID, eButtonOrder.ePriorityButtonOrder.ordinal(), R.string.menu_importance).setIcon(R.drawable.priority_48x48);
            menu.add(0, DISCARD_MENU_ID, eButtonOrder.eDiscardButtonOrder.ordinal(), R.string.menu_discard).setIcon(R.drawable.discard_message_48x48);
        }
        else
        {
            menu.add(0, SEND_MENU_ID, eButtonOrder.eSendButtonOrder.ordinal(), R.string.menu_send).setIcon(R.drawable.send_48x48).setAlphabeticShortcut('s');
            menu.add(0, ATTACHMENTS_MENU_ID, eButtonOrder.eAttachmentButtonOrder.ordinal(), R.string.menu_add_attachment).setIcon(R.drawable.attachment_add_48x48).setAlphabeticShortcut('o');
            menu.add(0, IMPORTANCE_MENU_ID, eButtonOrder.ePriorityButtonOrder.ordinal(), R.string.menu_importance).setIcon(R.drawable.priority_48x48).setAlphabeticShortcut('i');
            menu.add(0, DISCARD_MENU_ID, eButtonOrder.eDiscardButtonOrder.ordinal(), R.string.menu_discard).setIcon(R.drawable.discard_message_48x48).setAlphabeticShortcut('\b');
        }
        
        return true;
    }
    
    /**
     * Runs before each display of the menu. Both cc ids are removed, which does nothing for an id
     * that is absent, and the one matching the cc row's visibility is added back with its icon
     * and, outside the Basic edition, the 'd' shortcut.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
       
        // Remove the incorrect Show/Hide CC menu item
        menu.removeItem(SHOW_CC_MENU_ID);
        menu.removeItem(HIDE_CC_MENU_ID);
        // Display the correct Show/Hide CC menu item
        MenuItem menuItem;
        View view = findViewById(R.id.cc_row);
        if (view.getVisibility() == View.GONE)
        {
            menuItem = menu.add(0, SHOW_CC_MENU_ID, eButtonOrder.eShowCcButtonOrder.ordinal(), R.string.menu_show_cc);
        }
        else
        {
            menuItem = menu.add(0, HIDE_CC_MENU_ID, eButtonOrder.eShowCcButtonOrder.ordinal(), R.string.menu_hide_cc);
        }
        if (!StargateApp.isBasicEdition(this))
        {
            menuItem.setAlphabeticShortcut('d');
        }
        menuItem.setIcon(R.drawable.cc_bcc_48x48);
        
        return true;
    }
    
    /**
     * Dispatches menu ids to the same helpers the toolbar uses; unknown ids go to the default
     * handling.
     */
    public boolean onMenuItemSelected(int featureId, MenuItem item) 
    {
        boolean result = true;
        
        switch (item.getItemId()) 
        {
            case SHOW_CC_MENU_ID:
                showCCAndBCC();
                break;
            case HIDE_CC_MENU_ID:
                hideCCAndBCC();
                break;
            case DISCARD_MENU_ID:
                discardMessage();
                break;
            case IMPORTANCE_MENU_ID:
                showDialog(DIALOG_IMPORTANCE_CHOICE);
                break;
            case ATTACHMENTS_MENU_ID:
                openAttachmentView();
                break;
            case SEND_MENU_ID:
                sendMessage();
                break;
            default:
                result = super.onMenuItemSelected(featureId, item);
                break;
        }
        
        return result;
    }
    
    /**
     * Builds a dialog the first time showDialog is called for its id, and Activity caches it after
     * that. The importance and GAL dialogs call removeDialog after a choice so they are rebuilt
     * the next time, which keeps the checked importance item equal to mMessageImportance.
     */
    protected Dialog onCreateDialog(final int id) 
    {
        Dialog dialog;
        AlertDialog.Builder builder;

        switch(id) 
        {
            case DIALOG_IMPORTANCE_CHOICE:
                dialog = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.alert_dialog_icon)
                    .setTitle(R.string.importance_dialog_title)
                    .setSingleChoiceItems(R.array.importance_choice_array, mMessageImportance,
                            new DialogInterface.OnClickListener() 
                            {
                                // whichButton is the chosen list index and is stored directly as
                                // the importance, so the order of importance_choice_array must
                                // match the values 0, 1 and 2 used by
                                // DisplayMessageImportanceIcon.
                                public void onClick(DialogInterface dialog, int whichButton) 
                                {
                                    // Change the importance of the mail message
                                    if (mMessageImportance != whichButton)
                                    {
                                        mMessageModified = true;
                                        mMessageImportance = whichButton;
                                        
                                        // Display the message importance icon
                                        DisplayMessageImportanceIcon();
                                    }
                                    
                                    /* Dismiss Importance dialog */
                                    removeDialog(DIALOG_IMPORTANCE_CHOICE);
                                }
                            }
                    )
                    .create();
                break;
                
            case DIALOG_CONFIRM_DISCARD:
                builder = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.alert_dialog_icon)
                    .setMessage(R.string.dialog_discard_confirm)
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() 
                    {
                        public void onClick(DialogInterface dialog, int whichButton) 
                        {
                            // Deletes the row; finish then still finds mRowId set and runs its own
                            // save and purge checks.
                            mMessageDbHelper.purgeMessage(mRowId);
                            finish();
                        }
                    });
                builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int whichButton) 
                    {}
                });
                dialog = builder.create();
                break;
                
            case DIALOG_SEND_NOW_LATER:
                dialog = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.alert_dialog_icon)
                    .setTitle(R.string.dialog_send_now_later_title)
                    .setMessage(R.string.dialog_send_now_later)
                    .setPositiveButton(R.string.dialog_button_now, new DialogInterface.OnClickListener() 
                    {
                        // Send now goes through the normal validation and worker thread in
                        // SendMessage and ignores the push and roaming preferences that raised
                        // this dialog.
                        public void onClick(DialogInterface dialog, int whichButton) 
                        {
                            SendMessage();
                        }
                    })
                    .setNegativeButton(R.string.dialog_dutton_save, new DialogInterface.OnClickListener() 
                    {
                        public void onClick(DialogInterface dialog, int whichButton) 
                        {
                            // Save moves the draft to the outbox without asking the sync engine to
                            // send it. Validation runs on the UI thread and the move on a worker
                            // thread, and the activity finishes only when the move succeeds.
                            if (IsMessageValidToSend())
                            {
                                new Thread(new Runnable()
                                {
                                    public void run()
                                    {
                                        SaveInOutbox(true);
                                    }
                                }).start();
                            }
                        }
                    })
                    .create();
                break;
                
           // this is the GAL selection choice dialog presented to the user if they characterize
           // the type of search field they're about to perform:
           case DIALOG_GAL_CHOICE:
              dialog = new AlertDialog.Builder(this)
              .setIcon(R.drawable.alert_dialog_icon)
              .setTitle(R.string.gal_search_title)
              .setSingleChoiceItems(R.array.contact_search_choices_array, 0, 
                      new DialogInterface.OnClickListener()
                      {
                          // whichButton is the chosen index of contact_search_choices_array and is
                          // passed to showGal as the search group.
                          public void onClick(DialogInterface dialog, int whichButton)
                          {
                              showGal(whichButton);
                              removeDialog(DIALOG_GAL_CHOICE);
                          }
                      }
                   )
                .create();
              break;
            default:
                dialog = null;
                break;
        }
        
        return dialog;
    }
    
    /**
     * Stores the fields when they were modified; otherwise it only clears flag bits 0xC02 in the
     * row and in memory. It then moves the row to the folder found by type 6, which the code's
     * comment calls the outbox. It is called from worker threads, so the failure toast is posted
     * to the UI thread. It returns true only when both the save and the move succeed.
     */
    protected boolean SaveInOutbox(final boolean closeWhenDone)
    {
        // Move the mail message in to the outbox
        int rowId = Folders.getRowIdByType(this.getContentResolver(), 6);
        boolean saveSucceeded = false;
        boolean moveSucceeded = false;
        
        // First, clear the sync bits (since we already know that there was a change to data!)
        if (mMessageModified)
        {
            saveSucceeded = StoreMessageData();
        }
        else
        {
            // 3074 is 0xC02, so clearing the same mask in mMessageFlags keeps the in-memory copy
            // equal to the row: bits 0x800, 0x400 and 0x2 are turned off.
            mMessageDbHelper.updateMessageFlags(mRowId.longValue(), 3074, 0);
            mMessageFlags &= ~0xc02;
            saveSucceeded = true;
        }

        if (saveSucceeded)
        {
            // The move only runs after the fields were stored, so a failed store leaves the row in
            // its current folder.
            moveSucceeded = mMessageDbHelper.MoveToFolder(mRowId, rowId);
        }
        
        if (!saveSucceeded || !moveSucceeded)
        {
            runOnUiThread(new Runnable() 
            {
                public void run() 
                {
                    Toast.makeText(MessageEditView.this, R.string.move_outbox_failed, Toast.LENGTH_SHORT).show();
                }
            });                
        }
        else
        {
            // With closeWhenDone false the caller finishes; SendMessage does so after its engine
            // call.
            if (closeWhenDone)
            {
                finish();                
            }
        }
        
        return moveSucceeded;
    }
    
    /**
     * Validates on the calling thread, then on a worker thread saves the row to the outbox and
     * passes its id to the sync engine. A missing engine or a RemoteException only shows a toast:
     * the row stays in the outbox and the activity still finishes. A failed save keeps the
     * activity open and shows SaveInOutbox's own toast.
     */
    protected void SendMessage()
    {
        if(IsMessageValidToSend())
        {
            new Thread(new Runnable()
            {
                public void run()
                {
                    boolean engineAvailable = true;
                    
                    // Move the message to the outbox first, then ask the sync engine to send it.
                    boolean bSavedToOutbox = SaveInOutbox(false);
                    
                    if (bSavedToOutbox)
                    {
                        // Launch the sendMessage Service call.
                        ISyncEngineOutOfBand engine = ((StargateApp)getApplication()).GetSyncOutOfBandService();
                        if (engine != null)
                        {
                            try 
                            {
                                engine.SendMessage(1, mRowId.intValue(), 
                                                    ((StargateApp)getApplication()).GetSyncCallback());
                            } 
                            catch (RemoteException ex) 
                            {
                                // Engine not availalbe
                                engineAvailable = false;
                            }
                        }
                        else
                        {
                            engineAvailable = false;
                        }
                    }
                    
                    if (!engineAvailable)
                    {
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                Toast.makeText(MessageEditView.this, R.string.engine_unavailable, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    
                    if (bSavedToOutbox)
                    {
                        // finish reaches its purge check, but the save cleared bit 2 and
                        // validation required an address, so the row is not purged.
                        finish();
                    }
                }
            }).start();
        }        
    }
         
    /**
     * Importance 0 shows the low icon and 2 the high icon; the default 1, or any other value,
     * hides the view.
     */
    protected void DisplayMessageImportanceIcon()
    {
        ImageView prioIconView = (ImageView)findViewById(R.id.priority_icon_view);
        if (mMessageImportance == 0)
        {
            prioIconView.setImageResource(R.drawable.email_lo_22x24);
            prioIconView.setVisibility(View.VISIBLE);
        }
        else if (mMessageImportance == 2)
        {
            prioIconView.setImageResource(R.drawable.email_hi_22x24);
            prioIconView.setVisibility(View.VISIBLE);
        }
        else
        {
            prioIconView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Shows the attachment icon exactly when flag bit 8 is set, and changes visibility only when
     * it differs from the current state.
     */
    protected void DisplayMessageAttachmentIcon()
    {
        ImageView attachIconView = (ImageView)findViewById(R.id.attachment_icon_view);
        if ((mMessageFlags & 8) == 8)
        {
            if (attachIconView.getVisibility() != View.VISIBLE)
            {
                attachIconView.setVisibility(View.VISIBLE);
            }
        }
        else if (attachIconView.getVisibility() != View.GONE)
        {
            attachIconView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Checks to, cc and bcc in that order and stops at the first field with a bad address, turning
     * it red and the fields that passed black. If all three fields are empty, the check fails at
     * once. The toast names the bad address from the list of the failing field, since addresses is
     * replaced only when a field is checked.
     */
    protected boolean IsMessageValidToSend()
    {
        boolean isValid = true;
        // Verify TO/CC/BCC addresses. If any single address is invalid then email is invalid. 
        TextView mTo_TextView = (TextView) findViewById(R.id.to);
        TextView mCC_TextView = (TextView) findViewById(R.id.cc);
        TextView mBcc_TextView = (TextView) findViewById(R.id.bcc);
        
        String to = mTo_TextView.getText().toString();
        String cc =  mCC_TextView.getText().toString();
        String bcc =  mBcc_TextView.getText().toString();
        
        
        if (to.length() == 0 && cc.length() == 0 && bcc.length() == 0)
        {
            isValid = false;
            // set error message
            Toast.makeText(this, R.string.message_invalid, Toast.LENGTH_SHORT).show();
        }
        else
        {
            List<EASEmail.EmailAddress> addresses = EASEmail.splitEmailList(to, false);
            int wrongAddressIndex = getInvalidEmailAddressIndex(addresses);
            if (wrongAddressIndex != -1)
            {
                isValid = false;
                mTo_TextView.setTextColor(Color.RED); 
            }
            else
            {
                mTo_TextView.setTextColor(Color.BLACK);
            }        
            if (isValid)
            {
                addresses = EASEmail.splitEmailList(cc, false);
                wrongAddressIndex = getInvalidEmailAddressIndex(addresses);
                if (wrongAddressIndex != -1)
                {
                    isValid = false;
                    if (mCC_TextView.getVisibility() == View.GONE) {
                        mCC_TextView.setVisibility(View.VISIBLE);
                    }
                    mCC_TextView.setTextColor(Color.RED);
                }
                else
                {
                    mCC_TextView.setTextColor(Color.BLACK);
                }        
            }        
            if (isValid)
            {
                addresses = EASEmail.splitEmailList(bcc, false);
                wrongAddressIndex = getInvalidEmailAddressIndex(addresses);
                if (wrongAddressIndex != -1)
                {
                    isValid = false;
                    if (mBcc_TextView.getVisibility() == View.GONE) {
                        mBcc_TextView.setVisibility(View.VISIBLE);
                    }
                    mBcc_TextView.setTextColor(Color.RED);
                }
                else
                {
                    mBcc_TextView.setTextColor(Color.BLACK);
                }        
            }                
            if (!isValid)
            {
                // set error message
                Toast.makeText(this, getResources().getString(R.string.message_invalid) + " <" + addresses.get(wrongAddressIndex).emailAddress + ">", Toast.LENGTH_SHORT).show();
            }
        }
        return isValid;
    }
    
    /**
     * Returns the index of the first address ValidateSingleAddress rejects, or -1 when all pass or
     * the list is empty. The loop increments i after each check, so the failing entry sits at i -
     * 1: with three addresses where the second fails, i stops at 2 and 1 is returned.
     */
    protected int getInvalidEmailAddressIndex(List<EASEmail.EmailAddress> strAddresses) 
    {
        int wrongIndex = -1;
        boolean isValid = true;
        int i = 0;

        while (isValid && i < strAddresses.size()) 
        {
            isValid = ValidateSingleAddress(strAddresses.get(i).emailAddress);   
            i++;
        }       
        if (!isValid)
        {
            wrongIndex = i - 1;
        }
                
        return wrongIndex;
    }
    
    /** 
     * Validate email address.
     * @param strAddress email address
     * @return true if address has correct format
     */
    protected boolean ValidateSingleAddress(String strAddress) 
    {
        boolean isValid = true;
        char c;
        String str = strAddress.trim();
        
        if (str.length() > 2 && str.charAt(0) == '<' && str.charAt(str.length() - 1) == '>')
        {
            // Remove the outside brakets to correctly validate the actual address
            str = str.substring(1, str.length() - 1);
        }
        
        int len = str.length();
        int i = 0, atSignCount = 0, lastDotIndex = -1, atSignIndex = -1;
        boolean isWhitespace = false;

        while (i < len && isValid) 
        {
            c = str.charAt(i);
            if (!isWhitespace) 
            {
                // Accepts printable ASCII from '!' to '~' minus " , \ ( ) : ; < > / [ ]. '/' is
                // excluded here so that it reaches its own branch below.
                if ((c >= '!' && c <= 0x7E) && c != '"' && c != ',' && c != 0x5C && // [\]
                        c != '(' && c != ')' && c != ':' && c != ';' 
                        && c != '<' && c != '>' && c != 0x2F && c != 0x5B && c != 0x5D) 
                {
                    if (c != '@') 
                    {
                        if (c == '.')
                        {
                            // A dot at index 0 is rejected.
                            if (i < 1) 
                            {
                                isValid = false;
                            }
                            
                            if (isValid)
                            {
                                // lastDotIndex starts at -1, so for i of 1 or more this matches
                                // only a dot that directly follows another dot.
                                if (lastDotIndex == i - 1) 
                                {
                                    // Two dots are together
                                    isValid = false;
                                }
                                else
                                {
                                    lastDotIndex = i;
                                    i++;                                    
                                }
                            }
                        }
                        else
                        {
                            // regular character
                            i++;
                        }                        
                    }
                    else
                    {
                        atSignCount++;
                        atSignIndex = i;  
                        
                        if (atSignCount > 1)
                        {
                            isValid = false;
                        }
                        else if (i < 1 || i + 1 >= len) 
                        {
                            // Rejects an '@' that is the first or the last character.
                            isValid = false;
                        }
                        // dot after @
                        else if (str.charAt(i + 1) == '.') 
                        {
                            isValid = false;
                        }
                        // dot before @
                        else if (str.charAt(i - 1) == '.') 
                        {
                            isValid = false;
                        }
                        else
                        {
                            i++;                            
                        }                        
                    }                    
                } 
                else if (Character.isWhitespace(c))
                {
                    // After the first whitespace only whitespace may follow. The string was
                    // trimmed, so any inner space leads to rejection.
                    isWhitespace = true;
                    i++;
                }
                else if (c == 0x2F)
                {
                    if (atSignIndex == -1) 
                    {
                        // "/" allowed only before @
                        i++;
                        continue;
                    }
                    
                    isValid = false;
                }
                else 
                {
                    isValid = false;
                }
            } 
            else 
            {
                if (!Character.isWhitespace(c)) 
                {
                    // Only whitespace characters are allowed
                    isValid = false;
                }
                else
                {
                    i++;
                }
            }
        }

        if (isValid && atSignCount == 1 && lastDotIndex + 2 >= len) 
        {
            isValid = false;
        }
        
        return isValid;
    }    
    
    /**
     * Copies the five fields into the row with the current importance. Flag bits 0xC02 are cleared
     * in the row and in memory before the update, whatever its outcome, and mMessageModified is
     * reset only when updateMessage reports success. Returns false when there is no row id.
     */
    protected boolean StoreMessageData()
    {
        boolean storeSuccessful = false;
        if (mRowId != null)
        {
            TextView mTo_TextView = (TextView) findViewById(R.id.to);
            TextView mCC_TextView = (TextView) findViewById(R.id.cc);
            TextView mBcc_TextView = (TextView) findViewById(R.id.bcc);
            TextView mSubject_TextView = (TextView) findViewById(R.id.subject);
            TextView mBody_TextView = (TextView) findViewById(R.id.message_body);
            
            String to = mTo_TextView.getText().toString();
            String cc =  mCC_TextView.getText().toString();
            String bcc =  mBcc_TextView.getText().toString();
            String subject = mSubject_TextView.getText().toString();
            String body = mBody_TextView.getText().toString();

            // Clear the message sync bits
            mMessageDbHelper.updateMessageFlags(mRowId.longValue(), 3074, 0);
            mMessageFlags &= ~0xc02;
            
            storeSuccessful = mMessageDbHelper.updateMessage(mRowId.longValue(), to, cc, bcc, subject, body, mMessageImportance);
            if (storeSuccessful)
            {
                mMessageModified = false;
            }
        }
        
        return storeSuccessful;
    }
    
    /**
     * Recomputes the body's minimum line count for the new screen height when the activity handles
     * a configuration change such as a rotation.
     */
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
        // Set the body text min height when the configuration changes (aka: the orientation changes)
        EditText bodyEditText = (EditText)findViewById(R.id.message_body);
        setBodyTextMinHeight(bodyEditText);
    }
    
    @Override
    protected void onStop() 
    {
        super.onStop();
    }
    
    @Override
    protected void onDestroy()
    {
        if (mContactsAdapter != null)
        {
            // Closes the contacts cursor held by the adapter
            mContactsAdapter.changeCursor(null);
        }
        super.onDestroy();
    }
    
    /**
     * Runs super.finish first and then settles the draft: a modified, non-empty draft is stored,
     * and the row is purged when it is empty or when flag bit 2 is still set. Storing clears bit
     * 2, so a saved draft survives, while an unmodified draft with bit 2 set is purged even when
     * it has content. Many paths call this, including the worker threads of SendMessage and
     * SaveInOutbox.
     */
    @Override
    public void finish()
    {
        super.finish();
         
        if (mRowId != null)
        {      
            // Store the message data (unless for some reason there is no data)
            boolean bPurgeMessage = IsMessageDataEmpty();
            
            if (mMessageModified && !bPurgeMessage)
            {
                StoreMessageData();
            }
            
            // A non-empty message is also purged while its dirty flag is still set.
            if (false == bPurgeMessage)
            {
                bPurgeMessage = ((mMessageFlags & 2) == 2);
            }
            
            
            // If the message is empty then delete it
            if (bPurgeMessage)
            {
                mMessageDbHelper.purgeMessage(mRowId);
            }
        }
    }
    
    /**
     * A draft counts as empty when all four header fields are blank and the body is blank or
     * exactly equals the stored signature. The signature is read with a null default, so an unset
     * signature never matches a body.
     */
    protected boolean IsMessageDataEmpty()
    {
        boolean isEmpty = false;
        TextView mTo_TextView = (TextView) findViewById(R.id.to);
        TextView mCC_TextView = (TextView) findViewById(R.id.cc);
        TextView mBcc_TextView = (TextView) findViewById(R.id.bcc);
        TextView mSubject_TextView = (TextView) findViewById(R.id.subject);
        TextView mBody_TextView = (TextView) findViewById(R.id.message_body);

        String to = mTo_TextView.getText().toString();
        String cc =  mCC_TextView.getText().toString();
        String bcc =  mBcc_TextView.getText().toString();
        String subject = mSubject_TextView.getText().toString();
        String body = mBody_TextView.getText().toString();
        
        // Look for a signature here
        SharedPreferences prefs = getSharedPreferences("StargatePrefs", 0);
        String sig = prefs.getString("email_signature", null);
        
        if (to.length() == 0 && cc.length() == 0 && bcc.length() == 0 && subject.length() == 0 &&
                (body.length() == 0 || body.equals(sig)))
        {
            isEmpty = true;
        }
        
        return isEmpty;
    }
    
    /**
     * Only the row id is kept; the field contents are reloaded from the row by
     * PopulateMessageData.
     */
    protected void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        if (mRowId != null) 
        {
            outState.putLong("_id", mRowId);
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle state) 
    {
        super.onRestoreInstanceState(state);
        // When no "_id" was saved, getLong gives 0, which onResume treats as no draft. This runs
        // after onCreate and replaces the id chosen there with the saved one.
        mRowId = state.getLong("_id");
    }
    
    /**
     * Loads the row into the form and wires the fields: adapter, focus and key listeners and
     * tokenizer for each address field, then the subject and the body. It hides empty rows, picks
     * the focused field, reads the parent id, importance and flags, refreshes the icons, resets
     * colors, and attaches the text watchers last. A missing row finishes the activity.
     */
    private void PopulateMessageData()
    {
        String subject;
        String to;
        String body;
        String cc;
        String bcc;
        
        Cursor message = mMessageDbHelper.fetchMessageForEdit(mRowId);
        boolean finish = false;
        if (message != null)
        {
            try
            {
                if (message.getCount() > 0)
                {
                    MultiAutoCompleteTextView multiLineTextEdit;
    
                    // An adapter for the list view was needed for the tokenizer to work with multiline text entry views
                    multiLineTextEdit = (MultiAutoCompleteTextView) findViewById(R.id.to);
                    to = message.getString(message.getColumnIndex("to_addr"));
                    multiLineTextEdit.setText(to);
                    if (mContactsAdapter != null) {
                        multiLineTextEdit.setAdapter(mContactsAdapter);
                    }    
                    multiLineTextEdit.setOnFocusChangeListener(multiLineFocusListener);
                    multiLineTextEdit.setOnKeyListener(multiLineEntryListener);
                    multiLineTextEdit.setTokenizer(new OurTokenizer());
                    
                    cc = message.getString(message.getColumnIndex("cc_addr"));
                    multiLineTextEdit = (MultiAutoCompleteTextView) findViewById(R.id.cc);
                    multiLineTextEdit.setText(cc);
                    if (mContactsAdapter != null) {
                        multiLineTextEdit.setAdapter(mContactsAdapter);
                    }
                    multiLineTextEdit.setOnFocusChangeListener(multiLineFocusListener);
                    multiLineTextEdit.setOnKeyListener(multiLineEntryListener);
                    multiLineTextEdit.setTokenizer(new OurTokenizer());
    
                    bcc = message.getString(message.getColumnIndex("bcc_addr"));
                    multiLineTextEdit = (MultiAutoCompleteTextView) findViewById(R.id.bcc);
                    multiLineTextEdit.setText(bcc);
                    if (mContactsAdapter != null) {
                        multiLineTextEdit.setAdapter(mContactsAdapter);
                    }
                    multiLineTextEdit.setOnFocusChangeListener(multiLineFocusListener);
                    multiLineTextEdit.setOnKeyListener(multiLineEntryListener);
                    multiLineTextEdit.setTokenizer(new OurTokenizer());
    
                    // Hide empty bcc row, and empty cc row on small screens
                    if (bcc == null || bcc.length() == 0)
                    {
                        // The bcc row is hidden when empty on every screen, the cc row only on
                        // small screens.
                        findViewById(R.id.bcc_row).setVisibility(View.GONE);
                    }
                    if (!StargateApp.IsLargeScreenDevice(this) && (cc == null || cc.length() == 0))
                    {
                        findViewById(R.id.cc_row).setVisibility(View.GONE);
                    }
                                
                    TextView textEdit = (TextView) findViewById(R.id.subject);
                    subject = message.getString(message.getColumnIndex("subject"));
                    textEdit.setText(subject);
                    textEdit.setOnFocusChangeListener(multiLineFocusListener);
                    textEdit.setOnKeyListener(multiLineEntryListener);
                    EditText textEdit2 = (EditText) findViewById(R.id.message_body);
                    
                    // Sizes the body so that its minimum line count fills the screen height left
                    // below the header offset.
                    setBodyTextMinHeight(textEdit2);
                    
                    body = message.getString(message.getColumnIndex("message_body"));
                    
                    if (body != null)
                    {
                        // Flatten all CRLF chars to just LF chars...
                        body = body.replace("\r\n", "\n");                 
                    }
                    textEdit2.setText(body);
    
                    // Focus goes to the first field the user still needs: to when it is empty,
                    // else subject when it is empty, else the body with the cursor at its start.
                    if (to == null || to.length() == 0)
                    {
                        multiLineTextEdit = (MultiAutoCompleteTextView) findViewById(R.id.to);
                        multiLineTextEdit.requestFocus();
                    }
                    else if (subject == null || subject.length() == 0)
                    {
                        textEdit = (TextView) findViewById(R.id.subject);
                        textEdit.requestFocus();
                    }
                    else
                    {
                        textEdit2.requestFocus();
                        textEdit2.setSelection(0); // put cursor at the beginning of the message body.
                    }
    
                    // HACK - CACHE THE PARENT ROW ID?
                    mParentRowId = message.getLong(message.getColumnIndex("parent_message_id"));
                    mMessageImportance = message.getInt(message.getColumnIndex("importance"));
                    mMessageFlags = message.getInt(message.getColumnIndex("flags"));
    
                    Button viewOriginal = (Button)findViewById(R.id.view_original);
    
                    // With flag bit 0x10 clear the view original button is hidden; with it set,
                    // the button stays and loads mParentRowId's body when pressed.
                    if ((mMessageFlags & 0x10) == 0)
                    {
                        viewOriginal.setVisibility(View.GONE);
                    }
                    
                    // Display the message importance icon
                    DisplayMessageImportanceIcon();
                    DisplayMessageAttachmentIcon();
    
                    multiLineTextEdit = (MultiAutoCompleteTextView) findViewById(R.id.to);
                    // Black clears any red left by an earlier failed validation.
                    multiLineTextEdit.setTextColor(Color.BLACK);
                    multiLineTextEdit = (MultiAutoCompleteTextView) findViewById(R.id.cc);
                    multiLineTextEdit.setTextColor(Color.BLACK);
                    multiLineTextEdit = (MultiAutoCompleteTextView) findViewById(R.id.bcc);
                    multiLineTextEdit.setTextColor(Color.BLACK);
                    textEdit = (TextView) findViewById(R.id.subject);
                    textEdit.setTextColor(Color.BLACK);
                    textEdit2 = (EditText) findViewById(R.id.message_body);
                    textEdit2.setTextColor(Color.BLACK);
    
                    multiLineTextEdit = (MultiAutoCompleteTextView) findViewById(R.id.to);
                    // The watchers come last so the setText calls above do not set
                    // mMessageModified.
                    multiLineTextEdit.addTextChangedListener(mTextWatcher);
                    multiLineTextEdit = (MultiAutoCompleteTextView) findViewById(R.id.cc);
                    multiLineTextEdit.addTextChangedListener(mTextWatcher);
                    multiLineTextEdit = (MultiAutoCompleteTextView) findViewById(R.id.bcc);
                    multiLineTextEdit.addTextChangedListener(mTextWatcher);
                    textEdit = (TextView) findViewById(R.id.subject);
                    textEdit.addTextChangedListener(mTextWatcher);
                    textEdit2 = (EditText) findViewById(R.id.message_body);
                    textEdit2.addTextChangedListener(mTextWatcher);    
                }
                else
                {
                    // The message must have been deleted, so finish the activity
                    finish = true;
                }
            }
            finally
            {
                if (message != null)
                {
                    // Turn off messages cursor
                    message.close();
                }
            }
        }
        else
        {
            // The message must have been deleted, so finish the activity
            finish = true;
        }
        
        if (finish)
        {
            finish();
        }
    }
    
    /**
     * Fills the space below the header offset with body lines. Example: an 800 pixel display with
     * scaledDensity 1.5 and 10 pixels of padding top and bottom leaves 800 - 219 - 20 = 561
     * pixels. A 20 pixel line height padded by 5 percent and truncated is 21, so the minimum is
     * 561 / 21 = 26 lines.
     */
    private void setBodyTextMinHeight(EditText bodyEditText)
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int numAvailablePixels = 
            displayMetrics.heightPixels - 
            (int)(BODY_VIEW_SCREEN_LOCATION * displayMetrics.scaledDensity) -
            bodyEditText.getCompoundPaddingTop() -
            bodyEditText.getCompoundPaddingBottom();

        int lineHeight = (int)(bodyEditText.getLineHeight() * 1.05);
        bodyEditText.setMinLines(numAvailablePixels / lineHeight);                    
    }
    
    /**
     * since we want to feature the keyboard 'next' button on the various email header
     * text fields, we need to make sure that when the key is pressed that it takes us
     * to the next field.  This listener does that, skipping 'cc' or 'bcc' as appropriate.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {   
        // Enter moves focus through the header. From to it goes to the cc row when that is
        // visible; the to case has no break, so with the cc row hidden it continues into the cc
        // case. From cc it goes to the bcc row when visible, otherwise to subject, and from bcc it
        // goes to subject. Other keys and other focused views go to the default handling.
        if( keyCode == KeyEvent.KEYCODE_ENTER)
        {
            // get the item with focus:
            View focusedView = this.getCurrentFocus();
            
            if (focusedView != null)
            {
                switch( focusedView.getId() )
                {
                   case R.id.to:
                   {
                       // if the cc field configuration allows, focus it, otherwise jump to the subject
                       View ccView = findViewById(R.id.cc_row);
                       if(ccView.getVisibility() == View.VISIBLE)
                       {
                           ccView.requestFocus();
                           return true;
                       }
                   }
                   case R.id.cc:
                   {
                       // if the bcc field configuration allows, focus it, otherwise jump to the subject
                       View bccView = findViewById(R.id.bcc_row);
                       if(bccView.getVisibility() == View.VISIBLE)
                       {
                           bccView.requestFocus();
                           return true;
                       }

                       // otherwise just put the focus back into the subject
                       View subj = findViewById(R.id.subject);
                       subj.requestFocus();
                       return true;
                   }
                   case R.id.bcc:
                   {
                       // otherwise just put the focus back into the subject
                       View subj = findViewById(R.id.subject);
                       subj.requestFocus();
                       return true;
                   }
                }
            }
        }
        
        return super.onKeyUp( keyCode, event );  
    }
    
    /**
     * Handles filtering contacts into the nifty drop down auto-completer for email address entry fields.
     *
     */
    public static class ContactListAdapter extends CursorAdapter {
        private ContentResolver mContent;
        /**
         * Column positions used by bindView and convertToString. On SDK 4 and below they come from
         * the cursor itself; on later SDKs they come from the helper's mapping of the old column
         * names.
         */
        private int nameColumnIdx = 0;
        private int emailColumnIdx = 0;
        /**
         * Records the last constraint passed to runQueryOnBackgroundThread.
         */
        CharSequence mFieldText = null;

        public ContactListAdapter(Context context, Cursor c) {
            super(context, c);
            mContent = context.getContentResolver();
            if (StargateApp.SDK_VERSION <= 4) 
            {
                nameColumnIdx = c.getColumnIndex(Contacts.ContactMethods.NAME);
                emailColumnIdx = c.getColumnIndex(Contacts.ContactMethods.DATA);
            } 
            else 
            {          
                nameColumnIdx = SyncHandlerHelperEclair.getColumnIndexFromOldCol(Contacts.ContactMethods.NAME);
                emailColumnIdx = SyncHandlerHelperEclair.getColumnIndexFromOldCol(Contacts.ContactMethods.DATA);
            }
        }

        /**
         * Each dropdown row is one view inflated from simple_dropdown_item_1line; bindView casts
         * it to TextView.
         */
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            final View view = inflater.inflate(
                    R.layout.simple_dropdown_item_1line, parent, false);
            return view;
        }

        public void bindView(View view, Context context, Cursor cursor) {
            String email = cursor.getString(nameColumnIdx);
            if(email == null) {
                email = cursor.getString(emailColumnIdx);
            }
            else {
                email = email + " <" + cursor.getString(emailColumnIdx) + ">";
            }
            ((TextView)view).setText(email);
        }

        /**
         * Produces the same text as bindView; auto-completion inserts it into the field, where
         * OurTokenizer then parses it.
         */
        @Override
        public String convertToString(Cursor cursor) {
            String email = cursor.getString(nameColumnIdx);
            if(email == null) {
                email = cursor.getString(emailColumnIdx);
            }
            else {
                email = email + " <" + cursor.getString(emailColumnIdx) + ">";
            }

            return email;
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            mFieldText = constraint;

            if (getFilterQueryProvider() != null) {
                return getFilterQueryProvider().runQuery(constraint);
            }

            Cursor result = null;
            if (constraint != null) {
                String searchStr = constraint.toString();
                int idxofcomma;
                if ((idxofcomma = searchStr.lastIndexOf(',')) > 0) {
                    searchStr = searchStr.substring(idxofcomma + 1);
                }
                // Strip leading and trailing spaces
                searchStr = searchStr.trim();

                // The original way was to use a like query ("name like '%prefix%'"). 
                // The reason we did an "upper" version of all fields and did a comparison to 
                // the upper prefix, is because SQLite was not working with upper/lower case 'like' 
                // prefix matching.
                if (searchStr.length() > 0) {
                    if (StargateApp.SDK_VERSION <= 4){
                        StringBuilder buffer = new StringBuilder();
                        buffer.append("((");
                        buffer.append(Contacts.ContactMethods.KIND);
                        buffer.append("=" + Contacts.KIND_EMAIL + ") and (");
                        buffer.append("(UPPER(");
                        buffer.append(Contacts.ContactMethods.NAME);
                        buffer.append(") GLOB ?) or (");
                        buffer.append("UPPER(");
                        buffer.append(Contacts.ContactMethods.NAME);
                        buffer.append(") GLOB ?) or (");
                        buffer.append("UPPER(");
                        buffer.append(Contacts.ContactMethods.DATA);
                        buffer.append(") GLOB ?)))");
                        // For "an" the patterns are "AN*", "* AN*" and "AN*": the first matches
                        // names like "ANN LEE", the second names like "LEE ANN", and the third
                        // addresses starting with "AN". GLOB is case sensitive, which is why both
                        // sides are uppercased.
                        String[] args = {
                            searchStr.toUpperCase() + "*",
                            "* " + searchStr.toUpperCase() + "*",
                            searchStr.toUpperCase() + "*"
                        };
                        result = mContent.query(Contacts.ContactMethods.CONTENT_URI, 
                                                EMAIL_PROJECTION,
                                                buffer == null ? null : buffer.toString(),
                                                args, 
                                                Contacts.ContactMethods.NAME + " ASC");    
                    } else {
                        result = 
                            SyncHandlerHelperEclair.getRawContactsCursorFromSearchString(mContent, searchStr);
                    }
                }
            }
            return result;
        }


    }
    
    /**
     * Request code of the field chosen by the last GAL button press, one of the three GAL codes;
     * it is 0 until a button is pressed.
     */
    private int mGalSelectedField = 0;
    
    /**
     * Creates the two custom views by tag name and hands every other tag to the base factory,
     * which is the activity itself; when that returns null, the inflater falls back to its normal
     * view creation.
     */
    private class MessageEditLayoutFactory implements LayoutInflater.Factory
    {
        private LayoutInflater.Factory mBaseFactory = null;
        
        public MessageEditLayoutFactory(LayoutInflater.Factory base)
        {
            mBaseFactory = base;
        }
        
        public View onCreateView(String name, Context context, AttributeSet attrs)
        {
            View result = null;
            if (name.equals("RSMessageEditWebView"))
            {
                result = new RSMessageEditWebView(context, attrs);
            }
            else if (name.equals("RSEditScrollView"))
            {
                result = new RSEditScrollView(context, attrs);
            }
            else
            {
                result = mBaseFactory.onCreateView(name, context, attrs);
            }
            
            return result;
        }
    }
    
    /**
     * Scroll view that shares touches with the original-message web view. A down event to the
     * right of and below the web view's on-screen top-left corner is also passed to the web view,
     * which sets mIsFirstTouchInHtmlView. Later events keep flowing to the web view while that
     * flag holds and the touch stays in that region; leaving the region clears the flag and sends
     * the web view a cancel copy. The scroll view processes every event itself as well.
     */
    private class RSEditScrollView extends ScrollView
    {
        private View mHtmlView = null;
        
        private int[] mHtmlViewLocation = new int[2];
        
        public RSEditScrollView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }
        
        @Override
        public boolean onTouchEvent (MotionEvent ev)
        {
            // The web view is looked up on the first touch and cached; it stays null, and no
            // forwarding happens, if the layout has no such view.
            if (mHtmlView == null)
            {
                mHtmlView = findViewById(R.id.original_body_html);
            }
            
            if (mHtmlView != null && mHtmlView.getVisibility() == View.VISIBLE)
            {
                mHtmlView.getLocationOnScreen(mHtmlViewLocation);
                if (ev.getAction() == MotionEvent.ACTION_DOWN)
                {
                    if ((mHtmlViewLocation[0] < ev.getRawX()) && (mHtmlViewLocation[1] < ev.getRawY()))
                    {
                        mHtmlView.onTouchEvent(ev);
                    }
                    else
                    {
                        // We only pass thru the down event to the webview if the user first
                        // pressed the down event on the webview. This maintains the expected
                        // interaction.
                        mIsFirstTouchInHtmlView = false;                        
                    }
                }
                else
                {
                    if (mIsFirstTouchInHtmlView)
                    {
                        if ((mHtmlViewLocation[0] < ev.getRawX()) && (mHtmlViewLocation[1] < ev.getRawY()))
                        {
                            mHtmlView.onTouchEvent(ev);
                        }
                        else 
                        {
                            // Set to false so we don't continue to forward events to the web view
                            mIsFirstTouchInHtmlView = false;
                            
                            // User has dragged out of the webview. We need to send a cancel event to the
                            // webview.
                            MotionEvent cancelEvent = MotionEvent.obtain(ev);
                            // obtain makes a copy, so ev itself stays unchanged for the scroll
                            // view's own handling below.
                            cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                            mHtmlView.onTouchEvent(cancelEvent);
                        }
                    }
                }                
            }
            
            return super.onTouchEvent(ev);
        }
    }
    
    /**
     * Shared by the scroll view and the web view. The web view sets it on a down event and clears
     * it on an up event, and the scroll view clears it when a touch starts or moves outside the
     * web view's region. It is static, so every instance shares it.
     */
    private static boolean mIsFirstTouchInHtmlView = false;
    
    /**
     * Web view that records touch state in mIsFirstTouchInHtmlView; a cancel received while the
     * flag is still set is rewritten as a move before the normal handling.
     */
    @SuppressWarnings("unused")
    private static class RSMessageEditWebView extends WebView
    {
        public RSMessageEditWebView(Context context, AttributeSet attrs)
        {
            super(context, attrs);            
        }
        
        @Override
        public boolean onTouchEvent (MotionEvent ev)
        {
            int actionMasked = ev.getAction();
            if (actionMasked == MotionEvent.ACTION_DOWN)
            {
                mIsFirstTouchInHtmlView = true;
            }
            else if (actionMasked == MotionEvent.ACTION_UP)
            {
                mIsFirstTouchInHtmlView = false;
            }
            
            // If the user drags the parent scroll viewport up then a ACTION_CANCEL will be sent to this
            // view so that we can continue to scroll the parent scroll view.
            if (actionMasked == MotionEvent.ACTION_CANCEL && mIsFirstTouchInHtmlView)
            {
                // Mutating this event into an ACTION_MOVE will allow the scroller to continue to scroll
                ev.setAction(MotionEvent.ACTION_MOVE);
            }
            
            return super.onTouchEvent(ev);
        }
    }
    
    /**
     * This Rfc822Tokenizer check to see if MultiAutoCompleteTextView content is an email address, before it tries to 
     * split it. This fixes problems with the tokenizer breaking on email addresses with names that contain '<' in the
     * email address.
     */
    public static class OurTokenizer extends Rfc822Tokenizer 
    {
        @Override
        public CharSequence terminateToken(CharSequence text) 
        {
            String textStr = text.toString();
            // first do a minimum check ro see if it looks remotely like an email address
            int atSignIndex = textStr.lastIndexOf('@');
            if (atSignIndex > -1) {
                // That looks good, let's check further ....
                int leftBracIndex = textStr.lastIndexOf('<', atSignIndex);
                int rightBracIndex = textStr.indexOf('>', atSignIndex);
                
                // if there is a proper left AND righ bracket and they are in the correct
                // locations (aka: @ sign is inside of the brackets), then let's progress.
                if (leftBracIndex > -1 && rightBracIndex > -1 && rightBracIndex > atSignIndex && leftBracIndex < atSignIndex) {
                    // Find the space before the <
                    int spaceIndex = textStr.lastIndexOf(' ', leftBracIndex);
                    
                    if (spaceIndex > -1) {
                        // Check to see if the name and address are the same
                        String name   = textStr.substring(0, spaceIndex);
                        String address = textStr.substring(leftBracIndex + 1, rightBracIndex);
                        if (name.equalsIgnoreCase(address)) {
                            name = null; // Use the address alone,  don't use the name.
                        }
                        Rfc822Token tmpToken = new Rfc822Token(name, address, null);
                        // Reuse the value of textStr so we don't have to chance anything below (other the the 
                        // assumption that we get back a proper input.
                        textStr = tmpToken.toString();
                    }
                }
            }
            return(super.terminateToken(textStr));
        }

    }
}
