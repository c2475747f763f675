package com.quanetro.stargate;

import android.os.Environment;

import java.io.File;
import java.util.Vector;

/**
 * FileStringUtils's purpose is to provide utilities for manipulating file and 
 * directory strings.
 * 
 */
public class FileStringUtils 
{
	/**
	 * ROOT_ID_SDCARD is an identifier for the SD Card root directory.
	 */
	public static final int ROOT_ID_SDCARD = 1;
	/**
	 * ROOT_ID_INTERNALCARD is an identifier for the internal storage card 
	 * root directory.
	 */
	public static final int ROOT_ID_INTERNALCARD = 2;
	/**
	 * ROOT_ID_PRIVATECARD is an identifier for the private storage root 
	 * directory.
	 */
	public static final int ROOT_ID_PRIVATECARD = 3;
	/**
	 * isDocumentStorageAvailable returns whether a storage location is available
	 * for document storage or not.
	 * 
	 * @return Whether a storage location is available for document storage or 
	 * 		not.
	 */
	public static boolean isDocumentStorageAvailable()
	{
		// Read-only media count here, unlike getCurrentDocumentsDirectory, which needs a writable
		// card.
		return isCardAvailable(true);
	}
	/**
	 * getCurrentDocumentsDirectory returns the absolute path to the user's
	 * file storage directory.
	 * 
	 * @return The absolute path to the user's file storage directory.
	 */
	public static String getCurrentDocumentsDirectory()
	{
		String returnString = null;
		// Read-only media are rejected here, because the directory may need to be created below.
		// If no writable card is present, the method returns null.
		if (isCardAvailable(false))
		{
			returnString = getCardRoot(false);
			// DIR_DOCUMENTS is empty, so the documents directory is the card root itself.
			returnString += DIR_DOCUMENTS;
			
			// If creation fails this does not throw. mkdirs failure is ignored; only an exception
			// thrown while checking or creating turns into a RuntimeException.
			ensureDirectoryExists(returnString);
		}
		
		return returnString;
	}
	/**
	 * ensureDirectoryExists creates a directory if it is currently not found on the
	 * file system.
	 * 
	 * @param directoryName The absolute path for a directory to be verified.
	 * @throw RuntimeException If checking or creating the directory throws.
	 */
	public static void ensureDirectoryExists(String directoryName)
	{
		try
		{
			File directory = new File(directoryName);
			// When mkdirs fails, the result is not checked, so callers cannot assume the directory
			// exists afterwards.
			if (!directory.exists())
				directory.mkdirs();
		}		
		catch (Throwable t)
		{
			throw new RuntimeException(t);
		}
	}
	/**
	 * getCardRoot returns the best available file storage location for the application.
	 * 
	 * @return The absolute path for the best available file storage location, or null
	 * 		if no file storage location is available.
	 */
	private static String getCardRoot(boolean allowReadOnly)
	{
		String card = null;
		if (isSDCardAvailable(allowReadOnly))
		{
			card = getSDCardRoot();
		}
		
		return card;
	}
	/**
	 * getBrowsableDocumentStorageRoot returns the path of a file storage
	 * location for the specified storage device.  Unknown ids fall back to
	 * the SD card root.
	 * 
	 * @param id The id of a root of a storage device the caller believes may be
	 * 		available.  This must match one of the ROOT_ID... fields in FileStringUtils.
	 * @return The absolute path to a file storage location, or null if the
	 * 		internal storage root is requested and not known.
	 */
	public static String getBrowsableDocumentStorageRoot(int id)
	{
		String host = null;
		switch (id)
		{
		case ROOT_ID_INTERNALCARD:
			host = getInternalCardRoot();
			break;
		case ROOT_ID_SDCARD:
			host = getSDCardRoot();
			break;
		// Any id other than ROOT_ID_INTERNALCARD, including ROOT_ID_PRIVATECARD, resolves to the
		// SD card root.
		default:
			host = getSDCardRoot();
			break;
		}
			
		return host;
	}
	/**
	 * Verify if a specific physical storage card is available.
	 * 
	 * @param allowReadOnly Whether a card mounted read-only counts as available.
	 * @return <code>true</code> if card is available, else <code>false</code>    
	 */
	private static boolean isCardAvailable(boolean allowReadOnly)
	{
		boolean rv = false;
		
		// An exception from the Environment query is logged and treated as "not available" rather
		// than passed up.
		try 
		{
			rv = isSDCardAvailable(allowReadOnly);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		
		return rv;
	}
	/**
	 * getBrowsableDocumentStorageRoots returns a list of all roots for 
	 * available document storage devices.
	 * 
	 * @return a Vector of roots available for document storage.
	 */	
	public static Vector<String> getBrowsableDocumentStorageRoots()
	{
		return getCardRoots(true);
	}
	/**
	 * getCardRoots returns a vector of all the available storage locations for file storage
	 * on the device.  The vector is in the following order:
	 * 		1: sd card
	 * @param allowReadonly - Whether a read only file system is allowed for the current operation.
	 * 
	 * @return - A vector of all the available storage locations for file storage on the device.
	 */
	private static Vector<String> getCardRoots(boolean allowReadOnly)
	{
		Vector<String> ret = new Vector<String>();
		
		// The list holds at most one entry. It is empty when the card is unmounted, or when it is
		// read-only and allowReadOnly is false.
		if (isSDCardAvailable(allowReadOnly))
		{
			ret.addElement(getSDCardRoot());
		}
		
		return ret;
	}
	/**
	 * getSDCardRoot returns the path to the SD Card root, ending with a slash.
	 * 
	 * @return the path to the SD Card root.
	 */
	private static String getSDCardRoot()
	{	
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Adds a slash only when the path lacks a trailing one, so that relative names can be
		// joined on directly. An empty root string also gets the slash, because lastIndexOf gives
		// -1 and length-1 is also -1 only for... an empty string has length 0, so the check
		// compares -1 with -1 and leaves it unchanged.
		if (root != null && root.lastIndexOf('/') != root.length()-1)
		{
			root += "/";
		}
		return root;
	}
    /**
     * Verify if a SD card is inserted and available.
     * 
     * @param allowReadOnly Whether a card mounted read-only counts as available.
     * @return <code>true</code> if the card is inserted and available, else <code>false</code>    
     */
    public static boolean isSDCardAvailable(boolean allowReadOnly)
    {
        boolean rv = false;
        
        final String state = Environment.getExternalStorageState();
        // Every state other than mounted or mounted read-only counts as unavailable.
        if (state.equals(Environment.MEDIA_MOUNTED))
        {
            rv = true;
        }
        else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
        {
            if (allowReadOnly)
            {
                rv = true;
            }
        }
        
        return rv;
    }
	/**
	 * getInternalCardRoot returns the path to the Internal Storage root, if available.
	 * 
	 * @return the path to the Internal Card root, or null if no internal storage 
	 * 		is available.
	 */
	private static String getInternalCardRoot()
	{
		String root = getInternalStorageRootPath();
		// A null root passes through unchanged, so the internal-card id always yields null,
		// because getInternalStorageRootPath returns null.
		if (root != null && root.lastIndexOf('/') != root.length()-1)
		{
			root += "/";
		}

		return root;
	}
	/**
	 * getInternalStorageRootPath returns a known path to the internal storage card.
	 * 
	 * @return always null; no internal storage path is known.
	 */
	public static String getInternalStorageRootPath()
	{
		return null;
	}
	/**
	 * getFileType returns an integer constant denoting the type of file represented by the input 
	 * string. These types are defined in FileTypes.java.
	 *
	 * @param filename the name of the file whose type is returned. The name may be just the file portion 
	 * or the entire path, and a file extension is required in order to correctly determine its type.
	 * 
	 * @return an integer constant denoting the type of document specified by the input string. If the 
     * filename is blank, the method returns UNRECOGNIZED. If the type of file is 
	 * not recognized, the method returns UNRECOGNIZED
	 */
	public static int getFileType(String filename)
	{
		// The file type is decided only by the extension text, compared without regard to case.
		// File contents are never read. A null filename throws NullPointerException here.
		String ext = getFileExtension(filename);

		if (ext.equalsIgnoreCase(EXT_DOC) || ext.equalsIgnoreCase(EXT_DOT))
			return FileTypes.WORD_97;	
		if (ext.equalsIgnoreCase(EXT_DOCX) || ext.equalsIgnoreCase(EXT_DOTX) || 
			ext.equalsIgnoreCase(EXT_DOCM) || ext.equalsIgnoreCase(EXT_DOTM))
			return FileTypes.WORD_2007;	
		if (ext.equalsIgnoreCase(EXT_TXT))
			return FileTypes.TEXT;
		if (ext.equalsIgnoreCase(EXT_PPT) || ext.equalsIgnoreCase(EXT_POT) || ext.equalsIgnoreCase(EXT_PPS))
			return FileTypes.PPT_97;
		if (ext.equalsIgnoreCase(EXT_PPTX) || ext.equalsIgnoreCase(EXT_POTX) || ext.equalsIgnoreCase(EXT_PPSX) || 
			ext.equalsIgnoreCase(EXT_PPTM) || ext.equalsIgnoreCase(EXT_POTM) || ext.equalsIgnoreCase(EXT_PPSM))
			return FileTypes.PPT_2007;	
		if (ext.equalsIgnoreCase(EXT_XLS) || ext.equalsIgnoreCase(EXT_XLT))
			return FileTypes.EXCEL_97;	
		if (ext.equalsIgnoreCase(EXT_XLSX) || ext.equalsIgnoreCase(EXT_XLTX) || ext.equalsIgnoreCase(EXT_XLSM) || 
			ext.equalsIgnoreCase(EXT_XLTM))
			return FileTypes.EXCEL_2007;
		if (ext.equalsIgnoreCase(EXT_PDF))
			return FileTypes.PDF;
		return FileTypes.UNRECOGNIZED;
	}	
	/**
	 * getFilename returns just the filename of the given input string. The returned 
	 * filename does not contain the directory or the file extension.
	 * 	
	 * @param pathname - the path to be broken down into its component parts.
	 * @return the filename associated with pathname.
	 */
	public static String getFilename(String pathname)
	{
		// If the path has no '/', lastIndexOf returns -1, so beginIndex is 0 and the whole string
		// is used. For "/a/b.txt", beginIndex is 3.
		int beginIndex = pathname.lastIndexOf('/') + 1;
		// If the filename does not contain an extension, endIndex will 
		// be less than beginIndex. In this case, just use the end of the string
		// as the endIndex. Otherwise use the last period in the string.
		
		int endIndex = pathname.lastIndexOf('.');
		// A dot inside a directory name, as in "/x.y/file", comes before beginIndex and must not
		// cut the name. In that case the name runs to the end of the string.
		if (endIndex < beginIndex)
			endIndex = pathname.length();
		
		// Now we can get the filename without the extension easily.
		String filename = pathname.substring(beginIndex, endIndex);	
		
		return filename;
	}

	/**
	 * getDirname returns just the directory of the given input string, without the filename but with the trailing slash.
	 * 
	 * @param pathname - the path to be broken down into its component parts.
	 * @return the directory associated with pathname.
	 */
	public static String getDirname(String pathname)
	{
		// With no '/', lastIndexOf returns -1 and the substring is empty. For "/a/b.txt" the
		// result is "/a/".
		String dirname = pathname.substring(0, pathname.lastIndexOf('/') + 1);
		return dirname;
	}
	
	/**
	 * getFileExtension returns the extension of a given input string, up to but not including the 
	 * dot separator. 
	 * 	
	 * @param pathname - the path to be broken down into its component parts.
	 * @return the extension of pathname.
	 */
	public static String getFileExtension(String pathname)
	{
		String ext = "";
		
		// Only a dot after the last '/' counts; a dot in a directory name is ignored. For
		// "dir.v2/file" this returns "". A name with no dot gives "".
		int extPos = pathname.lastIndexOf('.');
		if (extPos > pathname.lastIndexOf('/'))
			ext = pathname.substring(extPos + 1);
		
		return ext;
	}
	
	/**
	 * getFileSizeString returns the filesize formatted according to the KB or MB standard.
	 * 
	 * @param fileSize the filesize, in bytes.
	 * @return a filesize String formatted according to the KB or MB standard.
	 */
	public static String getFileSizeString(long fileSize)
	{
		return getFileSizeString(fileSize, false);
	}
	
	/**
	 * getFileSizeString returns the filesize formatted according to the KB or MB standard.
	 * 
	 * @param fileSize the filesize, in bytes.
	 * @param allowMB flag indicating whether to show size in MB for large file sizes.
	 * @return a filesize String formatted according to the KB or MB standard.
	 */
	public static String getFileSizeString(long fileSize, boolean allowMB)
	{
		String filesizeString;
		// MB formatting needs both the flag and at least 1,048,576 bytes (1024 * 1024); below that
		// the KB branch is taken even when allowMB is true.
		if (allowMB && fileSize >= 1048576)
		{
			double numMBs = fileSize/1048576.0;
			// Truncates, never rounds, to two decimals: 1,572,864 bytes is 1.5 MB and prints as
			// "1.5mb", while 1,053,000 bytes (about 1.00423 MB) prints as "1.0mb". The value goes
			// through an int, which holds it for any realistic file size.
			double rounded = (double)(((int)(numMBs * 100.0)) / 100.0);
			filesizeString = new String(rounded + "mb");
		}
		else
		{
			long numKBs = fileSize/1024;
			// A non-empty file under 1024 bytes would show "0k", so it is shown as "1k" instead. A
			// zero-byte file and a negative size above -1024 also print as "1k", because integer
			// division gives 0 for them. Example: 1536 bytes is 1 KB.
			if (numKBs == 0)
			{
				numKBs = 1; // Round up
			}
			filesizeString = new String(numKBs + "k");
		}
			
		return filesizeString;
	}
	// String constants
	static public String EXT_REM    = "rem"; 
	static public String EXT_TXT    = "txt"; 
	static public String EXT_DOC    = "doc"; 
	static public String EXT_DOT    = "dot"; 
	static public String EXT_DOCX   = "docx"; 
	static public String EXT_DOTX   = "dotx"; 
	static public String EXT_DOCM   = "docm"; 
	static public String EXT_DOTM   = "dotm"; 
	static public String EXT_XLS    = "xls"; 
	static public String EXT_XLT    = "xlt"; 
	static public String EXT_XLSX   = "xlsx"; 
	static public String EXT_XLTX   = "xltx"; 
	static public String EXT_XLSM   = "xlsm"; 
	static public String EXT_XLTM   = "xltm"; 
	static public String EXT_PPT    = "ppt";
	static public String EXT_POT    = "pot";
	static public String EXT_PPS    = "pps";
	static public String EXT_PPTX   = "pptx";
	static public String EXT_POTX   = "potx";
	static public String EXT_PPSX   = "ppsx";
	static public String EXT_PPTM   = "pptm";
	static public String EXT_POTM   = "potm";
	static public String EXT_PPSM   = "ppsm";
	static public String EXT_PDF    = "pdf";

	static public String MIME_TXT    = "text/plain"; 
	static public String MIME_DOC    = "application/msword"; 
	static public String MIME_DOCX   = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"; 
	static public String MIME_DOTX   = "application/vnd.openxmlformats-officedocument.wordprocessingml.template"; 
	static public String MIME_DOCM   = "application/vnd.ms-word.document.macroEnabled.12"; 
	static public String MIME_DOTM   = "application/vnd.ms-word.template.macroEnabled.12"; 
	static public String MIME_XLS    = "application/vnd.ms-excel"; 
	static public String MIME_XLSX   = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"; 
	static public String MIME_XLTX   = "application/vnd.openxmlformats-officedocument.spreadsheetml.template"; 
	static public String MIME_XLSM   = "application/vnd.ms-excel.sheet.macroEnabled.12"; 
	static public String MIME_XLTM   = "application/vnd.ms-excel.template.macroEnabled.12"; 
	static public String MIME_PPT    = "application/vnd.ms-powerpoint";
	static public String MIME_PPTX   = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
	static public String MIME_POTX   = "application/vnd.openxmlformats-officedocument.presentationml.template";
	static public String MIME_PPSX   = "application/vnd.openxmlformats-officedocument.presentationml.slideshow";
	static public String MIME_PPTM   = "application/vnd.ms-powerpoint.presentation.macroEnabled.12";
	static public String MIME_POTM   = "application/vnd.ms-powerpoint.template.macroEnabled.12";
	static public String MIME_PPSM   = "application/vnd.ms-powerpoint.slideshow.macroEnabled.12";
	static public String MIME_PDF    = "application/pdf";

	/**
	 * This field is private and is not read anywhere in this class.
	 */
	private static String PRIVATE_FILESYSTEM_ROOT = "fstore";

	private static String DIR_DOCUMENTS = "";
}
