package wickrcore;

import com.lanbetro.wickr.WickrAPICode;
import com.lanbetro.wickr.WickrStateSyncMan;
import com.lanbetro.wickr.WickrStatus;

/** Stand-in for the native core's part behind WickrStateSyncMan's native methods. */
final class WickrStateSyncManCore {

	static long wickrOpenMsgAckResult(WickrStateSyncMan self, byte[] msgAckResult, WickrAPICode errCode, WickrStatus status) {
		throw new UnsupportedOperationException("WickrStateSyncMan.wickrOpenMsgAckResult");
	}
}
