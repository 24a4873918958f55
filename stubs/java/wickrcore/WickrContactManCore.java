/*
 * Each scan stores a map from lookup hash to display name under its query id until the query is
 * closed, and the reply's users are named from that map. Backups are sealed with a key made from
 * the user name and password, so any device of the account can open them.
 */
package wickrcore;

import com.lanbetro.wickr.WickrAPICode;
import com.lanbetro.wickr.WickrBackup;
import com.lanbetro.wickr.WickrContactMan;
import com.lanbetro.wickr.WickrStatus;
import com.lanbetro.wickr.WickrUser;
import com.lanbetro.wickr.contacts.Contact;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native core's part behind WickrContactMan's native methods: finding the
 * address book's people on the server (getXUsers.php) and the contact backup (setContacts.php,
 * getContacts.php).
 * <p>
 * getXUsers: the request is {"query": queryID, "ids": [hash, ...]}, one hash per e-mail address
 * or phone number of the contacts: the hex SHA-256 of "xid", a 0 byte, the normalized value and a
 * 0 byte. Normalized: an e-mail address (it has an '@') trimmed and lower-cased, a phone number
 * its digits only. The reply is {"code": 0, "users": [user record + "ids": [the hashes it
 * matched]]}, code 4 when nobody was found. A found user takes the name of the contact it matched.
 * <p>
 * Backup: setContacts posts {"version": v} and the blob (form field "blob"): the JSON array
 * [{"id", "alias", "name", "starred", "hidden", "img": base64 JPEG}] sealed with a key made from
 * the account's user name and password, so another device of the account can open it. The reply
 * is {"code": 0} when the server took it, or the server's newer copy: {"code": 0, "version": v,
 * "backup": base64 blob}. getContacts posts {} and gets the copy, or {"code": 0} when there is none.
 */
final class WickrContactManCore {

	/** The open address-book queries: query id -> (hash -> contact's display name). */
	private static final Map<String, Map<String, String>> queries = new ConcurrentHashMap<String, Map<String, String>>();

	static WickrUser[] activeSessionProcessContactQueryResult(WickrContactMan self, byte[] data, String queryID, WickrStatus status, WickrAPICode code) {
		Core.Session s = Core.session(status);
		Map<String, String> names = queries.get(queryID);
		if (s == null || names == null) {
			Core.set(status, -2);
			Core.set(code, -2);
			return new WickrUser[0];
		}
		try {
			JSONObject reply = new JSONObject(Core.text(data));
			Core.set(code, reply.getInt("code"));
			JSONArray records = reply.optJSONArray("users");
			List<WickrUser> users = new ArrayList<WickrUser>();
			for (int i = 0; records != null && i < records.length(); i++) {
				JSONObject rec = records.getJSONObject(i);
				JSONArray ids = rec.optJSONArray("ids");
				// Only the first matched hash names the user; a user with no known hash gets a
				// null name.
				String name = ids != null && ids.length() > 0 ? names.get(ids.getString(0)) : null;
				users.add(WickrUserCore.fromRecord(rec, name, s, null));
			}
			return users.toArray(new WickrUser[users.size()]);
		} catch (Exception e) {
			Core.set(status, -3);
			Core.set(code, -9);
			return new WickrUser[0];
		}
	}

	static void activeSessionCloseContactQuery(WickrContactMan self, String queryID) {
		queries.remove(queryID);
	}

	static String activeSessionGetContactQueryString(Contact contact, String queryID, WickrStatus status) {
		return activeSessionGetContactScanString(new Contact[]{contact}, queryID, status);
	}

	static String activeSessionGetContactScanString(Contact[] contacts, String scanID, WickrStatus status) {
		if (Core.session(status) == null) {
			return null;
		}
		Map<String, String> names = new HashMap<String, String>();
		JSONArray ids = new JSONArray();
		for (Contact c : contacts) {
			List<String> values = new ArrayList<String>(c.emails);
			values.addAll(c.numbers);
			for (String value : values) {
				String hash = externalIdHash(value);
				// When two contacts share a hash, the first contact's name is kept.
				if (hash != null && !names.containsKey(hash)) {
					names.put(hash, c.displayName);
					ids.put(hash);
				}
			}
		}
		queries.put(scanID, names);
		try {
			return new JSONObject().put("query", scanID).put("ids", ids).toString();
		} catch (Exception e) {
			Core.set(status, -3);
			return null;
		}
	}

	/** The hash an e-mail address or phone number is looked up by; null when nothing is left of it. */
	static String externalIdHash(String value) {
		// An e-mail address keeps all its characters, trimmed and lower-cased; "(0)12-34" becomes
		// "01234", and a number with no digits gives null.
		String normal = value.contains("@") ? value.trim().toLowerCase() : value.replaceAll("[^0-9]", "");
		return normal.isEmpty() ? null : Core.hashHex("xid", normal);
	}

	static WickrBackup activeSessionDecodeBackup(byte[] jsonSecureString, WickrAPICode code, WickrStatus status) {
		Core.Session s = Core.session(status);
		if (s == null) {
			Core.set(code, -2);
			return null;
		}
		try {
			JSONObject reply = new JSONObject(Core.text(jsonSecureString));
			Core.set(code, reply.getInt("code"));
			if (!reply.has("backup")) {
				return null;
			}
			JSONArray entries = new JSONArray(Core.text(Core.seal(backupKey(s), Core.unb64(reply.getString("backup")))));
			WickrUser[] users = new WickrUser[entries.length()];
			for (int i = 0; i < users.length; i++) {
				JSONObject e = entries.getJSONObject(i);
				String alias = e.getString("alias");
				String name = e.optString("name", null);
				users[i] = WickrUser.getUserWithID(e.getString("id"), WickrUserCore.secureAlias(alias),
						Core.seal(s.dataKey, Core.utf8(e.getString("id"))), Core.seal(s.dataKey, Core.utf8(alias)),
						Core.seal(s.dataKey, Core.utf8(name)), null, null, Core.seal(s.dataKey, Core.unb64(e.optString("img", null))),
						e.getBoolean("starred"), e.getBoolean("hidden"), true, -1);
			}
			return new WickrBackup(users, reply.getLong("version"));
		} catch (Exception e) {
			Core.set(status, -3);
			Core.set(code, -9);
			return null;
		}
	}

	static byte[] activeSessionCreateContactBackup(WickrUser[] arrayList, long backUpVersion, WickrStatus status) {
		Core.Session s = Core.session(status);
		if (s == null) {
			return null;
		}
		try {
			JSONArray entries = new JSONArray();
			for (WickrUser u : arrayList) {
				JSONObject e = new JSONObject();
				e.put("id", u.getUserIDHash());
				e.put("alias", u.getUserAlias());
				e.put("name", u.getUserName());
				e.put("starred", u.getIsStarred());
				e.put("hidden", u.isHidden());
				e.put("img", Core.b64(Core.seal(s.dataKey, u.getUserImageSec())));
				entries.put(e);
			}
			return Core.seal(backupKey(s), Core.utf8(entries.toString()));
		} catch (Exception e) {
			Core.set(status, -3);
			return null;
		}
	}

	static String activeSessionSetBackupString(long backUpVersion, WickrStatus status) {
		return Core.session(status) == null ? null : "{\"version\":" + backUpVersion + "}";
	}

	static String activeSessionGetBackupString(WickrStatus status) {
		return Core.session(status) == null ? null : "{}";
	}

	/** The same on every device of the account. */
	private static byte[] backupKey(Core.Session s) {
		return Core.sha256("backup", s.userName.toLowerCase(), s.password);
	}
}
