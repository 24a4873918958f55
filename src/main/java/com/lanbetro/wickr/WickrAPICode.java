/*
 * Wraps one int result code. isError and getValue read it, and toString maps known values to
 * string resources, with the caller's action text filled in.
 */
package com.lanbetro.wickr;

import android.content.Context;

import com.axeso5.messenger.R;
import com.lanbetro.services.RegistrationService;

/**
 * The result code of a server call. 0 is success, every other value is an error.
 */
public class WickrAPICode {

	private int value;

	public WickrAPICode(int value) {
		this.value = value;
	}

	public boolean isError() {
		return value != 0;
	}

	public int getValue() {
		return value;
	}

	/**
	 * A message for the user about this code. action is what was being done when it came back,
	 * e.g. "sending your message", or the name of the user it concerns. Callers also ask for it
	 * with code 0 when the library status failed, so 0 reads as an error with no server code.
	 */
	public String toString(String action, Context ctx) {
		// Every message takes action as a placeholder. The default also passes the number, so
		// value 42 gives the generic error text with action and 42.
		switch (value) {
			case 0:
				return ctx.getString(R.string.api_code_unknown_error, action);
			case 3:
				return ctx.getString(R.string.api_code_name_taken, action);
			case 4:
				return ctx.getString(R.string.api_code_user_not_found, action);
			case 9:
			// Code 9 and RegistrationService.NET_ERROR_CODE share one message; as a case label,
			// that constant must be a compile-time int distinct from every other label here.
			case RegistrationService.NET_ERROR_CODE:
				return ctx.getString(R.string.api_code_network_error, action);
			case 16:
				return ctx.getString(R.string.api_code_message_gone, action);
			case 21:
				return ctx.getString(R.string.api_code_privacy_list_out_of_date, action);
			case -33:
			case -34:
				return ctx.getString(R.string.api_code_recipient_error, action);
			default:
				return ctx.getString(R.string.api_code_error, action, value);
		}
	}
}
