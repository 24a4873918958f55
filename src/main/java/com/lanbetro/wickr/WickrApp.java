/*
 * Represents one app record stored in the "Wickr_App" table and tied to a user, holding secured ID
 * and key blobs plus a key verification status. The constructor taking server values first looks
 * up an existing row by appIDHash and loads it through the id constructor, then fills only the key
 * fields that are still empty, so stored keys win over server ones. The devID, pube, pubid and
 * pubESig values are never written to or read from the table, so they live only in memory. save
 * writes the persisted columns, updating the row when the id is known or inserting it and taking
 * the new row id otherwise.
 */
package com.lanbetro.wickr;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class WickrApp extends WickrDBObject {

	private byte[] devIDSecure = null;
	private byte[] pubeSecure = null;
	private byte[] pubidSecure = null;
	private byte[] pubESig = null;
	
	
	private String appIDHash;
	private byte[] appIDSecure;
	
	private byte[] pubKeySecure;
	private byte[] pubKey2Secure;
	
	//ecSigning key signature for encryption data/key
	private byte[] ecSigningKeySig = null;
	
    /**
     * Starts at NONE, and an incoming status replaces it only while it is still NONE, so a stored
     * non-NONE status is never overwritten.
     */
    private WickrKeyVerificationStatus verified = WickrKeyVerificationStatus.KEY_VERIFICATION_NONE;
    
    private WickrUser user;
    
    /**
     * Instance fields reused by the id constructor and by save rather than locals.
     */
    Cursor result = null;
    ContentValues cv = null;
	
    public int getKeyVerificationStatusInt() {
    	return verified.getValue();
    }
    
    /**
     * Merges another app's data: devID and both public keys are taken only when empty here, while
     * pube, pubid and pubESig are always replaced. Each fill calls changeMade, and a final
     * changeMade and save run in every case.
     */
    public void updateInfo(WickrApp info) {
    	if (devIDSecure == null){
    		devIDSecure = info.devIDSecure;
    		changeMade();
    	}
    	
    	if (pubKeySecure == null){
    		pubKeySecure = info.pubKeySecure;
    		changeMade();
    	}

    	if (pubKey2Secure == null){
    		pubKey2Secure = info.pubKey2Secure;
    		changeMade();
    	}
    	
    	if (ecSigningKeySig == null){
    		ecSigningKeySig = info.ecSigningKeySig;
    	}
    	
    	pubeSecure = info.pubeSecure;
    	pubidSecure = info.pubidSecure;
    	pubESig = info.pubESig;
    	if (verified.equals( WickrKeyVerificationStatus.KEY_VERIFICATION_NONE)) {
    		verified = info.verified;
    	}
    	
    	changeMade();
    	save();
    }
    
    /**
     * Returns the _id of the row whose appIDHash matches, or -1 when there is none; if several
     * rows match, the loop leaves the last one's id.
     */
    private static int getAppWithIDHash(String appIDSH) {
    	WickrQueryBuilder qBuilder = new WickrQueryBuilder();
  		qBuilder.PARAMETER = new String[] {"_id"};
  		//double any quotes so the hash cannot break out of the quoted literal
  		qBuilder.WHERE_CLAUSE = new String[] {"appIDHash", " = ", "\"" + String.valueOf(appIDSH).replace("\"", "\"\"") + "\""};
  		Cursor result = WickrDBAdapter.readablDatabase.rawQuery(qBuilder.getSelectWickrApp(), null);
  		int retVal = -1;
  		if (result.getCount() > 0) {
  			while (result.moveToNext()) {
  				retVal = result.getInt(0);
  			}
  		}
  		
  		result.close();
  		
  		return retVal;
    }
    
    public byte[] getUserSigningKeySig() {
    	return ecSigningKeySig;
    }
    
    //creating a new wickr_app object from values extracted from the server
    public WickrApp(String appIDSH, byte[] appIDS, byte[] pubKeyS, byte[] pubKeyE, byte[] devIDS, byte[] pube, byte[] pubid,
    		byte[] pubKeySig, byte[] ecSigningKeySig, int verifyStatus, int id, WickrUser user) {
        // When a row exists, the id constructor has already loaded its keys, so the null checks
        // below keep stored values; for example a stored pubKey means pubKeyS is ignored.
        this(getAppWithIDHash(appIDSH), user);
        appIDHash = appIDSH;
    	appIDSecure = appIDS;
        devIDSecure = devIDS;
        
    	if (pubKeySecure == null) {
    		pubKeySecure = pubKeyS;
    	}
    	
    	if (pubKey2Secure == null) {
    		pubKey2Secure = pubKeyE;
    	}
    	
    	if (this.ecSigningKeySig == null) {
    		this.ecSigningKeySig = ecSigningKeySig;
    	}
    	
        pubeSecure = pube;
        pubidSecure = pubid;
        pubESig = pubKeySig;
        
    	// With no stored row, verified is still NONE here, so the server status is taken.
    	if (verified.equals( WickrKeyVerificationStatus.KEY_VERIFICATION_NONE)) {
    		verified = WickrKeyVerificationStatus.statusWithValue(verifyStatus);
    	}
    	
    	this.user = user;
    }
    
    /**
     * An id of -1 means no stored row, so every field keeps its default; if no row has this id,
     * the loop never runs and this.id is not assigned here.
     */
    public WickrApp(int id, WickrUser user) {
    	WickrQueryBuilder qBuilder = new WickrQueryBuilder();
    	
    	if (id != -1) {
		  	//load the stored app entry with this id
	 		qBuilder.PARAMETER = new String[] {"appIDHash", "appIDSec", "pubKey", "pubKey2", "user", "verified", "ecSigningKeySig"};
	 		qBuilder.WHERE_CLAUSE = new String[] {"_id", " = ", id + ""};
	 		
	 		result = WickrDBAdapter.readablDatabase.rawQuery(qBuilder.getSelectWickrApp(), null);
	 		
	 		while (result.moveToNext()) {
	 			appIDHash = result.getString(0);
	 			appIDSecure = result.getBlob(1);
	 			
	 			pubKeySecure = result.getBlob(2);
	 			pubKey2Secure = result.getBlob(3);
	 			
	 			ecSigningKeySig = result.getBlob(6);
	 			this.user = user;
		        this.id = id;
	 			// Column 4, the user hash, is not read back; the user passed in is used instead.
	 			verified = WickrKeyVerificationStatus.statusWithValue(result.getInt(5));
	 		}
	 		
	 		result.close();
    	}
    }
    
    //METHODS
    @Override
    public boolean save() {
    	boolean retVal = false;
    	// Nothing is written unless the superclass save returns true.
    	if (super.save()) {
    		cv = new ContentValues();
    	
	    	cv.put("appIDHash", appIDHash);
	    	cv.put("appIDSec", appIDSecure);
	        cv.put("pubKey", pubKeySecure);
	    	cv.put("pubKey2", pubKey2Secure);
	        // getUser() must not be null here or this call throws.
	        cv.put("user", getUser().getUserIDHash());
	        cv.put("verified", verified.getValue());
	        cv.put("ecSigningKeySig", ecSigningKeySig);

	        // The update path leaves retVal false, so true means only that a new row was inserted.
	        if (id != -1) {
	            WickrDBAdapter.writableDatabase.update("Wickr_App", cv, "_id="+id, null);
	        }
	        else {
                // The row id returned by the insert becomes this object's id, so later saves
                // update that row; a failed insert returns -1, which keeps later saves on the
                // insert path.
                this.id = (int) WickrDBAdapter.writableDatabase.insertWithOnConflict("Wickr_App", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                retVal = true;
	        }
	        
	    }
    	
    	return retVal;
    }
    
    public WickrUser getUser() {
    	return user;
    }
    
    /**
     * Only in-memory fields are cleared, so the save that follows writes the same persisted
     * columns as before.
     */
    public void clearKeyInfo() {
    	pubeSecure = null;
		pubidSecure = null;
		devIDSecure = null;
		pubESig = null;
		save();
    }
    
    @Override
    public void delete() {
    	// Removes the table row by id before the superclass delete runs.
    	WickrDBAdapter.writableDatabase.delete("Wickr_App", "_id="+id, null);
    	super.delete();
    }
    
    public String getAppIDHash() {
        return appIDHash;
    }
    
    public byte[] getAppIDSecure() {
    	return appIDSecure;
    }
    
    public byte[] getPublicKeySecure() {
    	return pubKeySecure;
    }
    
    public byte[] getPublicKey2Secure() {
    	return pubKey2Secure;
    }
        
    public byte[] getDevIDSecure() {
        return devIDSecure;
    }
    
    public byte[] getPubESecure() {
    	return pubeSecure;
    }
    
    public byte[] getPubIDSecure() {
    	return pubidSecure;
    }
    
    public byte[] getPubESigSecure() {
    	return pubESig;
    }
}
