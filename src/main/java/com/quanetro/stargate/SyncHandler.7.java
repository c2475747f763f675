/*
 * Builds outgoing mail as RFC822/MIME bytes and builds WBXML request bodies for the move and task
 * sync commands. For a message, BuildMessageHeaderAsRFC822 must write first and
 * BuildMessageBodyAsRFC822 second, into the same OutputStream and with the same boundary string
 * from BuildRFC822MultiPartBounday. The header opens the multipart structure that the body's
 * attachment parts and closing boundary finish. Attachment failures do not throw; they set
 * mStopSync and mErrorDescription for the caller to inspect. Calls into mEmailMgr and mSyncEngine
 * are synchronized on those objects, and the command builders read folder cursors through mCr and
 * attach the encoded bytes to an HttpPost.
 */
package com.quanetro.stargate;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

public class SyncHandler extends Handler {
	
	/**
	 * Serves both as the lock around string lookups and as the source of the localized reply
	 * header prefix.
	 */
	private SyncEngine mSyncEngine				= null;
	/**
	 * Shared with other threads: every call except getAttachmentDataChunk is made inside a
	 * synchronized block on this object.
	 */
	private EASEmailManager mEmailMgr			= null;
    /**
     * Set when an attachment cannot be read; the folder and item loops in BuildMoveMessageCommand
     * stop as soon as it is true.
     */
    private boolean mStopSync					= false;	// should stop current sync operation
	private SharedPreferences mPrefs			= null;
    private ContentResolver mCr					= null;
	/**
	 * In the code shown, only the branch for a missing attachment path assigns this.
	 */
	private int mError							= 0;		// contains error code
    private String mErrorDescription			= null;		// contains error description text
	
	/**
	 * Creates the body of the message to send in RFC822 format into 
	 * data stream
	 * 
	 * @param data the data stream
	 * @param message the email message contents
	 * @param hasAttachment is true if the message has at least one attachment
	 * @param rfc822MultiPartBoundary the MIME boundary string between the message parts
	 */
	private void BuildMessageBodyAsRFC822(OutputStream data, EASEmail message, boolean hasAttachment, String rfc822MultiPartBoundary)
			throws IOException {
		// set UTF-8 encoded message body
		String body = UpConvertToHtml(message);
		// The body goes out as UTF-8, matching the charset="Utf-8" property the header builder
		// declares.
		data.write(body.getBytes("UTF-8"));
		// Ends the body; the next attachment boundary adds its own blank lines before the dashes.
		data.write(((String)"\r\n").getBytes("US-ASCII"));
		
		// if the message has attachments
		if (hasAttachment) {
			// get attachment list
			ArrayList<EASEmailAttachment> attachments = message.getAttachmentList();
			// When hasAttachment is true but the list is null or empty, the meeting branch below
			// supplies the extra part instead.
			if (attachments != null && attachments.size() > 0) {
				
				// enumerate attachments
				for (int i = 0; i < attachments.size(); i++) {
					// iterate through attachments
					EASEmailAttachment attachment = attachments.get(i);
					// build attachment header
					BuildMessageAttachmentHeaderAsRFC822(data, attachment, rfc822MultiPartBoundary);
					
					// Scoped to one attachment: a nonzero value ends the chunk loop for this file
					// only, and the for loop still moves on to the next attachment.
					int err = 0;
					// get attachment path from email manager
					String attachPath;
					// The path is resolved by the message's local id plus the attachment's local
					// id.
					synchronized (mEmailMgr) {
						attachPath = mEmailMgr.getAttachmentPath(message.getLocalId(), attachment.mLocalId);
					}
					// With no path, the part header already written is followed by no data at all.
					if (attachPath != null) {
						// load attachment data
						File tempAttach = new File(attachPath);
						byte[] fileData = null;
						byte[] tempByteArray = null;
						// allocate the read cache
						fileData = new byte[93024];
						// Example: a file of 200000 bytes is read as 93024, 93024 and then 13952
						// bytes, the last after the buffer is reallocated.
						long fileSize = tempAttach.length();	// get attachment size
						int tempOffset = 0;						// current offset
						int tempRead = 0;						// contains the actual number of bytes read
						// read memory chunk
						while (err == 0 && tempOffset < fileSize) {
							// Reset so a throwing read leaves tempRead at 0 and the offset does
							// not advance.
							tempRead = 0;
							// The final, shorter chunk gets a buffer of exactly the remaining
							// size, because the whole buffer is handed to the encoder.
							if (tempOffset + fileData.length > fileSize) {
								fileData = null;
								// calculate the real remaining size (less then cached size)
								fileData = new byte[(int)(fileSize-tempOffset)];
							} 
							// clear current cache for reuse
							Arrays.fill(fileData, 0, fileData.length, (byte)0);
							// get the chunk of data
							try {
								// The read fills fileData from tempOffset and returns the count;
								// this call is not synchronized on mEmailMgr.
								tempRead = mEmailMgr.getAttachmentDataChunk(attachPath, tempOffset, fileData.length, fileData);
							} catch (FileNotFoundException fnf) {
								// failed to get the attachment data chunk
								mStopSync = true;
								// Each exception type maps to its own code, which is embedded in
								// mErrorDescription along with the offset that failed.
								err = -1021;
								mErrorDescription = new StringBuilder()
						        	.append("BuildMessageBodyAsRFC822() - failed to load data chunk (").append(tempOffset).append("): ").append(err).toString();
							} catch (IOException io) {
								// failed to get the attachment data chunk
								mStopSync = true;
								err = -1001;
								mErrorDescription = new StringBuilder()
						        	.append("BuildMessageBodyAsRFC822() - failed to load data chunk (").append(tempOffset).append("): ").append(err).toString();
							} catch (Throwable tw) {
								// failed to get the attachment data chunk
								mStopSync = true;
								err = -1000;
								mErrorDescription = new StringBuilder()
						        	.append("BuildMessageBodyAsRFC822() - failed to load data chunk (").append(tempOffset).append("): ").append(err).toString();
							}
							// advance current offset
							tempOffset += tempRead;
							
							// encode the attachment data into Base64 format
							if (tempRead > 0) {
								// Encodes the whole buffer and writes it directly after the
								// attachment header or the previous chunk.
								tempByteArray = Base64.encodeBase64(fileData, true);
								// append data chunk
								if (tempByteArray != null) {
									data.write(tempByteArray);
								}
							}
							// force memory clear
							System.gc();
						}	// while we have data to load
					} else {
						// failed to get the attachment path
						mStopSync = true;
						// Sync is flagged to stop, but the loop still continues with the remaining
						// attachments.
						mError = err;
						mErrorDescription = new StringBuilder()
				        	.append("BuildMessageBodyAsRFC822() - getAttachmentPath() failed (no path): ").append(err).toString();
					}
				}	// for all attachments
			} else {
				/* a message without attachments in the list is built
				 * either as a meeting response or as a meeting request.
				 */
				if (message.getMeetingRequestStatus() != 0) {
					// build meeting response
					BuildMeetingResponse(data, message, rfc822MultiPartBoundary);
				// build meeting request
				} else if (message.hasFlag(2097152)) {
					// Flag 2097152 selects a meeting request part; if neither condition holds,
					// only the closing boundary follows.
					BuildMeetingRequest(data, message, rfc822MultiPartBoundary);
				}
			}
			// attachments end
			BuildMessageMIMEBoundaryAsRFC822(data, rfc822MultiPartBoundary, true);
			// The closing boundary built just above carries the trailing dashes, so nothing may
			// follow it in the multipart section.
			data.write(((String)"\r\n").getBytes("US-ASCII"));
		}
	}
	
	/**
	 * Whether or not the message flags indicate the message should be sent as HTML.
	 * 
	 * @param message the email message contents
	 * @return TRUE if the message should be sent as HTML. FALSE otherwise.
	 */
	private boolean sendMessageAsHTML(EASEmail message) {
		// meeting requests/responses are never sent as HTML
		if (message.getMeetingRequestStatus() != 0) {
			// A nonzero meeting request status always forces plain text, whatever the other flags
			// are.
			return false;
		}

		// forwarded messages are sent as plain text unless flagged 512 or 16
		if ((message.hasFlag(4096) ||
			 message.hasFlag(8192))
			&& (!message.hasFlag(16) &&
				!message.hasFlag(512))) {
			// Example: flags 4096 alone give plain text, flags 4096 with 16 give HTML, and a
			// message with neither 4096 nor 8192 is always HTML.
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Converts the message body to HTML format, if necessary.
	 * 
	 * @param message the email message contents
	 * @return the converted message body
	 */
	private String UpConvertToHtml(EASEmail message) {

		// The body must not be null, because its length is read on the next line.
		String originalBody = message.getMessageBody();
		StringBuilder htmlBody = new StringBuilder(originalBody.length());
		if (!sendMessageAsHTML(message)) {
			// Plain text is sent with CRLF line ends; no HTML wrapping is added.
			originalBody = originalBody.replace("\n", "\r\n");
		} else {
			// Newlines become <br> first, so the search for the first <br> after the reply header
			// works on the converted text.
			originalBody = originalBody.replace("\n", "<br>");
			// check if this is a sync reply (i.e., it has a parent)
			int parentLocalId = message.getParentLocalId();
			// A parent id of -1 means a new message: the whole body goes into one default-styled
			// span.
			if (parentLocalId == -1) {
				htmlBody.append("<span style=\"font-size:11.0pt; font-family:&quot;Calibri&quot;,&quot;sans-serif&quot;\">");
				htmlBody.append(originalBody);
				htmlBody.append("</span>");
			} else {
	
				htmlBody.append("<span style=\"font-size:11.0pt; font-family:&quot;Calibri&quot;,&quot;sans-serif&quot;; color:#1F497D\">");
				
				String replyHeaderPrefix;
				synchronized (mSyncEngine) {
					// The prefix comes from the localized resources, so matching depends on the
					// body having been written in the same language.
					replyHeaderPrefix = mSyncEngine.getString(R.string.email_reply_header_prefix);
				}
				// Text before the prefix is the user's reply and stays in the coloured span; from
				// the prefix on, the smaller font is used.
				int headerStartPos = originalBody.indexOf(replyHeaderPrefix);
				if (headerStartPos >= 0) {
					htmlBody.append(originalBody.substring(0, headerStartPos));
					htmlBody.append("</span>");
					htmlBody.append("<span style=\"font-size:10.0pt; font-family:&quot;Tahoma&quot;,&quot;sans-serif&quot;\">");
					// where is the first BR tag?
					int brStartPos = originalBody.indexOf("<br>", headerStartPos);
					// Example: for "Hi<br>PREFIX Bob<br>quoted", the text "Hi<br>" stays in the
					// first span and "quoted" goes inside the bordered div; adding 4 skips the
					// "<br>" tag, so "PREFIX Bob" is not copied.
					if (brStartPos >= 0) {
						htmlBody.append("<div style=\"border:none; border-top:solid #B5C4DF 1.0pt; padding:3.0pt 0in 0in 0in\">");
						htmlBody.append(originalBody.substring(brStartPos + 4));
					} else {
						// With no line break after the prefix, the rest of the body, prefix
						// included, is copied unchanged.
						htmlBody.append(originalBody.substring(headerStartPos));
					}
				} else {
					htmlBody.append(originalBody);
				}
				// Closes whichever span is open at this point: the reply span, or the smaller
				// header span.
				htmlBody.append("</span>");

				// Add the parent's message body
				// but only for non-forwarded messages flagged 16
				if (!message.hasFlag(4096) &&
						!message.hasFlag(8192) &&
						message.hasFlag(16)) {
					// The parent body is appended only for replies that carry flag 16 and neither
					// forward flag.
					String parentMessageBody;
					synchronized (mEmailMgr) {
						parentMessageBody = mEmailMgr.getMessageParentBodyForSend(parentLocalId);
					}
					// A missing parent body is logged, and the message is still sent without it.
					if (parentMessageBody != null) {
						htmlBody.append(parentMessageBody);
					} else {
						logV(2, "UpConvertToHtml() - failed to get parent message body while sending");
					}
				}
			}
	
			// The HTML text replaces the original body and becomes the return value.
			originalBody = htmlBody.toString();
		}
		return originalBody;
	}
	
	/**
	 * Constructs the attachment header as US-ASCII text in RFC822 format into 
	 * data stream
	 * 
	 * @param data the data stream
	 * @param attachment the email attachment for which the header is created
	 * @param rfc822MultiPartBoundary the MIME boundary string between the message parts
	 */
	private void BuildMessageAttachmentHeaderAsRFC822(OutputStream data, EASEmailAttachment attachment, String rfc822MultiPartBoundary)
			throws IOException {
		// build attachment header beginning with special EXCHANGE chars
		BuildMessageMIMEBoundaryAsRFC822(data, rfc822MultiPartBoundary, false);
		// set content type
		if (attachment.mContentType == null || attachment.mContentType.length() == 0) {
			// A missing or empty content type falls back to a generic binary type.
			BuildMessageHeaderFieldAsRFC822(data, "Content-Type", "application/octet-stream", false);
		} else {
			BuildMessageHeaderFieldAsRFC822(data, "Content-Type", attachment.mContentType, false);
		}
		// Declares base64, which matches the chunked encoding that BuildMessageBodyAsRFC822 writes
		// after this header.
		BuildMessageHeaderFieldAsRFC822(data, "Content-Transfer-Encoding", "base64", false);
		// The display name is written as raw UTF-8 bytes, with no header encoding applied.
		BuildMessageHeaderFieldAsRFC822(data, "Content-Description", attachment.mDisplayName, true);
		// set attachment filename (UTF-8 encoding)
		BuildMessageHeaderFieldWithPropsAsRFC822(data, "Content-Disposition", "attachment", "filename", attachment.mDisplayName, true);
		// The blank line ends the part header; the encoded attachment data starts right after it.
		data.write(((String)"\r\n").getBytes("US-ASCII"));
	}
	
	/**
	 * Builds the FULL message header as US-ASCII text in RFC822 format into 
	 * data stream
	 * 
	 * @param data the data stream
	 * @param message the email message contents
	 * @param hasAttachment is true if the message has at least one attachment
	 * @param rfc822MultiPartBoundary the MIME boundary string between the message parts
	 */
	private void BuildMessageHeaderAsRFC822(OutputStream data, EASEmail message, boolean hasAttachment, String rfc822MultiPartBoundary)
			throws IOException {
		// set sender
		BuildMessageHeaderFieldAsRFC822(data, "From", message.getFromAddr(), true);
		// set To: field
		if (message.getToAddr() != null && message.getToAddr().length() > 0) {
			// Recipient fields with null or empty values are left out entirely, while From and
			// Subject are always written.
			BuildMessageHeaderFieldAsRFC822(data, "To", message.getToAddr(), true);
		}
		// set CC: field
		if (message.getCcAddr() != null && message.getCcAddr().length() > 0) {
			BuildMessageHeaderFieldAsRFC822(data, "CC", message.getCcAddr(), true);
		}
		// set BCC: field
		if (message.getBccAddr() != null && message.getBccAddr().length() > 0) {
			BuildMessageHeaderFieldAsRFC822(data, "BCC", message.getBccAddr(), true);
		}
		// set subject
		BuildMessageHeaderFieldAsRFC822(data, "Subject", message.getSubject(), true);
		// set message date
		BuildMessageHeaderFieldAsRFC822(data, "Date", BuildDateAsRFC822(message.getDate()), true);
		// set importance in US ASCII format
		BuildMessageHeaderFieldImportanceAsRFC822(data, message);
		// set generic MIME version
		BuildMessageHeaderFieldAsRFC822(data, "MIME-Version", "1.0", true);
		
		// Opens the multipart structure, writes the preamble text, then the first boundary, so the
		// Content-Type written next belongs to the body part.
		if (hasAttachment) {
			// set the typical sequence of fields for the first attachment header
			// set mixed multipart MIME data
			BuildMessageHeaderFieldWithPropsAsRFC822(data, "Content-Type", "multipart/mixed", "boundary", rfc822MultiPartBoundary, false);
			// set generic Microsoft MIME OLE encoding data
			BuildMessageHeaderFieldAsRFC822(data, "X-MimeOLE", "Produced By Microsoft MimeOLE V5.00.1432.1", false);
			// mark the message as having attachments
			BuildMessageHeaderFieldAsRFC822(data, "X-MS-Has-Attach", "yes", false);
			// end header
			data.write(((String)"\r\n").getBytes("US-ASCII"));
			// additional multi-part MIME data
			data.write(((String)"This is a multi-part message in MIME format.").getBytes("US-ASCII"));
			// set mixed multipart MIME data boundary
			BuildMessageMIMEBoundaryAsRFC822(data, rfc822MultiPartBoundary, false);
		}
			
		// set the very first reserved schema words
		if (sendMessageAsHTML(message)) {
			// Must agree with UpConvertToHtml, which uses the same sendMessageAsHTML decision to
			// choose the body format.
			BuildMessageHeaderFieldWithPropsAsRFC822(data, "Content-Type", "text/html", "charset", "Utf-8", false);
		} else {
			BuildMessageHeaderFieldWithPropsAsRFC822(data, "Content-Type", "text/plain", "charset", "Utf-8", false);
		}

		if (hasAttachment) {
			BuildMessageHeaderFieldAsRFC822(data, "Content-Transfer-Encoding", "7bit", false);
		} else {
			BuildMessageHeaderFieldAsRFC822(data, "Content-Transfer-Encoding", "7bit", false);
		}

		// set empty line between message header and the message body
		data.write(((String)"\r\n").getBytes("US-ASCII"));
	}
	
	/**
	 * Builds the attachments' separator or the very end of the message
	 * on RFC822 format into data stream
	 * 
	 * @param data the data stream
	 * @param rfc822MultiPartBoundary the MIME boundary string between the message parts
	 * @param isEnd true marks the last attachment separator boundary in the stream
	 */
	private void BuildMessageMIMEBoundaryAsRFC822(OutputStream data, String rfc822MultiPartBoundary, boolean isEnd)
			throws IOException {
		// set special EXCHANGE beginning chars for each MIME part
		data.write(((String)"\r\n\r\n").concat("--").getBytes("US-ASCII"));
		// Example: boundary B produces "\r\n\r\n--B\r\n", and when isEnd is true it produces
		// "\r\n\r\n--B--\r\n".
		data.write(rfc822MultiPartBoundary.getBytes("US-ASCII"));
		// special EXCHANGE ending chars terminate the boundary
		if (isEnd) {
			data.write(((String)"--").getBytes("US-ASCII"));
		}
		// end boundary
		data.write(((String)"\r\n").getBytes("US-ASCII"));
	}
	
	/**
	 * Builds the message importance header field as US-ASCII text in RFC822 format into 
	 * data stream
	 * 
	 * @param data the data stream
	 * @param message the email message contents
	 */
	private void BuildMessageHeaderFieldImportanceAsRFC822(OutputStream data, EASEmail message) 
			throws IOException {
		// set importance in US ASCII format
		switch (message.getImportance()) {
			// Importance 2 maps to High, 0 maps to Low, and every other value, such as 1, maps to
			// Normal.
			case 2:
				BuildMessageHeaderFieldAsRFC822(data, "Importance", "High", false);
				break;
			case 0:
				BuildMessageHeaderFieldAsRFC822(data, "Importance", "Low", false);
				break;
			default:
				BuildMessageHeaderFieldAsRFC822(data, "Importance", "Normal", false);
				break;
		}
	}
	
	/**
	 * Creates a date string as required for sending an RFC822 compliant email
	 * 
	 * @param date the date to be converted to string
	 * @return String containing the formatted date
	 */
	public String BuildDateAsRFC822(Date date) {
		// string containing date and time
		SimpleDateFormat dateDisplayTime = new SimpleDateFormat("d MMM yyyy HH:mm:ss ", Locale.US);
		// The time is formatted in UTC, so the fixed "+0000" suffix appended below is correct, and
		// Locale.US keeps month abbreviations in English.
		dateDisplayTime.setTimeZone(TimeZone.getTimeZone("UTC"));
		return new StringBuilder(dateDisplayTime.format(date)).append("+0000").toString();
	}
	
	/**
	 * Builds a field in the header in the US-ASCII in shape fieldName: fieldValue, with UTF support
	 * 
	 * @param data the data stream
	 * @param fieldName field name. Examples: "Content-Type", "Subject", "From"
	 * @param fieldValue contains field constant or date or string
	 * @param isUTF8 if set to TRUE, the text will be encoded in UTF-8 format
	 */
	private void BuildMessageHeaderFieldAsRFC822(OutputStream data, String fieldName, String fieldValue, boolean isUTF8) 
			throws IOException {
		// Field names are always written as ASCII; only the value can be UTF-8.
		data.write(fieldName.getBytes("US-ASCII"));
		data.write(((String)": ").getBytes("US-ASCII"));
		// A null value still produces the field name followed by an empty value and CRLF.
		if (fieldValue != null) {
			if (isUTF8) {
				data.write(fieldValue.getBytes("UTF-8"));
			} else {
				data.write(fieldValue.getBytes("US-ASCII"));
			}
		}
		data.write(((String)"\r\n").getBytes("US-ASCII"));
	}
	
	/**
	 * Builds a header field with one property. 
	 * Example: "Content-Type: multipart/mixed; boundary="ABCD""
	 * 
	 * @param data the data stream
	 * @param fieldName field name. Examples: "Content-Type", "Subject", "From"
	 * @param fieldValue contains field constant or date or string
	 * @param prop1Name is the name of the 1st property
	 * @param prop1Value is the 1st property value
	 * @param prop1IsUTF8 if set to TRUE, the text will be encoded in UTF-8 format
	 */
	private void BuildMessageHeaderFieldWithPropsAsRFC822(OutputStream data, String fieldName, String fieldValue, String prop1Name, String prop1Value, boolean prop1IsUTF8) 
			throws IOException {
		// set header data
		data.write(fieldName.getBytes("US-ASCII"));
		data.write(((String)": ").getBytes("US-ASCII"));
		// When fieldValue is null, the property is skipped as well, leaving only "Name: " and
		// CRLF.
		if (fieldValue != null) {
			data.write(fieldValue.getBytes("US-ASCII"));
			if (prop1Name != null) {
				// The property goes on a folded continuation line, for example "Content-Type:
				// text/html;\r\n\tcharset=\"Utf-8\"\r\n".
				data.write(((String)";\r\n\t").getBytes("US-ASCII"));
				data.write(prop1Name.getBytes("US-ASCII"));
				data.write(((String)"=\"").getBytes("US-ASCII"));
				if (prop1Value != null) {
					if (prop1IsUTF8) {
						data.write(prop1Value.getBytes("UTF-8"));
					} else {
						data.write(prop1Value.getBytes("US-ASCII"));
					}
				}
				data.write(((String)"\"").getBytes("US-ASCII"));
			}
		}
		data.write(((String)"\r\n").getBytes("US-ASCII"));
	}
	
	/**
	 * Produces a MIME multipart boundary string
	 * 
	 * @return String containing the boundary
	 */
	private String BuildRFC822MultiPartBounday() {
		// create random number
		Random rand = new Random(System.currentTimeMillis());
		// The seed is the current time, and the random int may be negative, which puts a '-' after
		// "_NP_".
		int nextInt = rand.nextInt();
		// get current date
		java.util.Calendar rightNow = java.util.Calendar.getInstance();
		rightNow.setTimeInMillis(System.currentTimeMillis());
		// return formatted boundary string
		String formattedBoundary = new StringBuilder()
			.append("----=_NP_").append(nextInt).append( "_T")
			.append(rightNow.get(java.util.Calendar.YEAR)).append('.')
			.append(rightNow.get(java.util.Calendar.MONTH)).append('.')
			.append(rightNow.get(java.util.Calendar.DATE)).append('.')
			.append(rightNow.get(java.util.Calendar.HOUR_OF_DAY)).append('.')
			.append(rightNow.get(java.util.Calendar.MINUTE)).append('.')
			.append(rightNow.get(java.util.Calendar.SECOND)).toString();
		// The format is "----=_NP_<int>_T<year>.<month>.<day>.<hour>.<minute>.<second>", where the
		// month is zero-based as Calendar returns it.
		return formattedBoundary;
	}
	
	/**
	 * Creates a move items request command as described in [MS-ASCMD]
	 * 
	 * @return the HttpPost
	 */
	private HttpPost BuildMoveMessageCommand() throws IOException {
		String uri = ConfigureURI("MoveItems");
		// The request is created up front, so it is returned even when no folder has moved
		// messages.
		HttpPost method = ConfigureHttpClient(uri, true);
		
		// create new WBXML data stream
        ByteArrayOutputStream postdata = new ByteArrayOutputStream();
		WbxmlParser wbxml = new WbxmlParser();

		// get folders with Moved messages
		Cursor foldersWithMoves = Folders.getHasMovedMessagesSet(mCr);
		// verify that a valid cursor has been returned from DB
		if (foldersWithMoves != null && foldersWithMoves.getCount() > 0 && 
			foldersWithMoves.moveToFirst()) {
			// list of moved messages for the current folder
			List<EASEmail> movedList;

			// start writing
			wbxml.setOutput(postdata);
			// The outer command tag is opened only once at least one folder row exists.
			wbxml.start(1285);
			
			// process all folders in list
			while (!foldersWithMoves.isAfterLast() && !mStopSync) {
				// get current folder row id
				int folderRowId = foldersWithMoves.getInt(foldersWithMoves.getColumnIndex("_id"));
				// A fresh list is created for each folder, so items from the previous folder are
				// never resent.
				movedList = new ArrayList<EASEmail>();
				int err;
				synchronized (mEmailMgr) {
					err = mEmailMgr.getLocalMovedList(movedList, folderRowId);
				}
				// check for errors while getting the local moved list
				if (err != 0) {
					// A failed lookup aborts the whole command with an exception instead of
					// skipping the folder.
					throw new IOException(new StringBuilder()
							.append("BuildMoveMessageCommand() - call to getLocalMovedList() failed with ERR: ").append(err).toString());
				}
				// verify that the array was filled with at least one element
				if (movedList.size() > 0) {
					for (int i = 0; i < movedList.size() && !mStopSync; i++) {
						// create move message data
						EASEmail currMessage = movedList.get(i);
						// Each moved item emits its server id, the server id of its current parent
						// folder and the server id of its new parent folder, in that order.
						wbxml.start(1286);
						wbxml.send(1287, currMessage.getExchangeId());
						wbxml.send(1288, Folders.getExchangeIdByRowId(mCr, currMessage.getParentFolderRow()));
						wbxml.send(1289, Folders.getExchangeIdByRowId(mCr, currMessage.getNewParentFolderRow()));
						wbxml.end();
					}
				}	// no move message items have been found
				// clear the folder's moved messages flag
				Folders.setFolderHasMovedMessagesFlag(mCr, folderRowId, false);
				// advance to next folder
				foldersWithMoves.moveToNext();
			}
			// end command
			wbxml.end();

			// get the data from the WBXML stream
			ByteArrayEntity in = new ByteArrayEntity(postdata.toByteArray());
			// Closing a ByteArrayOutputStream does nothing after its bytes have been copied.
			postdata.close();
			in.setContentType("application/vnd.ms-sync.wbxml");
			// Without folders, the returned HttpPost has no entity, so callers must be prepared
			// for a body-less request.
			method.setEntity(in);
		}
		
		// close cursors
		if (foldersWithMoves != null) {
			// Closed on the normal return path, whether or not any rows were found.
			foldersWithMoves.close();
		}
		
		// exit
		return method;
	}
	
	/**
	 * Creates a task sync request command as described in [MS-ASCMD]
	 * 
	 * @return the HttpPost
	 */
	private HttpPost BuildSyncTasksCommand() throws IOException {
		// Log level 0 is used only as a trace of this call.
		logV(0, "BuildSyncTasksCommand()");
		
		String uri = ConfigureURI("Sync");
		HttpPost method = ConfigureHttpClient(uri, true);
		
		// create new WBXML data stream
        ByteArrayOutputStream postdata = new ByteArrayOutputStream();
		WbxmlParser wbxml = new WbxmlParser();
		
		// the task list sync key to be used for all tasks
		String tasksSyncKey = Folders.getSyncKeyByType(mCr, 7);
		String tasksFolderId = Folders.getExchangeIdByType(mCr, 7);
		Cursor foldersWithChanges = Folders.getHasLocalChangesOrNeedsSyncSet(mCr, 7);
		// verify that a valid cursor has been returned from DB
		if (foldersWithChanges != null && foldersWithChanges.moveToFirst() && 
			foldersWithChanges.getCount() > 0) {

			// start writing
			wbxml.setOutput(postdata);
			wbxml.start(5);

			// start data
			wbxml.start(28);
			// Each row of the cursor emits one collection element built from the same key and id.
			while (!foldersWithChanges.isAfterLast()) {
				// add class (only if EAS protocol <= 12.0)
				wbxml.start(15);
				// Version 12.0 gets both the class tag here and the newer body options further
				// down, since the two comparisons overlap.
				if (Preferences.GetEASProtocolVersionAsNumber(mPrefs) <= 12.0) {
					wbxml.send(16, "Tasks");
				}
				// add sync key and exchange id
				wbxml.send(11, tasksSyncKey);
				wbxml.send(18, tasksFolderId);
				
				// options and changes are sent only for a non-initial sync key
				if (!tasksSyncKey.equals("0")) {
					// add empty flag tags
					wbxml.send(30);
					wbxml.send(19);
					// add WindowSize and max number of items
					wbxml.send(21, "50");
					// add tasks sync options
					wbxml.start(23);
					// get filter type for task sync options
					wbxml.send(24, mPrefs.getString("tasks_date_range", "0"));
					// add truncation option (new value in protocol >= 12.0)
					// at the moment we do preserve plain text without any extra conversions
					if (Preferences.GetEASProtocolVersionAsNumber(mPrefs) >= 12.0) {
						wbxml.start(4357);
						// Asks for body type "1" truncated at 5120, sent inside the newer options
						// block.
						wbxml.send(4358, "1");
						wbxml.send(4359, "5120");
						wbxml.end();
					} else {
						// add filter truncation option
						wbxml.send(25, "2");
					}
					
					wbxml.send(27, "1");
					// end options
					wbxml.end();
					// invoke sync changes on server
					BuildSyncTasksChanges(wbxml);
				}

				// end folder data
				wbxml.end();

				// advance to next folder with local changes
				foldersWithChanges.moveToNext();
			}
			// end sync data (collections tag)
			wbxml.end();
			// end sync command (sync tag)
			wbxml.end();

			// get the data from the WBXML stream
			ByteArrayEntity in = new ByteArrayEntity(postdata.toByteArray());
			// The bytes are copied into the entity before the stream is closed.
			postdata.close();
			in.setContentType("application/vnd.ms-sync.wbxml");
			method.setEntity(in);
		}
		
		// close cursors
		if (foldersWithChanges != null) {
			foldersWithChanges.close();
		}
		
		// exit
		return method;
	}
}
