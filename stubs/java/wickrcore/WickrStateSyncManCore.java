package wickrcore;

import com.lanbetro.wickr.WickrAPICode;
import com.lanbetro.wickr.WickrStateSyncMan;
import com.lanbetro.wickr.WickrStatus;

import org.json.JSONObject;

/**
 * Stand-in for the native core's part behind WickrStateSyncMan's native methods: the reply to an
 * open-state acknowledgement (newMessageCheck.php, see WickrInboxCore) is {"code", "destruct"},
 * the destruct time that the first device of the user to open the message reported.
 */
final class WickrStateSyncManCore {

	static long wickrOpenMsgAckResult(WickrStateSyncMan self, byte[] msgAckResult, WickrAPICode errCode, WickrStatus status) {
		JSONObject reply = WickrMessageCore.parse(msgAckResult);
		Core.set(status, reply == null ? -8 : 0);
		Core.set(errCode, reply == null ? 9 : reply.optInt("code", 9));
		return reply == null ? -1 : reply.optLong("destruct", -1);
	}
}
