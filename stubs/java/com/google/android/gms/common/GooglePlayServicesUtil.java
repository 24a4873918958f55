/*
 * Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (Google Play services). The
 * push service stand-in (GoogleCloudMessaging) ships inside the app, so the services are always
 * available and there is never an error the user could fix by installing or updating anything.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	/**
	 * Never looks at the device; the library reports whether Play services are installed, current
	 * and enabled.
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}

	/**
	 * As in the library, there is no dialog for an error the user cannot recover from.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return null;
	}
}
