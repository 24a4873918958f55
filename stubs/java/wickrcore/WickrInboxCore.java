package wickrcore;

import com.lanbetro.wickr.WickrAPICode;
import com.lanbetro.wickr.WickrApp;
import com.lanbetro.wickr.WickrInbox;
import com.lanbetro.wickr.WickrKeyPair;
import com.lanbetro.wickr.WickrOutbox;
import com.lanbetro.wickr.WickrStatus;
import com.lanbetro.wickr.WickrUser;

/** Stand-in for the native core's part behind WickrInbox's native methods. */
final class WickrInboxCore {

	static WickrStatus activeSessionDecodeCtxUnlock(WickrInbox self, String msg_id) {
		throw new UnsupportedOperationException("WickrInbox.activeSessionDecodeCtxUnlock");
	}

	static long activeSessionDecodeCtxGetKeyID(WickrInbox self, String msg_id, WickrStatus wickrStat) {
		throw new UnsupportedOperationException("WickrInbox.activeSessionDecodeCtxGetKeyID");
	}

	static WickrStatus activeSessionSetDecodeCtxKey(WickrInbox self, String msg_id, WickrKeyPair keys) {
		throw new UnsupportedOperationException("WickrInbox.activeSessionSetDecodeCtxKey");
	}

	static WickrStatus activeSessionGetMeta(WickrInbox self) {
		throw new UnsupportedOperationException("WickrInbox.activeSessionGetMeta");
	}

	static WickrStatus activeSessionGetUnlockMeta(WickrInbox self, long localTime) {
		throw new UnsupportedOperationException("WickrInbox.activeSessionGetUnlockMeta");
	}

	static long activeSessionDecodeDestructTime(WickrInbox self, WickrStatus wickrStat) {
		throw new UnsupportedOperationException("WickrInbox.activeSessionDecodeDestructTime");
	}

	static WickrUser[] activeSessionDecodeGetUsers(WickrInbox self, String msg_id, WickrStatus wickrStat) {
		throw new UnsupportedOperationException("WickrInbox.activeSessionDecodeGetUsers");
	}

	static WickrOutbox activeSessionDecodeConvertOutbox(WickrInbox self, String msgID, long timestamp, String type, WickrStatus wickrStat) {
		throw new UnsupportedOperationException("WickrInbox.activeSessionDecodeConvertOutbox");
	}

	static WickrStatus activeSessionDecodeVerifySender(WickrInbox self, WickrApp sender) {
		throw new UnsupportedOperationException("WickrInbox.activeSessionDecodeVerifySender");
	}

	static WickrStatus activeSessionUpdateDestructTime(WickrInbox self, long newTime) {
		throw new UnsupportedOperationException("WickrInbox.activeSessionUpdateDestructTime");
	}

	static String activeSessionDownloadMsgString(WickrInbox self, String msg_id, WickrStatus wickrStat) {
		throw new UnsupportedOperationException("WickrInbox.activeSessionDownloadMsgString");
	}

	static String activeSessionAckMsgOpenString(String msg_id, long decrTime, WickrStatus wickrStat) {
		throw new UnsupportedOperationException("WickrInbox.activeSessionAckMsgOpenString");
	}

	static WickrStatus activeSessionDecodeCheckIntegrity(WickrInbox self, String msg_id) {
		throw new UnsupportedOperationException("WickrInbox.activeSessionDecodeCheckIntegrity");
	}

	static WickrAPICode wickrMsgDownloadErrorCheck(byte[] msgBlob) {
		throw new UnsupportedOperationException("WickrInbox.wickrMsgDownloadErrorCheck");
	}
}
