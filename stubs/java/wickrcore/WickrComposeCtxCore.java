package wickrcore;

import com.lanbetro.wickr.WickrAPICode;
import com.lanbetro.wickr.WickrComposeCtx;
import com.lanbetro.wickr.WickrComposeReceipt;
import com.lanbetro.wickr.WickrOutbox;
import com.lanbetro.wickr.WickrStatus;
import com.lanbetro.wickr.WickrUser;

/** Stand-in for the native core's part behind WickrComposeCtx's native methods. */
final class WickrComposeCtxCore {

	static String postMessageResult(byte[] serverData, WickrAPICode returnCode, WickrStatus status) {
		throw new UnsupportedOperationException("WickrComposeCtx.postMessageResult");
	}

	static String activeSessionBeginEncode(WickrComposeCtx self, int msgClass, String convoID, WickrStatus status) {
		throw new UnsupportedOperationException("WickrComposeCtx.activeSessionBeginEncode");
	}

	static WickrStatus activeSessionEncodeSetText(WickrComposeCtx self, String newText) {
		throw new UnsupportedOperationException("WickrComposeCtx.activeSessionEncodeSetText");
	}

	static WickrStatus activeSessionEncodeSetAudio(WickrComposeCtx self, byte[] newAudio) {
		throw new UnsupportedOperationException("WickrComposeCtx.activeSessionEncodeSetAudio");
	}

	static WickrStatus activeSessionEncodeSetTTL(WickrComposeCtx self, long newTTL) {
		throw new UnsupportedOperationException("WickrComposeCtx.activeSessionEncodeSetTTL");
	}

	static WickrStatus activeSessionEncodeAddAttachment(WickrComposeCtx self, byte[] data, int type, int id) {
		throw new UnsupportedOperationException("WickrComposeCtx.activeSessionEncodeAddAttachment");
	}

	static WickrStatus activeSessionEncodeRemoveAttachment(WickrComposeCtx self, int id) {
		throw new UnsupportedOperationException("WickrComposeCtx.activeSessionEncodeRemoveAttachment");
	}

	static WickrComposeReceipt activeSessionEncodeGetReceipt(WickrComposeCtx self, WickrStatus status, long localAppTime) {
		throw new UnsupportedOperationException("WickrComposeCtx.activeSessionEncodeGetReceipt");
	}

	static WickrStatus activeSessionEncodeAddRecipient(WickrComposeCtx self, WickrUser recipient) {
		throw new UnsupportedOperationException("WickrComposeCtx.activeSessionEncodeAddRecipient");
	}

	static WickrOutbox activeSessionEncodeGetOutbox(WickrComposeCtx self, WickrStatus status, long localAppTime) {
		throw new UnsupportedOperationException("WickrComposeCtx.activeSessionEncodeGetOutbox");
	}

	static WickrStatus activeSessionEndEncode(WickrComposeCtx self) {
		throw new UnsupportedOperationException("WickrComposeCtx.activeSessionEndEncode");
	}
}
