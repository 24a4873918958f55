package wickrcore;

import com.lanbetro.wickr.WickrAPICode;
import com.lanbetro.wickr.WickrApp;
import com.lanbetro.wickr.WickrStatus;
import com.lanbetro.wickr.WickrUser;
import com.lanbetro.wickr.WickrUserValidatorResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native core's part behind WickrUserValidator's native methods: looking users
 * up on the server (getUserInfo.php).
 * <p>
 * Request (json_secure): a search {"search": term, "type": WickrAliasType value}, or an update of
 * known users {"users": [userIdHash, ...]}. Reply: {"code": 0, "users": [user record, ...]} (user
 * records as in WickrUserCore, with their apps); a search that finds nobody answers code 4. An
 * update answers one entry per requested user, in order; an unknown user's entry is {"id": ...,
 * "code": 4}.
 */
final class WickrUserValidatorCore {

	/** An open validation, by validator id. */
	private static final class Validation {
		String term;
		int type;
		WickrUser[] users;
		boolean ignoreCache;
	}

	private static final Map<String, Validation> open = new ConcurrentHashMap<String, Validation>();

	static WickrStatus activeSessionBeginUserValidationSearch(String validatorID, String searchTerm, int searchTermType) {
		if (Core.active == null || searchTerm == null || searchTermType < 0) {
			return Core.status(-2);
		}
		Validation v = new Validation();
		v.term = searchTerm.toLowerCase();
		v.type = searchTermType;
		open.put(validatorID, v);
		return Core.status(0);
	}

	static WickrStatus activeSessionBeginUserValidationUpdate(String validatorID, WickrUser[] users, boolean ignoreCacheForce) {
		if (Core.active == null || users == null) {
			return Core.status(-2);
		}
		Validation v = new Validation();
		v.users = users;
		v.ignoreCache = ignoreCacheForce;
		open.put(validatorID, v);
		return Core.status(0);
	}

	static String activeSessionGetUserValidationString(String validatorID, WickrStatus statusLib) {
		Validation v = open.get(validatorID);
		if (v == null) {
			Core.set(statusLib, -2);
			return null;
		}
		try {
			JSONObject req = new JSONObject();
			if (v.users == null) {
				req.put("search", v.term);
				req.put("type", v.type);
			} else {
				JSONArray ids = new JSONArray();
				for (WickrUser u : v.users) {
					ids.put(u.getUserIDHash());
				}
				req.put("users", ids);
			}
			Core.set(statusLib, 0);
			return req.toString();
		} catch (Exception e) {
			Core.set(statusLib, -3);
			return null;
		}
	}

	static WickrUserValidatorResult[] wickrUserValidationResults(String validatorID, byte[] validationString, WickrStatus statusLib, WickrAPICode statusServer) {
		Validation v = open.remove(validatorID);
		Core.Session s = Core.session(statusLib);
		if (v == null || s == null) {
			Core.set(statusLib, -2);
			Core.set(statusServer, -9);
			return new WickrUserValidatorResult[0];
		}
		try {
			JSONObject reply = new JSONObject(Core.text(validationString));
			int code = reply.getInt("code");
			Core.set(statusServer, code);
			if (code != 0) {
				return new WickrUserValidatorResult[0];
			}
			JSONArray records = reply.getJSONArray("users");
			if (v.users == null) {
				WickrUser[] found = new WickrUser[records.length()];
				for (int i = 0; i < found.length; i++) {
					found[i] = WickrUserCore.fromRecord(records.getJSONObject(i), null, s, null);
				}
				return new WickrUserValidatorResult[]{new WickrUserValidatorResult(found, new WickrAPICode(0))};
			}
			WickrUserValidatorResult[] results = new WickrUserValidatorResult[v.users.length];
			for (int i = 0; i < results.length; i++) {
				JSONObject rec = records.getJSONObject(i);
				int userCode = rec.optInt("code", 0);
				WickrUser user = v.users[i];
				if (userCode == 0) {
					if (v.ignoreCache) {
						for (WickrApp app : user.getApps()) {
							app.delete();
						}
						Core.setField(user, "apps", null);
					}
					// The keys go to the caller's object itself: the upload encrypts to it.
					WickrUserCore.fromRecord(rec, null, s, user);
				}
				results[i] = new WickrUserValidatorResult((WickrUser) null, new WickrAPICode(userCode));
			}
			return results;
		} catch (Exception e) {
			Core.set(statusLib, -3);
			Core.set(statusServer, -9);
			return new WickrUserValidatorResult[0];
		}
	}
}
