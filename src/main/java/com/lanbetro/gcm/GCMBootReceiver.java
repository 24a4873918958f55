/*
 * Writes true to the persistent "phone_rebooted" preference on every broadcast it receives, so
 * WickrGCMFactory treats its stored registration ID as stale and registers again.
 */
package com.lanbetro.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lanbetro.helpers.SharedPreferencesHelper;

import timber.log.Timber;

public class GCMBootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Timber.d("Boot completed!");
		SharedPreferences prefs = SharedPreferencesHelper.getPersistentPrefs(context);
		prefs.edit().putBoolean("phone_rebooted", true).commit();
	}
}
