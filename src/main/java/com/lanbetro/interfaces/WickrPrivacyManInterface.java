/*
 * Declares callbacks only, with no state of its own. The three lifecycle callbacks take no
 * arguments, so only wickrPrivacyManStatus tells, through caller, which call an event belongs to.
 */
package com.lanbetro.interfaces;

import com.lanbetro.wickr.WickrAPICode;
import com.lanbetro.wickr.WickrStatus;

/**
 * Receives the privacy manager's server calls: when one starts and returns, a network error, and
 * the outcome of the call named by caller (WickrUtil.BLOCK_USER_CALL, UNBLOCK_USER_CALL,
 * CHANGE_MODE_CALL or UPDATE_PRIVACY_LIST_CALL).
 */
public interface WickrPrivacyManInterface {
	void wickrServerCallStarted();

	void wickrServerCallReturned();

	void wickrServerCallNetError();

	void wickrPrivacyManStatus(WickrStatus status, WickrAPICode code, char caller);
}
