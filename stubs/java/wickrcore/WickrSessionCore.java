package wickrcore;

import com.lanbetro.wickr.WickrAPICode;
import com.lanbetro.wickr.WickrAccount;
import com.lanbetro.wickr.WickrLoginReceipt;
import com.lanbetro.wickr.WickrMigrationReceipt;
import com.lanbetro.wickr.WickrPasswordCache;
import com.lanbetro.wickr.WickrStatus;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the native core's part behind WickrSession's native methods: opening the session
 * from the account row with the password, the login request for doLogin.php and its reply, the
 * password cache and the numbers kept in the account (formats in Core).
 */
final class WickrSessionCore {

	private static final String CACHED = "cached:";

	/** -1: no account row; -7: the password (or the device) does not open it. */
	static WickrStatus attemptLogin(WickrAccount account, String password, String devID, long loginFlags) {
		Core.active = null;
		if (account == null || account.getID() == -1 || password == null || devID == null) {
			return Core.status(-1);
		}
		byte[] seal = Core.accountKey(password, devID);
		String userName = Core.text(Core.seal(seal, Core.<byte[]>field(account, "userName")));
		String appId = Core.text(Core.seal(seal, Core.<byte[]>field(account, "appID")));
		if (userName == null || appId == null || !appId.equals(Core.appId(userName, devID))) {
			return Core.status(-7);
		}
		Core.Session s = new Core.Session();
		s.userName = userName;
		s.password = password;
		s.devId = devID;
		s.appId = appId;
		s.userIdHash = Core.userIdHash(userName);
		s.appKey = Core.seal(seal, Core.<byte[]>field(account, "privateKey"));
		s.dataKey = Core.dataKey(s.appKey);
		s.signingKey = Core.seal(seal, account.getUserSigningKey());
		s.lastKeyId = account.getLastApid();
		Core.active = s;
		return Core.status(0);
	}

	static WickrStatus sessionUnlock(String password) {
		Core.Session s = Core.active;
		if (s == null) {
			return Core.status(-1);
		}
		return Core.status(s.password.equals(password) ? 0 : -7);
	}

	/** data is the key file (pcc.wic), metatag the sealed password (pcd.wic); both only open on this device. */
	static String recoverCachedPassword(String devID, byte[] data, byte[] metatag, WickrStatus status) {
		String text = data == null || devID == null ? null : Core.text(Core.seal(Core.sha256("cache", Core.hex(data), devID), metatag));
		if (text == null || !text.startsWith(CACHED)) {
			Core.set(status, -1);
			return null;
		}
		Core.set(status, 0);
		return text.substring(CACHED.length());
	}

	static WickrPasswordCache activeSessionCachePassword(String password, WickrStatus status) {
		Core.Session s = Core.session(status);
		if (s == null) {
			return null;
		}
		if (!s.password.equals(password)) {
			Core.set(status, -7);
			return null;
		}
		byte[] key = Core.sha256("cache key", Core.hex(s.appKey));
		return new WickrPasswordCache(key, Core.seal(Core.sha256("cache", Core.hex(key), s.devId), Core.utf8(CACHED + password)));
	}

	static long activeSessionDecodeUserNumber(byte[] ciphertext, long defaultNumber, WickrStatus status) {
		Core.Session s = Core.session(status);
		if (s == null || ciphertext == null) {
			return defaultNumber;
		}
		try {
			return Long.parseLong(Core.text(Core.seal(s.dataKey, ciphertext)));
		} catch (NumberFormatException e) {
			Core.set(status, -3);
			return defaultNumber;
		}
	}

	static byte[] activeSessionEncodeUserNumber(long num, WickrStatus status) {
		Core.Session s = Core.session(status);
		return s == null ? null : Core.seal(s.dataKey, Core.utf8(Long.toString(num)));
	}

	/** mids: the ids of messages downloaded but not opened yet. */
	static String activeSessionLoginString(WickrStatus status, String pushID, boolean isResume, String[] mids) {
		Core.Session s = Core.session(status);
		if (s == null) {
			return null;
		}
		try {
			JSONArray ids = new JSONArray();
			for (String id : mids == null ? new String[0] : mids) {
				ids.put(id);
			}
			return new JSONObject().put("userIdHash", s.userIdHash).put("appId", s.appId)
					.put("password", Core.passwordProof(s.userName, s.password)).put("pushId", pushID)
					.put("resume", isResume).put("mids", ids).toString();
		} catch (Exception e) {
			Core.set(status, -3);
			return null;
		}
	}

	/**
	 * The reply {"code", "time", "sync", "suspend", "keys", "privacy", "backup", "maxscan",
	 * "invalid": [ids], "message"?}. An account without a signing key (made before it had one) gets
	 * a migration receipt. Never null: an unreadable reply is code 9.
	 */
	static WickrLoginReceipt activeSessionProcessLoginResult(byte[] loginResponse) {
		try {
			JSONObject r = new JSONObject(Core.text(loginResponse));
			int code = r.getInt("code");
			JSONArray invalid = r.optJSONArray("invalid");
			String[] ids = new String[invalid == null ? 0 : invalid.length()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = invalid.getString(i);
			}
			Core.Session s = Core.active;
			WickrMigrationReceipt migration = null;
			if (code == 0 && s != null && s.signingKey == null) {
				s.signingKey = Core.signingKey(s.userName, s.password);
				byte[] seal = Core.accountKey(s.password, s.devId);
				String json = new JSONObject().put("userIdHash", s.userIdHash).put("appId", s.appId)
						.put("signingKey", Core.b64(Core.publicKey(s.signingKey))).toString();
				migration = new WickrMigrationReceipt(json, Core.seal(seal, s.dataKey), Core.seal(seal, s.signingKey), null);
			}
			return new WickrLoginReceipt(r.optLong("time"), r.optBoolean("sync"), r.optBoolean("suspend"), r.optInt("keys"),
					r.optLong("privacy"), r.has("message") ? r.getString("message") : null, ids, r.optInt("maxscan"),
					r.optInt("backup"), migration, new WickrAPICode(code));
		} catch (Exception e) {
			return new WickrLoginReceipt(0, false, false, 0, 0, null, new String[0], 0, 0, null, new WickrAPICode(9));
		}
	}

	static String libWickrVersion() {
		return "1.0 (stand-in)";
	}

	static String activeSessionGetAppID(WickrStatus status) {
		Core.Session s = Core.session(status);
		return s == null ? null : s.appId;
	}

	static String activeSessionGetUsername(WickrStatus status) {
		Core.Session s = Core.session(status);
		return s == null ? null : s.userName;
	}

	static String activeSessionGetIdentityShort(WickrStatus status) {
		byte[] key = ownPublicKey(status);
		return key == null ? null : Core.identityShort(key);
	}

	static String activeSessionGetIdentityLong(WickrStatus status) {
		byte[] key = ownPublicKey(status);
		return key == null ? null : Core.identityLong(key);
	}

	static void logoutActiveSession() {
		Core.active = null;
	}

	private static byte[] ownPublicKey(WickrStatus status) {
		Core.Session s = Core.session(status);
		if (s == null || s.signingKey == null) {
			Core.set(status, -1);
			return null;
		}
		return Core.publicKey(s.signingKey);
	}
}
