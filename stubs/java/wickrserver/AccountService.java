package wickrserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

/**
 * The stand-in server's account scripts (see StandInServer): registration, login, key upload and
 * migration. json_secure holds the request as JSON (made by the core stand-in: formats in
 * wickrcore.Core); every reply is JSON with a "code": 0 ok, 3 the user name belongs to an account
 * of another password, 4 no such account or device, 5 the device is suspended or the account
 * terminated, 7 wrong password, 9 unreadable request.
 * <ul>
 * <li>registerUserCheck.php: {"userName", "userIdHash", "password": its proof, "partnerName",
 * "partnerPassword"}: may this password register the name (a new one, or an existing account set
 * up on one more device)?</li>
 * <li>registerUser.php: the same and {"appId", "devId", "devType", "devTag", "signingKey",
 * "appKey", "keys": [key]}: creates the account or adds the device.</li>
 * <li>doLogin.php: {"userIdHash", "appId", "password", "pushId", "resume", "mids": [id]}:
 * {"code", "time" (seconds), "sync" (first login of a device added to an account), "suspend",
 * "keys" (one-time keys the server holds for this app), "privacy", "backup" (versions),
 * "maxscan", "invalid": [the mids the server no longer holds]}.</li>
 * <li>rotateKey.php: {"appId", "keys": [key]} adds one-time keys; doMigrate.php: {"userIdHash",
 * "signingKey"} stores the signing key of an account that had none, and answers "0".</li>
 * </ul>
 */
final class AccountService {

	/** How many contacts the friend finder may look up at a login. */
	private static final int MAX_SCAN = 500;

	private AccountService() {
	}

	static void register(StandInServer server) {
		final ServerState state = server.state;
		server.on("registerUserCheck.php", form -> reply(check(state, request(form))));
		server.on("registerUser.php", form -> {
			JSONObject r = request(form);
			synchronized (state) {
				int code = check(state, r);
				if (code != 0) {
					return reply(code);
				}
				ServerState.Account a = state.accounts.get(r.getString("userIdHash"));
				if (a == null) {
					a = new ServerState.Account();
					a.userName = r.getString("userName");
					a.userIdHash = r.getString("userIdHash");
					a.passwordHash = r.getString("password");
					a.signingKey = r.getString("signingKey");
					state.accounts.put(a.userIdHash, a);
				}
				ServerState.Device d = new ServerState.Device();
				d.appId = r.getString("appId");
				d.devId = r.getString("devId");
				d.type = r.optString("devType");
				d.tag = r.optString("devTag");
				d.appKey = r.getString("appKey");
				a.devices.put(d.appId, d);
				// keys left from an earlier install of this app go
				for (Iterator<String> k = a.keys.iterator(); k.hasNext(); ) {
					if (new JSONObject(k.next()).getString("appId").equals(d.appId)) {
						k.remove();
					}
				}
				addKeys(a, r.getJSONArray("keys"));
				return reply(0);
			}
		});
		server.on("doLogin.php", form -> {
			JSONObject r = request(form);
			synchronized (state) {
				ServerState.Account a = state.accounts.get(r.optString("userIdHash"));
				ServerState.Device d = a == null ? null : a.devices.get(r.optString("appId"));
				if (d == null) {
					return reply(4);
				}
				if (!a.passwordHash.equals(r.optString("password"))) {
					return reply(7);
				}
				// a suspended device, and every device of a terminated account, may log in no more
				if (d.suspended || a.killed) {
					return reply(5);
				}
				String push = r.optString("pushId");
				if (!push.isEmpty() && !push.equals("0")) {
					d.pushId = push;
				}
				boolean firstOfSynced = d.lastLogin == 0 && a.devices.size() > 1;
				d.lastLogin = System.currentTimeMillis() / 1000;
				int keys = 0;
				for (String k : a.keys) {
					JSONObject key = new JSONObject(k);
					if (key.getString("appId").equals(d.appId) && !key.getBoolean("fallback")) {
						keys++;
					}
				}
				JSONArray invalid = new JSONArray();
				JSONArray mids = r.optJSONArray("mids");
				for (int i = 0; mids != null && i < mids.length(); i++) {
					if (!state.messages.containsKey(mids.getString(i))) {
						invalid.put(mids.getString(i));
					}
				}
				return StandInServer.Reply.msg(new JSONObject().put("code", 0).put("time", d.lastLogin).put("sync", firstOfSynced)
						.put("suspend", d.suspended).put("keys", keys).put("privacy", a.privacyVersion)
						.put("backup", a.contactsVersion).put("maxscan", MAX_SCAN).put("invalid", invalid).toString());
			}
		});
		server.on("rotateKey.php", form -> {
			JSONObject r = request(form);
			synchronized (state) {
				ServerState.Account a = state.accountByAppId(r.optString("appId"));
				if (a == null) {
					return reply(4);
				}
				addKeys(a, r.getJSONArray("keys"));
				return reply(0);
			}
		});
		server.on("doMigrate.php", form -> {
			JSONObject r = request(form);
			synchronized (state) {
				ServerState.Account a = state.accounts.get(r.optString("userIdHash"));
				if (a == null) {
					return reply(4);
				}
				a.signingKey = r.getString("signingKey");
				return StandInServer.Reply.msg("0");
			}
		});
	}

	/** 0 when the password may register the name: nobody holds it, or it is this password's. */
	private static int check(ServerState state, JSONObject r) throws Exception {
		synchronized (state) {
			ServerState.Account a = state.accounts.get(r.getString("userIdHash"));
			if (a != null) {
				return a.passwordHash.equals(r.getString("password")) ? 0 : 3;
			}
			ServerState.PartnerAccount p = state.partners.get(r.optString("partnerName").toLowerCase());
			return p == null || p.passwordHash.equals(r.optString("partnerPassword")) ? 0 : 3;
		}
	}

	private static void addKeys(ServerState.Account a, JSONArray keys) throws Exception {
		for (int i = 0; i < keys.length(); i++) {
			a.keys.add(keys.getJSONObject(i).toString());
		}
	}

	private static JSONObject request(Map<String, byte[]> form) throws Exception {
		byte[] json = form.get("json_secure");
		return new JSONObject(json == null ? "{}" : new String(json, StandardCharsets.UTF_8));
	}

	private static StandInServer.Reply reply(int code) {
		return StandInServer.Reply.msg("{\"code\":" + code + "}");
	}
}
