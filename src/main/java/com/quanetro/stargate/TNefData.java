/*
 * Serializes meeting data from an EASEmail into a TNEF byte stream: a header, a run of
 * message-level attributes (codepage, message class, priority, dates, status), then one attribute
 * holding a packed MAPI property list. GetTNefData builds responses and GetRequestTNefData builds
 * requests; the request path calls parseEventData first, which stores the email, the parsed
 * recurrence rule and adjusted event dates in fields that AddTnefMAPIBinaryProperty reads later.
 * Every attribute goes through WriteTnefProperty, which frames it with level, id, type, length and
 * a checksum. Static helpers convert between bytes and hex strings and build a random hex
 * identifier.
 */
package com.quanetro.stargate;

import com.quanetro.calendar.EventRecurrence;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Base64;

/**
 * Instances carry state between calls (mMessage, mEventRecurrence, mIsRecurring, the event dates),
 * so interleaving two builds on one instance would mix their fields; the response path resets
 * mIsRecurring itself.
 */
public class TNefData {
    /**
     * Values of the 2-byte type field in each TNEF attribute frame; the writers here use Byte,
     * Word, Short, Long, Date and DWord.
     */
    public static enum eTNefDataTypes
    {
      ETnefData_UNKNOWN ((short) -1),

      ETnefData_Triples((short) 0x00),
      ETnefData_String((short) 0x01),
      ETnefData_Text ((short) 0x02),
      ETnefData_Date((short) 0x03),
      ETnefData_Short((short) 0x04),
      ETnefData_Long((short) 0x05),
      ETnefData_Byte((short) 0x06),
      ETnefData_Word((short) 0x07),
      ETnefData_DWord((short) 0x08),
      ETnefData_Max((short) 0x09),
      ETnefData_Other((short) 0x0a);
      

      private short code;

      eTNefDataTypes(short c) { code = c; }

      public short getCode() { return code; }
    }

  /**
   * Values of the 2-byte type field at the start of each entry in the packed MAPI property list;
   * this class writes BINARY, SYSTIME, BOOLEAN, LONG, UNICODE and I2.
   */
  public static enum eTNefMAPIDataTypes
  {
    EMAPIData_UNKNOWN ((short) -1),

    EMAPIData_UNSPECIFIED ((short) 0x0000),    /*  MAPI property type UNSPECIFIED   */
    EMAPIData_NULL ((short) 0x0001),           /*  MAPI property type NULL          */
    EMAPIData_I2 ((short) 0x0002),             /*  MAPI property type INTEGER_2BYTES      */
    EMAPIData_LONG ((short) 0x0003),           /*  MAPI property type INTEGER_4BYTES         */
    EMAPIData_R4 ((short) 0x0004),             /*  MAPI property type FLOAT         */
    EMAPIData_DOUBLE ((short) 0x0005),         /*  MAPI property type DOUBLE        */
    EMAPIData_CURRENCY ((short) 0x0006),       /*  MAPI property type CURRENCY      */
    EMAPIData_APPTIME ((short) 0x0007),        /*  MAPI property type APPTIME       */
    EMAPIData_ERROR ((short) 0x000a),          /*  MAPI property type ERROR         */
    EMAPIData_BOOLEAN ((short) 0x000b),        /*  MAPI property type BOOLEAN       */
    EMAPIData_OBJECT ((short) 0x000d),         /*  MAPI property type OBJECT        */
    EMAPIData_I8 ((short) 0x0014),             /*  MAPI property type INTEGER_8BYTES      */
    EMAPIData_STRING8 ((short) 0x001e),        /*  MAPI property type 8-bit character string data       */
    EMAPIData_UNICODE ((short) 0x001f),        /*  MAPI property type 16-bit character string data     */
    EMAPIData_SYSTIME ((short) 0x0040),        /*  MAPI property type SYSTEM TIME   */
    EMAPIData_CLSID ((short) 0x0048),          /*  MAPI property type CLSID         */
    EMAPIData_BINARY ((short) 0x0102);           /*  MAPI property type BINARY        */

    private short code;

    eTNefMAPIDataTypes(short c) { code = c; }

    public short getCode() { return code; }
  }

    /**
     * Attribute level byte, the first byte of every frame written by WriteTnefProperty; every
     * attribute in this class is written at Lvl_Message.
     */
    public final static byte Lvl_UNKNOWN = 0x00;
    public final static byte Lvl_Message = 0x01;
    public final static byte Lvl_Attachment = 0x02;

    /**
     * These ids go into the 2-byte id field of a TNEF attribute frame, while the MAPI ids further
     * down go into the headers of entries inside the MAPI list.
     */
    public final static short K_TNEF_CODEPAGE_PROPERTY_ID = ((short) 0x9007);
    public final static short K_TNEF_MESSAGE_CLASS_PROPERTY_ID        = ((short) 0x8008);
    public final static short K_TNEF_MAPI_LIST_PROPERTY_ID  = ((short) 0x9003);    //!< MAPI property list (one property holding all the MAPI props)
    public final static short K_TNEF_VERSION_PROPERTY_ID              = ((short) 0x9006);

    public final static short K_TNEF_IS_EXCEPTION_ID = ((short) 0x000A); 

    // TNEF here, and the rest are MAPI types
    public final static short K_TNEF_START_DATE_PROPERTY_ID = ((short) 0x0006);         
    public final static short K_TNEF_END_DATE_PROPERTY_ID = ((short) 0x0007);
    /**
     * The MAPI start and end ids carry 8-byte SYSTIME entries in the list, while the TNEF start
     * and end ids above carry 14-byte date attributes.
     */
    public final static short K_TNEF_MAPI_START_DATE_PROPERTY_ID = ((short) 0x0060);        // PR_START_DATE 
    public final static short K_TNEF_MAPI_END_DATE_PROPERTY_ID = ((short) 0x0061);            // PR_END_DATE
    public final static short K_TNEF_RESPONSE_REQUESTED_ID = ((short) 0x0009);
    public final static short K_TNEF_STATUS_PROPERTY_ID = ((short) 0x000A);
    
    public final static short K_TNEF_MAPI_RESPONSE_REQUESTED_ID = ((short) 0x0063);            //!< PR_RESPONSE_REQUESTED 
    public final static short K_TNEF_MAPI_SENSITIVITY_PROPERTY_ID = ((short) 0x0036);        // PR_SENSITIVITY      

    public final static short K_TNEF_MAPI_CORRELATOR_PROPERTY_ID = ((short) 0x007f);         // PR_CORRELATOR        
    public final static short K_TNEF_MAPI_LOCATION_PROPERTY_ID = ((short) 0x8202);           // PidLidLocation               
    public final static short K_TNEF_MAPI_TIMEZONE_PROPERTY_ID = ((short) 0x8213);
    public final static short K_TNEF_MAPI_OBJID_PROPERTY_ID = ((short) 0x8203);            // PidLidGlobalObjectId  

    public final static short K_TNEF_DATE_MODIFIED_PROPERTY_ID = ((short) 0x8020);            // PR_LAST_MODIFICATION_TIME     
    public final static short K_TNEF_DATE_SENT_PROPERTY_ID = ((short) 0x8005);                 // PR_MESSAGE_DELIVERY_TIME     
    public final static short K_TNEF_PRIORITY_PROPERTY_ID = ((short) 0x800d);                 // PR_IMPORTANCE

    /**
     * Each id constant below is a MAPI property id written by AddMAPIHeader, and its paired
     * named-property number goes into the last 4-byte field of that header's extended form.
     */
    public final static short K_MAPI_LID_TIME_ZONE_ID = (short) 0x8213;
    public final static short K_MAPI_LID_TIME_ZONE_NAMED_PROPERTY = 12;

    public final static short K_MAPI_LID_SINGLE_INVITE_ID = (short) 0x8212;
    public final static short K_MAPI_LID_SINGLE_INVITE_NAMED_PROPERTY = 11;

    public final static short K_MAPI_PIDLIDISRECURRING_ID = (short) 0x8210;
    public final static short K_MAPI_PIDLIDISRECURRING_NAMED_PROPERTY = 5;
    
    public final static short K_MAPI_PidLidStartRecurrenceDate_ID = (short) 0x8214;
    public final static short K_MAPI_PidLidStartRecurrenceDate_NAMED_PROPERTY = 13;

    public final static short K_MAPI_PidLidStartRecurrenceTime = (short) 0x8215;
    public final static short K_MAPI_PidLidStartRecurrenceTimeNamedProperty = 14;
    
    public final static short K_MAPI_PidLidEndRecurrenceDate = (short) 0x8216;
    public final static short K_MAPI_PidLidEndRecurrenceDateNamedProperty = 15;

    public final static short K_MAPI_PidLidEndecurrenceTime = (short) 0x8217;
    public final static short K_MAPI_PidLidEndRecurrenceTimeNamedProperty = 16;

    public final static short K_MAPI_DayInterval = (short) 0x8220;
    public final static short K_MAPI_DayIntervalNamedProperty = 17;
    
    public final static short K_MAPI_PidLidWeekInterval = (short) 0x8221;
    public final static short K_MAPI_PidLidWeekIntervalNamedProperty = 18;

    public final static short K_MAPI_PidLidMonthInterval = (short) 0x8222;
    public final static short K_MAPI_PidLidMonthIntervalNamedProperty = 19;

    public final static short K_MAPI_PidLidYearInterval = (short) 0x8223;
    public final static short K_MAPI_PidLidYearIntervalNamedProperty = 20;

    public final static short K_MAPI_DowMask = (short) 0x8224;
    public final static short K_MAPI_DowMaskNamedProperty = 21;

    public final static short K_MAPI_DomMask = (short) 0x8225;
    public final static short K_MAPI_DomMaskNamedProperty = 22;

    public final static short K_MAPI_MoyMask = (short) 0x8226;
    public final static short K_MAPI_MoyMaskNamedProperty = 23;

    public final static short K_MAPI_RecurType = (short) 0x8219;
    public final static short K_MAPIDayRecurTypeNamedProperty = 24;

    public final static short K_MAPI_DowPref = (short) 0x8218;
    public final static short K_MAPI_DowPrefNamedProperty = 25;

    public final static short K_MAPI_PIDLIDOWNERCRITICALCHANGE_ID = (short) 0x8200;
    public final static short K_MAPI_PIDLIDOWNERCRITICALCHANGE_NAMED_PROPERTY = 26;
    
    /**
     * Compared by GetMAPITimeZone against 720 minus a zone's raw UTC offset in minutes; the index
     * of the matching or nearest entry becomes the MAPI zone value. Indices 0, 17 and 40 are not
     * assigned and keep the default 0.
     */
    private final short[] K_Mapi_TimeZoneLookupTable = new short[
                                                                                              42];
    {
            K_Mapi_TimeZoneLookupTable[1] = (short) 0x2d0;
            K_Mapi_TimeZoneLookupTable[2] = (short) 0x294;
            K_Mapi_TimeZoneLookupTable[3] = (short) 0x294;
            K_Mapi_TimeZoneLookupTable[4] = (short) 0x294;
            K_Mapi_TimeZoneLookupTable[5] = (short) 0x258;
            K_Mapi_TimeZoneLookupTable[6] = (short) 0x294;
            K_Mapi_TimeZoneLookupTable[7] = (short) 0x258;
            K_Mapi_TimeZoneLookupTable[8] = (short) 0x384;
            K_Mapi_TimeZoneLookupTable[9] = (short) 0x3c0;
            K_Mapi_TimeZoneLookupTable[10] = (short) 0x3fc;
            K_Mapi_TimeZoneLookupTable[11] = (short) 0x438;
            K_Mapi_TimeZoneLookupTable[12] = (short) 0x474;
            K_Mapi_TimeZoneLookupTable[13] = (short) 0x4b0;
            K_Mapi_TimeZoneLookupTable[14] = (short) 0x4ec;
            K_Mapi_TimeZoneLookupTable[15] = (short) 0x528;
            K_Mapi_TimeZoneLookupTable[16] = (short) 0x564;
            K_Mapi_TimeZoneLookupTable[18] = (short) 0x78;
            K_Mapi_TimeZoneLookupTable[19] = (short) 0x96;
            K_Mapi_TimeZoneLookupTable[20] = (short) 0xb4;
            K_Mapi_TimeZoneLookupTable[21] = (short) 0xf0;
            K_Mapi_TimeZoneLookupTable[22] = (short) 0x12c;
            K_Mapi_TimeZoneLookupTable[23] = (short) 0x186;
            K_Mapi_TimeZoneLookupTable[24] = (short) 0x1e0;
            K_Mapi_TimeZoneLookupTable[25] = (short) 0x1fe;
            K_Mapi_TimeZoneLookupTable[26] = (short) 0x21c;
            K_Mapi_TimeZoneLookupTable[27] = (short) 0x258;
            K_Mapi_TimeZoneLookupTable[28] = (short) 0x3a2;
            K_Mapi_TimeZoneLookupTable[29] = (short) 0x30c;
            K_Mapi_TimeZoneLookupTable[30] = (short) 0x348;
            K_Mapi_TimeZoneLookupTable[31] = (short) 0x2d0;
            K_Mapi_TimeZoneLookupTable[32] = (short) 0x384;
            K_Mapi_TimeZoneLookupTable[33] = (short) 0x3c0;
            K_Mapi_TimeZoneLookupTable[34] = (short) 0x3fc;
            K_Mapi_TimeZoneLookupTable[35] = (short) 0x3fc;
            K_Mapi_TimeZoneLookupTable[36] = (short) 0x438;
            K_Mapi_TimeZoneLookupTable[37] = (short) 0x438;
            K_Mapi_TimeZoneLookupTable[38] = (short) 0x474;
            K_Mapi_TimeZoneLookupTable[39] = (short) 0x5a0;
            K_Mapi_TimeZoneLookupTable[41] = (short) 0x3c;
    }

    /**
     * Written little-endian as the DWord payload of the version attribute in WriteHeader, so its
     * four bytes are 00 00 01 00.
     */
    private int mTNEFVersion = 0x10000;

    /**
     * Set by parseEventData; the recurring branch of AddTnefMAPIBinaryProperty reads the meeting
     * time zone string from it.
     */
    private EASEmail mMessage;
    /**
     * Only parsed when the email has a recurrence rule, and read only inside the mIsRecurring
     * branch.
     */
    private EventRecurrence mEventRecurrence;
    /**
     * Decides whether AddTnefMAPIBinaryProperty appends the recurrence entries; set by
     * parseEventData and forced false by GetTNefData.
     */
    private boolean mIsRecurring;
    /**
     * Event bounds after parseEventData's duration fallback and all-day shift; used by the request
     * attributes and by the recurrence values.
     */
    Date mEventStartDate;
    Date mEventEndDate;

    /**
     * Digit lookup for getHex: index n gives the uppercase hex digit for nibble n.
     */
    final static String HEXES = "0123456789ABCDEF";

    /**
     * Builds the response stream in the order header, codepage, message class, priority, sent
     * date, start, end, status, modified date, then the MAPI list. Unlike GetRequestTNefData it
     * reads dates straight from the email and never calls parseEventData.
     */
    public ByteArrayOutputStream GetTNefData(EASEmail email, String tnefCorrelatorStr)
            throws IOException {
        ByteArrayOutputStream tnefData = new ByteArrayOutputStream();

        WriteHeader(tnefData);

        byte[] codepage = new byte[8];
        // Only the first two bytes are set; the other six stay zero, so this attribute's checksum
        // is 0xe4 + 0x04 = 0xe8.
        codepage[0] = (byte) 0xe4; // HEX value = 0x04e4 ; DEC value = 1252,
                                   // i.e for "windows-1252" codepage
        codepage[1] = 0x04;
        AddTnefProperty(tnefData, Lvl_Message, K_TNEF_CODEPAGE_PROPERTY_ID,
                codepage);

        // Status 3 and 4 select the two specific response classes; every other value, including 0,
        // falls to the third.
        switch (email.getMeetingRequestStatus()) {
        case 3:
            AddTnefProperty(tnefData, Lvl_Message,
                    K_TNEF_MESSAGE_CLASS_PROPERTY_ID,
                    "IPM.Microsoft Schedule.MtgRespN");
            break;
        case 4:
            AddTnefProperty(tnefData, Lvl_Message,
                    K_TNEF_MESSAGE_CLASS_PROPERTY_ID,
                    "IPM.Microsoft Schedule.MtgRespA");
            break;
        default:
            AddTnefProperty(tnefData, Lvl_Message,
                    K_TNEF_MESSAGE_CLASS_PROPERTY_ID,
                    "IPM.Microsoft Schedule.MtgRespP");
            break;
        }

        // Priority is always the short 2, independent of the email.
        AddTnefProperty_Short(tnefData, Lvl_Message,
                K_TNEF_PRIORITY_PROPERTY_ID, (short) 2);
        // The email's date fills both the sent and the modified attributes and, at the end of the
        // MAPI list, the owner-critical-change time.
        Date today = email.getDate();
        AddTnefProperty(tnefData, Lvl_Message, K_TNEF_DATE_SENT_PROPERTY_ID,
                today);

        Date startDate = email.getMeetingRequestStartTime();
        Date endDate = email.getMeetingRequestEndTime();

        AddTnefProperty(tnefData, Lvl_Message, K_TNEF_START_DATE_PROPERTY_ID,
                startDate);

        AddTnefProperty(tnefData, Lvl_Message, K_TNEF_END_DATE_PROPERTY_ID,
                endDate);

        // The status attribute is always 0 on this path.
        AddTnefProperty_Long(tnefData, Lvl_Message, K_TNEF_STATUS_PROPERTY_ID,
                0);

        AddTnefProperty(tnefData, Lvl_Message, K_TNEF_DATE_MODIFIED_PROPERTY_ID,
                today);

        // Reset here so an earlier parseEventData call on this instance cannot make a response
        // carry recurrence entries, which would also read mMessage and mEventRecurrence.
        mIsRecurring = false;
        // On this path the global object id arrives Base64-encoded and is decoded to raw bytes;
        // the request path decodes it as hex instead. The sensitivity value fills the MAPI
        // sensitivity entry.
        AddTnefMAPIBinaryProperty(tnefData, tnefCorrelatorStr, startDate, endDate,
                email.getMeetingRequestSensitivity(),
                email.getMeetingRequestLocation(),
                Base64.decodeBase64(email.getMeetingRequestGlobalObjId().getBytes()),
                email.getDate());
        return tnefData;
    }

    /**
     * Accepts only 'P<n>D' or 'P<n>S' with plain digits between the letters: 'P2D' adds 2 *
     * 86400000 = 172800000 ms and 'P90S' adds 90000 ms to startDate. Any other suffix, or null,
     * returns startDate's instant; an empty string throws StringIndexOutOfBoundsException and a
     * form such as 'PT30S' throws NumberFormatException from parseInt.
     */
    public Date convertDurationToEndDate(String duration, Date startDate) {
        Date endDate = new Date();
        // we dont support any other format
        if (duration != null) {
            int len = duration.length();
            if (duration.charAt(0) == 'P' && duration.charAt(len - 1) == 'D') {
                int days = Integer.parseInt(duration.substring(1, len - 1));
                // The 24L literal makes the product long, so large day counts do not wrap in int
                // arithmetic.
                endDate.setTime(startDate.getTime() + days * 24L * 60 * 60 * 1000);
            } else if (duration.charAt(0) == 'P'
                    && duration.charAt(len - 1) == 'S') {
                int seconds = Integer.parseInt(duration.substring(1, len - 1));
                // The 1000L literal likewise keeps the multiplication in long.
                endDate.setTime(startDate.getTime() + seconds * 1000L);
            } else {
                endDate.setTime(startDate.getTime());
            }
        } else {
            endDate.setTime(startDate.getTime());
        }

        return endDate;
    }

    /**
     * Must run before AddTnefMAPIBinaryProperty on the request path: it fills mMessage,
     * mIsRecurring, mEventRecurrence and the event dates that the later steps read.
     */
    public void parseEventData(EASEmail email) {
        mMessage = email;
        mIsRecurring = email.getMeetingRequestRRule() != null;
        if (mIsRecurring) {
            mEventRecurrence = new EventRecurrence();
            mEventRecurrence.parse(email.getMeetingRequestRRule());
        }
        mEventStartDate = email.getMeetingRequestStartTime();
        mEventEndDate = email.getMeetingRequestEndTime();
        // An end time of exactly epoch 0 is taken to mean no end was given, so the end is derived
        // from the duration string; with no usable duration the event ends at its start.
        if (mEventEndDate.getTime() == 0) {
            mEventEndDate = convertDurationToEndDate(
                    email.getMeetingRequestDuration(), mEventStartDate);
        }
        // getTimezoneOffset is minus the zone's UTC offset, so in a UTC+2 default zone it returns
        // -120: a start of 00:00 UTC moves back 2 hours to 22:00 UTC the day before, which the
        // local-zone getters used by the date writers read as 00:00. The shifted instants also go
        // as they are into the FILETIME values.
        if (email.getMeetingRequestAllDay() == 1) {
            // we send GMT but outlook needs to be the time from 00:00am of region
            // we are doing 00:00 am of selected region + (offset from gmt) so that in
            // whichever region we are, it looks like its 00:00am
            long millis = mEventStartDate.getTime();
            millis = millis + (mEventStartDate.getTimezoneOffset() * 60 * 1000); // create
                                                                                 // date
                                                                                 // with
                                                                                 // the
                                                                                 // offset
                                                                                 // added,
                                                                                 // so
                                                                                 // it
                                                                                 // works
                                                                                 // for
                                                                                 // any
                                                                                 // region
            mEventStartDate = new Date(millis);
            // The end uses its own offset, so a daylight-saving change between start and end
            // shifts the two by different amounts.
            millis = mEventEndDate.getTime();
            millis = millis + (mEventEndDate.getTimezoneOffset() * 60 * 1000); // create
                                                                               // date
                                                                               // with
                                                                               // the
                                                                               // offset
                                                                               // added,
                                                                               // so
                                                                               // it
                                                                               // works
                                                                               // for
                                                                               // any
                                                                               // region
            mEventEndDate = new Date(millis);
        }
    }

    /**
     * Maps a Java zone ID to an index into K_Mapi_TimeZoneLookupTable plus a flag.
     * TimeZone.getTimeZone returns GMT for an unknown ID, giving a target of 720 - 0 = 720. For
     * UTC+1 the target is 720 - 60 = 660; the scan returns the first index whose entry equals the
     * target, otherwise the index with the smallest absolute difference.
     */
    public int GetMAPITimeZone(String zoneString) {
        TimeZone tz = TimeZone.getTimeZone(zoneString);
        int dstSavings = tz.getDSTSavings();
        int minutesFromUTC12 = 720 - (tz.getRawOffset() / 1000 / 60);
        int foundTableOffset = -1;
        int closestTableOffset = -1;
        int closestDistance = 10000;
        int dstFlag = 0;
        int currentDistance;
        // The 0x8000000 flag is ORed in only for zones with no daylight saving; it sits far above
        // the table indices, which fit in 6 bits.
        if (dstSavings == 0) {
            dstFlag = 0x8000000;
        }
        // Unassigned entries are 0, so they match only a target of 0, that is a raw offset of +12
        // hours, and index 0 then wins.
        for (int i = 0; i < K_Mapi_TimeZoneLookupTable.length; i++) {
            if (minutesFromUTC12 == K_Mapi_TimeZoneLookupTable[i]) {
                foundTableOffset = i;
                break;
            }
            currentDistance = Math.abs(minutesFromUTC12
                    - K_Mapi_TimeZoneLookupTable[i]);
            // Strict less-than keeps the first of equally near entries.
            if (currentDistance < closestDistance) {
                closestDistance = currentDistance;
                closestTableOffset = i;
            }
        }
        if (foundTableOffset != -1) {
            return foundTableOffset | dstFlag;
        } else {
            return closestTableOffset | dstFlag;
        }

    }

    /**
     * Builds the request stream. parseEventData runs first because the start and end attributes,
     * the MAPI list and its recurrence branch all read the fields it sets. The global object id is
     * decoded as a hex string via getBinary, and the visibility value fills the sensitivity entry.
     */
    ByteArrayOutputStream GetRequestTNefData(EASEmail email, String tnefCorrelatorStr)
            throws IOException {
        parseEventData(email);

        ByteArrayOutputStream tnefData = new ByteArrayOutputStream();

        WriteHeader(tnefData);

        byte[] codepage = new byte[8];
        codepage[0] = (byte) 0xe4; // HEX value = 0x04e4 ; DEC value = 1252,
                                   // i.e for "windows-1252" codepage
        codepage[1] = 0x04;
        AddTnefProperty(tnefData, Lvl_Message, K_TNEF_CODEPAGE_PROPERTY_ID,
                codepage);
        AddTnefProperty(tnefData, Lvl_Message, K_TNEF_MESSAGE_CLASS_PROPERTY_ID,
                "IPM.Microsoft Schedule.MtgReq");
        AddTnefProperty_Short(tnefData, Lvl_Message,
                K_TNEF_PRIORITY_PROPERTY_ID, (short) 2);
        AddTnefProperty(tnefData, Lvl_Message, K_TNEF_DATE_SENT_PROPERTY_ID,
                email.getDate());
        AddTnefProperty(tnefData, Lvl_Message, K_TNEF_START_DATE_PROPERTY_ID,
                mEventStartDate);
        AddTnefProperty(tnefData, Lvl_Message, K_TNEF_END_DATE_PROPERTY_ID,
                mEventEndDate);
        AddTnefProperty_ShortBug(tnefData, Lvl_Message,
                K_TNEF_RESPONSE_REQUESTED_ID, (int) 1); // short-typed property
                                                        // written with a
                                                        // 4-byte value
        AddTnefProperty_Long(tnefData, Lvl_Message, K_TNEF_STATUS_PROPERTY_ID,
                0);
        AddTnefProperty(tnefData, Lvl_Message, K_TNEF_DATE_MODIFIED_PROPERTY_ID,
                email.getDate());

        AddTnefMAPIBinaryProperty(tnefData, tnefCorrelatorStr, mEventStartDate,
                mEventEndDate, email.getMeetingRequestVisibility(),
                email.getMeetingRequestLocation(), getBinary(email.getMeetingRequestGlobalObjId()),
                email.getDate());
        return tnefData;
    }

    /**
     * Writes the 4-byte signature, a 2-byte key of 0x0001 in little-endian order, then the version
     * attribute; both callers make this the first output in the stream.
     */
    private void WriteHeader(ByteArrayOutputStream data) throws IOException {
        // TNEF signature 0x223E9F78 (little endian) followed by the key
        data.write(0x78);
        data.write(0x9f);
        data.write(0x3e);
        data.write(0x22);
        data.write(0x01);
        data.write(0x00);

        ByteBuffer buff = ByteBuffer.allocate(4);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        buff.putInt(this.mTNEFVersion);

        // buff.capacity() is 4, so the version attribute frame is 11 + 4 = 15 bytes.
        WriteTnefProperty(data, eTNefDataTypes.ETnefData_DWord.getCode(),
                Lvl_Message, K_TNEF_VERSION_PROPERTY_ID, buff.capacity(),
                buff.array());

    }

    /**
     * Frames one attribute as level (1 byte), id (2), type (2), length (4), value, checksum (2),
     * all little-endian, so the frame is 11 + valueLength bytes. Only the first valueLength bytes
     * of value are used; if value is shorter, the checksum loop throws
     * ArrayIndexOutOfBoundsException.
     */
    private void WriteTnefProperty(ByteArrayOutputStream data, short type,
            byte level, short propertyID, int valueLength, byte[] value)
            throws IOException {
        short checkSum = 0;

        for (int i = 0; i < valueLength; i++) {
            // The checksum is the sum of the value bytes read as unsigned 0-255; short addition
            // wraps, so it is the sum modulo 65536. For the codepage value e4 04 00 ... it is
            // 0x00e8.
            checkSum += value[i] & 0x00FF;
        }

        ByteBuffer buff = ByteBuffer.allocate(11 + valueLength);
        buff.order(ByteOrder.LITTLE_ENDIAN);

        buff.put(level);
        buff.putShort(propertyID);
        buff.putShort(type);
        buff.putInt(valueLength);
        buff.put(value, 0, valueLength);
        buff.putShort(checkSum);

        data.write(buff.array());
    }

    /**
     * Raw bytes are written unchanged under the Byte type code with their full length.
     */
    private void AddTnefProperty(ByteArrayOutputStream data, byte level,
            short propertyID, byte[] value) throws IOException {
        WriteTnefProperty(data, eTNefDataTypes.ETnefData_Byte.getCode(), level,
                propertyID, value.length, value);
    }

    private void AddTnefProperty(ByteArrayOutputStream data, byte level,
            short propertyID, String value) throws IOException {

        // One byte longer than the character count; allocate zero-fills, so the last byte stays 0
        // and ends the string, and a 5-character string gives a 6-byte value. If the default
        // charset yields more bytes than characters, put throws BufferOverflowException.
        ByteBuffer buff = ByteBuffer.allocate(1 + value.length());
        buff.order(ByteOrder.LITTLE_ENDIAN);
        buff.put(value.getBytes());

        WriteTnefProperty(data, eTNefDataTypes.ETnefData_Word.getCode(), level,
                propertyID, buff.capacity(), buff.array());
    }

    /**
     * Two little-endian bytes under the Short type code; 2 becomes 02 00.
     */
    private void AddTnefProperty_Short(ByteArrayOutputStream data, byte level,
            short propertyID, short value) throws IOException {
        ByteBuffer buff = ByteBuffer.allocate(2);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        buff.putShort(value);

        WriteTnefProperty(data, eTNefDataTypes.ETnefData_Short.getCode(), level,
                propertyID, buff.capacity(), buff.array());
    }

    // writes a short-typed property with an int (4 bytes) value
    private void AddTnefProperty_ShortBug(ByteArrayOutputStream data,
            byte level, short propertyID, int value) throws IOException {
        ByteBuffer buff = ByteBuffer.allocate(4);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        buff.putInt(value);

        WriteTnefProperty(data, eTNefDataTypes.ETnefData_Short.getCode(), level,
                propertyID, buff.capacity(), buff.array());
    }

    /**
     * Four little-endian bytes under the Long type code.
     */
    private void AddTnefProperty_Long(ByteArrayOutputStream data, byte level,
            short propertyID, int value) throws IOException {
        ByteBuffer buff = ByteBuffer.allocate(4);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        buff.putInt(value);
        WriteTnefProperty(data, eTNefDataTypes.ETnefData_Long.getCode(), level,
                propertyID, buff.capacity(), buff.array());
    }

    /**
     * Packs seven little-endian shorts (14 bytes): year, month 1-12, day of month, hour, minute,
     * second and weekday (Date.getDay, 0 = Sunday), all read in the JVM default time zone. A null
     * value throws NullPointerException.
     */
    private void AddTnefProperty(ByteArrayOutputStream data, byte level,
            short propertyID, Date value) throws IOException {
        ByteBuffer buff = ByteBuffer.allocate(14);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        // Date.getYear() returns the year minus 1900
        if (value.getYear() < 1900) {
            buff.putShort((short) (value.getYear() + 1900));
        } else {
            buff.putShort((short) value.getYear());
        }
        buff.putShort((short) (value.getMonth() + 1)); // month -> 1-12 vs java ->
                                                       // 0-11
        buff.putShort((short) value.getDate());
        buff.putShort((short) value.getHours());
        buff.putShort((short) value.getMinutes());
        buff.putShort((short) value.getSeconds());
        buff.putShort((short) value.getDay());

        WriteTnefProperty(data, eTNefDataTypes.ETnefData_Date.getCode(), level,
                propertyID, buff.capacity(), buff.array());
    }

    /**
     * Builds the MAPI property list in a buffer sized from the variable-length inputs plus 800
     * bytes of slack; writing past it throws BufferOverflowException. The list is a 4-byte count
     * followed by entries of header then value, and is written as one Byte-typed attribute at the
     * end. Named entries use the 28-byte header form, plain ones 4 bytes.
     */
    private void AddTnefMAPIBinaryProperty(ByteArrayOutputStream data,
            String correlator, Date startTime, Date endTime, int sensitivity,
            String location, byte[] globalObjId, Date timeStamp)
            throws IOException {
        // The size terms match the encodings used below: one byte per char for US-ASCII and two
        // per char for UTF-16LE. A null correlator, location or globalObjId throws
        // NullPointerException here.
        int buffSize = globalObjId.length + correlator.length()
                + location.length() * 2 + 800;
        ByteBuffer buff = ByteBuffer.allocate(buffSize);

        buff.order(ByteOrder.LITTLE_ENDIAN);

        buff.putInt(0); // we will come back and overwrite this value with actual
                        // # of props
        int numOfProperties = 0;

        AddMAPIHeader(buff,
                eTNefMAPIDataTypes.EMAPIData_BINARY.getCode(),
                K_TNEF_MAPI_CORRELATOR_PROPERTY_ID, false, 0, 0);
        // The correlator is ASCII with one trailing zero; a 10-character correlator gives a count
        // of 1, a length of 11, then 11 bytes.
        AddMAPIBinaryData(buff, correlator.getBytes("US-ASCII"), 1);
        // Padding is measured from the start of this buffer, including the 4-byte count, so each
        // following entry starts on a 4-byte boundary within the list.
        AddMAPIPadding(data.size(), buff);
        numOfProperties++;

        AddMAPIHeader(buff,
                eTNefMAPIDataTypes.EMAPIData_SYSTIME.getCode(),
                K_TNEF_MAPI_START_DATE_PROPERTY_ID, false, 0, 0);
        AddMAPITime(buff, startTime);
        numOfProperties++;

        AddMAPIHeader(buff,
                eTNefMAPIDataTypes.EMAPIData_SYSTIME.getCode(),
                K_TNEF_MAPI_END_DATE_PROPERTY_ID, false, 0, 0);
        AddMAPITime(buff, endTime);
        numOfProperties++;

        AddMAPIHeader(buff,
                eTNefMAPIDataTypes.EMAPIData_BOOLEAN.getCode(),
                K_TNEF_MAPI_RESPONSE_REQUESTED_ID, false, 0, 0);
        // This boolean is a full 4-byte int 1, so no padding follows; the recurring booleans below
        // write 2 bytes and pad.
        buff.putInt(1);
        numOfProperties++;

        AddMAPIHeader(buff,
                eTNefMAPIDataTypes.EMAPIData_LONG.getCode(),
                K_TNEF_MAPI_SENSITIVITY_PROPERTY_ID, false, 0, 0);
        buff.putInt(sensitivity);
        numOfProperties++;

        // Named entry with number 2; the string gets two zero bytes as a UTF-16 terminator.
        AddMAPIHeader(buff,
                eTNefMAPIDataTypes.EMAPIData_UNICODE.getCode(),
                K_TNEF_MAPI_LOCATION_PROPERTY_ID, true, 0, 2);
        AddMAPIBinaryData(buff, location.getBytes("UTF-16LE"), 2);

        AddMAPIPadding(data.size(), buff);
        numOfProperties++;

        AddMAPIHeader(buff,
                eTNefMAPIDataTypes.EMAPIData_BINARY.getCode(),
                K_TNEF_MAPI_OBJID_PROPERTY_ID, true, 0, 3);
        // The object id bytes are written with no terminator.
        AddMAPIBinaryData(buff, globalObjId, 0);
        AddMAPIPadding(data.size(), buff);
        numOfProperties++;

        // Recurrence entries are appended only for request builds with a recurrence rule; they
        // read mMessage, mEventRecurrence and the event dates set by parseEventData.
        if (mIsRecurring) {
            //  PidLidIsRecurring, Type = PtypBoolean, value =true
            AddMAPIHeader(buff,
                    eTNefMAPIDataTypes.EMAPIData_BOOLEAN.getCode(),
                    K_MAPI_PIDLIDISRECURRING_ID, true, 0, K_MAPI_PIDLIDISRECURRING_NAMED_PROPERTY);
            // Two value bytes plus padding bring the entry to a 4-byte boundary.
            buff.putShort((short)0x01);
            AddMAPIPadding(data.size(), buff);
            numOfProperties++;
            
            //  PidLidSingleInvite, Type = PtypBoolean, value =false
            AddMAPIHeader(buff,
                    eTNefMAPIDataTypes.EMAPIData_BOOLEAN.getCode(),
                    K_MAPI_LID_SINGLE_INVITE_ID, true, 0, K_MAPI_LID_SINGLE_INVITE_NAMED_PROPERTY);
            buff.putShort((short)0x0);
            AddMAPIPadding(data.size(), buff);
            numOfProperties++;

            //  PidLidTimeZone, Type = PtypInteger32, value =gmt timezone
            AddMAPIHeader(buff,
                    eTNefMAPIDataTypes.EMAPIData_LONG.getCode(),
                    K_MAPI_LID_TIME_ZONE_ID, true, 0, K_MAPI_LID_TIME_ZONE_NAMED_PROPERTY);
            // The zone value comes from GetMAPITimeZone applied to the email's zone string.
            String zoneString = mMessage.getMeetingRequestTimeZone();
            int mapiZone = GetMAPITimeZone(zoneString);
            buff.putInt(mapiZone);
            numOfProperties++;

            //  PidLidStartRecurrenceDate, Type = PtypInteger32, year * 512 + month * 32 + day
            AddMAPIHeader(buff,
                    eTNefMAPIDataTypes.EMAPIData_LONG.getCode(),
                    K_MAPI_PidLidStartRecurrenceDate_ID, true, 0, K_MAPI_PidLidStartRecurrenceDate_NAMED_PROPERTY);
            // For 15 March 2024: 2024 * 512 + 3 * 32 + 15 = 1036288 + 96 + 15 = 1036399. The
            // fields come from local-zone getters, so the all-day shift in parseEventData affects
            // them.
            int mapiStartDate = (mEventStartDate.getYear() + 1900) * 512 + (mEventStartDate.getMonth() + 1) * 32 + mEventStartDate.getDate(); 
            buff.putInt(mapiStartDate);
            numOfProperties++;

            //  PidLidStartRecurrenceTime, Type = PtypInteger32, hours * 4096 + minutes * 64
            AddMAPIHeader(buff,
                    eTNefMAPIDataTypes.EMAPIData_LONG.getCode(),
                    K_MAPI_PidLidStartRecurrenceTime, true, 0, K_MAPI_PidLidStartRecurrenceTimeNamedProperty);
            // For 09:30: 9 * 4096 + 30 * 64 = 36864 + 1920 = 38784; seconds are dropped.
            int mapiStartTime = mEventStartDate.getHours() * 4096 + mEventStartDate.getMinutes() * 64; 
            buff.putInt(mapiStartTime);
            numOfProperties++;

            //  PidLidEndRecurrenceTime, Type = PtypInteger32, same format as PidLidStartRecurrenceTime
            AddMAPIHeader(buff,
                    eTNefMAPIDataTypes.EMAPIData_LONG.getCode(),
                    K_MAPI_PidLidEndecurrenceTime, true, 0, K_MAPI_PidLidEndRecurrenceTimeNamedProperty);
            int mapiEndTime = mEventEndDate.getHours() * 4096 + mEventEndDate.getMinutes() * 64;
            buff.putInt(mapiEndTime);
            numOfProperties++;

            // daily
            if (mEventRecurrence.freq == 4) {
                AddMAPIHeader(buff,
                        eTNefMAPIDataTypes.EMAPIData_I2.getCode(),
                        K_MAPI_DayInterval, true, 0, K_MAPI_DayIntervalNamedProperty);
                buff.putShort((short)0x01);
                AddMAPIPadding(data.size(), buff);
                numOfProperties++;
            }

            // monthly by weekday: occurrence of the day in the month, -1 (last) becomes 5
            if (mEventRecurrence.bydayCount > 0 && mEventRecurrence.freq == 6) {
                int occur = mEventRecurrence.bydayNum[0]; 
                if (occur == -1) {
                    occur = 5;
                }
                AddMAPIHeader(buff,
                        eTNefMAPIDataTypes.EMAPIData_I2.getCode(),
                        K_MAPI_PidLidWeekInterval, true, 0, K_MAPI_PidLidWeekIntervalNamedProperty);
                buff.putShort((short)occur);
                AddMAPIPadding(data.size(), buff);
                numOfProperties++;
            }

            // At most one of the week, month or year interval entries comes from this chain, each
            // with value 1.
            if (mEventRecurrence.freq == 5) { // weekly
                AddMAPIHeader(buff,
                        eTNefMAPIDataTypes.EMAPIData_I2.getCode(),
                        K_MAPI_PidLidWeekInterval, true, 0, K_MAPI_PidLidWeekIntervalNamedProperty);
                buff.putShort((short)0x01);
                AddMAPIPadding(data.size(), buff);
                numOfProperties++;
            } else if (mEventRecurrence.freq == 6) { // monthly
                AddMAPIHeader(buff,
                        eTNefMAPIDataTypes.EMAPIData_I2.getCode(),
                        K_MAPI_PidLidMonthInterval, true, 0, K_MAPI_PidLidMonthIntervalNamedProperty);
                buff.putShort((short)0x01);
                AddMAPIPadding(data.size(), buff);
                numOfProperties++;
            } else if (mEventRecurrence.freq == 7) { // yearly
                AddMAPIHeader(buff,
                        eTNefMAPIDataTypes.EMAPIData_I2.getCode(),
                        K_MAPI_PidLidYearInterval, true, 0, K_MAPI_PidLidYearIntervalNamedProperty);
                buff.putShort((short)0x01);
                AddMAPIPadding(data.size(), buff);
                numOfProperties++;
            }
            // Day-of-month mask: a bymonthday[0] of 15 gives 1 << 15 = 32768, and day 1 gives 2.
            // Only the first listed day is used, and a negative day skips the entry.
            if (mEventRecurrence.bymonthdayCount > 0 && mEventRecurrence.bymonthday[0] > 0) {
                int monthDay = 1 << mEventRecurrence.bymonthday[0];
                AddMAPIHeader(buff,
                        eTNefMAPIDataTypes.EMAPIData_LONG.getCode(),
                        K_MAPI_DomMask, true, 0, K_MAPI_DomMaskNamedProperty);
                buff.putInt(monthDay);
                numOfProperties++;
            }
            // Month mask: a bymonth[0] of 3 gives 1 << 2 = 4; only the first listed month is used.
            if (mEventRecurrence.bymonthCount > 0 && mEventRecurrence.bymonth[0] > 0) {
                int month = 1 << (mEventRecurrence.bymonth[0] - 1);
                AddMAPIHeader(buff,
                        eTNefMAPIDataTypes.EMAPIData_LONG.getCode(),
                        K_MAPI_MoyMask, true, 0, K_MAPI_MoyMaskNamedProperty);
                buff.putInt(month);
                numOfProperties++;
            }

            // Triggered by the byday array's length rather than bydayCount. Only the seven exact
            // single-day flags are ORed in, so any other value is dropped, and if none match the
            // mask written is 0.
            if (mEventRecurrence.byday.length > 0) {
                // day flags 0x10000 (Sunday) .. 0x400000 (Saturday), shifted down
                // so that bit 0 is Sunday and bit 6 is Saturday
                AddMAPIHeader(buff,
                        eTNefMAPIDataTypes.EMAPIData_LONG.getCode(),
                        K_MAPI_DowMask, true, 0, K_MAPI_DowMaskNamedProperty);
                int[] dayofweek = mEventRecurrence.byday;
                int daysOfWeek = 0;
                for (int i = 0; i < dayofweek.length; i++) {
                    if (dayofweek[i] == 0x10000) {
                        daysOfWeek |= dayofweek[i];
                    } else if (dayofweek[i] == 0x20000) {
                        daysOfWeek |= dayofweek[i];
                    } else if (dayofweek[i] == 0x40000) {
                        daysOfWeek |= dayofweek[i];
                    } else if (dayofweek[i] == 0x80000) {
                        daysOfWeek |= dayofweek[i];
                    } else if (dayofweek[i] == 0x100000) {
                        daysOfWeek |= dayofweek[i];
                    } else if (dayofweek[i] == 0x200000) {
                        daysOfWeek |= dayofweek[i];
                    } else if (dayofweek[i] == 0x400000) {
                        daysOfWeek |= dayofweek[i];
                    }
                }
                // Flags 0x20000 and 0x80000 give 0xA0000, which shifts to 0xA.
                daysOfWeek = daysOfWeek >> 16;
                buff.putInt(daysOfWeek);
                numOfProperties++;
            }
            // Stays 0 for any frequency other than 4 to 7, and the entry is then omitted.
            short recurType = 0;
            switch (mEventRecurrence.freq) {
                case 4: // daily
                    recurType = 64;
                    break;
                case 5: // weekly
                    recurType = 0x30;
                    break;
                case 6: // monthly
                    if (mEventRecurrence.bydayCount > 0) {
                        recurType = 0x38;
                    } else {
                        recurType = 0xC;
                    }
                    break;
                case 7: // yearly
                    recurType = 7;
                    break;
            }
            if (recurType != 0x00) {
                AddMAPIHeader(buff,
                        eTNefMAPIDataTypes.EMAPIData_I2.getCode(),
                        K_MAPI_RecurType, true, 0, K_MAPIDayRecurTypeNamedProperty);
                buff.putShort(recurType);
                AddMAPIPadding(data.size(), buff);
                numOfProperties++;
            }
            
            // Written with the value 0 for every recurring event.
            AddMAPIHeader(buff,
                    eTNefMAPIDataTypes.EMAPIData_I2.getCode(),
                    K_MAPI_DowPref, true, 0, K_MAPI_DowPrefNamedProperty);
            buff.putShort((short)0x00);
            AddMAPIPadding(data.size(), buff);
            numOfProperties++;
        } 
        
        // PidLidOwnerCriticalChange, Type = PtypTime
        AddMAPIHeader(buff,
                eTNefMAPIDataTypes.EMAPIData_SYSTIME.getCode(),
                K_MAPI_PIDLIDOWNERCRITICALCHANGE_ID, true, 0, K_MAPI_PIDLIDOWNERCRITICALCHANGE_NAMED_PROPERTY);
        // Written for every build, so a non-recurring list has 8 entries: correlator, start, end,
        // response requested, sensitivity, location, object id and this one.
        AddMAPITime(buff, timeStamp);
        numOfProperties++;

        // The absolute put at index 0 replaces the placeholder without moving the position.
        buff.putInt(0, numOfProperties);

        // position(), not the capacity, gives the length, so the unused slack at the end of the
        // array is neither written nor summed into the checksum.
        WriteTnefProperty(data, eTNefDataTypes.ETnefData_Byte.getCode(),
                Lvl_Message, K_TNEF_MAPI_LIST_PROPERTY_ID, buff.position(),
                buff.array());
    }

    /**
     * Writes a value count of 1, a 4-byte length that includes the zeros, the data, then
     * numZeroBytes zero bytes. Callers pad afterwards, since the data length is arbitrary.
     */
    private void AddMAPIBinaryData(ByteBuffer buff, byte[] data,
            int numZeroBytes) throws IOException {
        buff.putInt(1);
        buff.putInt(data.length + numZeroBytes);
        buff.put(data);
        for (int i = 0; i < numZeroBytes; i++) {
            buff.put((byte) 0);
        }
    }

    /**
     * Pads with zeros to the next multiple of 4 counted from the start of this buffer: position 22
     * gives remainder 2 and two zero bytes, reaching 24; an aligned position adds nothing.
     */
    private void AddMAPIPadding(int currPosition, ByteBuffer buff)
            throws IOException {
        int totalPosition = buff.position();
        int remainder = totalPosition % 4;

        if (remainder != 0) {
            int filler = 4 - remainder;
            while (filler != 0) {
                buff.put((byte) 0);
                filler--;
            }
        }
    }

    /**
     * Writes type then id as shorts in the buffer's little-endian order. The extended form adds 16
     * fixed bytes and two ints, the second being the named-property number, giving 28 bytes; both
     * header sizes keep 4-byte alignment.
     */
    private void AddMAPIHeader(ByteBuffer buff, short type, short propertyID,
            boolean isActiveSync, int activeSyncNum1, int activeSyncNum2)
            throws IOException {
        buff.putShort(type);
        buff.putShort(propertyID);

        if (isActiveSync) {
            buff.put((byte) 0x90);
            buff.put((byte) 0xda);
            buff.put((byte) 0xd8);
            buff.put((byte) 0x6e);
            buff.put((byte) 0x0b);
            buff.put((byte) 0x45);
            buff.put((byte) 0x1b);
            buff.put((byte) 0x10);
            buff.put((byte) 0x98);
            buff.put((byte) 0xda);
            buff.put((byte) 0x00);
            buff.put((byte) 0xaa);
            buff.put((byte) 0x00);
            buff.put((byte) 0x3f);
            buff.put((byte) 0x13);
            buff.put((byte) 0x05);
            buff.putInt(activeSyncNum1);
            buff.putInt(activeSyncNum2);
        }
    }

    /**
     * getTime is absolute, so the default time zone does not change this value; Date(0) gives
     * 11644473600000 * 10000 = 116444736000000000.
     */
    private void AddMAPITime(ByteBuffer buff, Date aDate) {
        // FILETIME: 100ns intervals since 1601-01-01
        long fileTimeValue = (aDate.getTime() + 11644473600000L) * 10000;
        buff.putLong(fileTimeValue);
    }

    /**
     * Two uppercase digits per byte, high nibble first: {0x0A, (byte) 0xFF} gives "0AFF". Masking
     * with 0xF0 before the shift keeps negative bytes from sign-extending. Null input returns
     * null.
     */
    public static String getHex(byte[] raw) {
        if (raw != null) {
            final StringBuilder hex = new StringBuilder(2 * raw.length);
            for (final byte b : raw) {
                hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(
                        HEXES.charAt((b & 0x0F)));
            }

            return hex.toString();
        }
        return null;
    }

    /**
     * Inverse of getHex: "0AFF" gives {0x0A, (byte) 0xFF}, and lowercase digits also parse. An odd
     * length throws StringIndexOutOfBoundsException on the last pair, a non-hex pair throws
     * NumberFormatException, and null throws NullPointerException.
     */
    public static byte[] getBinary(String hex) {
        int len = hex.length();
        byte[] arr = new byte[len / 2];
        int j = 0;
        for (int i = 0; i < len; i+=2) {
            Integer value = Integer.valueOf(hex.substring(i, i + 2), 16);
            arr[j++] = (byte) (value & 0xFF);
        }
        return arr;
    }
    
    
    /**
     * Returns a 112-character uppercase hex string of 56 bytes: 20 fixed leading bytes, most of
     * them zero, the current time as a FILETIME computed as in AddMAPITime, 8 zero bytes, the int
     * 0x10, then 16 random bytes from two nextLong calls, all little-endian.
     */
    public static String generateUniqueExchangeId() {
        // The default constructor gives each instance its own seed, so calls in the same
        // millisecond still produce different random bytes.
        Random rand = new Random(); 
        byte[] headerAndFlags = new byte[20];
        headerAndFlags[0] = 0x04;
        headerAndFlags[4] = (byte) 0x82;
        headerAndFlags[6] = (byte) 0xe0;
        headerAndFlags[8] = (byte) 0x74;
        headerAndFlags[9] = (byte) 0xc5;
        headerAndFlags[10] = (byte) 0xb7;
        headerAndFlags[11] = (byte) 0x10;
        headerAndFlags[12] = (byte) 0x1a;
        headerAndFlags[13] = (byte) 0x82;
        headerAndFlags[14] = (byte) 0xe0;
        headerAndFlags[15] = 8;                

        // 20 + 16 + 16 + 4 = 56 bytes, exactly what the puts below fill, so array() holds no
        // slack.
        ByteBuffer buff = ByteBuffer.allocate(headerAndFlags.length + 16 + 16 + 4);

        buff.order(ByteOrder.LITTLE_ENDIAN);
        buff.put(headerAndFlags);
        
        Date today = new Date();
        buff.putLong((today.getTime() + 11644473600000L) * 10000);
        buff.putLong(0);
        buff.putInt(0x10);
        buff.putLong(rand.nextLong());
        buff.putLong(rand.nextLong());
        String uidString = new String(getHex(buff.array()));
        return uidString;
    }
}
