/*
 * Holds one email as a set of nullable fields plus an int bit set of status flags, and passes it
 * between Android components as a Parcelable. Every field is written and read in one fixed order,
 * and the attachment list is embedded through the attachment class's own Parcelable code. Flags
 * change only through bitwise helpers, so several states, such as follow-up and send type, share
 * one int. Static helpers parse address text: splitEmailList turns a comma or semicolon separated
 * list into EmailAddress entries. ExtractRawEmailAddr and ExtractDisplayNameFromEmailAddr pull the
 * bare address or the quoted name out of one entry.
 */
package com.quanetro.stargate;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EASEmail implements Parcelable
{

	/**
	 * Each flag below is its own single bit, apart from the two masks and FLAGS_SEND_AS_NORMAL, so
	 * any mix can be ORed into mFlags without clashing; a new flag needs a bit not already used
	 * here, such as 0x00400000.
	 */
	public static final int FLAGS_READ_SERVER = 			0x00000001;
	public static final int FLAGS_DELETED =					0x00000002;
	public static final int FLAGS_TRUNCATED =				0x00000004;
	public static final int FLAGS_HAS_ATTACHMENTS = 		0x00000008;
	public static final int FLAGS_DOWNLOAD_REMAINDER = 		0x00000020;
	public static final int FLAGS_READ_LOCAL =				0x00000040;
	public static final int FLAGS_SENDING_DELETE = 			0x00000080;
	public static final int FLAGS_SENDING_READ_UNREAD = 	0x00000100;
	public static final int FLAGS_SENDING_DOWNLOAD_REMAINDER = 	0x00020000;
	public static final int FLAGS_SENDING_FOLLOW_UP =		0x00040000;
	public static final int FLAGS_REPLYED =					0x00080000;
	public static final int FLAGS_FORWARDED =				0x00100000;
	public static final int FLAGS_INVITE =					0x00200000;
	public static final int FLAGS_FOLLOWUP_COMPLETE =		0x00008000;
	public static final int FLAGS_HAS_FOLLOWUP =			0x00004000;
	public static final int FLAGS_FOLLOWUP_DIRTY =			0x00010000;
	/**
	 * hasFlag with this mask is true only when both follow-up bits are set; to test for either
	 * one, compare getFlags() & FLAGS_FOLLOWUP_MASK with zero.
	 */
	public static final int FLAGS_FOLLOWUP_MASK =			(FLAGS_FOLLOWUP_COMPLETE | FLAGS_HAS_FOLLOWUP);
	
	public static final int FLAGS_ORIGINAL_IS_HTML = 		0x00000010; 
	public static final int FLAGS_BODY_TYPE_HTML = 			0x00000200; 
	
	/**
	 * This value is zero, so hasFlag(FLAGS_SEND_AS_NORMAL) is true for any flags; a normal send
	 * shows instead as (getFlags() & FLAGS_SEND_TYPE_MASK) == 0.
	 */
	public static final int FLAGS_SEND_AS_NORMAL =			0x00000000;
	public static final int FLAGS_SEND_AS_REPLY	=			0x00001000;
	public static final int FLAGS_SEND_AS_FORWARD =			0x00002000;
	/**
	 * Calling removeFlag with this mask before addFlag of reply or forward leaves exactly one
	 * send-type bit set.
	 */
	public static final int FLAGS_SEND_TYPE_MASK =			(FLAGS_SEND_AS_FORWARD | FLAGS_SEND_AS_REPLY);
	
	public static final int FLAGS_SEND_STATE_SUCCESS =		0x00000400; 
	public static final int FLAGS_SEND_STATE_FAILURE =		0x00000800; 

	/**
	 * mImportance starts at IMPORTANCE_NORMAL, and setImportance stores any int without checking
	 * it against these three values.
	 */
	public static final int IMPORTANCE_LOW =				0;
	public static final int IMPORTANCE_NORMAL =				1;
	public static final int IMPORTANCE_HIGH =				2;

	
	/**
	 * Android uses this creator to rebuild emails from a Parcel: createFromParcel goes through the
	 * private constructor into readFromParcel, and EASEmailAttachment supplies its own CREATOR for
	 * the embedded list.
	 */
	public static final Parcelable.Creator<EASEmail> CREATOR = new Parcelable.Creator<EASEmail>() {
		public EASEmail createFromParcel(Parcel in) {
			return new EASEmail(in);
		}

		public EASEmail[] newArray(int size) {
			return new EASEmail[size];
		}
	};
	
	
	private int				mLocalId = -1;
	private int				mParentLocalId = -1;
	private String			mExchangeId = null;
	private String			mFromAddr = null;
	private String			mSubject = null;
	private String			mToAddr = null;
	private String			mCcAddr = null;
	private String			mBccAddr = null;
	private Date			mDate = null;						// mDate represents the mail "DateReceived" field, which is appears in the regular Inbox mail list as the Date value
	private Date			mFollowUpCompleteDate = null;		// mFollowUpCompleteDate represents the follow up complete date
	private String			mThreadTopic = null;
	private String			mMessageBody = null;
	private String			mFollowUpType = null;
	private int				mImportance = IMPORTANCE_NORMAL;
	private int				mFlags = 0;
	private int				mMeetingRequestStatus = 0;
	private Date			mMeetingRequestStartTime = null;
	private Date			mMeetingRequestEndTime = null;
	private int				mMeetingRequestSensitivity = 0;
	/**
	 * Unlike the other text fields, the location starts as an empty string, not null.
	 */
	private String			mMeetingRequestLocation = "";
	private String			mMeetingRequestGlobalObjId = null;
	private int				mMeetingRequestVisibility = 0;
	private String			mMeetingRequestTimeZone = null;
	private String			mMeetingRequestDuration = null;
	private int				mMeetingRequestAllDay = 0;
	private String			mMeetingRequestRRule = null;
	
	private int mFolderRowId = 0; // The local DB row for the folder that this email is located in
	
	// For folder/message edits, we save the new location here 
	private int mNewFolderRowId = 0;
	
	private ArrayList<EASEmailAttachment> mAttachmentList = null; // Will be null if the email has no attachements
	

	
	
	/**
	 * Assigns the same starting values the field declarations already give: ids of -1, null text
	 * and dates, an empty location and no flags.
	 */
	public EASEmail()
	{
		// We set some values so we can test them below
		mLocalId = -1;
		mParentLocalId = -1;
		mFromAddr = null;
		mSubject = null;
		mToAddr = null;
		mCcAddr = null;
		mDate = null;
		mFollowUpCompleteDate = null;
		mThreadTopic = null;
		mFollowUpType = null;
		mMeetingRequestStartTime = null;
		mMeetingRequestEndTime = null;
		mMeetingRequestLocation = "";
		mMeetingRequestGlobalObjId = null;
		mMeetingRequestTimeZone = null;
		mMeetingRequestDuration = null;
		mMeetingRequestRRule = null;
	}
	
	
	/**
	 * Called only from CREATOR; every field is filled from the parcel.
	 */
	private EASEmail(Parcel in) {
		readFromParcel(in);
	}
	

	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel out, int flags) {

		// Fields go out in a fixed order that readFromParcel must mirror exactly, including the
		// attachment list between the global object id and visibility; adding, removing or moving
		// a field on one side only shifts every later read. The flags argument is not used.
		out.writeInt(mLocalId);
		out.writeInt(mParentLocalId);
		out.writeString(mExchangeId);
		out.writeString(mFromAddr);
		out.writeString(mSubject);
		out.writeString(mToAddr);
		out.writeString(mCcAddr);
		out.writeString(mBccAddr);
		// Each Date is written as a serializable value, so any of the four Date fields may be
		// null when parceling.
		out.writeSerializable(mDate);
		out.writeSerializable(mFollowUpCompleteDate);
		out.writeString(mThreadTopic);
		out.writeString(mMessageBody);
		out.writeString(mFollowUpType);
		out.writeInt(mImportance);
		out.writeInt(mFlags);
		out.writeInt(mMeetingRequestStatus);
		out.writeSerializable(mMeetingRequestStartTime);
		out.writeSerializable(mMeetingRequestEndTime);
		out.writeString(mMeetingRequestLocation);
		out.writeInt(mMeetingRequestSensitivity);
		out.writeString(mMeetingRequestGlobalObjId);
		// writeTypedList writes a count and then each attachment through
		// EASEmailAttachment.writeToParcel, and it accepts a null list.
		out.writeTypedList(mAttachmentList);
		out.writeInt(mMeetingRequestVisibility);
		out.writeString(mMeetingRequestTimeZone);
		out.writeString(mMeetingRequestDuration);
		out.writeInt(mMeetingRequestAllDay);
		out.writeString(mMeetingRequestRRule);
		out.writeInt(mFolderRowId);
		out.writeInt(mNewFolderRowId);
	}


	/**
	 * Public, so an existing object can be refilled; every field is overwritten in the order
	 * writeToParcel used, and a parcel written in any other order shifts each value after the
	 * first mismatch.
	 */
	public void readFromParcel(Parcel in) {

		mLocalId = in.readInt();
		mParentLocalId = in.readInt();
		mExchangeId = in.readString();
		mFromAddr = in.readString();
		mSubject = in.readString();
		mToAddr = in.readString();
		mCcAddr = in.readString();
		mBccAddr = in.readString();
		// Dates travel as serializable values, so each one read back is a new Date object, or
		// null.
		mDate = (Date) in.readSerializable();
		mFollowUpCompleteDate = (Date) in.readSerializable();
		mThreadTopic = in.readString();
		mMessageBody = in.readString();
		mFollowUpType = in.readString();
		mImportance = in.readInt();
		mFlags = in.readInt();
		mMeetingRequestStatus = in.readInt();
		mMeetingRequestStartTime = (Date) in.readSerializable();
		mMeetingRequestEndTime = (Date) in.readSerializable();
		mMeetingRequestLocation = in.readString();
		mMeetingRequestSensitivity = in.readInt();
		mMeetingRequestGlobalObjId = in.readString();
		
		// A new list is created before readTypedList fills it, so mAttachmentList is never null
		// after reading; an email written with no attachment list comes back with an empty one.
		mAttachmentList = new ArrayList<EASEmailAttachment>();
		in.readTypedList(mAttachmentList, EASEmailAttachment.CREATOR);
		
		mMeetingRequestVisibility = in.readInt();
		mMeetingRequestTimeZone = in.readString();
		mMeetingRequestDuration = in.readString();
		mMeetingRequestAllDay = in.readInt(); 
		mMeetingRequestRRule = in.readString();
		mFolderRowId = in.readInt();
		mNewFolderRowId = in.readInt();
	}

	/**
	 * ORs the bits in, so a multi-bit value such as FLAGS_FOLLOWUP_MASK sets all of them, and bits
	 * already set stay set.
	 */
	public void addFlag(int flag)
	{
		mFlags |= flag;
	}
	
	
	public void removeFlag(int flag)
	{
		// Clears every bit of flag and keeps the rest; for example, mFlags 0x00001041 with
		// FLAGS_SEND_TYPE_MASK (0x3000) becomes 0x00000041.
		mFlags &= (~flag);
	}


	public boolean hasFlag(int flag)
	{
		// True only when every bit of flag is set; a flag of 0 always gives true.
		return (mFlags & flag) == flag;
	}


	public int getFlags() {
		return mFlags;
	}

	
	public void setFlags(int flags) {
		// Replaces the whole bit set, dropping any flags set earlier.
		mFlags = flags;
	}

	
	public int getMeetingRequestVisibility() {
		return mMeetingRequestVisibility;
	}

	
	public void setMeetingRequestVisbility(int value) {
		this.mMeetingRequestVisibility = value;
	}
	

	public String getMeetingRequestTimeZone() {
		return mMeetingRequestTimeZone;
	}

	
	public void setMeetingRequestTimeZone(String value) {
		this.mMeetingRequestTimeZone = value;
	}

	
	public String getMeetingRequestDuration() {
		return mMeetingRequestDuration;
	}
	

	public void setMeetingRequestDuration(String value) {
		this.mMeetingRequestDuration = value;
	}

	
	public int getMeetingRequestAllDay() {
		return mMeetingRequestAllDay;
	}
	

	public void setMeetingRequestAllDay(int value) {
		this.mMeetingRequestAllDay = value;
	}


	public String getMeetingRequestRRule() {
		return mMeetingRequestRRule;
	}
	
	
	public void setMeetingRequestRRule(String value) {
		this.mMeetingRequestRRule = value;
	}
	

	public int getMeetingRequestStatus() {
		return mMeetingRequestStatus;
	}


	public void setMeetingRequestStatus(int status) {
		this.mMeetingRequestStatus = status;
	}


	public Date getMeetingRequestStartTime() {
		return mMeetingRequestStartTime;
	}


	public void setMeetingRequestStartTime(Date startTime) {
		this.mMeetingRequestStartTime = startTime;
	}


	public Date getMeetingRequestEndTime() {
		return mMeetingRequestEndTime;
	}


	public void setMeetingRequestEndTime(Date endTime) {
		this.mMeetingRequestEndTime = endTime;
	}

	
	public String getMeetingRequestLocation() {
		return mMeetingRequestLocation;
	}


	public void setMeetingRequestLocation(String location) {
		this.mMeetingRequestLocation = location;
	}


	public String getMeetingRequestGlobalObjId() {
		return mMeetingRequestGlobalObjId;
	}


	public void setMeetingRequestGlobalObjId(String globalObjId) {
		this.mMeetingRequestGlobalObjId = globalObjId;
	}


	public int getMeetingRequestSensitivity() {
		return mMeetingRequestSensitivity;
	}


	public void setMeetingRequestSensitivity(int sensitivity) {
		this.mMeetingRequestSensitivity = sensitivity;
	}


	public int getLocalId() {
		return mLocalId;
	}


	public void setLocalId(int localId) {
		this.mLocalId = localId;
	}


	public int getParentLocalId() {
		return mParentLocalId;
	}

	
	public void setParentLocalId(int localId) {
		this.mParentLocalId = localId;
	}

	
	public String getExchangeId() {
		return mExchangeId;
	}


	public void setExchangeId(String exchangeId) {
		this.mExchangeId = exchangeId;
	}


	public String getFromAddr() {
		return mFromAddr;
	}


	public void setFromAddr(String fromAddr) {
		this.mFromAddr = fromAddr;
	}


	public String getSubject() {
		return mSubject;
	}


	public void setSubject(String subject) {
		this.mSubject = subject;
	}


	public String getToAddr() {
		return mToAddr;
	}


	public void setToAddr(String toAddr) {
		this.mToAddr = toAddr;
	}


	public String getCcAddr() {
		return mCcAddr;
	}


	public void setCcAddr(String ccAddr) {
		this.mCcAddr = ccAddr;
	}


	public String getBccAddr() {
		return mBccAddr;
	}


	public void setBccAddr(String bccAddr) {
		this.mBccAddr = bccAddr;
	}


	public Date getDate() {
		return mDate;
	}


	public void setDate(Date dateRecieved) {
		this.mDate = dateRecieved;
	}


	public String getThreadTopic() {
		return mThreadTopic;
	}


	public void setThreadTopic(String threadTopic) {
		this.mThreadTopic = threadTopic;
	}


	public String getMessageBody() {
		return mMessageBody;
	}


	public void setMessageBody(String messageBody) {
		this.mMessageBody = messageBody;
	}


	public String getFollowUpType() {
		return mFollowUpType;
	}


	public void setFollowUpType(String followUpType) {
		this.mFollowUpType = followUpType;
	}


	public Date getFollowUpCompleteDate() {
		return mFollowUpCompleteDate;
	}


	public void setFollowUpCompleteDate(Date dateComplete) {
		this.mFollowUpCompleteDate = dateComplete;
	}

	
	public int getImportance() {
		return mImportance;
	}
	

	public void setImportance(int mImportance) {
		this.mImportance = mImportance;
	}
	

	/**
	 * Returns the stored list itself, so changes made through it alter this email; it can be null
	 * unless the object was read from a parcel.
	 */
	public ArrayList<EASEmailAttachment> getAttachmentList() {
		return mAttachmentList;
	}
	

	/**
	 * Keeps the caller's list by reference, so later changes to that list show up here and in
	 * writeToParcel.
	 */
	public void setAttachmentList(ArrayList<EASEmailAttachment> attachmentList) {
		this.mAttachmentList = attachmentList;
	}


	public int getParentFolderRow()
	{
		return mFolderRowId;
	}
	
	
	public void setParentFolderRow(int inFolderRow)
	{
		mFolderRowId = inFolderRow;
	}
	
	
	public int getNewParentFolderRow()
	{
		return mNewFolderRowId;
	}
	
	public void setNewParentFolderRow(int inFolderRow)
	{
		mNewFolderRowId = inFolderRow;
	}
	
	
	public static String ExtractDisplayNameFromEmailAddr(String email)
	{
		String displayName = null;
		
		if(email != null)
		{
			// Strip off the display name, if available
			int quotePos = email.indexOf('"');

			// Skip over slash quotes
			while (quotePos > 0 && email.charAt(quotePos - 1) == '\\')
			{
				// When indexOf finds nothing it returns -1, which ends the loop and leaves
				// quotePos negative, so the whole input is returned; a quote at index 0 has no
				// preceding character, hence the quotePos > 0 test.
				quotePos = email.indexOf('"', quotePos + 1);
			}
			
			if (quotePos >= 0)
			{
				int secondQuotePos = email.indexOf('"', quotePos + 1);
				
				// Skip over slash quotes
				while (secondQuotePos > 0 && email.charAt(secondQuotePos - 1) == '\\')
				{
					secondQuotePos = email.indexOf('"', secondQuotePos + 1);
				}
		
				// secondQuotePos comes from a search after quotePos, so it is either -1 or larger;
				// an unmatched opening quote falls back to the whole input, quote included.
				if(secondQuotePos > 0 && secondQuotePos > quotePos)
					displayName = email.substring(quotePos + 1, secondQuotePos);
				else
					displayName = email;
			}
			else
			{
				displayName = email;
			}
		}
		
		return displayName;
	}
	
	
	public static String ExtractRawEmailAddr(String email)
	{
		// Falls back to the input when no address can be parsed
		String extractedEmail = email;
		
		List<EmailAddress> listOfEmails = splitEmailList(email, false);
		
		if(listOfEmails != null && listOfEmails.size() > 0)
		{
			extractedEmail = listOfEmails.get(0).emailAddress;
			
			// Strip off the angle brackets if available
			if(extractedEmail != null && extractedEmail.charAt(0) == '<' && extractedEmail.charAt(extractedEmail.length() - 1) == '>')
			{
				extractedEmail = extractedEmail.substring(1, extractedEmail.length() - 1);
			}
			
		}
		
		return extractedEmail;
	}
	
	
	/**
	 * Scans the trimmed text one character at a time, tracking whether it is inside a quoted name
	 * or an angle-bracketed address, and closes an entry at each comma or semicolon outside both,
	 * or at the final character. After each entry the text is cut to what follows and the scan
	 * restarts at 0, so all positions are relative to the current remainder. Parsing is all or
	 * nothing, and null input returns null rather than an empty list.
	 */
	public static List<EmailAddress> splitEmailList(String emails, boolean detectDisplayName)
	{
		List<EmailAddress> emailList = new ArrayList<EmailAddress>(1);
		
		// Cleared on any error; the loop condition tests it, so scanning stops at the next step.
		boolean validParsing = true;
		
		boolean inQuotes = false;
		boolean inAngleBracket = false;
		boolean fullEmailFound = false;
		
		// Start and end indexes stay -1 until set, and each end is exclusive; the address range
		// includes its < and >, and the name range includes its quotes.
		int emailAddressStartPos = -1;
		int emailAddressEndPos = -1;
		
		int displayNameStartPos = -1;
		int displayNameEndPos = -1;
		
		
		if(emails != null)
		{
			emails = emails.trim();
			
			for(int pos = 0; validParsing && pos < emails.length(); ++pos)
			{
				char currChar = emails.charAt(pos);
				
				if(currChar == '\\')
				{
					// Slash is only allowed inside quotes
					if(inQuotes)
						++pos; // Skip the next character because it is escaped
					else
					{
						validParsing = false;
						break;
					}
				}
				else if(inQuotes && currChar == '"')
				{
					// The closing quote is counted in the name range, so the extracted name keeps
					// both quotes.
					inQuotes = false;
					displayNameEndPos = pos + 1;
				}
				else if(currChar == '"')
				{
					inQuotes = true;
					displayNameStartPos = pos;
				}
				else 
				{
					
					if(!inQuotes)
					{
						// Once we get an angle bracket, we can safely assume the display name has ended
						if(inAngleBracket && currChar == '>')
						{
							emailAddressEndPos = pos + 1;
							inAngleBracket = false;
						}
						else if (currChar == '<')
						{
							// With detectDisplayName, an unquoted name runs up to the '<', so its
							// end is set here; a quoted name has already ended at its closing
							// quote and is left alone.
							if(displayNameEndPos == -1 && displayNameStartPos != -1 && pos > 0)
							{
								displayNameEndPos = pos;
							}
							
							emailAddressStartPos = pos;
							inAngleBracket = true;
							
							// continue keeps the '<' from being treated as the final character
							// below; a trailing '<' leaves inAngleBracket set and fails the final
							// check.
							continue;
						} 
						
						
					}
					
					if( !inQuotes && !inAngleBracket)
					{
						// In strict mode every character outside quotes and brackets counts as
						// address text; with detectDisplayName, text counts toward the address
						// only after a closing '>', and before that it starts an unquoted name.
						if (!detectDisplayName || emailAddressEndPos > 0)
						{
							// The final character also closes an entry, which is why a trailing
							// separator is optional; with detectDisplayName, an entry without
							// <...> never gets here, and the whole list comes back empty.
							if (currChar == ';' || currChar == ',' || pos == emails.length() - 1)
							{
								// Trailing semicol is optional
								
								fullEmailFound = true;
								
								if(emailAddressEndPos == -1)
								{
									emailAddressEndPos = pos;
									if(currChar != ';' && currChar != ',')
										emailAddressEndPos += 1;
								}
							}
							else if (emailAddressStartPos == -1 && !Character.isWhitespace(currChar))
							{
								emailAddressStartPos = pos;
							}
						}
						else if (detectDisplayName && (displayNameStartPos == -1 ) )
						{
							displayNameStartPos = pos;
						}
					}
					
					if(fullEmailFound)
					{
						String displayName = null;
						
						// Reached when no address start was recorded, as in "X"; in strict mode;
						// the start then defaults to 0 below, so that entry's address is "X" with
						// its quotes and it has no name.
						if(emailAddressStartPos == -1)
						{
							// Display name without email
							
							if(emailAddressEndPos == -1)
							{
								emailAddressEndPos = emails.length();
								
								for(; pos < emails.length(); ++pos)
								{
									// Slurp up the rest of a display name without quotes
									if(Character.isWhitespace(currChar) || emails.charAt(pos) == ';' || emails.charAt(pos) == ',')
									{
										emailAddressEndPos = pos;
										break;
									}
								}
							}
							
						}
						else if(displayNameEndPos > displayNameStartPos && displayNameStartPos != -1)
						{
							// Check for valid display name
							displayName = emails.substring(displayNameStartPos, displayNameEndPos).trim();
							
							// A display name of a single character is invalid
							if (displayName.length() <= 1)
							{
								validParsing = false;
							}
							
							if(detectDisplayName)
							{
								// Attempt to add the quotes, if they're not there.  This can handle these cases:
								//  "Bill Clinton
								//  XYZ"
								//  XYZ
								if(displayName.charAt(0) != '"') 
									displayName = '"' + displayName;
								
								if(displayName.charAt(displayName.length()-1) != '"') 
									displayName = displayName + '"';
							}
							else
							{
								if(displayName.charAt(0) != '"') 
								{
									validParsing = false;
								}
								
								if(displayName.charAt(displayName.length()-1) != '"') 
								{
									validParsing = false;
								}
							}
							
							// Can't have a quote in the string at this point, it must be escaped:
							for(int i = 1; validParsing && i < displayName.length() - 1; ++i)
							{
								currChar = displayName.charAt(i);
								if(currChar == '\\')
								{
									++i;
								}
								else if(currChar == '"')
								{
									validParsing = false;
								}
							}
							
							if(emailAddressStartPos == -1 || emailAddressEndPos < 1 || emails.charAt(emailAddressStartPos) != '<' || emails.charAt(emailAddressEndPos - 1) != '>' )
							{
								// We can't have any of the display name characters outside the quotes at this point
								validParsing = false;
							}
							
						}
						
						if(emailAddressStartPos == -1)
							emailAddressStartPos = 0;
						
						// The address keeps its angle brackets; an empty range, as for a lone
						// separator, adds nothing but does not fail the parse.
						if(validParsing && emailAddressStartPos < emailAddressEndPos)
						{
							EmailAddress emailAddress = new EmailAddress();
							
							emailAddress.displayName = displayName;
							emailAddress.emailAddress = emails.substring(emailAddressStartPos, emailAddressEndPos).trim();
							
							emailList.add(emailAddress);
						}
						
						
						
						// Reset things and continue on
						if(pos < emails.length() - 1)
						{
							// Setting pos to -1 makes the loop's ++pos restart at 0 on the trimmed
							// remainder, so spaces after the separator are dropped; at the final
							// character the text is left as it is and the loop ends.
							emails = emails.substring(pos + 1).trim();
							pos = -1;
						}
						
						emailAddressStartPos = -1;
						emailAddressEndPos = -1;
						
						displayNameStartPos = -1;
						displayNameEndPos = -1;
						
						inQuotes = false;
						inAngleBracket = false;
						fullEmailFound = false;
					}
				}
			}
		
			// Anything left open at the end, such as an unclosed quote or bracket or a name never
			// followed by an address, fails the whole parse.
			if(inQuotes || inAngleBracket || (emailAddressStartPos == -1 && emailAddressEndPos >= 0) || displayNameStartPos != -1 || displayNameEndPos != -1)
			{
				validParsing = false;
			}
	
			// Entries that were already accepted are discarded too, so callers get either every
			// entry or an empty list.
			if(!validParsing)
				emailList.clear();
			
			return emailList;
		}
		
		return null;			
	}

	

	/**
	 * One parsed entry: displayName is null when the entry has none and otherwise keeps its
	 * surrounding quotes, and emailAddress keeps its angle brackets when it had them.
	 */
	public static class EmailAddress
	{
	
		public String displayName = null;
		public String emailAddress = null;
		
	}
	
}
