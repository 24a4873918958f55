package wickrcore;

import com.lanbetro.wickr.WickrAttachment;

/** Stand-in for the native core's part behind WickrAttachment's native methods. */
final class WickrAttachmentCore {

	static String getMimeType(WickrAttachment self, byte[] data, String filePath) {
		throw new UnsupportedOperationException("WickrAttachment.getMimeType");
	}
}
