/*
 * Represents a message the user sent, either loaded from the Wickr_Message row with a given _id or
 * built fresh with a temporary ID before the server has accepted it. It stays temporary until
 * setSrvMsgID swaps in the server ID, starts the cleanup clock, renames the locally stored blob
 * file and saves the row. save writes the outbox columns with class 2 after the base class saves,
 * and it reports whether a new row was inserted.
 */
package com.lanbetro.wickr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.axeso5.messenger.R;

import java.io.File;

public class WickrOutbox extends WickrMessage{
    // Cached entries from DB
    private long ocleanupTime;
    /**
     * Time to live, added to the local app time when the server accepts the message to give the
     * cleanup time.
     */
    private long ottl;
    /**
     * Non-null only while the message is temporary; it stands in for the server IDs until
     * setSrvMsgID clears it.
     */
    private String tempID = null;

    
    // used to construct the Outbox Object from information in the DB
    public WickrOutbox(int id, WickrConvo convo) {
        super();
        WickrQueryBuilder qBuilder = new WickrQueryBuilder();
        
        // The column order here fixes the cursor indexes 0 to 8 read below.
        qBuilder.PARAMETER = new String[] { "msgID", "timestamp", "type", "convo", "bodyText", "cleanup", "msgIDs", "tMsgID", "ottl" };
        qBuilder.WHERE_CLAUSE = new String[] { "_id", "=" + id };
        Cursor result = WickrDBAdapter.readablDatabase.rawQuery(qBuilder.getSelectWickrMessage(), null); 
        
        while(result.moveToNext()) {
            srvMsgID = result.getString(0);
            msgTimestamp = result.getLong(1);
            msgType = result.getString(2);
            // A supplied conversation is used as is; otherwise one is built from the stored convo
            // column.
            if( convo != null ) {
                this.convo = convo;
            }else{
                convo = new WickrConvo(result.getInt(3));
                this.convo = convo;
            }
            vGroupID = convo.getVGroupID();
            cachedTextEnc = result.getBlob(4);
            ocleanupTime = result.getLong(5);
            msgIDSecure = result.getString(6);
            tempID = result.getString(7);
            ottl = result.getLong(8);
            this.id = id;
        }
        unlockStatus = new WickrStatus(1);
        result.close();
    }

    /*
     * Constructs a new outbox message that has not been stored to the Database yet.
     */
    public WickrOutbox(byte[] msgBlobForLocal, long timeStamp, String msgType, String tempID, long ttl, byte[] cachedTextEnc) {
        super();
        this.msgTimestamp = timeStamp;
        this.msgType = msgType;
        this.msgBlob = msgBlobForLocal;
        this.cachedTextEnc = cachedTextEnc;

        this.ottl = ttl;
        this.tempID = tempID;
        unlockStatus = new WickrStatus(1);
    }
    
    public long getOutboxCleanupTime() {
        return ocleanupTime;
    }
    
    public boolean needsCleanup() {
        // Temporary messages never need cleanup, since their cleanup time is set only on server
        // acceptance.
        return ((this.isTemp() == false) && (ocleanupTime < WickrSession.getActiveSession().getLocalAppTime()));
    }
    
    public String getLongDeleteTime() {
        return WickrUtil.formatTimestamp(ocleanupTime, true);
    }
    
    public String getShortDeleteTime() {
        // Remaining seconds, as the thresholds below treat the value.
        long ontimesRemaining = (ocleanupTime - WickrSession.getActiveSession().getLocalAppTime());
        
        Context c = WickrSession.getActiveSession().getContext();
        String deleteRemaining = "";
        
        // Rounds up into coarse buckets: 45 gives "60 sec", 2000 gives "1 hour", 50000 gives "1
        // day"; zero or negative values give "10 sec".
        if( ontimesRemaining <= 10) {
            deleteRemaining = "10 " + c.getResources().getString(R.string.sec);
        }
        else if ( ontimesRemaining <= 60 ) {
            deleteRemaining = "60 " + c.getResources().getString(R.string.sec);
        }
        else if ( ontimesRemaining <= 3600 ) {
            deleteRemaining = "1 " + c.getResources().getString(R.string.hour);
        }
        else if ( ontimesRemaining < (3600 * 24) ) {
            deleteRemaining = "1 " + c.getResources().getString(R.string.day);
        }
        else {
            // For 172800 remaining, days is 2.0 and the text becomes "~2.0" followed by the days
            // string.
            Float days = ontimesRemaining / (float) (3600.0f * 24.0f);
            deleteRemaining =  String.format("~%.1f", days) + c.getResources().getString(R.string.days);
        }
        return deleteRemaining;
    }

    public boolean isTemp() {
        if( msgIDSecure == null && tempID != null)
            return true;
        else 
            return false;
    }
    
    public boolean save() {
        boolean inserted = false;
        
        // Outbox columns are written only when the base save succeeds.
        if(super.save()){
            ContentValues cv = new ContentValues();
            cv.put("msgID", srvMsgID);
            cv.put("msgIDs", msgIDSecure);
            cv.put("class", 2);
            cv.put("timestamp", msgTimestamp);
            cv.put("type", msgType);
            cv.put("convo", convo.getID());
            cv.put("cleanup", ocleanupTime);
            cv.put("ottl", ottl);
            cv.put("tMsgID", tempID);
            cv.put("bodyText", cachedTextEnc);
            
            // An id of -1 means no row has been stored yet, so a new row is written and its row ID
            // is kept.
            if(id != -1)
                WickrDBAdapter.writableDatabase.update("Wickr_Message", cv, "_id=" + id, null);
            else {
                id = (int)WickrDBAdapter.writableDatabase.replace("Wickr_Message", null, cv);
                inserted = true;
            }
        }

        return inserted;
    }
    
    public void setSrvMsgID(String msgID) {
        // once it's placed on the server
        if(isTemp() && hasMsgBlob()) {
            // the file stored under the temp id
            File blobFile = WickrSession.getActiveSession().getContext().getFileStreamPath(getBlobFilePath());
            // The cleanup clock starts at server acceptance: with app time 1000 and ttl 60, the
            // cleanup time becomes 1060.
            ocleanupTime = WickrSession.getActiveSession().getLocalAppTime() + ottl;
            super.setSrvMsgID(msgID);
            // swap out the tempid for the real server message id
            tempID = null;
            
            // rename the offline file
            File renDestFile = WickrSession.getActiveSession().getContext().getFileStreamPath(getBlobFilePath());
            // The blob file was resolved before the ID swap, so this moves it from the temporary
            // name to the path built from the server ID.
            blobFile.renameTo(renDestFile);
            
            changeMade();
            // Persists the new server ID, the cleared temporary ID and the cleanup time.
            save();
        }
    }
    
    // get the msgID securely
    public String getMsgIDSecure() {
        // While the message is temporary, both ID getters return the temporary ID.
        return (isTemp()) ? tempID : super.getMsgIDSecure();
    }
    
    // directly get server message id 
    public String getSrvMsgID() {
        return (isTemp()) ? tempID : srvMsgID;
    }

    public String getTimestampText() {
        return "You - " + super.getTimestampText();
    }
    
    public String toString() {
        return "[ vGroupID: " + vGroupID + " cleanup time: " + ocleanupTime + " timestamp: " + msgTimestamp + " type: " + msgType +  " file of size: " + msgBlob.length + " ]"; 
    }
    
    public long getTTL() {
        return this.ottl;
    }
    
    public void delete() {
        // Any pending upload for this message is cancelled before the base class deletes it.
        WickrSession.getActiveSession().getUploadQueue().cancelUploadForMsg(this);
        super.delete();
    }
    
}
