/*
 * Builds the check and ack requests only while a session is active; the check reply becomes one
 * inbox per listed message, each given a sealed -1, or no inboxes on failure.
 */
package wickrcore;

import com.lanbetro.wickr.WickrAPICode;
import com.lanbetro.wickr.WickrInbox;
import com.lanbetro.wickr.WickrStatus;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * Stand-in for the native core's part behind WickrDownloadManagerService's native methods: the
 * newMessageCheck.php request {"op": "check"} and its list (see wickrserver.MessageService), made
 * into unopened inboxes, and the ackMessage.php request {"ids": [...]}.
 */
final class WickrDownloadManagerServiceCore {

	static byte[] testNewMessageCheckString(WickrStatus result) {
		return Core.utf8(activeSessionMessageCheckString(result));
	}

	static String activeSessionMessageCheckString(WickrStatus result) {
		return Core.session(result) == null ? null : WickrMessageCore.obj("op", "check").toString();
	}

	static WickrInbox[] wickrMessageCheckResults(byte[] response, WickrAPICode apiCode, WickrStatus result) {
		Core.Session s = Core.session(result);
		JSONObject reply = WickrMessageCore.parse(response);
		if (s == null || reply == null) {
			Core.set(result, -8);
			Core.set(apiCode, 9);
			return new WickrInbox[0];
		}
		Core.set(apiCode, reply.optInt("code", 9));
		JSONArray list = reply.optJSONArray("messages");
		WickrInbox[] inboxes = new WickrInbox[list == null ? 0 : list.length()];
		byte[] unopened = WickrMessageCore.local(s, Core.utf8("-1"));
		for (int i = 0; i < inboxes.length; i++) {
			JSONObject m = list.optJSONObject(i);
			inboxes[i] = new WickrInbox(m.optString("id"), WickrMessageCore.obscureId(s.userIdHash, m.optString("id")), m.optString("g"),
					m.optString("type"), m.optLong("time"), m.optString("fromApp"), m.optString("from"), unopened, null, false, 0);
		}
		return inboxes;
	}

	static String activeSessionMessageAckString(WickrStatus result, String[] completedIDs) {
		return Core.session(result) == null ? null : WickrMessageCore.obj("ids", new JSONArray(Arrays.asList(completedIDs))).toString();
	}
}
