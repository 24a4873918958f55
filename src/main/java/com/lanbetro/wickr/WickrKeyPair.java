package com.lanbetro.wickr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.axeso5.messenger.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A key pair stored in the Wickr_KeyPair table
 */
public class WickrKeyPair extends WickrDBObject {
	
	/** Indicates whether key is used as fallback key */
	private boolean isFallback;
	
	/** Indicates the server time after which the key can be deleted */
	private long expireTime;

	/** Encrypted private key */
	private byte[] privateKeyEnc = null;
	
	/** Public key */
	private byte[] publicKeyEnc = null;
	
	/** Key timestamp */
	private long timestamp;
	
	/** The unique identifier for the key */
	public long keyID;
	
	/** The key batch ceiling stored with the key */
	private int threshold = 0;
	
	/** True if this keypair has not yet been uploaded to the server */
	private boolean needsUpload = true;
	
	/**
	 * Constructs a keypair object from database
	 * @param identifier unique keypair ID
	 */
	public WickrKeyPair(long identifier){
		//keypair not yet uploaded when created like this
		WickrQueryBuilder qBuilder = new WickrQueryBuilder();
		// The "dnd" column holds the fallback flag; column order here fixes the cursor indexes
		// read below.
		qBuilder.PARAMETER = new String[] {"dnd", "expireTime",
				"identifier", "timestamp", "privateKey", "publicKey", "threshold"};

		// Each call replaces the shared static builder, so no clause set by an earlier query
		// carries over.
		qBuilder.WHERE_CLAUSE = new String[] {"identifier", "=", identifier+""};

		Cursor result = WickrDBAdapter.readablDatabase.rawQuery(qBuilder.getSelectWickrKeyPair(), null);

		// If no row matches, every field keeps its default and keyID stays 0. If several rows
		// match, the last one wins.
		while (result.moveToNext()) {
			isFallback = (result.getInt(0)==1);
			expireTime = result.getLong(1);
			timestamp = result.getLong(3);
			privateKeyEnc = result.getBlob(4);
			publicKeyEnc = result.getBlob(5);
			threshold = result.getInt(6);
			// The cast keeps only the low 32 bits of the identifier.
			id = (int)identifier;
			keyID = identifier;
		}
		result.close();
	}
	
	/**
	 * Constructs a keypair object directly from return of native code
	 * @param isFallback indicates whether key is used as fallback key
	 * @param expireTime server time after which key can be deleted
	 * @param keyID unique identifier of the keypair
	 * @param privateKey encrypted private key
	 * @param publicKey public key
	 * @param timestamp key creation timestamp
	 */
	public WickrKeyPair( boolean isFallback, long expireTime, long keyID, byte[] privateKey, byte[] publicKey, long timestamp){
		this.isFallback = isFallback;
		this.expireTime = expireTime;
		this.keyID = keyID;
		privateKeyEnc = privateKey;
		publicKeyEnc = publicKey;
		this.timestamp = timestamp;
	}
	
	/**
	 * Shows a dialog if duplicate key identifiers are found
	 * @param context
	 */
	public static void showAll(Context context) {
		// Ordering by timestamp does not group equal identifiers; the sort below does that.
		WickrQueryBuilder qBuilder = new WickrQueryBuilder();
		qBuilder.PARAMETER = new String[] {"timestamp", "identifier"};
		qBuilder.ORDER_CLAUSE = new String[] {"timestamp"};

		Cursor result = WickrDBAdapter.readablDatabase.rawQuery(qBuilder.getSelectWickrKeyPair(), null);
		List<Long> identifiers = new ArrayList<Long>();

		while (result.moveToNext()) {
			identifiers.add(result.getLong(1));
		}

		result.close();
		// Sorting puts equal identifiers next to each other, so only neighbours need comparing.
		// One dialog is shown per equal pair, so three copies of an ID give two dialogs.
		Collections.sort(identifiers);
		// With zero or one identifier the bound is -1 or 0 and the loop does not run.
		for (int k=0; k<identifiers.size()-1; k++) {
			if (identifiers.get(k).equals(identifiers.get(k+1)))
				WickrUtil.showDialog(context, context.getResources().getString(R.string.Duplicate_IDs_found));
		}
	}

	/**
	 * 
	 * @return Private key
	 */
	public byte[] getPrivateKey() {
		return privateKeyEnc;
	}

	/** 
	 * @return Public key
	 */
	public byte[] getPublicKey() {
		return publicKeyEnc;
	}

	/**
	 * Delete non-fallback keypairs from database
	 */
	public void deleteIfNecessary(){
		if (!isFallback) {
			// Fallback keys are never deleted here and the row is kept.
			WickrDBAdapter.writableDatabase.delete("Wickr_KeyPair", "identifier="+keyID, null);
			isDeleted = true;
		}
	}
	
	/**
	 * Check if user has any existing keypairs in database
	 * @return true if key exists in database, false otherwise
	 */
	public static boolean hasExistingKeys() {
		WickrQueryBuilder qBuilder = new WickrQueryBuilder();
		qBuilder.PARAMETER = new String[] {"identifier"};
		
		Cursor keyCursor = WickrDBAdapter.readablDatabase.rawQuery(qBuilder.getSelectWickrKeyPair(), null);
		boolean hasExisting;
		if (keyCursor.getCount() > 0){
			hasExisting = true;
		} else {
			hasExisting = false;
		}
		
		keyCursor.close();

		return hasExisting;
	}
	
	/**
	 * Delete any fallback keys from database which clients could no longer need to decrypt messages received in unread conversations
	 */
	public static void deleteOldFallbacks() {
		// Any conversation with unread messages blocks deletion, because an old fallback may still
		// be needed to decrypt them.
		WickrQueryBuilder qBuilder = new WickrQueryBuilder();
		
		// Check to make sure there are no unread convos
		boolean shouldDelete = true;
		List<WickrConvo> convoList = WickrConvo.getConvoList();
		for (WickrConvo oneConvo : convoList) {
			if (oneConvo.getUnreadMessageCount() > 0) {
				shouldDelete = false;
				break;
			}
		}
		
		if (shouldDelete) {
			qBuilder.PARAMETER = new String[] {"identifier", "timestamp"};
			qBuilder.WHERE_CLAUSE = new String[] {"dnd", "=1"};
			qBuilder.ORDER_CLAUSE = new String[] {"timestamp"};
			
			Cursor keyCursor = WickrDBAdapter.readablDatabase.rawQuery(qBuilder.getSelectWickrKeyPair(), null);
			// At most one fallback, the oldest by ascending timestamp, is removed per call, and
			// only when three or more exist, so at least two always remain.
			if (keyCursor.getCount() >= 3) {
				if (keyCursor.moveToNext()){
					WickrDBAdapter.writableDatabase.delete("Wickr_KeyPair", "identifier="+keyCursor.getLong(0), null);
				}
			}
			keyCursor.close();
		}
	}
	
	/**
	 * Get Current Fallback
	 * @return Most recently created fallback
	 */
	public static WickrKeyPair getCurrentFallbackKeyPair() {
		WickrKeyPair returnKeypair = null;
		WickrQueryBuilder qBuilder = new WickrQueryBuilder();
		
		qBuilder.PARAMETER = new String[] {"identifier", "timestamp"};
		qBuilder.WHERE_CLAUSE = new String[] {"dnd", "=1"};
		// Newest fallback first, so LIMIT 1 gives the current one. Null is returned when no
		// fallback exists.
		qBuilder.ORDER_CLAUSE = new String[] {"timestamp DESC"};
		qBuilder.LIMIT_CLAUSE = new String[] {"1"};
		
		Cursor keyCursor = WickrDBAdapter.readablDatabase.rawQuery(qBuilder.getSelectWickrKeyPair(), null);
		
		if (keyCursor.getCount() > 0) {
			
				keyCursor.moveToFirst();
				// The cursor only carries the identifier, so the full row is loaded again through
				// the constructor.
				returnKeypair = new WickrKeyPair(keyCursor.getLong(0));
				keyCursor.close();
			
		} else {
			keyCursor.close();
		}
		
		return returnKeypair;

	}
	
	/**
	 * Deletes expired non-fallback keypairs from the database
	 */
	public static void deleteExpired() {
		long apptime = WickrSession.getActiveSession().getLocalAppTime();

		WickrQueryBuilder qBuilder = new WickrQueryBuilder();
		qBuilder.PARAMETER = new String[] {"identifier"};
		// An expireTime of 0 means no expiry has been set, so those rows are excluded.
		qBuilder.WHERE_CLAUSE = new String[] {"dnd", "=0 AND (", "expireTime", "<"+apptime,
				") AND (", "expireTime", "!=0 )"};
		
		Cursor keyCursor = WickrDBAdapter.readablDatabase.rawQuery(qBuilder.getSelectWickrKeyPair(), null);
		// Nothing is deleted unless at least three expired non-fallback keys match.
		if (keyCursor.getCount() >= 3) {
			while (keyCursor.moveToNext()){
				WickrDBAdapter.writableDatabase.delete("Wickr_KeyPair", "identifier="+keyCursor.getLong(0), null);
			}
		}
		keyCursor.close();
	}
	
	/**
	 * Marks keys that should expire 30 days from now
	 */
	public static void markKeyExpireTimes() {
		WickrQueryBuilder qBuilder = new WickrQueryBuilder();
		long highECID = WickrSession.getActiveSession().getHighECID();
		// 2592000 seconds is 30 days (30 × 86400). Every matched key gets this same value.
		long expireTimeToSet = WickrSession.getActiveSession().getLocalAppTime() + 2592000;
		qBuilder.PARAMETER = new String[] {"identifier"};
		// Only non-fallback keys below highECID that have no expiry yet are marked.
		qBuilder.WHERE_CLAUSE = new String[] {"dnd", "=0 AND (", "identifier", "<"+highECID,
				") AND (", "expireTime", " == 0)"};
		
		Cursor keyCursor = WickrDBAdapter.readablDatabase.rawQuery(qBuilder.getSelectWickrKeyPair(), null);
		// As in deleteExpired, fewer than three matches means nothing is marked.
		if (keyCursor.getCount() >= 3) {
			while (keyCursor.moveToNext()){
				ContentValues cv = new ContentValues();
				cv.put("expireTime", expireTimeToSet);
				
				WickrDBAdapter.writableDatabase.update("Wickr_KeyPair", cv, "identifier="+keyCursor.getLong(0), null);
			
			}
		}
		keyCursor.close();
	}
	
	/** 
	 * Get a WickrKeyPair object given its ID 
	 * 
	 * @param keyID
	 * 
	 * @return WickrKeyPair object
	 */
	public static WickrKeyPair getKeyPairWithID(long keyID) {
		WickrQueryBuilder qBuilder = new WickrQueryBuilder();
		qBuilder.PARAMETER = new String[] {"identifier"};
		qBuilder.WHERE_CLAUSE = new String[] {"identifier", "="+keyID};
		
		Cursor getKeyPairCursor = WickrDBAdapter.readablDatabase.rawQuery(qBuilder.getSelectWickrKeyPair(), null);
		
		WickrKeyPair returnKeyPair = null;
		// Returns null when no row has this ID. highECID is raised only when a row was found.
		while (getKeyPairCursor.moveToNext()){
			returnKeyPair = new WickrKeyPair(getKeyPairCursor.getLong(0));
			if (keyID > WickrSession.getActiveSession().getHighECID()) {
				WickrSession.getActiveSession().setHighECID(keyID);
			}
		}
		getKeyPairCursor.close();
	
		return returnKeyPair;
	}
	
	/**
	 * 
	 * @return the timestamp of the WickrKeyPair
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * @return  threshold the stored key batch ceiling, or the default number of keys if none is set
	 */
	public int getThreshold() {
		// An unset threshold (0 or less) falls back to DEFAULT_NUM_KEYS.
		return threshold>0 ? threshold:WickrKeyPairFactory.DEFAULT_NUM_KEYS;
	}

	/**
	 * Set expiration time on server for this keypair
	 * @param expireTime Server time at which keypair can be deleted
	 */
	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
		// Unlike setThreshold, this persists the change immediately.
		this.changeMade();
		this.save();
	}
	/**
	 * Only marks the object changed; the caller must call save() to persist it.
	 */
	public void setThreshold(int threshold) {
		this.threshold = threshold;
		this.changeMade();
	}
	
	public boolean isFallbackKey() {
		return isFallback;
	}
	
	@Override
	public boolean save(){
		// Nothing is written unless the base class save succeeds.
		if (super.save()) {
			//save
			ContentValues cv = new ContentValues();
			cv.put("dnd", isFallback?1:0);
			cv.put("expireTime", expireTime);
			cv.put("identifier", keyID);
			cv.put("needsUpload", needsUpload?1:0);
			cv.put("privateKey", privateKeyEnc);
			cv.put("publicKey", publicKeyEnc);
			cv.put("timestamp", timestamp);
			cv.put("threshold", threshold);
			this.id = (int)keyID;
			// The id set just above is overwritten by the insert's row ID. A row that conflicts
			// with a unique constraint is replaced, not kept.
			this.id = (int) WickrDBAdapter.writableDatabase.insertWithOnConflict("Wickr_KeyPair", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			//TODO: Check "this.id" to determine if it was successfully saved in database
			return true;
		}
		return false;
	}
}
