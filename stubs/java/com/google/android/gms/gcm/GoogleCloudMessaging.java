/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Play services GCM). There
 * is no push server to register with, so register hands out a registration id computed from the
 * sender ids, the app's package, the device's Android id and an id made once per install (kept in
 * the app's own preferences): the same app on the same install always gets the same id. Pushes
 * arrive as com.google.android.c2dm.intent.RECEIVE broadcasts, which getMessageType recognises.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";
	private static final String EXTRA_MESSAGE_TYPE = "message_type";
	private static final String MESSAGE_TYPE_MESSAGE = "gcm";
	private static final String PREFS_NAME = "com.google.android.gms.gcm";
	private static final String PREF_INSTALL_ID = "install_id";

	private static GoogleCloudMessaging instance;

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Blocks like the real call, so it must not run on the main thread.
	 */
	public String register(String... senderIds) throws IOException {
		if (Looper.getMainLooper() == Looper.myLooper()) {
			throw new IOException("MAIN_THREAD");
		}
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		StringBuilder source = new StringBuilder();
		for (String senderId : senderIds) {
			source.append(senderId).append(',');
		}
		source.append(context.getPackageName()).append('|');
		source.append(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)).append('|');
		source.append(getInstallId());
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.toString().getBytes(StandardCharsets.UTF_8));
			return "APA91b" + Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			throw new IOException("SERVICE_NOT_AVAILABLE", e);
		}
	}

	/**
	 * @return the type of a push broadcast ("gcm" for a plain message), null for any other intent
	 */
	public String getMessageType(Intent intent) {
		if (!RECEIVE_ACTION.equals(intent.getAction())) {
			return null;
		}
		String messageType = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
		return (messageType != null) ? messageType : MESSAGE_TYPE_MESSAGE;
	}

	private synchronized String getInstallId() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String installId = prefs.getString(PREF_INSTALL_ID, null);
		if (installId == null) {
			installId = UUID.randomUUID().toString();
			prefs.edit().putString(PREF_INSTALL_ID, installId).commit();
		}
		return installId;
	}
}
