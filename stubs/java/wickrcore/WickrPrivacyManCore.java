package wickrcore;

import com.lanbetro.wickr.WickrAPICode;
import com.lanbetro.wickr.WickrPrivacyMan;
import com.lanbetro.wickr.WickrStatus;
import com.lanbetro.wickr.WickrUser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native core's part behind WickrPrivacyMan's native methods: the requests of
 * setUserProperty.php (mode), getWhitelist.php (the list) and setWhitelist.php (block / unblock),
 * and the parsers of their replies (JSON with a "code", 0 = ok; see WickrDeviceManCore).
 * <ul>
 * <li>mode: {"privacyType": 0 block list, 1 allow list}</li>
 * <li>list: {"since": the manager's lastUpdate}; reply {"code", "type", "version", "users":
 * [{"id": userIdHash, "name": user name}]}</li>
 * <li>block / unblock: {"op": "block" or "unblock", "id": userIdHash, "name"}; the server puts the
 * user on or takes him off the list as the account's mode says; reply {"code", "version"}</li>
 * </ul>
 */
final class WickrPrivacyManCore {

	static WickrStatus activeSessionImportPrivacyMan(WickrPrivacyMan self) {
		return Core.status(Core.active == null ? -1 : 0);
	}

	static String activeSessionSwitchPModeString(WickrPrivacyMan self, int mode, WickrStatus status) {
		Core.Session s = Core.session(status);
		if (s == null || (mode != 0 && mode != 1)) {
			Core.set(status, -1);
			return null;
		}
		return WickrDeviceManCore.json("privacyType", mode);
	}

	static String activeSessionUpdatePListString(WickrPrivacyMan self, WickrStatus status) {
		Core.Session s = Core.session(status);
		return s == null ? null : WickrDeviceManCore.json("since", self.getLastUpdate());
	}

	/** Hands the list to the manager through its updatePrivacyList(users, type, lastUpdate). */
	static WickrAPICode wickrParsePrivacyList(WickrPrivacyMan self, byte[] apiStringByteArray, WickrStatus status) {
		JSONObject reply = WickrDeviceManCore.reply(apiStringByteArray, status);
		if (reply == null) {
			return new WickrAPICode(9);
		}
		int code = reply.optInt("code", 9);
		if (code == 0) {
			JSONArray list = reply.optJSONArray("users");
			List<WickrUser> users = new ArrayList<WickrUser>();
			for (int i = 0; list != null && i < list.length(); i++) {
				JSONObject u = list.optJSONObject(i);
				WickrUser user = WickrUser.getUserWithID(u.optString("id"));
				if (user == null) {
					user = WickrUser.createNewUserWithUname(u.optString("name"));
				}
				if (user != null) {
					users.add(user);
				}
			}
			try {
				Method update = WickrPrivacyMan.class.getDeclaredMethod("updatePrivacyList", WickrUser[].class, int.class, long.class);
				update.setAccessible(true);
				update.invoke(self, users.toArray(new WickrUser[users.size()]), reply.optInt("type"), reply.optLong("version"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return new WickrAPICode(code);
	}

	static String activeSessionBlockUserString(WickrPrivacyMan self, WickrUser user, WickrStatus status) {
		return change("block", user == null ? null : user.getUserIDHash(), user == null ? null : user.getUserAlias(), status);
	}

	static String activeSessionBlockUserString(WickrPrivacyMan self, String Uname, WickrStatus status) {
		return change("block", Uname == null ? null : Core.userIdHash(Uname), Uname, status);
	}

	static String activeSessionUnblockUserString(WickrPrivacyMan self, WickrUser user, WickrStatus status) {
		return change("unblock", user == null ? null : user.getUserIDHash(), user == null ? null : user.getUserAlias(), status);
	}

	static String activeSessionUnblockUserString(WickrPrivacyMan self, String Uname, WickrStatus status) {
		return change("unblock", Uname == null ? null : Core.userIdHash(Uname), Uname, status);
	}

	/** The reply of a block or unblock; a success brings the manager to the list's new version. */
	static WickrAPICode wickrGetPrivacyFuncAddRemoveStatus(WickrPrivacyMan self, byte[] apiStringByteArray, boolean isWhiteOperation, WickrUser user, WickrStatus status) {
		JSONObject reply = WickrDeviceManCore.reply(apiStringByteArray, status);
		if (reply == null) {
			return new WickrAPICode(9);
		}
		int code = reply.optInt("code", 9);
		if (code == 0) {
			self.setLastUpdate(reply.optLong("version"));
		}
		return new WickrAPICode(code);
	}

	static WickrAPICode wickrGetPrivacyFuncStatus(WickrPrivacyMan self, byte[] apiStringByteArray, WickrStatus status) {
		return WickrDeviceManCore.code(apiStringByteArray, status);
	}

	/** The members as the list request's reply would carry them. */
	static byte[] testPrivacyListString(WickrPrivacyMan self, WickrStatus status) {
		if (Core.session(status) == null) {
			return null;
		}
		JSONArray users = new JSONArray();
		for (WickrUser u : self.getCurrentMembers()) {
			users.put(u.getUserIDHash());
		}
		return Core.utf8(users.toString());
	}

	private static String change(String op, String id, String name, WickrStatus status) {
		Core.Session s = Core.session(status);
		if (s == null || id == null) {
			Core.set(status, -1);
			return null;
		}
		return WickrDeviceManCore.json("op", op, "id", id, "name", name);
	}
}
