/*
 * Stand-in for net.sqlcipher.database.SQLiteDatabase (SQLCipher for Android). The work is handed
 * to the platform's android.database.sqlite.SQLiteDatabase, so nothing is encrypted on disk, but
 * the passphrase is kept as a check: a database made with a passphrase stores a salted SHA-256
 * of it in the table cipher_key, and opening it with any other passphrase fails with
 * SQLiteException("file is encrypted or is not a database"), as SQLCipher does. A database made
 * with "" is a plain one; like a plaintext file under SQLCipher it opens only with "".
 * rawExecSQL understands SQLCipher's "ATTACH DATABASE '...' AS name KEY '...'" and
 * "SELECT sqlcipher_export('name')", which copies the schema and rows of main into the attached
 * database.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {

	public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;

	private static final String KEY_TABLE = "cipher_key";
	private static final String WRONG_KEY_MESSAGE = "file is encrypted or is not a database";
	private static final Pattern ATTACH_WITH_KEY = Pattern.compile(
			"^\\s*ATTACH\\s+(?:DATABASE\\s+)?'((?:[^']|'')*)'\\s+AS\\s+(\\w+)\\s+KEY\\s+'((?:[^']|'')*)'\\s*;?\\s*$",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern EXPORT = Pattern.compile(
			"^\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*\\)\\s*;?\\s*$",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern CREATE_PREFIX = Pattern.compile(
			"^(\\s*CREATE\\s+(?:UNIQUE\\s+)?(?:TABLE|INDEX|VIEW|TRIGGER)\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?)",
			Pattern.CASE_INSENSITIVE);

	final android.database.sqlite.SQLiteDatabase database;

	private SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * SQLCipher loads its native libraries here. The platform's SQLite the stand-in works with is
	 * always loaded, so there is nothing to do.
	 */
	public static void loadLibs(Context context) {
	}

	/**
	 * Takes the platform's CursorFactory, while SQLCipher's openDatabase takes its own
	 * net.sqlcipher.database.SQLiteDatabase.CursorFactory.
	 */
	public static SQLiteDatabase openDatabase(String path, String password, android.database.sqlite.SQLiteDatabase.CursorFactory factory, int flags) {
		android.database.sqlite.SQLiteDatabase opened = android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags);
		try {
			checkKey(opened, "main", password);
		} catch (RuntimeException e) {
			opened.close();
			throw e;
		}
		return new SQLiteDatabase(opened);
	}

	/**
	 * Package-private here, while SQLCipher's openOrCreateDatabase is public.
	 */
	static SQLiteDatabase openOrCreateDatabase(String path, String password, android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
		return openDatabase(path, password, factory,
				OPEN_READWRITE | android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY);
	}

	/**
	 * A database with the key table must be opened with the passphrase it holds. One without
	 * it is plain if it has content; if it is still empty it is being made now, and a non-empty
	 * passphrase becomes its key.
	 */
	private static void checkKey(android.database.sqlite.SQLiteDatabase db, String schema, String password) {
		String quotedSchema = "\"" + schema + "\"";
		long keyTables = DatabaseUtils.longForQuery(db,
				"SELECT count(*) FROM " + quotedSchema + ".sqlite_master WHERE type = 'table' AND name = ?",
				new String[] { KEY_TABLE });
		if (keyTables > 0) {
			Cursor key = db.rawQuery("SELECT salt, hash FROM " + quotedSchema + "." + KEY_TABLE, null);
			try {
				if (!key.moveToFirst() || !key.getString(1).equals(hash(key.getString(0), password))) {
					// This is the platform's android.database.sqlite.SQLiteException, here and
					// below, not SQLCipher's net.sqlcipher.database.SQLiteException.
					throw new SQLiteException(WRONG_KEY_MESSAGE);
				}
			} finally {
				key.close();
			}
			return;
		}
		long contents = DatabaseUtils.longForQuery(db,
				"SELECT count(*) FROM " + quotedSchema + ".sqlite_master WHERE name != 'android_metadata' AND name NOT LIKE 'sqlite_%'",
				null);
		long userVersion = DatabaseUtils.longForQuery(db, "PRAGMA " + quotedSchema + ".user_version", null);
		boolean isEmpty = (contents == 0 && userVersion == 0);
		if (!isEmpty) {
			if (password.length() > 0) {
				throw new SQLiteException(WRONG_KEY_MESSAGE);
			}
			return;
		}
		if (password.length() > 0) {
			byte[] saltBytes = new byte[16];
			new SecureRandom().nextBytes(saltBytes);
			String salt = toHex(saltBytes);
			// This table is an ordinary part of the schema, so the app's own queries of
			// sqlite_master list it and SELECT or DROP can reach it, whereas SQLCipher stores no
			// such table.
			db.execSQL("CREATE TABLE " + quotedSchema + "." + KEY_TABLE + " (salt TEXT NOT NULL, hash TEXT NOT NULL)");
			db.execSQL("INSERT INTO " + quotedSchema + "." + KEY_TABLE + " (salt, hash) VALUES (?, ?)",
					new Object[] { salt, hash(salt, password) });
		}
	}

	private static String hash(String salt, String password) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(salt.getBytes(StandardCharsets.UTF_8));
			digest.update((byte) ':');
			digest.update(password.getBytes(StandardCharsets.UTF_8));
			return toHex(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			hex.append(Character.forDigit((b >> 4) & 0xf, 16));
			hex.append(Character.forDigit(b & 0xf, 16));
		}
		return hex.toString();
	}

	/**
	 * Runs one statement and ignores any rows it gives.
	 */
	public void rawExecSQL(String sql) {
		Matcher attach = ATTACH_WITH_KEY.matcher(sql);
		if (attach.matches()) {
			String path = attach.group(1).replace("''", "'");
			String schema = attach.group(2);
			String password = attach.group(3).replace("''", "'");
			database.execSQL("ATTACH DATABASE ? AS \"" + schema + "\"", new Object[] { path });
			try {
				checkKey(database, schema, password);
			} catch (RuntimeException e) {
				database.execSQL("DETACH DATABASE \"" + schema + "\"");
				throw e;
			}
			return;
		}
		Matcher export = EXPORT.matcher(sql);
		if (export.matches()) {
			exportTo(export.group(1));
			return;
		}
		// An ATTACH without KEY ends up here and attaches the file with no passphrase check,
		// whereas SQLCipher applies the main database's key to it.
		database.execSQL(sql);
	}

	/**
	 * What sqlcipher_export does: the tables of main are made again in the target and filled
	 * with main's rows, then its indexes, views and triggers follow. The key table stays behind,
	 * and the schema version is not copied.
	 */
	private void exportTo(String schema) {
		String quotedSchema = "\"" + schema + "\"";
		List<String[]> entries = new ArrayList<String[]>();
		Cursor master = database.rawQuery(
				"SELECT type, name, sql FROM main.sqlite_master WHERE sql NOT NULL AND name NOT LIKE 'sqlite_%' AND name != ?"
						+ " ORDER BY CASE type WHEN 'table' THEN 0 WHEN 'index' THEN 1 ELSE 2 END, rowid",
				new String[] { KEY_TABLE });
		try {
			while (master.moveToNext()) {
				entries.add(new String[] { master.getString(0), master.getString(1), master.getString(2) });
			}
		} finally {
			master.close();
		}

		database.beginTransaction();
		try {
			for (String[] entry : entries) {
				Matcher create = CREATE_PREFIX.matcher(entry[2]);
				if (!create.find()) {
					throw new SQLiteException("cannot export: " + entry[2]);
				}
				database.execSQL(create.replaceFirst("$1" + Matcher.quoteReplacement(quotedSchema + ".")));
				if ("table".equals(entry[0])) {
					String table = "\"" + entry[1].replace("\"", "\"\"") + "\"";
					database.execSQL("INSERT INTO " + quotedSchema + "." + table + " SELECT * FROM main." + table);
				}
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	public int getVersion() {
		return database.getVersion();
	}

	public void setVersion(int version) {
		database.setVersion(version);
	}

	public void execSQL(String sql) {
		database.execSQL(sql);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return database.rawQuery(sql, selectionArgs);
	}

	public long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues, int conflictAlgorithm) {
		return database.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
	}

	public long replace(String table, String nullColumnHack, ContentValues initialValues) {
		return database.replace(table, nullColumnHack, initialValues);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return database.update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return database.delete(table, whereClause, whereArgs);
	}

	public void close() {
		database.close();
	}
}
