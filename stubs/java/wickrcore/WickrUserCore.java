package wickrcore;

import com.lanbetro.wickr.WickrStatus;
import com.lanbetro.wickr.WickrUser;

/** Stand-in for the native core's part behind WickrUser's native methods. */
final class WickrUserCore {

	static String activeSessionGetUserIdentityShort(WickrUser self, WickrStatus status) {
		throw new UnsupportedOperationException("WickrUser.activeSessionGetUserIdentityShort");
	}

	static String activeSessionGetUserIdentityLong(WickrUser self, WickrStatus status) {
		throw new UnsupportedOperationException("WickrUser.activeSessionGetUserIdentityLong");
	}

	static WickrUser activeSessionGetSelfUser() {
		throw new UnsupportedOperationException("WickrUser.activeSessionGetSelfUser");
	}

	static WickrUser activeSessionCreateUserWithUsername(String username, WickrStatus status) {
		throw new UnsupportedOperationException("WickrUser.activeSessionCreateUserWithUsername");
	}

	static String activeSessionGetSecureAlias(String alias, WickrStatus status) {
		throw new UnsupportedOperationException("WickrUser.activeSessionGetSecureAlias");
	}

	static byte[] activeSessionEncodeUserImage(WickrUser self, byte[] array, WickrStatus status) {
		throw new UnsupportedOperationException("WickrUser.activeSessionEncodeUserImage");
	}

	static byte[] activeSessionDecodeUserImage(WickrUser self, byte[] array, WickrStatus status) {
		throw new UnsupportedOperationException("WickrUser.activeSessionDecodeUserImage");
	}

	static byte[] activeSessionEncodeUserName(WickrUser self, String username, WickrStatus status) {
		throw new UnsupportedOperationException("WickrUser.activeSessionEncodeUserName");
	}

	static void activeSessionDecodeUserProperties(WickrUser self, WickrStatus status) {
		throw new UnsupportedOperationException("WickrUser.activeSessionDecodeUserProperties");
	}
}
