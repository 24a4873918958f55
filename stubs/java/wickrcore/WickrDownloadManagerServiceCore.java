package wickrcore;

import com.lanbetro.wickr.WickrAPICode;
import com.lanbetro.wickr.WickrInbox;
import com.lanbetro.wickr.WickrStatus;

/** Stand-in for the native core's part behind WickrDownloadManagerService's native methods. */
final class WickrDownloadManagerServiceCore {

	static byte[] testNewMessageCheckString(WickrStatus result) {
		throw new UnsupportedOperationException("WickrDownloadManagerService.testNewMessageCheckString");
	}

	static String activeSessionMessageCheckString(WickrStatus result) {
		throw new UnsupportedOperationException("WickrDownloadManagerService.activeSessionMessageCheckString");
	}

	static WickrInbox[] wickrMessageCheckResults(byte[] response, WickrAPICode apiCode, WickrStatus result) {
		throw new UnsupportedOperationException("WickrDownloadManagerService.wickrMessageCheckResults");
	}

	static String activeSessionMessageAckString(WickrStatus result, String[] completedIDs) {
		throw new UnsupportedOperationException("WickrDownloadManagerService.activeSessionMessageAckString");
	}
}
