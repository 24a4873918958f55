package wickrcore;

import com.lanbetro.wickr.WickrAPICode;
import com.lanbetro.wickr.WickrKeyPair;
import com.lanbetro.wickr.WickrKeygenReceipt;
import com.lanbetro.wickr.WickrStatus;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the native core's part behind WickrKeyPairFactory's native methods: new one-time
 * key pairs of the active app and the request string for rotateKey.php (formats in Core).
 */
final class WickrKeyPairFactoryCore {

	/** One fallback key. */
	static WickrKeygenReceipt activeSessionGenerateEMig(int statusOrError, long localEpoch, WickrStatus status) {
		return activeSessionGenerateEcKeys(1, true, false, 100, localEpoch, status);
	}

	/**
	 * numKeys key pairs, the last one the fallback when includeFallback; in lottery mode (the server
	 * still holds many keys) only minPercent of them.
	 */
	static WickrKeygenReceipt activeSessionGenerateEcKeys(int numKeys, boolean includeFallback, boolean lotteryMode, int minPercent, long localAppTime, WickrStatus stat) {
		Core.Session s = Core.session(stat);
		if (s == null) {
			return null;
		}
		int n = lotteryMode ? Math.max(1, numKeys * minPercent / 100) : numKeys;
		if (n <= 0) {
			Core.set(stat, -2);
			return null;
		}
		long time = localAppTime > 0 ? localAppTime : System.currentTimeMillis() / 1000;
		WickrKeyPair[] keys = new WickrKeyPair[n];
		JSONArray upload = new JSONArray();
		synchronized (s) {
			for (int i = 0; i < n; i++) {
				long id = ++s.lastKeyId;
				boolean fallback = includeFallback && i == n - 1;
				byte[] key = Core.oneTimeKey(s.appKey, id);
				keys[i] = new WickrKeyPair(fallback, 0, id, Core.seal(s.dataKey, key), Core.publicKey(key), time);
				upload.put(Core.keyJson(s.appId, id, Core.publicKey(key), fallback, time));
			}
		}
		try {
			String json = new JSONObject().put("userIdHash", s.userIdHash).put("appId", s.appId).put("keys", upload).toString();
			return new WickrKeygenReceipt(keys, json, keys[n - 1].keyID, includeFallback);
		} catch (Exception e) {
			Core.set(stat, -3);
			return null;
		}
	}

	static WickrAPICode wickrGetKeyUploadResult(byte[] result, WickrStatus stat) {
		Core.set(stat, 0);
		return WickrRegistrationCtxCore.wickrRegistrationProcessResult(result);
	}
}
