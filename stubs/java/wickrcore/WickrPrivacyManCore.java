package wickrcore;

import com.lanbetro.wickr.WickrAPICode;
import com.lanbetro.wickr.WickrPrivacyMan;
import com.lanbetro.wickr.WickrStatus;
import com.lanbetro.wickr.WickrUser;

/** Stand-in for the native core's part behind WickrPrivacyMan's native methods. */
final class WickrPrivacyManCore {

	static WickrStatus activeSessionImportPrivacyMan(WickrPrivacyMan self) {
		throw new UnsupportedOperationException("WickrPrivacyMan.activeSessionImportPrivacyMan");
	}

	static String activeSessionSwitchPModeString(WickrPrivacyMan self, int mode, WickrStatus status) {
		throw new UnsupportedOperationException("WickrPrivacyMan.activeSessionSwitchPModeString");
	}

	static String activeSessionUpdatePListString(WickrPrivacyMan self, WickrStatus status) {
		throw new UnsupportedOperationException("WickrPrivacyMan.activeSessionUpdatePListString");
	}

	static WickrAPICode wickrParsePrivacyList(WickrPrivacyMan self, byte[] apiStringByteArray, WickrStatus status) {
		throw new UnsupportedOperationException("WickrPrivacyMan.wickrParsePrivacyList");
	}

	static String activeSessionBlockUserString(WickrPrivacyMan self, WickrUser user, WickrStatus status) {
		throw new UnsupportedOperationException("WickrPrivacyMan.activeSessionBlockUserString");
	}

	static String activeSessionBlockUserString(WickrPrivacyMan self, String Uname, WickrStatus status) {
		throw new UnsupportedOperationException("WickrPrivacyMan.activeSessionBlockUserString");
	}

	static String activeSessionUnblockUserString(WickrPrivacyMan self, WickrUser user, WickrStatus status) {
		throw new UnsupportedOperationException("WickrPrivacyMan.activeSessionUnblockUserString");
	}

	static String activeSessionUnblockUserString(WickrPrivacyMan self, String Uname, WickrStatus status) {
		throw new UnsupportedOperationException("WickrPrivacyMan.activeSessionUnblockUserString");
	}

	static WickrAPICode wickrGetPrivacyFuncAddRemoveStatus(WickrPrivacyMan self, byte[] apiStringByteArray, boolean isWhiteOperation, WickrUser user, WickrStatus status) {
		throw new UnsupportedOperationException("WickrPrivacyMan.wickrGetPrivacyFuncAddRemoveStatus");
	}

	static WickrAPICode wickrGetPrivacyFuncStatus(WickrPrivacyMan self, byte[] apiStringByteArray, WickrStatus status) {
		throw new UnsupportedOperationException("WickrPrivacyMan.wickrGetPrivacyFuncStatus");
	}

	static byte[] testPrivacyListString(WickrPrivacyMan self, WickrStatus status) {
		throw new UnsupportedOperationException("WickrPrivacyMan.testPrivacyListString");
	}
}
