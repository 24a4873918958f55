package com.lanbetro.wickr;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.axeso5.messenger.R;
import com.lanbetro.interfaces.WickrAccountsInterface;
import com.lanbetro.interfaces.WickrPrivacyManInterface;
import com.lanbetro.services.FailedMessageUnlockSyncService;
import com.lanbetro.services.ShredderService;
import com.lanbetro.services.WickrDownloadManagerService;
import com.lanbetro.services.WickrUploadManagerService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The WickrSession class is the main class that represents an active user session on disk. Only one session
 * can exist at a time. The vast majority of the library functionality can be accessed through the WickrSession
 * class.
 * 
 */
public class WickrSession extends WickrManager {

	/**
	 * Holds the one logged-in session; set only by a successful constructor and cleared by logout.
	 */
	private static WickrSession activeSession = null;
	private boolean notConnected = false;

	private static final int KEEP_ALIVE_TIME = 1;
	private static final int SINGLE_THREAD_CORE_POOL_SIZE = 1;
	private static final int MULTIPLE_THREADS_CORE_POOL_SIZE = 100;
	private static final int MAX_QUEUE_SIZE = 100;
	private static final int SINGLE_THREAD_POOL_SIZE = 1;
	private static final int MULTIPLE_THREADS_POOL_SIZE = 100;

	private Context appContext;

	private String appID = null;
	private String userName = null;
	private long sessionLock = 0;
	private long defaultSDTime = 0;

	public WickrAccount account;

	private WickrPrivacyMan privacyManager;
	private WickrDeviceMan accountManager;
	private WickrContactMan contactManager;
	private WickrUserKeyUpdateMan keyUpdateManager;
	private WickrStateSyncMan stateSyncManager;

	private WickrAppClock localClock = null;

	private WickrKeyPairFactory keyUploader;
	private WickrAsyncHttp globalHttpClient;
	private WickrUploadQueue uploadQueue;

	private boolean isBackground = false;
	private boolean needsResumeDialog = false;
	private long lastSessionLock = 0;

	private ShredderService shredderService = null;
	private WickrDownloadManagerService downloadService = null;
	private WickrUploadManagerService uploadService = null;

	public int MAX_SCAN_CAP = 0;

	private boolean isUsingSingleThreadPool = false;

	/**
	 * Core and maximum sizes are passed straight through; each call builds a fresh executor and
	 * queue.
	 */
	private ThreadPoolExecutor createThreadPool(int coreSize, int maxSize) {

		// The queue holds at most 100 waiting tasks. Because core and maximum size are equal, no
		// thread beyond the core size is ever created, and the keep-alive time has no effect. When
		// all threads are busy and 100 tasks are queued, the executor's default policy rejects
		// further tasks with RejectedExecutionException.
		BlockingQueue<Runnable> threadPoolQueue = new ArrayBlockingQueue<Runnable>(MAX_QUEUE_SIZE);
		ThreadPoolExecutor threadPool = new ThreadPoolExecutor(coreSize, maxSize, KEEP_ALIVE_TIME, TimeUnit.SECONDS, threadPoolQueue);
		
		return threadPool;

	}

	public void useSingleThreadPool(boolean isSingleThread) {

		// The pool is swapped only when the mode actually changes, and then only while no request
		// is running on the current pool or the network is reachable.
		if (!(isUsingSingleThreadPool == isSingleThread) && (globalHttpClient.areThreadsActiveOnThreadPool() == false || WickrUtil.isNetworkAvailable(getContext()) == true)) {

			isUsingSingleThreadPool = isSingleThread;

			if (isSingleThread) {

				ThreadPoolExecutor singleThreadPool = createThreadPool(SINGLE_THREAD_CORE_POOL_SIZE, SINGLE_THREAD_POOL_SIZE);

				globalHttpClient.setThreadPool(singleThreadPool);

			} else {

				// With 100 core threads, each new task gets its own thread until 100 are running;
				// only after that are tasks queued.
				ThreadPoolExecutor multipleThreadPool = createThreadPool(MULTIPLE_THREADS_CORE_POOL_SIZE, MULTIPLE_THREADS_POOL_SIZE);

				globalHttpClient.setThreadPool(multipleThreadPool);

			}

		}

	}

	/**
	 * Initializes static WickrSession object with settings from the WickrAccount provided.
	 * 
	 * @param account
	 *            - object containing account setting to store and load parameters for the session
	 * @param password
	 *            - Password to unlock the account.
	 * @param devID
	 *            - device identifier used for the login
	 * @param ctx
	 *            - application context for the session
	 */
	public static WickrSession initializeSession(WickrAccount account, String password, String devID, Context ctx) {
		// Failures while logging out the previous native session are only printed; the new session
		// is still constructed.
		if (activeSession != null) {
			try {
				WickrSession.logoutActiveSession();
			} catch (Exception e) {
				e.printStackTrace();
			}
			activeSession = null;
		}
		return new WickrSession(account, password, devID, ctx);
	}

	/**
	 * WickrSession constructor.
	 */
	private WickrSession(WickrAccount account, String password, String devID, Context ctx) {
		if (activeSession == null) {

			// If login fails, the object is still returned with only its status set: activeSession
			// stays unchanged and every manager, the HTTP client and the context remain null.
			// Callers must check getStatus() before using it.
			setStatus(WickrSession.attemptLogin(account, password, devID, 247));

			if (!this.getStatus().isError()) {

				activeSession = this;
				this.appContext = ctx;
				this.account = account;
				this.privacyManager = new WickrPrivacyMan(account.getID());
				this.accountManager = new WickrDeviceMan();
				this.contactManager = new WickrContactMan();
				this.keyUpdateManager = new WickrUserKeyUpdateMan();
				this.stateSyncManager = new WickrStateSyncMan();
				this.globalHttpClient = new WickrAsyncHttp(appContext, true);

				// New sessions start on a single request thread; isUsingSingleThreadPool must
				// match, or useSingleThreadPool would skip the first real switch.
				ThreadPoolExecutor singleThreadPool = createThreadPool(SINGLE_THREAD_CORE_POOL_SIZE, SINGLE_THREAD_POOL_SIZE);
				this.globalHttpClient.setThreadPool(singleThreadPool);

				isUsingSingleThreadPool = true;

				this.uploadQueue = new WickrUploadQueue(appContext);

			}
		}
	}

	/**
	 * This method should be called on your main activity's pause(). Client applications should call
	 * WickrSession.appDidResume() if they want to return logged in to the same activity
	 */
	public void appDidGoToBackground() {
		this.contactManager.postBackupIfNeeded();
		// The lock time is read from the app clock before the clock is stopped. If the clock was
		// never started, this records -1.
		this.lastSessionLock = this.getLocalAppTime();
		if (this.localClock != null) {
			this.localClock.stop(0);
		}
		this.unbindDownloadService();
		if (this.isAutoShredderEnabeled()) {
			this.stopShredderService();
		}
		this.isBackground = true;
		// clear user cache
		WickrUser.clearUserCache();
	}

	/**
	 * Gets the username of the account on the session, without the domain part after "@"
	 * 
	 * @return - the session partner's username, without the domain part after "@"
	 */
	public String getPartnerUserName() {
		if (userName == null) {
			userName = WickrSession.activeSessionGetUsername(this.getStatus());
			if (this.isErrorState())
				return null;
		}
		// The cached full name is cut at the first "@": "name@domain" gives "name". A name without
		// "@" is returned whole.
		return userName.split("@")[0];
	}

	/**
	 * Resumes the local session after the application calls WickrSession.appDidGoToBackground()
	 */
	public void appDidResume() {
		this.isBackground = false;
		if (isAutoShredderEnabeled()) {
			this.startShredderService();
		}
		this.bindDownloadService();
		this.bindUploadService();
	}

	/**
	 * Returns the background state for the app
	 * 
	 * @return true if the app went to the background and has not resumed since, false otherwise
	 */
	public boolean appIsBackground() {
		return this.isBackground;
	}

	/**
	 * Returns the application time when session was locked last.
	 * 
	 * @return - Time in seconds since January 1, 1970.
	 */
	public long lastSessionLockTime() {
		return this.lastSessionLock;
	}

	/**
	 * Counts up all the unread messages within all of the conversations in the app
	 * 
	 * @return Returns the number of unread messages in the app currently
	 */
	public int getTotalUnreadMessageCount() {
		// An empty conversation list gives 0.
		ArrayList<WickrConvo> convos = WickrConvo.getConvoList();
		int messageCount = 0;
		for (WickrConvo convo : convos) {
			messageCount += convo.getUnreadMessageCount();
		}
		return messageCount;
	}

	/**
	 * Attempts to unlock a local session which is already loaded and unlocks it with the password provided in the
	 * argument.
	 * 
	 * @param password
	 *            - plain text password, used to unlock WickrClock.
	 * @return - true if unlock successful, false otherwise.
	 */
	public boolean attemptSessionUnlock(String password) {
		WickrStatus status = WickrSession.sessionUnlock(password);
		return !status.isError();
	}

	/**
	 * Returns the application ID used to create the session
	 * 
	 * @return - Application ID for the session
	 */
	public String getAppID() {
		if (this.appID == null) {
			this.appID = WickrSession.activeSessionGetAppID(this.getStatus());
			// null is returned only if the status is in error and no ID came back; otherwise the
			// first value obtained is cached for the session.
			if (this.isErrorState() && this.appID == null)
				return null;
		}
		return this.appID;
	}

	/**
	 * Returns the username for the session
	 * 
	 * @return - username currently logged in to the app
	 */
	public String getUserName() {
		if (this.userName == null) {
			this.userName = WickrSession.activeSessionGetUsername(this.getStatus());
			if (this.isErrorState())
				return null;
		}
		return this.userName;
	}

	/**
	 * Returns default self-desctruct time from the account.
	 * 
	 * @return - default self-destruct time, in seconds
	 */
	public long getDefaultSDTime() {
		if (this.defaultSDTime == 0) {
			// 0 means not yet loaded, so a stored value of 0 is decoded again on every call. The
			// 86400 default passed here is 86400 seconds, or 24 hours. -1 is returned whenever the
			// session status is in error, even if a value is cached.
			this.defaultSDTime = WickrSession.activeSessionDecodeUserNumber(this.account.defSelfDestructSecure(), 86400L, this.getStatus());
		}
		return this.isErrorState() ? -1 : this.defaultSDTime;
	}

	/**
	 * Returns the cloud backup version of the session
	 */
	public long getBackupVersion() {
		return account.getBackupVersion();
	}

	/**
	 * Updates the cloud backup version of the session
	 */
	public void setBackupVersion(long version) {
		account.setBackupVersion(version);
		account.save();
	}

	/**
	 * Marks whether the contacts need to be backed up and saves the account.
	 */
	public void setNeedsContactBackup(boolean needsBackup) {
		account.setNeedsBackup(needsBackup);
		account.save();
	}

	/**
	 * Checks whether the contacts need to be backed up
	 * 
	 * @return true if a contact backup is needed, false otherwise
	 */
	public boolean needsContactBackup() {
		return account.getNeedsBackup();
	}

	/**
	 * Updates default (self-destruct time for new messages) in the application.
	 * 
	 * @param newSD
	 *            - new default self destruct time, in seconds
	 * @return - status of the operation, WICKR_STATUS_CLEAN if no error
	 */
	public WickrStatus setDefaultSDTime(long newSD) {
		byte[] newDSD = WickrSession.activeSessionEncodeUserNumber(newSD, this.getStatus());
		if (!this.isErrorState()) {
			this.account.setDefSelfDestructSecure(newDSD);
			this.defaultSDTime = newSD;
			this.account.changeMade();
			this.account.save();
		}
		return this.getStatus();
	}

	/**
	 * Updates the session lock period for an existing local session
	 * 
	 * @param newLock
	 *            - new seconds to wait to automatically lock application clock
	 * @return - status of the operation, WICKR_STATUS_CLEAN if no error
	 */
	public WickrStatus setSessionLockTime(long newLock) {
		boolean needsCacheClear = false;
		// -1000000 marks that a cached password is on disk: cachePassword sets it, and
		// clearPasswordCache resets it to 3600. Moving away from it deletes the cache files, so a
		// stale password cannot be recovered after the user picks a real lock period.
		if (this.getSessionLock() == -1000000 && newLock != -1000000) {
			needsCacheClear = true;
		}
		byte[] secureSLT = WickrSession.activeSessionEncodeUserNumber(newLock, this.getStatus());
		if (!this.isErrorState()) {
			this.account.setSessionLockSecure(secureSLT);
			// The lock is stored before clearPasswordCache runs, so its check for -1000000 sees
			// the new value and does not call back into this method.
			this.sessionLock = newLock;
			this.account.changeMade();
			this.account.save();
			if (needsCacheClear) {
				WickrSession.clearPasswordCache(this.getContext());
			}
		}
		return this.getStatus();
	}

	/**
	 * Gets the session lock period (time in seconds until the local app locks and requires a password to unlock existing
	 * account).
	 * 
	 * @return - the session lock period, in seconds
	 */
	public long getSessionLock() {
		if (this.sessionLock == 0)
			this.sessionLock = WickrSession.activeSessionDecodeUserNumber(this.account.sessionLockSecure(), -1000000, this.getStatus());
		return this.isErrorState() ? -1 : this.sessionLock;
	}

	/**
	 * Stores the highest ECID in the account
	 * 
	 * @param ecid
	 *            - is the highest ECID the client has managed.
	 */
	public void setHighECID(long ecid) {
		this.account.setHighECID(ecid);
		this.account.save();
	}

	public void setUserSigKey(byte[] userSigKey) {
		// Unlike the other setters, this does not save the account; the key is persisted only by a
		// later account.save().
		this.account.setUserSigningKey(userSigKey);
	}

	/**
	 * Retrieves the current highest ECID
	 * 
	 * @return Returns the highest ECID the server was aware of
	 */
	public long getHighECID() {
		return this.account.getHighECID();
	}

	/**
	 * Bookkeeping method so the client knows what the last APID the server handed was. Server usually should keep
	 * track.
	 * 
	 * @param apid
	 *            - latest APID for sync
	 */
	public void setLastApid(long apid) {
		this.account.setLastAPID(apid);
		this.account.save();
	}

	/**
	 * Returns the last apid variable cached on the client, basically the APID the server last gave and will pick up
	 * from
	 * 
	 * @return last APID registered on the session
	 */
	private long getLastApid() {
		return this.account.getLastApid();
	}

	/**
	 * Set the last GCM push ID seen and used for the client. This is important for both login strings and server
	 * messages
	 * 
	 * @param pushID
	 *            - the new GCM push ID
	 */
	public void setGCMPushID(String pushID) {
		this.account.setGCMPushID(pushID);
		this.account.save();
	}

	/**
	 * Return the last GCM push ID seen and used for the session.
	 * 
	 * @return - last (highest) GCM push ID used in current account
	 */
	public String getGCMPushID() {
		return this.account.getGCMPushID();
	}

	/**
	 * Returns whether the local user mgiht need a wizard to be displayed before continuing to use the
	 * app: a new user, or one who has not yet made the friend finder choice of migration V3.
	 * 
	 * @return - whether or not the wizard should be displayed.
	 */
	public boolean getNeedsWizard() {
		return getIsNewUser() || !isMigrationDoneV3();
	}

	/**
	 * Returns whether the local user has never used this app before or not.
	 */
	public boolean getIsNewUser() {
		return this.account.getIsNewUser();
	}

	public boolean getWasSynced() {
		return this.account.getWasSynced();
	}

	public boolean getNeedsResumeDialog() {
		return this.needsResumeDialog;
	}

	public void setNeedsResumeDialog(boolean resumeDialog) {
		this.needsResumeDialog = resumeDialog;
	}

	/**
	 * Marks the completion of the new user wizard into persistent storage
	 */
	public void markWizardCompletion() {
		this.account.setIsNewUser(false);
		this.account.save();
	}

	public void setAutoShredderEnabeled(boolean enabeled) {
		this.account.setAutoShredderEnabled(enabeled);
		this.account.save();
		if (enabeled) {
			this.startShredderService();
		} else {
			this.stopShredderService();
		}
	}

	public String getLastScanTime() {
		return this.account.getLastScanTime();
	}

	public void setLastScanTime(String lastScanTime) {
		this.account.setLastScanTime(lastScanTime);
		this.account.save();
	}

	public boolean isMigrationDoneV3() {
		return this.account.isMigrationDoneV3();
	}

	public void setMigrationDoneV3(boolean flag) {
		this.account.setMigrationDoneV3(flag);
		this.account.save();
	}

	public boolean isFriendFinderEnabled() {
		return this.account.isFriendFinderEnabled();
	}

	public void setFriendFinderEnabled(boolean enabled) {
		this.account.setFriendFinderEnabled(enabled);
		this.account.save();
	}

	public boolean isAutoShredderEnabeled() {
		return this.account.getAutoShredderEnabled();
	}

	public void setAutoShredderSpeed(int speed) {
		this.account.setAutoShredderSpeed(speed);
		this.account.save();
		// The new speed reaches a running shredder only if it is currently bound;
		// startShredderService passes the stored speed as "af_speed".
		if (this.shredderService != null) {
			this.shredderService.setNewPriorityLevel(speed);
		}
	}

	public int getAutoShredderSpeed() {
		return this.account.getAutoShredderSpeed();
	}

	public ShredderService getShredderService() {
		return this.shredderService;
	}

	/**
	 * Gets a login string ready for upload to the Wickr cloud
	 * 
	 * @param pushID
	 *            - GCM push ID
	 * @param isResume
	 *            - whether or not the login string is a resume
	 * @return - login string, or null on error.
	 */
	public String getServerLoginString(String pushID, boolean isResume) {

		String loginString;
		// null is returned if the session was already in error, or if building the login string
		// puts it into error.
		if (!this.isErrorState()) {

			loginString = WickrSession.activeSessionLoginString(getStatus(), pushID, isResume, WickrInbox.getUnopenedMessageIDs());

			for (String messageID : WickrInbox.getUnopenedMessageIDs()) {
			}

			if (this.isErrorState())
				loginString = null;
		} else {
			loginString = null;
		}

		return loginString;
	}

	/*
	 * Starts the main application clock at the given time and resumes any application services that were paused when
	 * the app went to the background
	 * 
	 * @param time - reference clock for all timed objects throughout the app
	 */
	public void startClock(long time) {

		if (localClock == null) {
			// The clock is created once per session; later calls only move its time to the server
			// value.
			localClock = new WickrAppClock(time, 1, 1000);
		}

		localClock.setCurrentTime(time, 0);

		appDidResume();

		// process all failed uploads
		boolean didFail = WickrMessage.processFailedUploads();

		// Delete old messages and expired keys
		WickrMessage.deleteOldMessages();
		WickrKeyPair.deleteExpired();
		WickrKeyPair.deleteOldFallbacks();
		WickrKeyPair.markKeyExpireTimes();

		// startClock runs from processLoginResult, which is meant for a background thread, so the
		// dialog is posted to the main looper.
		if (didFail) new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				WickrUtil.showDialog(WickrSession.this.getContext(), WickrSession.this.getContext().getResources().getString(R.string.Message_uploads_failed_while_you_were_away_Please_resend_if_necessary));
			}
		});

	}

	// Log in routines
	/**
	 * Processes some log in response data. This method should be called from an async or separate thread.
	 * 
	 * @param loginResponse
	 *            - data returned from posting corresponding login string request to the API server
	 * @return - WickrLoginReceipt object summarizing the result of the login
	 */
	public WickrLoginReceipt processLoginResult(byte[] loginResponse) {

		WickrLoginReceipt result = WickrSession.activeSessionProcessLoginResult(loginResponse);

		// The clock, sync, key count and backup steps run only for a receipt without an error; the
		// receipt is returned either way.
		if (result != null && !result.getStatusCode().isError()) {
			this.startClock(result.getServerTime());
			this.getStateSyncMan().syncByDeletingIDs(result.getInvalidMsgID());
			// The key factory is created on the first successful login and reused by later logins
			// on this session.
			if (this.keyUploader == null) {
				this.keyUploader = new WickrKeyPairFactory();
			}
			this.keyUploader.updateNumKeys(result.getNumKeys());
			// The privacy list is fetched again only when the server reports an update newer than
			// the local copy.
			if (result.lastPrivacyUpdate() > this.getPrivacyList().getLastUpdate()) {
				this.getPrivacyList().update();
			}
			this.getContactManager().fetchOrPostBackupIfNeeded(result.getBackupVersion());
		}

		return result;
	}

	/**
	 * The service connection that is bound to ShredderService
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			// The service reference is set only once binding completes asynchronously, so it stays
			// null right after startShredderService. stopShredderService does nothing until then.
			shredderService = ((ShredderService.ShredderBinder) iBinder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			shredderService = null;
		}
	};

	public void startShredderService() {

		// Nothing happens unless auto-shredding is enabled in the account; setAutoShredderEnabeled
		// saves the flag first, so this check sees it.
		if (this.isAutoShredderEnabeled()) {

			// Bind to the service, then start it with the configured speed
			getContext().bindService(new Intent(getContext(), ShredderService.class), serviceConnection, Context.BIND_AUTO_CREATE);

			Intent service = new Intent(getContext(), ShredderService.class);
			service.putExtra("af_speed", this.getAutoShredderSpeed());
			getContext().startService(service);

		}

	}

	public void stopShredderService() {

		try {
			// Stopping and unbinding happen only while the service is connected.
			if (shredderService != null) {
				getContext().stopService(new Intent(getContext(), ShredderService.class));
				getContext().unbindService(serviceConnection);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public void stopDownloadService() {

		try {
			if (downloadService != null) {
				downloadService.cancelAllTransfers();
				getContext().stopService(new Intent(getContext(), WickrDownloadManagerService.class));
				unbindDownloadService();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * The service connection that is bound to WickrDownloadManagerService
	 */
	private ServiceConnection downloadServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			downloadService = ((WickrDownloadManagerService.DownloadBinder) iBinder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			downloadService = null;
		}

	};

	public void unbindDownloadService() {
		try {
			// Unbinding is attempted only after the connection callback has delivered the service.
			if (downloadService != null) {
				getContext().unbindService(downloadServiceConnection);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void bindDownloadService() {

		getContext().bindService(new Intent(getContext(), WickrDownloadManagerService.class), downloadServiceConnection, Context.BIND_AUTO_CREATE);

	}

	public void bindUploadService() {

		getContext().bindService(new Intent(getContext(), WickrUploadManagerService.class), uploadServiceConnection, Context.BIND_AUTO_CREATE);

	}

	/**
	 * The service connection that is bound to WickrUploadManagerService
	 */
	private ServiceConnection uploadServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			uploadService = ((WickrUploadManagerService.UploadBinder) iBinder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			uploadService = null;
		}

	};

	/**
	 * Caches the password on the Android disk for easy loading of the Wickr Session
	 * 
	 * @param password
	 *            - plain text password to cache
	 */
	public WickrStatus cachePassword(String password) {

		WickrPasswordCache cache = WickrSession.activeSessionCachePassword(password, this.getStatus());

		boolean failed = false;

		if (!this.isErrorState()) {
			// save the cache data here
			try {
				FileOutputStream outStream = this.getActiveSession().getContext().openFileOutput("pcc.wic", Context.MODE_PRIVATE);
				outStream.write(cache.getKeyToCacheData());
				outStream.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				failed = true;
			}

			try {
				FileOutputStream outStream = this.getActiveSession().getContext().openFileOutput("pcd.wic", Context.MODE_PRIVATE);
				outStream.write(cache.getEncLocalData());
				outStream.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				failed = true;
			}

			if (!failed) {
				// Only after both cache files are written is the lock switched to -1000000, the
				// value clearPasswordCache and setSessionLockTime test to know a cache exists.
				this.setSessionLockTime(-1000000);
			}
		}
		return this.getStatus();
	}

	/**
	 * Clears a local password cache out of storage
	 */
	public static void clearPasswordCache(Context ctx) {

		try {

			// The lock is reset before the files are deleted, so no session is left marked as
			// cached. The method is static and also works with no active session, in which case it
			// only deletes the files.
			if (activeSession != null && activeSession.getSessionLock() == -1000000) {
				activeSession.setSessionLockTime(3600);
			}

			File pcdFile = new File(ctx.getFilesDir() + "/pcd.wic");
			pcdFile.delete();

			File pccFile = new File(ctx.getFilesDir() + "/pcc.wic");
			pccFile.delete();

		} catch (Exception e) {
			e.printStackTrace();
		}

	};

	/**
	 * Retrieves the cached password; the cache is cleared if it cannot be recovered
	 */
	public static String retreiveCachedPassword(Context ctx) {
		try {

			FileInputStream cacheFile1 = ctx.openFileInput("pcc.wic");
			FileInputStream cacheFile2 = ctx.openFileInput("pcd.wic");

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = cacheFile1.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			byte[] cacheFile1Data = bos.toByteArray();
			bos.close();

			bos = new ByteArrayOutputStream();
			while ((len = cacheFile2.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			byte[] cacheFile2Data = bos.toByteArray();
			bos.close();

			WickrStatus cleanStatus = new WickrStatus(0);

			// The device identifier is passed in, so the cache is read back together with the
			// identifier of the device it is read on. Both files must exist and decode; any
			// failure, including a missing file, deletes the cache and yields null.
			String decryptedPassword = WickrSession.recoverCachedPassword(WickrUtil.getDeviceIdentifier(ctx), cacheFile1Data, cacheFile2Data, cleanStatus);

			cacheFile1.close();
			cacheFile2.close();

			if (cleanStatus.isError() || decryptedPassword == null) {
				WickrSession.clearPasswordCache(ctx);
				return null;
			}

			return decryptedPassword;

		} catch (Exception e) {
			WickrSession.clearPasswordCache(ctx);
			return null;
		}
	}

	/*
	 * Invokes WickrUploadManagerService to scan for any pending uploads and tries to upload those messages if
	 * necessary
	 */
	public void startUploadService() {
		Intent i = new Intent(getContext(), WickrUploadManagerService.class);
		getContext().startService(i);
	}
	
	/*
	 * Invokes WickrDownloadManagerService to scan for any messages that need to be downloaded and tries to 
	 * download any pending messages if necessary
	 */
	public void checkForNewMessages() {
		Intent i = new Intent(getContext(), WickrDownloadManagerService.class);
		getContext().startService(i);
	}
	
	/*
	 * Invokes FailedMessageUnlockSyncService to try and communicate to the server regarding
	 * messages that have been unlocked for viewing.
	 */
	public void sendFailedMessageUnlockSyncs() {
		Intent i = new Intent(getContext(), FailedMessageUnlockSyncService.class);
		getContext().startService(i);
	}

	/**
	 * Updates notification queue for the download service (useful to have a quick method to check that without direct
	 * access to the service at hand)
	 */
	public void updateDownloadServiceStatus() {
		if (downloadService != null) {
			downloadService.updateGUI();
		}
	}

	public void setPrivacyManagerGUI(WickrPrivacyManInterface privacyGuiManager) {
		this.privacyManager.setPrivacyGUIManager(privacyGuiManager);
	}

	public void setAccountManagerGUI(WickrAccountsInterface accountGuiManager) {
		this.accountManager.setAccountGUIManager(accountGuiManager);
	}

	/**
	 * Returns current application time per the local application clock.
	 * 
	 * @return - current application clock time, or -1 if the clock has not been started yet.
	 */
	public long getLocalAppTime() {
		// -1 means the clock has not been started by startClock.
		return this.localClock != null ? this.localClock.getCurrentTime() : -1;
	}

	/**
	 * Retrieve the global application clock object from the globally running WickrSession
	 * 
	 * @return reference to the app wide clock
	 */

	public WickrAppClock getLocalAppClock() {
		return this.localClock;
	}

	/**
	 * Sets the number of connection threads to just one.
	 */
	public void setHttpClientOneMax() {
		this.globalHttpClient.setMaxConnections(1);
	}

	/**
	 * Removes a limit on the number of connection threads.
	 */
	public void setHttpClientUnlimited() {
		// 0 removes the connection limit; any positive value caps it.
		this.globalHttpClient.setMaxConnections(0);
	}

	/**
	 * Accesses the privacy list of the currently logged in user, which contains settings regarding notifications,
	 * attempted usage of screen capture enablement, screen capture disablement and more. Also contains the target phone
	 * settings and GCM sender IDs.
	 * 
	 * @return - WickrPrivacyMan object containing a summary for the current user and methods for
	 *         uploading/downloading/refreshing.
	 */
	public WickrPrivacyMan getPrivacyList() {
		return this.privacyManager;
	}

	/**
	 * Accesses phone entries for the  account to manage device settings
	 * 
	 * @return - WickrDeviceMan object containing phone entries for the account
	 */
	public WickrDeviceMan getDeviceManager() {
		return this.accountManager;
	}

	/**
	 * Gets the contact manager object.
	 * 
	 * @return - WickrContactMan object for the currently logged in Wickr session.
	 */
	public WickrContactMan getContactManager() {
		return this.contactManager;
	}

	/**
	 * 
	 * It manages concurrent requests to replace an existing local session key with an updated one from another user.
	 * 
	 */
	public WickrUserKeyUpdateMan getKeyUpdateMan() {
		return this.keyUpdateManager;
	}

	public WickrStateSyncMan getStateSyncMan() {
		return this.stateSyncManager;
	}

	public WickrUploadQueue getUploadQueue() {
		return this.uploadQueue;
	}

	public WickrAsyncHttp getHttpClient() {
		return this.globalHttpClient;
	}

	public WickrKeyPairFactory getKeyGenerator() {
		return this.keyUploader;
	}

	/**
	 * The native call reports failure through the session status, which is turned into
	 * InvalidKeyException here.
	 */
	public String getKeyIdentityShort() throws InvalidKeyException {
		String returnString = WickrSession.activeSessionGetIdentityShort(this.getStatus());

		if (this.isErrorState()) {
			throw new InvalidKeyException();
		}

		return returnString;
	}

	public String getKeyIdentityLong() throws InvalidKeyException {
		String returnString = WickrSession.activeSessionGetIdentityLong(this.getStatus());

		if (this.isErrorState()) {
			throw new InvalidKeyException();
		}

		return returnString;

	}

	public static WickrSession getActiveSession() {
		return activeSession;
	}

	public boolean logout(boolean bypassDownloadBlocking) {

		boolean canLogout = false;

		// The password cache is cleared even when logout is refused and false is returned.
		WickrSession.clearPasswordCache(this.getContext());

		// Logout proceeds when no download service is bound, when there is no upload queue, when
		// nothing is uploading or downloading, or when the caller bypasses the check.
		if (downloadService == null || uploadQueue == null || ((uploadQueue.getOperations().length <= 0) && (downloadService.isDownloading() == false)) || bypassDownloadBlocking) {

			if (activeSession != null && localClock != null) {
				localClock.stop(0);
			}

			this.getKeyUpdateMan().cancelAll();
			if (downloadService != null) {
				downloadService.cancelAllTransfers();
			}
			this.stopShredderService();
			this.stopDownloadService();
			uploadQueue.cancelAllOperations();
			WickrConvo.clearConvoList();
			// clear user cache
			WickrUser.clearUserCache();

			WickrSession.logoutActiveSession();
			// The static reference is cleared here, so getActiveSession() returns null from now
			// on.
			activeSession = null;

			canLogout = true;

		}

		return canLogout;

	}

	public void doMigration(WickrMigrationReceipt migReceipt) {

		// Keys already in the account are kept; migration only fills those that are missing.
		if (this.account.getUserSigningKey() == null) {

			this.account.setUserSigningKey(migReceipt.getUskeyStorage());

		}

		if (this.account.ePrivateKeySecure() == null) {

			this.account.setPrivateKeyE(migReceipt.getSkeyStorage());

		}

		if (migReceipt.getStartingECKeyStorage() != null) {

			migReceipt.getStartingECKeyStorage().save();

		}

		this.account.changeMade();
		this.account.save();

	}

	public void setNotConnected(boolean notConnected) {
		this.notConnected = notConnected;
	}

	public boolean isNotConnected() {
		return notConnected;
	}

	public Context getContext() {
		return appContext;
	}

	private static native WickrStatus attemptLogin(WickrAccount account, String password, String devID, long loginFlags);

	private static native WickrStatus sessionUnlock(String password);

	private static native String recoverCachedPassword(String devID, byte[] data, byte[] metatag, WickrStatus status);

	private static native WickrPasswordCache activeSessionCachePassword(String password, WickrStatus status);

	public static native long activeSessionDecodeUserNumber(byte[] ciphertext, long defaultNumber, WickrStatus status);

	public static native byte[] activeSessionEncodeUserNumber(long num, WickrStatus status);

	private static native String activeSessionLoginString(WickrStatus status, String pushID, boolean isResume, String[] mids);

	private static native WickrLoginReceipt activeSessionProcessLoginResult(byte[] loginResponse);

	public static native String libWickrVersion();

	private static native String activeSessionGetAppID(WickrStatus status);

	private static native String activeSessionGetUsername(WickrStatus status);

	private static native String activeSessionGetIdentityShort(WickrStatus status);

	private static native String activeSessionGetIdentityLong(WickrStatus status);

	private static native void logoutActiveSession();

}
