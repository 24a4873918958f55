package wickrcore;

import com.lanbetro.wickr.WickrConvo;
import com.lanbetro.wickr.WickrStatus;
import com.lanbetro.wickr.WickrUser;

/** Stand-in for the native core's part behind WickrConvo's native methods. */
final class WickrConvoCore {

	static String activeSessionDecodeVGroupTag(WickrConvo self, byte[] encoded, WickrStatus status) {
		throw new UnsupportedOperationException("WickrConvo.activeSessionDecodeVGroupTag");
	}

	static byte[] activeSessionEncodeVGroupTag(WickrConvo self, String tag, WickrStatus status) {
		throw new UnsupportedOperationException("WickrConvo.activeSessionEncodeVGroupTag");
	}

	static String activeSessionGetVGroupID(WickrUser[] users, WickrStatus status) {
		throw new UnsupportedOperationException("WickrConvo.activeSessionGetVGroupID");
	}
}
