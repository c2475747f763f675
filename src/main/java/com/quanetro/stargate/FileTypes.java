package com.quanetro.stargate;

/**
 * Constants used to indicate the type of various kinds of files viewed by the applications. 
 */

public class FileTypes 
{
	//constant values used for format detection
	/** Format type unknown, or format not recognized.*/
	public static final int UNRECOGNIZED = 0x00;

	/** Word Processor file, in Microsoft <em>Word</em> 2007  format.*/
	public static final int WORD_2007 = 0x01;

	/** Word Processor file, in Microsoft <em>Word</em> 97 format.*/
	public static final int WORD_97 = 0x02;

	/** Word Processor file, in <em>Word Processor - Word XML File Format</em> format.*/
	public static final int WORD_XML = 0x03;

	/** Word Processor file, in <em>Rich Text Format (RTF)</em> format.*/
	public static final int RTF = 0x04;

	/** Word Processor file, in <em>HyperText Markup Language (HTML)</em> format.*/
	public static final int HTML = 0x05;

	/** Word Processor file, in <em>ASCII Text</em> format.*/
	public static final int TEXT = 0x06;

	/** Portable Document File (PDF) file */
	public static final int PDF  = 0x07;
	
	/** Word Processor file, in Word 2007 password protected format.*/
	public static final int WORD_2007_PROTECTED = 0x08;

	/** Presentation file, in Microsoft <em>Power Point 97</em> format.*/
	public static final int PPT_97 = 0x09;

	/** Presentation file, in Microsoft <em>Power Point 2007</em> format.*/
	public static final int PPT_2007 = 0x0A;

	/** Spreadsheet file, in Microsoft <em>Excel 2007</em> format.*/
	public static final int EXCEL_2007 = 0x0B;

	/** Spreadsheet file, in Microsoft <em>Excel 97</em> format.*/
	public static final int EXCEL_97 = 0x0C;

	/** Spreadsheet file, in xlsx password protected format.*/
	public static final int EXCEL_2007_PROTECTED = 0x0D;
	
	/** Microsoft 97 default format.*/
	public static final int MS_97 = 0x0E;
	
	/** Microsoft 2007 xml based default format.*/
	public static final int MS_2007 = 0x0F;
	
	/** PPT password protected format.*/
	public static final int PPT_2007_PROTECTED = 0x10;
	
	/** Check if the format is a valid default format (MS_97 or MS_2007)
	 * @param toCheck, the document type constant to check
	 * @return true if the format is a valid default format, false otherwise
	 */
	public static boolean isValidDefaultFormat(int toCheck){
		// Only these two combined defaults count. Specific types such as WORD_97 or PPT_2007
		// return false.
		return toCheck == MS_97 || toCheck == MS_2007;
	}
	
}
