package wickrcore;

import com.lanbetro.wickr.WickrAPICode;
import com.lanbetro.wickr.WickrBackup;
import com.lanbetro.wickr.WickrContactMan;
import com.lanbetro.wickr.WickrStatus;
import com.lanbetro.wickr.WickrUser;
import com.lanbetro.wickr.contacts.Contact;

/** Stand-in for the native core's part behind WickrContactMan's native methods. */
final class WickrContactManCore {

	static WickrUser[] activeSessionProcessContactQueryResult(WickrContactMan self, byte[] data, String queryID, WickrStatus status, WickrAPICode code) {
		throw new UnsupportedOperationException("WickrContactMan.activeSessionProcessContactQueryResult");
	}

	static void activeSessionCloseContactQuery(WickrContactMan self, String queryID) {
		throw new UnsupportedOperationException("WickrContactMan.activeSessionCloseContactQuery");
	}

	static String activeSessionGetContactQueryString(Contact contact, String queryID, WickrStatus status) {
		throw new UnsupportedOperationException("WickrContactMan.activeSessionGetContactQueryString");
	}

	static String activeSessionGetContactScanString(Contact[] contacts, String scanID, WickrStatus status) {
		throw new UnsupportedOperationException("WickrContactMan.activeSessionGetContactScanString");
	}

	static WickrBackup activeSessionDecodeBackup(byte[] jsonSecureString, WickrAPICode code, WickrStatus status) {
		throw new UnsupportedOperationException("WickrContactMan.activeSessionDecodeBackup");
	}

	static byte[] activeSessionCreateContactBackup(WickrUser[] arrayList, long backUpVersion, WickrStatus status) {
		throw new UnsupportedOperationException("WickrContactMan.activeSessionCreateContactBackup");
	}

	static String activeSessionSetBackupString(long backUpVersion, WickrStatus status) {
		throw new UnsupportedOperationException("WickrContactMan.activeSessionSetBackupString");
	}

	static String activeSessionGetBackupString(WickrStatus status) {
		throw new UnsupportedOperationException("WickrContactMan.activeSessionGetBackupString");
	}
}
