/*
 * Any data with an ftyp box at byte 4, including M4A audio or a QuickTime movie, is reported as
 * video/mp4 here.
 */
package wickrcore;

import com.lanbetro.wickr.WickrAttachment;

/**
 * Stand-in for the native core's part behind WickrAttachment's native methods: the MIME type told
 * from the data's own first bytes (JPEG, PNG, an MP4 "ftyp" box); anything else is
 * application/octet-stream. The magic file's path is not needed for these.
 */
final class WickrAttachmentCore {

	static String getMimeType(WickrAttachment self, byte[] data, String filePath) {
		if (data == null) {
			return null;
		}
		if (starts(data, 0, 0xff, 0xd8, 0xff)) {
			return "image/jpeg";
		}
		if (starts(data, 0, 0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a)) {
			return "image/png";
		}
		if (starts(data, 4, 'f', 't', 'y', 'p')) {
			return "video/mp4";
		}
		return "application/octet-stream";
	}

	private static boolean starts(byte[] data, int at, int... magic) {
		if (data.length < at + magic.length) {
			return false;
		}
		for (int i = 0; i < magic.length; i++) {
			if ((data[at + i] & 0xff) != magic[i]) {
				return false;
			}
		}
		return true;
	}
}
