/*
 * Holds one attachment's metadata and parcels it in a fixed field order, which readFromParcel
 * reads back in the same order; this lets EASEmail embed a list of attachments through CREATOR.
 * Status is kept in a private bit set that changes through AddFlag and RemoveFlag and is read
 * through IsFlagSet and GetFlags, while the other fields are public.
 */
package com.quanetro.stargate;

import android.os.Parcel;
import android.os.Parcelable;

public class EASEmailAttachment implements Parcelable
{

	
	public static final int METHOD_REGULAR = 1;
	public static final int METHOD_EML = 5;
	public static final int METHOD_OLE = 6;

	
	/**
	 * The two flags are separate bits and can be set together; IsFlagSet with both ORed is true
	 * only when both are set.
	 */
	public static final int FLAG_DOWNLOADED = 0x00000001;
	public static final int FLAG_INLINE = 0x00000002;
	

	
	public static final Parcelable.Creator<EASEmailAttachment> CREATOR = new Parcelable.Creator<EASEmailAttachment>() {
		public EASEmailAttachment createFromParcel(Parcel in) {
			return new EASEmailAttachment(in);
		}

		public EASEmailAttachment[] newArray(int size) {
			return new EASEmailAttachment[size];
		}
	};
	
	
	private int mFlags = 0;
	public int mLocalId = 0;
	public String mFileRef = null;
	public int mDataSize = 0;
	public String mContentType = null;
	public String mContentId = null;
	public String mContentLocation = null;
	public int mMethod = METHOD_REGULAR;
	public String mDisplayName = null;
	

	public EASEmailAttachment()
	{
		mLocalId = 0;
		mFileRef = null;
		mDataSize = 0;
		mContentType = null;
		mContentId = null;
		mContentLocation = null;
		mMethod = METHOD_REGULAR;
		mDisplayName = null;
	}

	
	private EASEmailAttachment(Parcel in) {
		readFromParcel(in);
	}
	
	
	public boolean IsFlagSet(int checkFlag)
	{
		return (mFlags & checkFlag) == checkFlag;
	}
	

	public void AddFlag(int newFlag)
	{
		mFlags |= newFlag;
	}
	

	public void RemoveFlag(int flag)
	{
		mFlags &= (~flag);
	}
	

	public int GetFlags()
	{
		return mFlags;
	}
	
	
	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel out, int flags) {

		// Ints are written first and strings after; readFromParcel must keep this exact order,
		// with mFlags after mMethod.
		out.writeInt(mLocalId);
		out.writeInt(mDataSize);
		out.writeInt(mMethod);
		out.writeInt(mFlags);
		out.writeString(mFileRef);
		out.writeString(mContentType);
		out.writeString(mContentId);
		out.writeString(mContentLocation);
		out.writeString(mDisplayName);
	}
	

	public void readFromParcel(Parcel in) {

		mLocalId = in.readInt();
		mDataSize = in.readInt();
		mMethod = in.readInt();
		mFlags = in.readInt();
		mFileRef = in.readString();
		mContentType = in.readString();
		mContentId = in.readString();
		mContentLocation = in.readString();
		mDisplayName = in.readString();
	}


}
