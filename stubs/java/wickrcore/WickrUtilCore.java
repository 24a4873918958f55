package wickrcore;

import com.lanbetro.wickr.WickrStatus;

/** Stand-in for the native core's part behind WickrUtil's native methods. */
final class WickrUtilCore {

	private static boolean fipsMode;

	/** Turns on the core's approved-algorithms mode; answers 1 once it is on. */
	static int startFipsMode() {
		fipsMode = true;
		return 1;
	}

	/** The database passphrase: the same password on the same device gives the same key. */
	static String passwordToDBKey(WickrStatus status, String pw, String uuid) {
		if (!fipsMode || pw == null || uuid == null) {
			Core.set(status, -1);
			return null;
		}
		Core.set(status, 0);
		return Core.hashHex("dbkey", pw, uuid);
	}
}
