package wickrcore;

import com.lanbetro.wickr.WickrAPICode;
import com.lanbetro.wickr.WickrRegistrationReceipt;
import com.lanbetro.wickr.WickrStatus;

/** Stand-in for the native core's part behind WickrRegistrationCtx's native methods. */
final class WickrRegistrationCtxCore {

	static WickrStatus initRegistration(String uniqueId, boolean isSync) {
		throw new UnsupportedOperationException("WickrRegistrationCtx.initRegistration");
	}

	static WickrStatus initPartnerRegistration(String uniqueId, String partnerName, String partnerPassword) {
		throw new UnsupportedOperationException("WickrRegistrationCtx.initPartnerRegistration");
	}

	static WickrStatus updateRegistration(String username, String password, String deviceType, String deviceTag) {
		throw new UnsupportedOperationException("WickrRegistrationCtx.updateRegistration");
	}

	static String checkRegistrationString(WickrStatus status) {
		throw new UnsupportedOperationException("WickrRegistrationCtx.checkRegistrationString");
	}

	static WickrRegistrationReceipt commitRegistration(WickrStatus status) {
		throw new UnsupportedOperationException("WickrRegistrationCtx.commitRegistration");
	}

	static WickrAPICode wickrRegistrationProcessResult(byte[] result) {
		throw new UnsupportedOperationException("WickrRegistrationCtx.wickrRegistrationProcessResult");
	}

	static void closeRegistration() {
		throw new UnsupportedOperationException("WickrRegistrationCtx.closeRegistration");
	}
}
