package wickrcore;

import com.lanbetro.wickr.WickrAPICode;
import com.lanbetro.wickr.WickrStatus;
import com.lanbetro.wickr.WickrUser;
import com.lanbetro.wickr.WickrUserValidatorResult;

/** Stand-in for the native core's part behind WickrUserValidator's native methods. */
final class WickrUserValidatorCore {

	static WickrStatus activeSessionBeginUserValidationSearch(String validatorID, String searchTerm, int searchTermType) {
		throw new UnsupportedOperationException("WickrUserValidator.activeSessionBeginUserValidationSearch");
	}

	static WickrStatus activeSessionBeginUserValidationUpdate(String validatorID, WickrUser[] users, boolean ignoreCacheForce) {
		throw new UnsupportedOperationException("WickrUserValidator.activeSessionBeginUserValidationUpdate");
	}

	static String activeSessionGetUserValidationString(String validatorID, WickrStatus statusLib) {
		throw new UnsupportedOperationException("WickrUserValidator.activeSessionGetUserValidationString");
	}

	static WickrUserValidatorResult[] wickrUserValidationResults(String validatorID, byte[] validationString, WickrStatus statusLib, WickrAPICode statusServer) {
		throw new UnsupportedOperationException("WickrUserValidator.wickrUserValidationResults");
	}
}
