package wickrcore;

import com.lanbetro.wickr.WickrError;
import com.lanbetro.wickr.WickrStatus;

/** Stand-in for the native core's part behind WickrError's native methods. */
final class WickrErrorCore {

	static String activeSessionDecryptErrorString(WickrError self, byte[] encryptedString, WickrStatus status) {
		throw new UnsupportedOperationException("WickrError.activeSessionDecryptErrorString");
	}

	static byte[] activeSessionEncryptErrorString(WickrError self, String errString, WickrStatus status) {
		throw new UnsupportedOperationException("WickrError.activeSessionEncryptErrorString");
	}
}
