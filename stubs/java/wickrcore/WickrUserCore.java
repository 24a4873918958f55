package wickrcore;

import com.lanbetro.wickr.WickrApp;
import com.lanbetro.wickr.WickrStatus;
import com.lanbetro.wickr.WickrUser;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the native core's part behind WickrUser's native methods, and the users the core
 * builds from the server's user records (getUserInfo.php, getXUsers.php).
 * <p>
 * A user on this device: userIDHash is the server's id of the account (Core.userIdHash of
 * "name@axeso5"); userAliasHash is secureAlias(alias); userIDSecure, userAliasSecure,
 * userNameSecure and the avatar are sealed with the session's data key; userSKeySecure is the
 * user's public signing key, from which its identity (Core.identityLong/identityShort) comes.
 * <p>
 * A user record, as the server sends it: {"id": userIdHash, "alias": "name@axeso5", "sk": public
 * signing key (Base64), "apps": [app record, ...]} ("apps" only in getUserInfo replies). An app
 * record: {"app": appId, "dev": devId, "pk": the app's public key (Base64)}. In WickrApp the core
 * keeps: appIDHash = appId, appIDSecure = sealed appId, pubKeySecure and pubKey2Secure = the
 * public key, devIDSecure = UTF-8 of devId.
 */
final class WickrUserCore {

	static String activeSessionGetUserIdentityShort(WickrUser self, WickrStatus status) {
		return identityOf(self, false, status);
	}

	static String activeSessionGetUserIdentityLong(WickrUser self, WickrStatus status) {
		return identityOf(self, true, status);
	}

	private static String identityOf(WickrUser self, boolean longForm, WickrStatus status) {
		byte[] key = self.getUserSKeySecure();
		if (key == null) {
			Core.set(status, -2);   // no key known for this user yet
			return null;
		}
		Core.set(status, 0);
		return longForm ? Core.identityLong(key) : Core.identityShort(key);
	}

	static WickrUser activeSessionGetSelfUser() {
		Core.Session s = Core.active;
		if (s == null) {
			return null;
		}
		return makeUser(s.userIdHash, s.userName, null, selfSigningKey(s), s);
	}

	static WickrUser activeSessionCreateUserWithUsername(String username, WickrStatus status) {
		Core.Session s = Core.session(status);
		if (s == null || username == null || username.isEmpty()) {
			Core.set(status, -2);
			return null;
		}
		String full = username.contains("@") ? username : username + Core.DOMAIN;
		return makeUser(Core.userIdHash(full), username, null, null, s);
	}

	static String activeSessionGetSecureAlias(String alias, WickrStatus status) {
		Core.set(status, alias == null ? -2 : 0);
		return alias == null ? null : secureAlias(alias);
	}

	static byte[] activeSessionEncodeUserImage(WickrUser self, byte[] array, WickrStatus status) {
		return sealed(array, status);
	}

	static byte[] activeSessionDecodeUserImage(WickrUser self, byte[] array, WickrStatus status) {
		return sealed(array, status);
	}

	static byte[] activeSessionEncodeUserName(WickrUser self, String username, WickrStatus status) {
		return sealed(Core.utf8(username), status);
	}

	static void activeSessionDecodeUserProperties(WickrUser self, WickrStatus status) {
		Core.Session s = Core.session(status);
		if (s == null) {
			return;
		}
		byte[] alias = self.getUserAliasSecure();
		byte[] name = self.getUserNameSecure();
		Core.setField(self, "userAlias", Core.text(Core.seal(s.dataKey, alias)));
		Core.setField(self, "userName", Core.text(Core.seal(s.dataKey, name)));
		Core.setField(self, "isDecoded", true);
	}

	/** The hash that users are found by alias with (WickrUser.getUserWithAlias). */
	static String secureAlias(String alias) {
		return Core.hashHex("alias", alias.toLowerCase());
	}

	/** The public signing key of the signed-in account, or null while it has none. */
	static byte[] selfSigningKey(Core.Session s) {
		return s.signingKey == null ? null : Core.publicKey(s.signingKey);
	}

	/** Seals (or unseals: the same operation) with the session's data key; null stays null. */
	private static byte[] sealed(byte[] data, WickrStatus status) {
		Core.Session s = Core.session(status);
		return s == null ? null : Core.seal(s.dataKey, data);
	}

	/**
	 * The stored user with this id, made or updated through the factory the app gives
	 * (WickrUser.getUserWithID, 12 arguments). name is the display name to give a new user, or
	 * null.
	 */
	static WickrUser makeUser(String userIdHash, String alias, String name, byte[] signingKey, Core.Session s) {
		return WickrUser.getUserWithID(userIdHash, secureAlias(alias),
				Core.seal(s.dataKey, Core.utf8(userIdHash)), Core.seal(s.dataKey, Core.utf8(alias)),
				Core.seal(s.dataKey, Core.utf8(name)), signingKey, null, null, false, false, false, -1);
	}

	/**
	 * A user from a server's user record. The apps the record carries go to appsTo, or to that
	 * user when appsTo is null.
	 */
	static WickrUser fromRecord(JSONObject rec, String name, Core.Session s, WickrUser appsTo) throws Exception {
		WickrUser made = makeUser(rec.getString("id"), rec.getString("alias"), name, Core.unb64(rec.optString("sk", null)), s);
		WickrUser user = appsTo == null ? made : appsTo;
		JSONArray apps = rec.optJSONArray("apps");
		for (int i = 0; apps != null && i < apps.length(); i++) {
			JSONObject a = apps.getJSONObject(i);
			String appId = a.getString("app");
			byte[] pk = Core.unb64(a.optString("pk", null));
			user.addApp(new WickrApp(appId, Core.seal(s.dataKey, Core.utf8(appId)), pk, pk,
					Core.utf8(a.optString("dev", null)), null, null, null, null, 0, -1, user));
		}
		return made;
	}
}
