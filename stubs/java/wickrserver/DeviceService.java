package wickrserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The stand-in server's scripts of the account settings (see StandInServer): this account's
 * devices and linked ids (getSelfInfo), suspending a device (doSuspend), terminating the account
 * (doKill), linking e-mail and phone ids (linkExternalID), the privacy list (getWhitelist,
 * setWhitelist) and account properties (setUserProperty). The caller is the account of the app
 * id in json_id; json_secure holds the request as JSON, and every reply is JSON with a "code"
 * (0 ok, 4 no such user/device/id, 7 wrong password, 22 too many ids or already linked).
 */
final class DeviceService {

	/** How many e-mail addresses, and how many phone numbers, an account may link. */
	private static final int MAX_IDS_OF_A_KIND = 3;

	private DeviceService() {
	}

	static void register(StandInServer server) {
		final ServerState state = server.state;
		server.on("getSelfInfo.php", form -> call(state, form, (account, request) -> {
			JSONArray devices = new JSONArray();
			for (ServerState.Device d : account.devices.values()) {
				devices.put(new JSONObject().put("appId", d.appId).put("devId", d.devId).put("type", d.type)
						.put("tag", d.tag).put("suspended", d.suspended).put("lastLogin", d.lastLogin));
			}
			JSONArray ids = new JSONArray();
			for (Map.Entry<String, Integer> id : account.linkedIds.entrySet()) {
				ids.put(new JSONObject().put("type", id.getValue()).put("value", id.getKey()).put("confirmed", false));
			}
			return ok().put("devices", devices).put("ids", ids).put("sync", "true".equals(account.properties.get("sync")));
		}));
		server.on("doSuspend.php", form -> call(state, form, (account, request) -> {
			ServerState.Device device = account.devices.get(request.optString("appId"));
			if (device == null) {
				return code(4);
			}
			device.suspended = true;
			return ok();
		}));
		server.on("doKill.php", form -> call(state, form, (account, request) -> {
			if (!request.optString("password").equals(account.passwordHash)) {
				return code(7);
			}
			account.killed = true;
			return ok();
		}));
		server.on("linkExternalID.php", form -> call(state, form, (account, request) -> {
			String value = request.optString("value");
			int type = request.optInt("type");
			if (request.optInt("remove") == 1) {
				return code(account.linkedIds.remove(value) == null ? 4 : 0);
			}
			if (account.linkedIds.containsKey(value)
					|| account.linkedIds.values().stream().filter(t -> t == type).count() >= MAX_IDS_OF_A_KIND) {
				return code(22);
			}
			account.linkedIds.put(value, type);
			return ok();
		}));
		server.on("getWhitelist.php", form -> call(state, form, (account, request) -> {
			JSONArray users = new JSONArray();
			for (String hash : account.privacyList) {
				ServerState.Account user = state.accounts.get(hash);
				users.put(new JSONObject().put("id", hash).put("name", user == null ? "" : user.userName));
			}
			return ok().put("type", account.privacyType).put("version", account.privacyVersion).put("users", users);
		}));
		server.on("setWhitelist.php", form -> call(state, form, (account, request) -> {
			String hash = request.optString("id");
			if (!state.accounts.containsKey(hash)) {
				return code(4);
			}
			// blocking puts a user on a block list and takes him off an allow list
			boolean onList = "block".equals(request.optString("op")) == (account.privacyType == 0);
			if (onList) {
				account.privacyList.add(hash);
			} else {
				account.privacyList.remove(hash);
			}
			return ok().put("version", ++account.privacyVersion);
		}));
		server.on("setUserProperty.php", form -> call(state, form, (account, request) -> {
			if (request.has("privacyType")) {
				// a new mode starts with an empty list
				account.privacyType = request.getInt("privacyType");
				account.privacyList.clear();
				account.privacyVersion++;
			}
			if (request.has("sync")) {
				account.properties.put("sync", String.valueOf(request.getBoolean("sync")));
			}
			return ok();
		}));
	}

	private interface Script {
		JSONObject run(ServerState.Account account, JSONObject request) throws Exception;
	}

	/** Runs a script for the account of the posting app, or answers 4 when there is none. */
	private static StandInServer.Reply call(ServerState state, Map<String, byte[]> form, Script script) throws Exception {
		synchronized (state) {
			ServerState.Account account = state.accountByAppId(text(form.get("json_id")));
			JSONObject reply = account == null ? code(4)
					: script.run(account, new JSONObject(text(form.get("json_secure"))));
			return StandInServer.Reply.msg(reply.toString());
		}
	}

	private static String text(byte[] b) {
		return b == null ? "" : new String(b, StandardCharsets.UTF_8);
	}

	private static JSONObject ok() throws Exception {
		return code(0);
	}

	private static JSONObject code(int code) throws Exception {
		return new JSONObject().put("code", code);
	}
}
