package wickrcore;

import com.lanbetro.wickr.WickrAPICode;
import com.lanbetro.wickr.WickrDevice;
import com.lanbetro.wickr.WickrDeviceMan;
import com.lanbetro.wickr.WickrStatus;

/** Stand-in for the native core's part behind WickrDeviceMan's native methods. */
final class WickrDeviceManCore {

	static WickrAPICode updateDeviceManWithSelfQueryResult(WickrDeviceMan self, byte[] bytes, WickrStatus status) {
		throw new UnsupportedOperationException("WickrDeviceMan.updateDeviceManWithSelfQueryResult");
	}

	static String activeSessionGetSelfQueryString(WickrStatus status) {
		throw new UnsupportedOperationException("WickrDeviceMan.activeSessionGetSelfQueryString");
	}

	static String activeSessionSuspendDeviceString(WickrDevice dev, WickrStatus status) {
		throw new UnsupportedOperationException("WickrDeviceMan.activeSessionSuspendDeviceString");
	}

	static WickrAPICode wickrSuspendDeviceResult(byte[] data, WickrStatus status) {
		throw new UnsupportedOperationException("WickrDeviceMan.wickrSuspendDeviceResult");
	}

	static WickrAPICode wickrSyncStatusResult(byte[] data, WickrStatus status) {
		throw new UnsupportedOperationException("WickrDeviceMan.wickrSyncStatusResult");
	}

	static String activeSessionIDConnectString(String linkData, int idType, int isRem, WickrStatus status) {
		throw new UnsupportedOperationException("WickrDeviceMan.activeSessionIDConnectString");
	}

	static WickrAPICode wickrIDConnectResult(byte[] data, WickrStatus status) {
		throw new UnsupportedOperationException("WickrDeviceMan.wickrIDConnectResult");
	}

	static String activeSessionSuspendAccountString(String encryptedPAM, WickrStatus status) {
		throw new UnsupportedOperationException("WickrDeviceMan.activeSessionSuspendAccountString");
	}

	static String activeSessionSyncStatusString(boolean syncOn, WickrStatus status) {
		throw new UnsupportedOperationException("WickrDeviceMan.activeSessionSyncStatusString");
	}
}
