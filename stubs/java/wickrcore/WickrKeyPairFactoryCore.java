package wickrcore;

import com.lanbetro.wickr.WickrAPICode;
import com.lanbetro.wickr.WickrKeygenReceipt;
import com.lanbetro.wickr.WickrStatus;

/** Stand-in for the native core's part behind WickrKeyPairFactory's native methods. */
final class WickrKeyPairFactoryCore {

	static WickrKeygenReceipt activeSessionGenerateEMig(int statusOrError, long localEpoch, WickrStatus status) {
		throw new UnsupportedOperationException("WickrKeyPairFactory.activeSessionGenerateEMig");
	}

	static WickrKeygenReceipt activeSessionGenerateEcKeys(int numKeys, boolean includeFallback, boolean lotteryMode, int minPercent, long localAppTime, WickrStatus stat) {
		throw new UnsupportedOperationException("WickrKeyPairFactory.activeSessionGenerateEcKeys");
	}

	static WickrAPICode wickrGetKeyUploadResult(byte[] result, WickrStatus stat) {
		throw new UnsupportedOperationException("WickrKeyPairFactory.wickrGetKeyUploadResult");
	}
}
