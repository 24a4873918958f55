/*
 * Holds every column of the account row as a field. One constructor loads the fields by column
 * index, the other makes a fresh unsaved account, and save writes all of them back. Each setter
 * pairs its field change with changeMade. save lets WickrDBObject decide whether anything is
 * written, then updates the existing row or inserts one and takes its id. The key and name fields
 * are byte arrays kept as given, and their getters return those same arrays.
 */
package com.lanbetro.wickr;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * The local account, the one Wickr_Account row (_id 1). Registration makes it in the native
 * library, which keeps its secrets (userName, appID, privateKey, ePrivateKey, userSigningKey)
 * encrypted and reads them again at login. Every setter marks the change, and save() writes it.
 */
public class WickrAccount extends WickrDBObject {

	/**
	 * The columns read, in the order the loading constructor reads them.
	 */
	private static final String[] COLUMNS = new String[]{
			WickrDBAdapter.Wickr_Account_KEY_userName,
			WickrDBAdapter.Wickr_Account_KEY_appID,
			WickrDBAdapter.Wickr_Account_KEY_privateKey,
			WickrDBAdapter.Wickr_Account_KEY_eprivateKey,
			WickrDBAdapter.Wickr_Account_KEY_userSigningKey,
			WickrDBAdapter.Wickr_Account_KEY_defaultTTL,
			WickrDBAdapter.Wickr_Account_KEY_sessionTimeout,
			WickrDBAdapter.Wickr_Account_KEY_afEnable,
			WickrDBAdapter.Wickr_Account_KEY_afSpeed,
			WickrDBAdapter.Wickr_Account_KEY_needsBackup,
			WickrDBAdapter.Wickr_Account_KEY_isNewUser,
			WickrDBAdapter.Wickr_Account_KEY_wasSynced,
			WickrDBAdapter.Wickr_Account_KEY_highE,
			WickrDBAdapter.Wickr_Account_KEY_lastAPID,
			WickrDBAdapter.Wickr_Account_KEY_gcmID,
			WickrDBAdapter.Wickr_Account_LastScanTime,
			WickrDBAdapter.Wickr_Account_IsFriendFinderEnabled,
			WickrDBAdapter.Wickr_Account_MigrationDoneV3,
			WickrDBAdapter.Wickr_Account_KEY_backupVersion,
			WickrDBAdapter.Wickr_Account_KEY_systemLocalDifference,
			WickrDBAdapter.Wickr_Account_KEY_localServerDifference};

	/**
	 * Raw bytes as the native library hands them over, stored as blobs and never decoded in this
	 * class.
	 */
	private byte[] userName;
	private byte[] appID;
	private byte[] privateKey;
	private byte[] ePrivateKey;
	private byte[] userSigningKey;

	/**
	 * The default self-destruct time and the session lock period, encoded by the native library.
	 */
	private byte[] defaultTTL;
	private byte[] sessionTimeout;

	/**
	 * The speed is stored as given, with no range check.
	 */
	private boolean afEnable;
	private int afSpeed;
	/**
	 * Flags are stored in SQLite as 1 or 0 and read back by comparing with 1, so any other stored
	 * number reads as false.
	 */
	private boolean needsBackup;
	private boolean isNewUser;
	private boolean wasSynced;
	/**
	 * Stored as given; their setters check neither range nor order.
	 */
	private long highE;
	private long lastAPID;
	/**
	 * Null in a new account until set; a loaded account has whatever text was stored.
	 */
	private String gcmID;

	/**
	 * Local app time of the last friend finder scan, in seconds, as text; null before the first.
	 */
	private String lastScanTime;
	private boolean isFriendFinderEnabled;
	private boolean migrationDoneV3;
	private long bVersion;
	private long systemLocalDifference;
	private long localServerDifference;

	/**
	 * Loads the account row with this id. With no such row the fields keep their defaults and id
	 * stays -1.
	 */
	public WickrAccount(int id) {
		// The id is put into the SQL text rather than bound, and as an int it can only be digits
		// and a sign.
		WickrQueryBuilder qBuilder = new WickrQueryBuilder();
		qBuilder.PARAMETER = COLUMNS;
		qBuilder.WHERE_CLAUSE = new String[]{WickrDBAdapter.Wickr_Account_KEY_id, "=", "" + id};
		Cursor result = WickrDBAdapter.readablDatabase.rawQuery(qBuilder.getSelectWickrAccount(), null);
		// Indices 0 to 20 follow COLUMNS; changing the order of one without the other puts values
		// into the wrong fields. If several rows matched, the last one read would win.
		while (result.moveToNext()) {
			this.id = id;
			userName = result.getBlob(0);
			appID = result.getBlob(1);
			privateKey = result.getBlob(2);
			ePrivateKey = result.getBlob(3);
			userSigningKey = result.getBlob(4);
			defaultTTL = result.getBlob(5);
			sessionTimeout = result.getBlob(6);
			// A stored 1 reads as true; any other value reads as false.
			afEnable = (result.getInt(7) == 1);
			afSpeed = result.getInt(8);
			needsBackup = (result.getInt(9) == 1);
			isNewUser = (result.getInt(10) == 1);
			wasSynced = (result.getInt(11) == 1);
			highE = result.getLong(12);
			lastAPID = result.getLong(13);
			gcmID = result.getString(14);
			lastScanTime = result.getString(15);
			isFriendFinderEnabled = (result.getInt(16) == 1);
			migrationDoneV3 = (result.getInt(17) == 1);
			bVersion = result.getLong(18);
			systemLocalDifference = result.getLong(19);
			localServerDifference = result.getLong(20);
		}
		result.close();
	}

	/**
	 * A new account as registration makes it, not saved yet: a new user, with the friend finder
	 * on and nothing left to migrate. Touches no database; the first save() inserts it.
	 */
	public WickrAccount(byte[] userName, byte[] appID, byte[] privateKey, byte[] ePrivateKey, byte[] userSigningKey) {
		// The arrays are kept by reference, not copied, so the caller must not change them
		// afterwards.
		this.userName = userName;
		this.appID = appID;
		this.privateKey = privateKey;
		this.ePrivateKey = ePrivateKey;
		this.userSigningKey = userSigningKey;
		// Every field not set here starts at its Java default, e.g. afEnable false, bVersion 0 and
		// gcmID null.
		isNewUser = true;
		isFriendFinderEnabled = true;
		migrationDoneV3 = true;
	}

	public byte[] defSelfDestructSecure() {
		return defaultTTL;
	}

	public void setDefSelfDestructSecure(byte[] defaultTTL) {
		this.defaultTTL = defaultTTL;
		// Marking the change is what lets save() write; without it the new value would stay only
		// in memory.
		changeMade();
	}

	public byte[] sessionLockSecure() {
		return sessionTimeout;
	}

	public void setSessionLockSecure(byte[] sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
		changeMade();
	}

	public long getBackupVersion() {
		return bVersion;
	}

	public void setBackupVersion(long bVersion) {
		this.bVersion = bVersion;
		changeMade();
	}

	public boolean getNeedsBackup() {
		return needsBackup;
	}

	public void setNeedsBackup(boolean needsBackup) {
		this.needsBackup = needsBackup;
		changeMade();
	}

	public long getHighECID() {
		return highE;
	}

	public void setHighECID(long highE) {
		this.highE = highE;
		changeMade();
	}

	public long getLastApid() {
		return lastAPID;
	}

	public void setLastAPID(long lastAPID) {
		this.lastAPID = lastAPID;
		changeMade();
	}

	public String getGCMPushID() {
		return gcmID;
	}

	public void setGCMPushID(String gcmID) {
		this.gcmID = gcmID;
		changeMade();
	}

	public boolean getIsNewUser() {
		return isNewUser;
	}

	public void setIsNewUser(boolean isNewUser) {
		this.isNewUser = isNewUser;
		changeMade();
	}

	public boolean getWasSynced() {
		return wasSynced;
	}

	public void setWasSynced(boolean wasSynced) {
		this.wasSynced = wasSynced;
		changeMade();
	}

	public boolean getAutoShredderEnabled() {
		return afEnable;
	}

	public void setAutoShredderEnabled(boolean afEnable) {
		this.afEnable = afEnable;
		changeMade();
	}

	public int getAutoShredderSpeed() {
		return afSpeed;
	}

	public void setAutoShredderSpeed(int afSpeed) {
		this.afSpeed = afSpeed;
		changeMade();
	}

	public String getLastScanTime() {
		return lastScanTime;
	}

	public void setLastScanTime(String lastScanTime) {
		this.lastScanTime = lastScanTime;
		changeMade();
	}

	public boolean isMigrationDoneV3() {
		return migrationDoneV3;
	}

	public void setMigrationDoneV3(boolean migrationDoneV3) {
		this.migrationDoneV3 = migrationDoneV3;
		changeMade();
	}

	public boolean isFriendFinderEnabled() {
		return isFriendFinderEnabled;
	}

	public void setFriendFinderEnabled(boolean isFriendFinderEnabled) {
		this.isFriendFinderEnabled = isFriendFinderEnabled;
		changeMade();
	}

	/**
	 * Returns the stored array itself, so changing its contents bypasses changeMade.
	 */
	public byte[] getUserSigningKey() {
		return userSigningKey;
	}

	public void setUserSigningKey(byte[] userSigningKey) {
		this.userSigningKey = userSigningKey;
		changeMade();
	}

	public byte[] ePrivateKeySecure() {
		return ePrivateKey;
	}

	/**
	 * userName, appID and privateKey have no setter here, so they keep the values given at
	 * creation or load.
	 */
	public void setPrivateKeyE(byte[] ePrivateKey) {
		this.ePrivateKey = ePrivateKey;
		changeMade();
	}

	/**
	 * Server time less local time, in seconds, at the last network login.
	 */
	public long getLocalServerDifference() {
		return localServerDifference;
	}

	/**
	 * Example: a server clock at 1000 s and a local clock at 970 s store 30.
	 */
	public void setLocalServerDifference(long localServerDifference) {
		this.localServerDifference = localServerDifference;
		changeMade();
	}

	/**
	 * Boot clock less wall clock, in seconds, at the last network login; 0 when none was stored.
	 */
	public long getSystemLocalDifference() {
		return systemLocalDifference;
	}

	/**
	 * Example: a boot clock at 500 s and a wall clock at 2000 s store -1500.
	 */
	public void setSystemLocalDifference(long systemLocalDifference) {
		this.systemLocalDifference = systemLocalDifference;
		changeMade();
	}

	/**
	 * Writes the row when the account is new or changed. Returns true only when a new row was
	 * inserted.
	 */
	@Override
	public boolean save() {
		boolean isNew = false;
		// When WickrDBObject declines, no SQL runs and false is returned, the same result as an
		// update.
		if (!super.save())
			return false;
		// All 21 columns are written every time, not only the one that changed.
		ContentValues cv = new ContentValues();
		cv.put(WickrDBAdapter.Wickr_Account_KEY_userName, userName);
		cv.put(WickrDBAdapter.Wickr_Account_KEY_appID, appID);
		cv.put(WickrDBAdapter.Wickr_Account_KEY_privateKey, privateKey);
		cv.put(WickrDBAdapter.Wickr_Account_KEY_eprivateKey, ePrivateKey);
		cv.put(WickrDBAdapter.Wickr_Account_KEY_userSigningKey, userSigningKey);
		cv.put(WickrDBAdapter.Wickr_Account_KEY_defaultTTL, defaultTTL);
		cv.put(WickrDBAdapter.Wickr_Account_KEY_sessionTimeout, sessionTimeout);
		cv.put(WickrDBAdapter.Wickr_Account_KEY_afEnable, afEnable);
		cv.put(WickrDBAdapter.Wickr_Account_KEY_afSpeed, afSpeed);
		cv.put(WickrDBAdapter.Wickr_Account_KEY_needsBackup, needsBackup);
		cv.put(WickrDBAdapter.Wickr_Account_KEY_isNewUser, isNewUser);
		cv.put(WickrDBAdapter.Wickr_Account_KEY_wasSynced, wasSynced);
		cv.put(WickrDBAdapter.Wickr_Account_KEY_highE, highE);
		cv.put(WickrDBAdapter.Wickr_Account_KEY_lastAPID, lastAPID);
		cv.put(WickrDBAdapter.Wickr_Account_KEY_gcmID, gcmID);
		cv.put(WickrDBAdapter.Wickr_Account_LastScanTime, lastScanTime);
		cv.put(WickrDBAdapter.Wickr_Account_IsFriendFinderEnabled, isFriendFinderEnabled);
		cv.put(WickrDBAdapter.Wickr_Account_MigrationDoneV3, migrationDoneV3);
		cv.put(WickrDBAdapter.Wickr_Account_KEY_backupVersion, bVersion);
		cv.put(WickrDBAdapter.Wickr_Account_KEY_systemLocalDifference, systemLocalDifference);
		cv.put(WickrDBAdapter.Wickr_Account_KEY_localServerDifference, localServerDifference);
		// An account with an id is updated in place by that id; one at -1 is inserted.
		if (id != -1)
			WickrDBAdapter.writableDatabase.update(WickrDBAdapter.TABLE_Wickr_Account, cv, WickrDBAdapter.Wickr_Account_KEY_id + "=" + id, null);
		else {
			// replace inserts the row, and the returned row id is cast to int and kept, so the
			// next save updates that row.
			id = (int) WickrDBAdapter.writableDatabase.replace(WickrDBAdapter.TABLE_Wickr_Account, null, cv);
			isNew = true;
		}
		// Called after the write on both paths.
		saveComplete();
		return isNew;
	}
}
