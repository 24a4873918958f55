/*
 * Holds the encoded message blob and secure JSON string that a compose session produced for
 * upload.
 */
package com.lanbetro.wickr;

public class WickrComposeReceipt {
	
	//declarations
	private byte[] msgBlobForUpload;
	private String jsonForUpload;
	
	public WickrComposeReceipt(byte[] omsg, String json)
	{
		msgBlobForUpload = omsg;
		jsonForUpload = json;
	}

	public byte[] getMsgBlobForUpload() {
		return msgBlobForUpload;
	}

	public String getJsonForUpload() {
		return jsonForUpload;
	}

	public String toString() {
		// Prints only the blob's length, not its bytes.
		return "Message to upload of size: "+msgBlobForUpload.length+" Secure Json string: "+jsonForUpload;
	}

}
