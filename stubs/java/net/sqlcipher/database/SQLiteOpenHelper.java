/*
 * Stand-in for net.sqlcipher.database.SQLiteOpenHelper (SQLCipher for Android): opens the named
 * database of the app with a passphrase (see SQLiteDatabase for the passphrase check), makes it
 * with onCreate or brings it up to date with onUpgrade in one transaction, and keeps the open
 * database for later calls, which then return it without looking at their passphrase.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.sqlite.SQLiteException;

/**
 * Opens the app's named database with the passphrase, creates or upgrades it inside one
 * transaction and caches it; unlike SQLCipher's class, it has no onOpen callback that runs after
 * opening.
 */
public abstract class SQLiteOpenHelper {

	private final Context context;
	private final String name;
	private final android.database.sqlite.SQLiteDatabase.CursorFactory factory;
	private final int newVersion;

	private SQLiteDatabase database = null;
	private boolean isInitializing = false;

	public SQLiteOpenHelper(Context context, String name, android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version) {
		if (version < 1) {
			throw new IllegalArgumentException("Version must be >= 1, was " + version);
		}
		this.context = context;
		this.name = name;
		this.factory = factory;
		this.newVersion = version;
	}

	public synchronized SQLiteDatabase getWritableDatabase(String password) {
		if (database != null && database.database.isOpen()) {
			return database;
		}
		if (isInitializing) {
			throw new IllegalStateException("getWritableDatabase called recursively");
		}

		boolean success = false;
		SQLiteDatabase db = null;
		try {
			isInitializing = true;
			db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(name).getPath(), password, factory);
			int version = db.getVersion();
			if (version != newVersion) {
				if (version > newVersion) {
					throw new SQLiteException("Can't downgrade database from version " + version + " to " + newVersion);
				}
				db.database.beginTransaction();
				try {
					if (version == 0) {
						onCreate(db);
					} else {
						onUpgrade(db, version, newVersion);
					}
					db.setVersion(newVersion);
					db.database.setTransactionSuccessful();
				} finally {
					db.database.endTransaction();
				}
			}
			success = true;
			return db;
		} finally {
			isInitializing = false;
			if (success) {
				if (database != null) {
					database.close();
				}
				database = db;
			} else if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * The database is always opened for writing, so this is the same database.
	 */
	public synchronized SQLiteDatabase getReadableDatabase(String password) {
		if (database != null && database.database.isOpen()) {
			return database;
		}
		if (isInitializing) {
			throw new IllegalStateException("getReadableDatabase called recursively");
		}
		// Unlike SQLCipher's class, a failed writable open is not retried read-only here; the
		// exception reaches the caller.
		return getWritableDatabase(password);
	}

	public synchronized void close() {
		if (isInitializing) {
			throw new IllegalStateException("Closed during initialization");
		}
		if (database != null && database.database.isOpen()) {
			database.close();
			database = null;
		}
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
