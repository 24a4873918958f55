package wickrcore;

import com.lanbetro.wickr.WickrAPICode;
import com.lanbetro.wickr.WickrDevice;
import com.lanbetro.wickr.WickrDeviceMan;
import com.lanbetro.wickr.WickrIDConnection;
import com.lanbetro.wickr.WickrStatus;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the native core's part behind WickrDeviceMan's native methods: the requests of
 * getSelfInfo.php, doSuspend.php, doKill.php, linkExternalID.php and setUserProperty.php (JSON in
 * json_secure; the server knows the caller by json_id), and the parsers of their replies, which
 * are JSON with a "code" (0 = ok).
 * <ul>
 * <li>self query: {"user": userIdHash}; reply {"code", "sync", "devices": [{"appId", "devId",
 * "type", "tag", "suspended", "lastLogin" (seconds)}], "ids": [{"type" (1 e-mail, 2 phone),
 * "value", "confirmed"}]}</li>
 * <li>suspend: {"appId": the device's app id}</li>
 * <li>terminate: {"user": userIdHash, "password": Core.passwordProof(user name, password)}</li>
 * <li>ID connect: {"value", "type", "remove" (0 add, 1 remove)}</li>
 * <li>sync mode: {"sync": boolean}</li>
 * </ul>
 */
final class WickrDeviceManCore {

	static WickrAPICode updateDeviceManWithSelfQueryResult(WickrDeviceMan self, byte[] bytes, WickrStatus status) {
		JSONObject reply = reply(bytes, status);
		if (reply == null) {
			return new WickrAPICode(9);
		}
		int code = reply.optInt("code", 9);
		if (code == 0) {
			JSONArray devs = reply.optJSONArray("devices");
			WickrDevice[] devices = new WickrDevice[devs == null ? 0 : devs.length()];
			for (int i = 0; i < devices.length; i++) {
				JSONObject d = devs.optJSONObject(i);
				devices[i] = new WickrDevice(d.optString("appId"), d.optString("devId"), d.optString("type"), d.optString("tag"),
						d.optBoolean("suspended"), d.optLong("lastLogin"));
			}
			JSONArray ids = reply.optJSONArray("ids");
			WickrIDConnection[] connections = new WickrIDConnection[ids == null ? 0 : ids.length()];
			for (int i = 0; i < connections.length; i++) {
				JSONObject c = ids.optJSONObject(i);
				connections[i] = new WickrIDConnection(c.optInt("type"), c.optString("value"), c.optBoolean("confirmed"));
			}
			Core.setField(self, "devices", devices);
			Core.setField(self, "connections", connections);
			Core.setField(self, "hasSyncOn", reply.optBoolean("sync"));
		}
		return new WickrAPICode(code);
	}

	static String activeSessionGetSelfQueryString(WickrStatus status) {
		Core.Session s = Core.session(status);
		return s == null ? null : json("user", s.userIdHash);
	}

	static String activeSessionSuspendDeviceString(WickrDevice dev, WickrStatus status) {
		Core.Session s = Core.session(status);
		if (s == null || dev == null) {
			Core.set(status, -1);
			return null;
		}
		return json("appId", dev.getAppID());
	}

	static WickrAPICode wickrSuspendDeviceResult(byte[] data, WickrStatus status) {
		return code(data, status);
	}

	static WickrAPICode wickrSyncStatusResult(byte[] data, WickrStatus status) {
		return code(data, status);
	}

	static String activeSessionIDConnectString(String linkData, int idType, int isRem, WickrStatus status) {
		Core.Session s = Core.session(status);
		if (s == null || linkData == null || linkData.isEmpty()) {
			Core.set(status, -1);
			return null;
		}
		return json("value", linkData, "type", idType, "remove", isRem);
	}

	static WickrAPICode wickrIDConnectResult(byte[] data, WickrStatus status) {
		return code(data, status);
	}

	static String activeSessionSuspendAccountString(String encryptedPAM, WickrStatus status) {
		Core.Session s = Core.session(status);
		if (s == null || encryptedPAM == null) {
			Core.set(status, -1);
			return null;
		}
		return json("user", s.userIdHash, "password", Core.passwordProof(s.userName, encryptedPAM));
	}

	static String activeSessionSyncStatusString(boolean syncOn, WickrStatus status) {
		Core.Session s = Core.session(status);
		return s == null ? null : json("sync", syncOn);
	}

	/** A JSON object of name, value pairs. */
	static String json(Object... pairs) {
		try {
			JSONObject o = new JSONObject();
			for (int i = 0; i < pairs.length; i += 2) {
				o.put((String) pairs[i], pairs[i + 1]);
			}
			return o.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The reply as JSON, or null after writing an error (-1) into the status. */
	static JSONObject reply(byte[] data, WickrStatus status) {
		try {
			JSONObject o = new JSONObject(Core.text(data));
			Core.set(status, 0);
			return o;
		} catch (Exception e) {
			Core.set(status, -1);
			return null;
		}
	}

	/** The reply's code; 9 (network/unknown) when the reply is not one. */
	static WickrAPICode code(byte[] data, WickrStatus status) {
		JSONObject reply = reply(data, status);
		return new WickrAPICode(reply == null ? 9 : reply.optInt("code", 9));
	}
}
