/*
 * Attachment kinds, each with a fixed integer code returned by getValue; INVALID carries -1.
 */
package com.lanbetro.wickr;

public enum WickrAttachmentType {
	
	WICKR_ATTACH_IMAGE(2),
	WICKR_ATTACH_VIDEO(4),
	WICKR_ATTACH_DOC(5),
	WICKR_ATTACH_KEY_VIDEO(3),
	WICKR_ATTACH_INVALID(-1);
	
	private int value;
	
	private WickrAttachmentType(int value)
	{
		this.value = value;
	}
	
	public int getValue()
	{
		return value;
	}
}
