package wickrcore;

import com.lanbetro.wickr.WickrError;
import com.lanbetro.wickr.WickrStatus;

/** Stand-in for the native core's part behind WickrError's native methods: texts sealed with the data key. */
final class WickrErrorCore {

	static String activeSessionDecryptErrorString(WickrError self, byte[] encryptedString, WickrStatus status) {
		Core.Session s = Core.session(status);
		return s == null ? null : Core.text(Core.seal(s.dataKey, encryptedString));
	}

	static byte[] activeSessionEncryptErrorString(WickrError self, String errString, WickrStatus status) {
		Core.Session s = Core.session(status);
		return s == null ? null : Core.seal(s.dataKey, Core.utf8(errString));
	}
}
