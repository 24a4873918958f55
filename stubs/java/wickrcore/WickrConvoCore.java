package wickrcore;

import com.lanbetro.wickr.WickrConvo;
import com.lanbetro.wickr.WickrStatus;
import com.lanbetro.wickr.WickrUser;

import java.util.TreeSet;

/**
 * Stand-in for the native core's part behind WickrConvo's native methods. A conversation's group
 * id is the hash of the sorted user id hashes of everyone in it, the signed-in user included, so
 * the same people get the same id on every side; its name is sealed with the data key.
 */
final class WickrConvoCore {

	static String activeSessionDecodeVGroupTag(WickrConvo self, byte[] encoded, WickrStatus status) {
		Core.Session s = Core.session(status);
		return s == null || encoded == null ? null : Core.text(WickrMessageCore.local(s, encoded));
	}

	static byte[] activeSessionEncodeVGroupTag(WickrConvo self, String tag, WickrStatus status) {
		Core.Session s = Core.session(status);
		return s == null ? null : WickrMessageCore.local(s, Core.utf8(tag));
	}

	static String activeSessionGetVGroupID(WickrUser[] users, WickrStatus status) {
		Core.Session s = Core.session(status);
		if (s == null || users == null || users.length == 0) {
			Core.set(status, -2);
			return null;
		}
		TreeSet<String> ids = new TreeSet<String>();
		ids.add(s.userIdHash.toLowerCase());
		for (WickrUser u : users) {
			ids.add(u.getUserIDHash().toLowerCase());
		}
		return Core.hashHex("group", String.join(",", ids));
	}
}
