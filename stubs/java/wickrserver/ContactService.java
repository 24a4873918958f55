package wickrserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

/**
 * The stand-in server's scripts about users and contacts (see StandInServer). The caller is the
 * account of the app id in json_id; json_secure holds the request as JSON; every reply is JSON
 * with a "code" (0 ok, 4 no such user). A user record: {"id": user id hash, "alias": user name,
 * "sk": public signing key, "apps": [{"app": app id, "dev": device id, "pk": the app's public
 * key}, ...] (its devices that are not suspended)}.
 * <ul>
 * <li>getUserInfo.php: {"search": term, "type": 0 user name, 1 e-mail, 2 phone, 3 "name@domain"}
 * finds the user by name or by a linked id: {"code", "users": [record]}, code 4 when there is
 * none; {"users": [user id hash, ...]} answers one record per id, in order, {"id", "code": 4} for
 * an unknown one.</li>
 * <li>getXUsers.php: {"query", "ids": [hash, ...]} finds the users with a linked e-mail or phone
 * number of that hash (the hex SHA-256 of "xid", 0, the value normalized: an e-mail trimmed and
 * lower-cased, a phone number its digits, 0): {"code", "users": [record without apps + "ids": the
 * hashes it matched]}, code 4 when nobody was found.</li>
 * <li>setContacts.php: {"version": v} and the backup in the form field "blob" (kept as it is):
 * taken when v is newer than the server's copy, {"code": 0}; otherwise the reply is the server's
 * copy, as getContacts gives it.</li>
 * <li>getContacts.php: {} gives {"code", "version", "backup": Base64 blob}, or {"code": 0} when
 * the account has no backup.</li>
 * </ul>
 */
final class ContactService {

	private ContactService() {
	}

	static void register(StandInServer server) {
		final ServerState state = server.state;
		server.on("getUserInfo.php", form -> call(state, form, (caller, request) -> {
			JSONArray users = new JSONArray();
			JSONArray ids = request.optJSONArray("users");
			if (ids == null) {
				ServerState.Account found = search(state, request.optString("search"), request.optInt("type"));
				if (found == null) {
					return code(4);
				}
				users.put(record(found, true));
			} else {
				for (int i = 0; i < ids.length(); i++) {
					ServerState.Account a = state.account(ids.getString(i));
					users.put(a == null || a.killed ? new JSONObject().put("id", ids.getString(i)).put("code", 4) : record(a, true));
				}
			}
			return ok().put("users", users);
		}));
		server.on("getXUsers.php", form -> call(state, form, (caller, request) -> {
			JSONArray wanted = request.optJSONArray("ids");
			JSONArray users = new JSONArray();
			for (ServerState.Account a : accounts(state)) {
				JSONArray matched = new JSONArray();
				for (String value : a.linkedIds.keySet()) {
					String hash = externalIdHash(value);
					for (int i = 0; wanted != null && i < wanted.length(); i++) {
						if (wanted.getString(i).equals(hash)) {
							matched.put(hash);
						}
					}
				}
				if (matched.length() > 0 && a != caller && !a.killed) {
					users.put(record(a, false).put("ids", matched));
				}
			}
			return users.length() == 0 ? code(4) : ok().put("users", users);
		}));
		server.on("setContacts.php", form -> call(state, form, (caller, request) -> {
			byte[] blob = form.get("blob");
			synchronized (state) {
				if (blob != null && request.optLong("version") > caller.contactsVersion) {
					caller.contactsVersion = request.optLong("version");
					caller.contactsBackup = Base64.getEncoder().encodeToString(blob);
					return ok();
				}
				return backup(caller);
			}
		}));
		server.on("getContacts.php", form -> call(state, form, (caller, request) -> {
			synchronized (state) {
				return backup(caller);
			}
		}));
	}

	private interface Script {
		JSONObject run(ServerState.Account caller, JSONObject request) throws Exception;
	}

	private static StandInServer.Reply call(ServerState state, Map<String, byte[]> form, Script script) throws Exception {
		ServerState.Account caller = state.accountByAppId(text(form.get("json_id")));
		if (caller == null || form.get("json_secure") == null) {
			return StandInServer.Reply.msg(code(4).toString());
		}
		return StandInServer.Reply.msg(script.run(caller, new JSONObject(text(form.get("json_secure")))).toString());
	}

	private static ServerState.Account search(ServerState state, String term, int type) {
		for (ServerState.Account a : accounts(state)) {
			if (a.killed) {
				continue;
			}
			if (type == 1 || type == 2) {
				for (String value : a.linkedIds.keySet()) {
					if (externalIdHash(value).equals(externalIdHash(term))) {
						return a;
					}
				}
			} else if (a.userName.equalsIgnoreCase(term) || a.userName.equalsIgnoreCase(term + "@axeso5")) {
				return a;
			}
		}
		return null;
	}

	private static JSONObject record(ServerState.Account a, boolean withApps) throws Exception {
		JSONObject rec = new JSONObject().put("id", a.userIdHash).put("alias", a.userName).put("sk", a.signingKey);
		if (withApps) {
			JSONArray apps = new JSONArray();
			for (ServerState.Device d : a.devices.values()) {
				if (!d.suspended) {
					apps.put(new JSONObject().put("app", d.appId).put("dev", d.devId).put("pk", d.appKey));
				}
			}
			rec.put("apps", apps);
		}
		return rec;
	}

	private static JSONObject backup(ServerState.Account caller) throws Exception {
		JSONObject reply = ok();
		if (caller.contactsBackup != null) {
			reply.put("version", caller.contactsVersion).put("backup", caller.contactsBackup);
		}
		return reply;
	}

	static String externalIdHash(String value) {
		String normal = value.contains("@") ? value.trim().toLowerCase() : value.replaceAll("[^0-9]", "");
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			for (String part : new String[]{"xid", normal}) {
				md.update(part.getBytes(StandardCharsets.UTF_8));
				md.update((byte) 0);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static ServerState.Account[] accounts(ServerState state) {
		synchronized (state) {
			return state.accounts.values().toArray(new ServerState.Account[0]);
		}
	}

	private static JSONObject ok() throws Exception {
		return code(0);
	}

	private static JSONObject code(int code) {
		try {
			return new JSONObject().put("code", code);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String text(byte[] b) {
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}
}
