package com.quanetro.stargate;

/**
 * Class to store a device identification string and its type.
 */
public class DeviceIdentifier
{
	/**
	 * Values stored in mIdentifierType.
	 */
	public static final int DEVICE_IDENTIFIER_TYPE_UNKNOWN = 0;
	public static final int DEVICE_IDENTIFIER_TYPE_IMEI = 1;
	public static final int DEVICE_IDENTIFIER_TYPE_MAC = 2;
	
	public int mIdentifierType;
	public String mID;
	
	/**
	 * Starts with an unknown type and no id until a caller fills both fields.
	 */
	DeviceIdentifier()
	{
		mIdentifierType = DEVICE_IDENTIFIER_TYPE_UNKNOWN;
		mID = null;
	}
}
