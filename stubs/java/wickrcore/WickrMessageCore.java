package wickrcore;

import com.lanbetro.wickr.WickrMessage;
import com.lanbetro.wickr.WickrStatus;

/** Stand-in for the native core's part behind WickrMessage's native methods. */
final class WickrMessageCore {

	static WickrStatus activeSessionOpenDecodeCtx(WickrMessage self, boolean inbox, byte[] blob) {
		throw new UnsupportedOperationException("WickrMessage.activeSessionOpenDecodeCtx");
	}

	static String activeSessionGetMsgText(WickrMessage self, byte[] enc_text, boolean inbox, WickrStatus status) {
		throw new UnsupportedOperationException("WickrMessage.activeSessionGetMsgText");
	}

	static String activeSessionGetObscureMsgID(WickrMessage self, WickrStatus status) {
		throw new UnsupportedOperationException("WickrMessage.activeSessionGetObscureMsgID");
	}

	static int activeSessionDecodeCtxGetNumAttach(String srvID, WickrStatus status) {
		throw new UnsupportedOperationException("WickrMessage.activeSessionDecodeCtxGetNumAttach");
	}

	static byte[] activeSessionDecodeCtxGetAttach(String srvID, int attachID, WickrStatus status) {
		throw new UnsupportedOperationException("WickrMessage.activeSessionDecodeCtxGetAttach");
	}

	static byte[] activeSessionDecodeCtxGetAudioBody(String srvID, WickrStatus status) {
		throw new UnsupportedOperationException("WickrMessage.activeSessionDecodeCtxGetAudioBody");
	}

	static WickrStatus activeSessionCloseDecodeCtx(String srvID) {
		throw new UnsupportedOperationException("WickrMessage.activeSessionCloseDecodeCtx");
	}
}
