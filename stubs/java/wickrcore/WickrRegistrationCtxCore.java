package wickrcore;

import com.lanbetro.wickr.WickrAPICode;
import com.lanbetro.wickr.WickrAccount;
import com.lanbetro.wickr.WickrKeyPair;
import com.lanbetro.wickr.WickrRegistrationReceipt;
import com.lanbetro.wickr.WickrStatus;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the native core's part behind WickrRegistrationCtx's native methods: the open
 * registration, the request strings for registerUserCheck.php and registerUser.php, and the new
 * account with its starting key pair (formats in Core).
 */
final class WickrRegistrationCtxCore {

	private static boolean open;
	private static String devId, partnerName, partnerPassword, userName, password, devType, devTag;

	static WickrStatus initRegistration(String uniqueId, boolean isSync) {
		return initPartnerRegistration(uniqueId, null, null);
	}

	static WickrStatus initPartnerRegistration(String uniqueId, String partnerName, String partnerPassword) {
		closeRegistration();
		if (uniqueId == null || uniqueId.isEmpty()) {
			return Core.status(-1);
		}
		open = true;
		devId = uniqueId;
		WickrRegistrationCtxCore.partnerName = partnerName;
		WickrRegistrationCtxCore.partnerPassword = partnerPassword;
		return Core.status(0);
	}

	static WickrStatus updateRegistration(String username, String password, String deviceType, String deviceTag) {
		if (!open) {
			return Core.status(-1);
		}
		if (username == null || password == null || password.isEmpty()) {
			return Core.status(-2);
		}
		userName = username;
		WickrRegistrationCtxCore.password = password;
		devType = deviceType;
		devTag = deviceTag;
		return Core.status(0);
	}

	static String checkRegistrationString(WickrStatus status) {
		if (!open || userName == null) {
			Core.set(status, -2);
			return null;
		}
		Core.set(status, 0);
		return identity().toString();
	}

	static WickrRegistrationReceipt commitRegistration(WickrStatus status) {
		if (!open || userName == null) {
			Core.set(status, -2);
			return null;
		}
		try {
			String appId = Core.appId(userName, devId);
			byte[] seal = Core.accountKey(password, devId);
			byte[] signingKey = Core.signingKey(userName, password);
			byte[] appKey = Core.appKey(appId, password);
			byte[] dataKey = Core.dataKey(appKey);
			WickrAccount account = new WickrAccount(Core.seal(seal, Core.utf8(userName)), Core.seal(seal, Core.utf8(appId)),
					Core.seal(seal, appKey), Core.seal(seal, dataKey), Core.seal(seal, signingKey));
			account.setLastAPID(1);
			long now = System.currentTimeMillis() / 1000;
			byte[] startKey = Core.oneTimeKey(appKey, 1);
			WickrKeyPair startingKey = new WickrKeyPair(true, 0, 1, Core.seal(dataKey, startKey), Core.publicKey(startKey), now);
			JSONObject json = identity().put("appId", appId).put("devId", devId).put("devType", devType).put("devTag", devTag)
					.put("signingKey", Core.b64(Core.publicKey(signingKey))).put("appKey", Core.b64(Core.publicKey(appKey)))
					.put("keys", new JSONArray().put(Core.keyJson(appId, 1, Core.publicKey(startKey), true, now)));
			Core.set(status, 0);
			return new WickrRegistrationReceipt(account, startingKey, json.toString());
		} catch (Exception e) {
			Core.set(status, -3);
			return null;
		}
	}

	/** The server's reply to either request: {"code": n}, 0 being success. */
	static WickrAPICode wickrRegistrationProcessResult(byte[] result) {
		try {
			return new WickrAPICode(new JSONObject(Core.text(result)).getInt("code"));
		} catch (Exception e) {
			return new WickrAPICode(9);
		}
	}

	static void closeRegistration() {
		open = false;
		devId = partnerName = partnerPassword = userName = password = devType = devTag = null;
	}

	/** Who registers: the user id, the password proof and the partner credentials. */
	private static JSONObject identity() {
		try {
			return new JSONObject().put("userName", userName).put("userIdHash", Core.userIdHash(userName))
					.put("password", Core.passwordProof(userName, password))
					.put("partnerName", partnerName).put("partnerPassword", partnerPassword);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
