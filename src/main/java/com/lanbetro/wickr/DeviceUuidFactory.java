/*
 * Reads or makes the id once for each factory built, keeps it in uuid, and returns that value from
 * getDeviceUuid.
 */
package com.lanbetro.wickr;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.lanbetro.helpers.SharedPreferencesHelper;

import java.util.UUID;

/**
 * Gives this device a UUID that stays the same on every run. The first one is made from the
 * Android ID (or at random when there is none) and kept in the persistent preferences, which a
 * reset of the app leaves in place.
 */
public class DeviceUuidFactory {

	private static final String PREFS_DEVICE_ID = "device_id";

	private UUID uuid;

	public DeviceUuidFactory(Context context) {
		SharedPreferences prefs = SharedPreferencesHelper.getPersistentPrefs(context);
		String id = prefs.getString(PREFS_DEVICE_ID, null);
		if (id != null) {
			uuid = UUID.fromString(id);
		} else {
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (androidId != null) {
				// nameUUIDFromBytes derives a name-based UUID, so the same Android ID always gives
				// the same UUID; getBytes uses the platform's default charset.
				uuid = UUID.nameUUIDFromBytes(androidId.getBytes());
			} else {
				uuid = UUID.randomUUID();
			}
			// commit writes synchronously, so the next factory built finds the stored id.
			prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
		}
	}

	public UUID getDeviceUuid() {
		return uuid;
	}
}
