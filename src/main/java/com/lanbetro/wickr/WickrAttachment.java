/*
 * Wraps attachment bytes with a type taken from their content by a native MIME detector. The first
 * construction copies the magic.mgc asset to the app files directory, which needs an active
 * session, and keeps its path for every later detector call. Content is sorted into image, video
 * or invalid, and invalid content keeps no data.
 */
package com.lanbetro.wickr;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WickrAttachment {
	
	private byte[] data;
	private WickrAttachmentType type;
	private int id;
	
	/**
	 * Static, so the asset copy happens once per process; any non-null value makes later
	 * constructions skip it.
	 */
	private static String magicFilePath = null;
	
	private native String getMimeType(byte[] data, String filePath);
	
	/**
	 * Runs the full detection first, then sets the id.
	 */
	public WickrAttachment(byte[] data, int id) {
		this(data);
		this.id = id;
	}
	
	public WickrAttachment(byte[] data) {
		//for guesser we need to write the defualt config file;
		if (magicFilePath == null) {
			try {
				InputStream in = WickrSession.getActiveSession().getContext().getAssets().open("magic.mgc");
				magicFilePath = WickrSession.getActiveSession().getContext().getFilesDir().getPath() + "/magic.mgc";
                OutputStream out = new FileOutputStream(magicFilePath);
				byte[] buffer = new byte[1024];
				int read;
				// Copies in 1 KB chunks until read returns -1 at end of stream.
				while((read = in.read(buffer)) != -1){
				  out.write(buffer, 0, read);
				}
				
				in.close();
				out.flush();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		WickrAttachmentType type = determineAttachType(data);
		// Invalid content drops the bytes, so getData returns null while getType reports the
		// invalid type.
		if (type.equals(WickrAttachmentType.WICKR_ATTACH_INVALID)) {
			this.data = null;
			this.type = type;
		}
		else {
			this.data = data;
			this.type = type;
		}
	}
	
	public int getID() {
		return id;
	}
	
	public void setID(int id) {
		this.id = id;
	}
	
	private WickrAttachmentType determineAttachType(byte[] data) {
		WickrAttachmentType retVal = WickrAttachmentType.WICKR_ATTACH_INVALID;

        String magicNumString = getMimeType(data, magicFilePath);
        // A null or one-character result stays invalid; "image" is checked first, so a string
        // holding both words counts as an image.
        if (magicNumString != null && magicNumString.length() > 1) {
            if(magicNumString.contains("image")) {
                retVal = WickrAttachmentType.WICKR_ATTACH_IMAGE;
            } else if(magicNumString.contains("video")) {
                retVal = WickrAttachmentType.WICKR_ATTACH_VIDEO;
            }
        }
		return retVal;	
		
	}
	
	public WickrAttachmentType getType() {
		return type;
	}
	
	public byte[] getData() {
		return data;
	}
}
