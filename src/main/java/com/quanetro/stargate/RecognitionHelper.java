/*
 * Maps document MIME types to their file extensions and lists those extensions. It also hands out
 * a file icon that is decoded once from resources and then reused.
 */
package com.quanetro.stargate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

class RecognitionHelper {
	
	private static String STR_XLS = ".xls";
    private static String STR_XLSX = ".xlsx";
    private static String STR_DOC = ".doc";
    private static String STR_DOCX = ".docx";
    private static String STR_PPT = ".ppt";
    private static String STR_PPTX = ".pptx";
    private static String STR_PDF = ".pdf";

	
	private Bitmap mXLSIcon;
	private Bitmap mXLSXIcon;
	private Bitmap mDOCIcon;
	private Bitmap mDOCXIcon;
	private Bitmap mPPTIcon;
	private Bitmap mPPTXIcon;
	private Bitmap mPDFIcon;
	private Bitmap mUnknownIcon;
	private Context mContext;
	
	RecognitionHelper(Context ctx) {
		mContext = ctx;
	}

	/**
	 * The icon is decoded from R.drawable.file_type_unknown on the first call and cached in
	 * mUnknownIcon, so every later call returns that same Bitmap.
	 */
	Bitmap getFileIcon(String filename) {
		// every file type currently gets the unknown icon
		FileStringUtils.getFileType(filename);
		
		if (mUnknownIcon == null) {
			mUnknownIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.file_type_unknown);
		}
		
		return mUnknownIcon;
	}
	
	/**
	 * Compares against the seven FileStringUtils MIME constants in order; mimeType must not be
	 * null because equals is called on it.
	 */
	static String getFileExtension(String mimeType) {
		if (mimeType.equals(FileStringUtils.MIME_XLS))
            return STR_XLS;
        else if (mimeType.equals(FileStringUtils.MIME_XLSX))
            return STR_XLSX;
        else if (mimeType.equals(FileStringUtils.MIME_DOC)) 
            return STR_DOC;
        else if (mimeType.equals(FileStringUtils.MIME_DOCX))
            return STR_DOCX;
        else if (mimeType.equals(FileStringUtils.MIME_PPT)) 
            return STR_PPT;
        else if (mimeType.equals(FileStringUtils.MIME_PPTX))
            return STR_PPTX;
        else if (mimeType.equals(FileStringUtils.MIME_PDF))
            return STR_PDF;
        
        // Any MIME type not among the seven yields null, so callers must handle a missing
        // extension.
        return null;
	}

	/**
	 * Builds a new array on each call, so callers may change it without affecting later results.
	 */
	static String[] getSupportedExtensions() {
		return new String[] {STR_XLS, STR_XLSX, STR_DOC, STR_DOCX, STR_PPT, STR_PPTX, STR_PDF};
	}

}
