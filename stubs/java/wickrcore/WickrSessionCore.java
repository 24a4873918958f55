package wickrcore;

import com.lanbetro.wickr.WickrAccount;
import com.lanbetro.wickr.WickrLoginReceipt;
import com.lanbetro.wickr.WickrPasswordCache;
import com.lanbetro.wickr.WickrStatus;

/** Stand-in for the native core's part behind WickrSession's native methods. */
final class WickrSessionCore {

	static WickrStatus attemptLogin(WickrAccount account, String password, String devID, long loginFlags) {
		throw new UnsupportedOperationException("WickrSession.attemptLogin");
	}

	static WickrStatus sessionUnlock(String password) {
		throw new UnsupportedOperationException("WickrSession.sessionUnlock");
	}

	static String recoverCachedPassword(String devID, byte[] data, byte[] metatag, WickrStatus status) {
		throw new UnsupportedOperationException("WickrSession.recoverCachedPassword");
	}

	static WickrPasswordCache activeSessionCachePassword(String password, WickrStatus status) {
		throw new UnsupportedOperationException("WickrSession.activeSessionCachePassword");
	}

	static long activeSessionDecodeUserNumber(byte[] ciphertext, long defaultNumber, WickrStatus status) {
		throw new UnsupportedOperationException("WickrSession.activeSessionDecodeUserNumber");
	}

	static byte[] activeSessionEncodeUserNumber(long num, WickrStatus status) {
		throw new UnsupportedOperationException("WickrSession.activeSessionEncodeUserNumber");
	}

	static String activeSessionLoginString(WickrStatus status, String pushID, boolean isResume, String[] mids) {
		throw new UnsupportedOperationException("WickrSession.activeSessionLoginString");
	}

	static WickrLoginReceipt activeSessionProcessLoginResult(byte[] apia) {
		throw new UnsupportedOperationException("WickrSession.activeSessionProcessLoginResult");
	}

	static String libWickrVersion() {
		throw new UnsupportedOperationException("WickrSession.libWickrVersion");
	}

	static String activeSessionGetAppID(WickrStatus status) {
		throw new UnsupportedOperationException("WickrSession.activeSessionGetAppID");
	}

	static String activeSessionGetUsername(WickrStatus status) {
		throw new UnsupportedOperationException("WickrSession.activeSessionGetUsername");
	}

	static String activeSessionGetIdentityShort(WickrStatus status) {
		throw new UnsupportedOperationException("WickrSession.activeSessionGetIdentityShort");
	}

	static String activeSessionGetIdentityLong(WickrStatus status) {
		throw new UnsupportedOperationException("WickrSession.activeSessionGetIdentityLong");
	}

	static void logoutActiveSession() {
		throw new UnsupportedOperationException("WickrSession.logoutActiveSession");
	}
}
