/*
 * Tracks uploads only through the two local broadcasts in UploadManagerAction. A start sets
 * uploadNotificationRunning; a finish cancels notification UPLOAD_NOTIFICATION_ID if that flag is
 * set, and then stops the service. The receivers are registered in onCreate and removed in
 * onDestroy.
 */
package com.lanbetro.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * WickrUploadManagerService listens for local upload started/finished
 * broadcasts, clears the upload notification once uploads finish and
 * then stops itself.
*/

public class WickrUploadManagerService extends Service {

	private static IBinder mBinder = null;
	/**
	 * This must match the ID the upload notification was posted with, otherwise the cancel in
	 * uploadFinished leaves it showing.
	 */
	public static int UPLOAD_NOTIFICATION_ID = 2;
	private NotificationCompat.Builder mBuilder;
	private NotificationManager mNotifyManager;

	private static String TAG = "WickrUploadManagerService";
	private boolean uploadInProgress = false;
	private boolean inBackground = false;
	private boolean uploadNotificationRunning = false;

	public class UploadBinder extends Binder {
		public WickrUploadManagerService getService() {
			return WickrUploadManagerService.this;
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	/**
	 * The service stops even when no start was seen; in that case nothing is cancelled.
	 */
	public void uploadFinished() {
		if (uploadNotificationRunning) {
			mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotifyManager.cancel(UPLOAD_NOTIFICATION_ID);
			uploadNotificationRunning = false;
		}
		stopSelf();
	}

	public void uploadStarted() {
		uploadNotificationRunning = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mBinder = new UploadBinder();
		// Both receivers are field initializers, so they exist before onCreate registers them, and
		// onDestroy unregisters those same instances.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				msgUploadFinishedReceiver,
				new IntentFilter(UploadManagerAction.UPLOAD_FINISHED));
		LocalBroadcastManager.getInstance(this).registerReceiver(
				msgUploadStartedReceiver,
				new IntentFilter(UploadManagerAction.UPLOAD_STARTED));
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(msgUploadFinishedReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(msgUploadStartedReceiver);
		mBinder = null;
		uploadInProgress = false;
		super.onDestroy();
	}

	private BroadcastReceiver msgUploadFinishedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			uploadFinished();
		}
	};

	private BroadcastReceiver msgUploadStartedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			uploadStarted();
		}
	};

	public class UploadManagerAction {
		public static final String UPLOAD_STARTED = "com.lanbetro.wickr.uploadstarted";
		public static final String UPLOAD_FINISHED = "com.lanbetro.wickr.uploadfinished";
	}
}
