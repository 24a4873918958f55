/*
 * Turns a GCM push intent into a status-bar notification. The "num" and "message" extras are
 * parsed into fields, and the sound, vibration and icon settings are loaded only if one of them
 * carries content. setNotification then picks the style. With no active session, with the app in
 * the background or with a count of 0, it posts a visual notification. Otherwise it posts one
 * without title or text and asks the session to check for new messages. The fields hold state for
 * a single broadcast, so parsing and preference loading must run before anything is posted.
 */
package com.lanbetro.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.axeso5.messenger.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lanbetro.gui.WickrInboxFragmentActivity;
import com.lanbetro.helpers.SharedPreferencesHelper;
import com.lanbetro.wickr.WickrSession;

import timber.log.Timber;

/**
 * Receives GCM push messages and posts the matching notification
 */

public class WickrGCMReceiver extends BroadcastReceiver {

	private static final String SOUND_DEFAULT = "default";
	/**
	 * Every notification uses this one ID, so each new push replaces the previous notification
	 * instead of adding another.
	 */
	private static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	private Context context;
	private SharedPreferences prefs;
	private int numOfNewMessages;
	private String gcmMessage;
	private String sound;
	private boolean vibrate;
	private int notificationIcon;

	@Override
	public void onReceive(Context context, Intent intent) {
		Timber.d("Received Notification");

		// The context is kept in a field because the helper methods read it instead of taking it
		// as a parameter.
		this.context = context;
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

		String messageType = gcm.getMessageType(intent);
		// A null message type skips parsing and posting, but the result code is still set to OK.
		if (null != messageType) {
			parseGcmMessageBundle(intent.getExtras());
			// A count of 0 with an empty message posts nothing. A negative count with a non-empty
			// message is shown as plain message text.
			if (numOfNewMessages > 0 || gcmMessage.length() > 0) {
				setUpSharedPrefs();
				setNotification();
			}
		}
		setResultCode(Activity.RESULT_OK);
	}

	private void setUpSharedPrefs() {
		prefs = SharedPreferencesHelper.getDefaultPrefs(context);
		sound = prefs.getString("sound", SOUND_DEFAULT);
		vibrate = prefs.getBoolean("vibration", false);
		setUpNotificationIcon();
	}

	private void setNotification() {
		WickrSession wickrSession = WickrSession.getActiveSession();
		// A count of 0 marks a custom push, which is always shown visually even while the app is
		// in the foreground.
		if (wickrSession == null || wickrSession.appIsBackground() || isCustomPushMessage()) {
			postNotification(true);
		} else {
			postNotification(false);
			WickrSession.getActiveSession().checkForNewMessages();
		}
	}

	private void setUpNotificationIcon() {
		notificationIcon = R.drawable.ic_launcher;
	}

	private void parseGcmMessageBundle(Bundle gcmMessageBundle) {
		// A missing "num" counts as 0. A non-numeric value throws NumberFormatException.
		numOfNewMessages = Integer.parseInt(gcmMessageBundle.getString("num", "0"));
		gcmMessage = gcmMessageBundle.getString("message", "");
	}

	private void postNotification(boolean postVisual) {
		// When "outside" is false, nothing is posted at all.
		boolean outside = prefs.getBoolean("outside", true);
		if (outside) {
			Intent notificationIntent = new Intent(context, WickrInboxFragmentActivity.class);

			// FLAG_UPDATE_CURRENT makes an existing pending intent for request code 0 take the
			// extras of this new intent.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			String notificationMsg = getNotificationMessage();

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

			// A non-visual notification gets no title or text; only the required small icon and
			// the sound and vibration settings apply to it.
			mBuilder.setSmallIcon(notificationIcon);
			if (postVisual) {
				mBuilder.setContentTitle(context.getString(R.string.app_master))
						.setContentText(notificationMsg);
			}

			AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

			// Sound is only set in normal ringer mode, so silent and vibrate modes stay quiet.
			if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
				mBuilder.setSound(getSound());
			}

			if (vibrate) {
				mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
			}

			// An unread-count notification opens the inbox when tapped. A custom push gets no tap
			// action, but it gets max priority and a big-text style that shows the whole message.
			if (postVisual) {
				if (isUnreadCountMessage()) {
					mBuilder.setContentIntent(contentIntent);
				} else if (isCustomPushMessage()) {
					mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

					NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
					bigTextStyle.bigText(notificationMsg);
					mBuilder.setStyle(bigTextStyle);
				}
			}

			Notification note = mBuilder.build();
			// The notification is removed once the user taps it.
			note.flags |= Notification.FLAG_AUTO_CANCEL;
			mNotificationManager.notify(NOTIFICATION_ID, note);
		}
	}

	private String getNotificationMessage() {
		String notificationMsg;
		if (isUnreadCountMessage()) {
			notificationMsg = getMessageCountString();
		} else {
			notificationMsg = getAllOtherMessagesString();
		}
		return notificationMsg;
	}

	private String getAllOtherMessagesString() {
		String notificationMsg;
		// Only this exact English text is swapped for its localized string resource. Any other
		// text is shown as received.
		if (gcmMessage
				.equals("NOTICE: A device has been added to your account. See 'My Account' to review all active devices.")) {
			notificationMsg = context.getResources().getString(R.string.NOTICE_A_device_has_been_added_to_your_account_See_My_account_to_review_all_active_devices);
		} else {
			notificationMsg = gcmMessage;
		}
		return notificationMsg;
	}

	private String getMessageCountString() {
		String notificationMsg = "";
		// For example, 1 gives the singular text, 11 gives the generic text, and 4 is formatted
		// into the plural text as "4".
		if (numOfNewMessages == 1) {
			notificationMsg = context.getResources().getString(R.string.You_have_1_new_message);
		} else if (numOfNewMessages == 11) { /* Not sure where this number (11) comes from */
			notificationMsg = context.getResources().getString(R.string.You_have_new_messages_generic);
		} else {
			notificationMsg = String.format(
					context.getResources().getString(R.string.You_have_new_messages), numOfNewMessages);
		}
		return notificationMsg;
	}

	private boolean isCustomPushMessage() {
		return numOfNewMessages == 0;
	}

	/**
	 * A negative count makes neither this method nor isCustomPushMessage true, so neither styling
	 * branch applies.
	 */
	private boolean isUnreadCountMessage() {
		return numOfNewMessages > 0;
	}

	private Uri getSound() {

		// "default", in any letter case, maps to the system notification tone and "silent", which
		// the notification settings store, to no sound. Any other value is parsed as a ringtone URI.
		if (sound.equalsIgnoreCase(SOUND_DEFAULT)) {
			return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		} else if (sound.equals("silent")) {
			return null;
		} else {
			return Uri.parse(sound);
		}
	}
}
