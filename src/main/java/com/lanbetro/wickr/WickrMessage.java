/*
 * Base type for stored messages. Each instance stands for a row in the Wickr_Message table and
 * holds the encrypted payload, a type string and a timestamp in seconds. The encrypted blob is
 * kept in a private app file named after the obscured message ID and is read only when needed.
 * unlock() opens a native decode context from that blob; text, audio and attachments are then
 * pulled through native calls keyed by the server message ID and cached in fields until
 * clearCache(). Static helpers purge old unopened audio, flag stalled uploads with an error row,
 * delete by server ID and build day labels.
 */
package com.lanbetro.wickr;

import android.content.Context;
import android.database.Cursor;

import com.axeso5.messenger.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public abstract class WickrMessage extends WickrDBObject{
    
	/**
	 * Obscured ID computed natively in setSrvMsgID; getBlobFilePath builds the blob file name from
	 * it.
	 */
	protected String msgIDSecure;
    protected String srvMsgID;
    protected String vGroupID = null;
    /**
     * First character is the server type read by WickrMsgClass; each later character that is not
     * '0' counts as one attachment.
     */
    protected String msgType;
    protected byte[] cachedTextEnc;
    protected long msgTimestamp;
    /**
     * Decrypted form of cachedTextEnc, cached after the first getCachedText call, including the
     * error placeholder.
     */
    protected String cachedText;
    protected byte[] msgBlob;
    protected byte[] audioBody;
    protected WickrAttachment[] attchments;
    protected WickrMsgClass msgClass;
    protected WickrStatus unlockStatus;
    /**
     * Set to true only by a non-error status in setUnlockStatus, and back to false only by
     * clearUnlock.
     */
    protected boolean isUnlocked=false;
    protected WickrConvo convo=null;
    protected ArrayList<WickrError> errors=null;

    /**
     * Returns the in-memory blob if present; otherwise reads the private file in 1024-byte chunks
     * and caches the result. Any failure, such as a missing file, leaves msgBlob null and returns
     * null.
     */
    public byte[] getMsgBlob() {
        if(msgBlob != null){
            return msgBlob;
        }

        try {
            FileInputStream msgBlobFile = WickrSession.getActiveSession().getContext().openFileInput(getBlobFilePath());
            ByteArrayOutputStream bos =  new ByteArrayOutputStream();
            int len;
            byte[] b = new byte[1024];
            while(true) {
                if ((len = msgBlobFile.read(b)) != -1) {
                    bos.write(b, 0, len);
                } else {
                    break;
                }
            }

            msgBlob = bos.toByteArray();
            bos.close();
            msgBlobFile.close();
        } catch (Exception e) {
            msgBlob = null;
        }
        return msgBlob;
    }

    protected String getBlobFilePath() {
        return getMsgIDSecure() + ".wic";
    }


    /**
     * A true result for an uncached blob only means the file could be opened; its contents are not
     * read.
     */
    public boolean hasMsgBlob() {
        if(msgBlob != null) {
            return true;
        }
        else {
            try {
                FileInputStream msgBlobFile = WickrSession.getActiveSession().getContext().openFileInput(getBlobFilePath());
                msgBlobFile.close();
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Removes the file only; a blob already cached in msgBlob stays in memory.
     */
    protected void destroyMsgBlob() {
        WickrSession.getActiveSession().getContext().deleteFile(getBlobFilePath());
    }

    /**
     * Recomputes msgIDSecure through a native call with a fresh status of 0, so the blob file name
     * from getBlobFilePath changes with it. The change is marked before save() so the new values
     * are written.
     */
    public void setSrvMsgID(String msgID) {
        this.srvMsgID = msgID;
        WickrStatus cleanStatus = new WickrStatus(0);
        this.msgIDSecure = this.activeSessionGetObscureMsgID(cleanStatus);
        this.changeMade();
        this.save();
    }

    public String getSrvMsgID() {
    	return srvMsgID;
    }

    public byte[] getMsgBlobForLocal() {
        return msgBlob;
    }
    
    public String getvGroupID() {
        return vGroupID;
    }
    public long getMsgTimestamp() {
        return msgTimestamp;
    }

    public String getMessageTypeString()
    {
        return msgType;
    }

    public byte[] getCachedTextEnc() {
        return cachedTextEnc;
    }

    public WickrMsgClass getMsgClass() {
        if(msgClass == null) {
            msgClass = WickrMsgClass.getMsgClass(msgType);
        }
        return msgClass;
    }

    public WickrConvo getConvo() {
        return convo;
    }

    /**
     * convo is dereferenced for its group ID, so a null argument throws before save() runs.
     */
    public void setConvo(WickrConvo convo) {
        this.changeMade();
        this.convo=convo;
        this.vGroupID = convo.getVGroupID();
        this.save();
    }

    /**
     * Steps run in order: drop this object from the convo's cached list, delete its error rows
     * (failures ignored), delete its own row by _id, remove the blob file, then let the superclass
     * finish.
     */
    public void delete() {
        //clean up convo cache
        if(convo != null) {
            ArrayList<WickrMessage> messageCache = convo.getMessages(true);
            if (messageCache != null) {
                messageCache.remove(this);
            }
        }

        //clean up errors
        try {
            this.refreshErrors();
            for(WickrError oneError: this.getErrors()) {
                oneError.delete();
            }
        }
        catch (Exception e) {
            //ignore
        }

        WickrDBAdapter.writableDatabase.delete("Wickr_Message", "_id=" + id, null);
        destroyMsgBlob();
        super.delete();
        
    }

    /**
     * With no encrypted text, the method unlocks first and calls itself again once unlocked. If
     * unlocking fails it returns the placeholder without caching it.
     */
    public String getCachedText() {
    	
    	if(cachedTextEnc == null){
    		setUnlockStatus(unlock());
    		if(isUnlocked)
    			return getCachedText();
    		return "Decryption Error!";
    	}
    	
        if(cachedText != null) {
            return cachedText;
        }
		
		// Decryption direction depends on isInbox(); any failure is written into unlockStatus and
		// checked below.
		cachedText = activeSessionGetMsgText(cachedTextEnc, isInbox(), unlockStatus);
    	
    	if(cachedText==null || unlockStatus.isError()){
    		cachedText= "Decryption Error!";
    	}
    	
        return cachedText;
    }
    
    /**
     * Audio is read from the open decode context keyed by the server ID; if the message is locked
     * it unlocks and retries once unlocked, otherwise it returns the null cache.
     */
    public byte[] getAudioBody(){
    	if(audioBody != null){
    		return audioBody;
    	}
    	
    	if(isUnlocked){
    		audioBody= activeSessionDecodeCtxGetAudioBody(getSrvMsgID(), unlockStatus);
    	}
    	else {
    		setUnlockStatus(unlock());
    		if(isUnlocked)
    			return getAudioBody();
    	}
    	
    	return audioBody;
    }
    
    /**
     * Returns null when msgType flags no attachments or unlocking fails. Otherwise the array is
     * sized by the native count and filled in index order.
     */
    public WickrAttachment[] getAttachments(){
    	if(attchments != null)
    		return attchments;
    	
    	if(!hasAttachments())
    		return null;
    	
    	if(!isUnlocked){
    		setUnlockStatus(unlock());
    		if(isUnlocked)
    			return getAttachments();
    		else
    			return null;
    	}
    	
    	int numAttachments= activeSessionDecodeCtxGetNumAttach(getSrvMsgID(), unlockStatus);
    	
    	attchments= new WickrAttachment[numAttachments];
    	
    	if(numAttachments > 0){
    		for(int i=0; i < numAttachments; i++){
    			byte[] temp= activeSessionDecodeCtxGetAttach(getSrvMsgID(), i, unlockStatus);
    			
    			// An error status stops the loop, leaving that slot and every later slot null in
    			// the cached array.
    			if(unlockStatus.isError())
    				break;
    			
    			WickrAttachment att;
				try {
					att = new WickrAttachment(temp);
					attchments[i]= att;
				} catch (Exception e) {
                    e.printStackTrace();
				}
    		}
    	}
    	
    	return attchments;
    }
    
    /**
     * Skips index 0, the type character. For example, "3100" has '1' at index 1, so the result is
     * true; "3000" gives false.
     */
    public boolean hasAttachments(){
        for (int i = 1; i < msgType.length(); i++) {
            if (msgType.charAt(i) != '0') {
                return true;
            }
        }
    	return false;
    }
    /**
     * Counts non-'0' characters after the first, so "3101" gives 2.
     */
    public int numAttachments() {
        int numAttach = 0;
        for (int i = 1; i < msgType.length(); i++) {
            if (msgType.charAt(i) != '0') {
                numAttach++;
            }
        }
        return numAttach;
    }
    
    /**
     * A failed status is stored, but isUnlocked is not reset, so an earlier successful unlock
     * still counts.
     */
    protected void setUnlockStatus(WickrStatus status){
    	unlockStatus=status;
    	if(!status.isError())
    		isUnlocked=true;
    }

    public WickrStatus getUnlockStatus() {
        return unlockStatus;
    }

    /**
     * Closes the native decode context and drops decrypted caches and the blob. cachedTextEnc is
     * kept, so text can be decrypted again after a fresh unlock.
     */
    public void clearCache(){
    	clearUnlock();
    	attchments= null;
    	audioBody= null;
    	cachedText= null;
    	msgBlob= null;
    	System.gc();
    }
    
    /**
     * Reads the blob, from file if needed, and opens a native decode context that later calls find
     * by server message ID.
     */
    public WickrStatus unlock() {
        return activeSessionOpenDecodeCtx(isInbox(), getMsgBlob());
    }
    
    /**
     * Compares the exact runtime class name, so only WickrInbox objects themselves count as inbox
     * messages.
     */
    public boolean isInbox(){
    	return (this.getClass().getName().equalsIgnoreCase("com.lanbetro.wickr.WickrInbox"));
    }
    
    public void clearUnlock() {
        activeSessionCloseDecodeCtx(getSrvMsgID());
        isUnlocked=false;
    }

    /**
     * @return formatted timestamp
     * */
	public String getTimestampText() {
        return WickrUtil.formatTimestamp(this.getMsgTimestamp());
	}

    public String getMsgIDSecure() {
        return msgIDSecure;
    }

    public boolean save(){
        return super.save();
    }

    /**
     * MODE_PRIVATE overwrites any existing file of that name; I/O failures are only printed.
     */
    protected void writeToFile() {
        FileOutputStream fos;
        try {
            fos = WickrSession.getActiveSession().getContext().openFileOutput(getBlobFilePath(), Context.MODE_PRIVATE);
            fos.write(msgBlob);
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Errors are loaded once and cached; call refreshErrors to reread them after rows change.
     */
    public ArrayList<WickrError> getErrors() {
        if(errors == null) {
            errors = fetchErrors();
        }
        return errors;
    }

    /**
     * Selects the _id of each error row whose msgRef equals this message's id and wraps each one
     * in a WickrError tied to this message.
     */
    private ArrayList<WickrError> fetchErrors() {
        ArrayList<WickrError> arrayList = new ArrayList<WickrError>();

        WickrQueryBuilder qBuilder = new WickrQueryBuilder();
        qBuilder.PARAMETER = new String[]{"_id"};
        qBuilder.WHERE_CLAUSE = new String[]{"msgRef", "=" +
                this.id};

        Cursor result = WickrDBAdapter.readablDatabase.rawQuery(qBuilder.getSelectWickrError(), null);
        while (result.moveToNext()) {
            int id = result.getInt(0);

            arrayList.add(new WickrError(id,this));
        }
        result.close();

        return arrayList;
    }

    public void refreshErrors() {
        errors = fetchErrors();
    }

//Class Methods
    public static void deleteOldMessages() {
        ArrayList<WickrConvo> convoList = WickrConvo.getConvoList();
        if (convoList != null) {
            for (WickrConvo oneConvo: convoList) {
                ArrayList<WickrMessage> messages = oneConvo.getMessages(true);
                if (messages != null) {
                    oneConvo.cleanUpMessages();
                }
            }
        }

        long currentTime = WickrSession.getActiveSession().getLocalAppTime();
        // 8*24*60*60 = 691200 seconds, the same unit as msgTimestamp; the cutoff is the local app
        // time minus this.
        long eightDays = 8*24*60*60;
        long total = currentTime - eightDays;

        WickrQueryBuilder qBuilder = new WickrQueryBuilder();
        qBuilder.PARAMETER = new String[]{"_id"};
        qBuilder.WHERE_CLAUSE = new String[]{"timestamp", "< " + total + " AND ",
                "class", "=" + WickrMsgClass.WICKR_AUDIO_MESSAGE.getValue()};

        Cursor oldMessages = WickrDBAdapter.readablDatabase.rawQuery(qBuilder.getSelectWickrMessage(), null);
        if (oldMessages.getCount() > 0) {
            while (oldMessages.moveToNext()) {
                WickrInbox oneInbox = new WickrInbox(oldMessages.getInt(0),null);
                if (oneInbox.getInboxState() == WickrInboxState.WICKR_INBOX_UNOPENED) {
                    oneInbox.delete();
                }
            }
        }

        oldMessages.close();

    }

    /**
     * Finds key-video rows that still have a tMsgID and are neither uploading nor already carrying
     * an error. It saves a network-error row with API code 9 for each one and returns true if any
     * were flagged.
     */
    public static boolean processFailedUploads() {
        Context context = WickrSession.getActiveSession().getContext();
        boolean didFindFailure = false;

        WickrQueryBuilder qBuilder = new WickrQueryBuilder();
        qBuilder.PARAMETER = new String[]{"_id"};
        qBuilder.WHERE_CLAUSE = new String[]{"class", "="+WickrMsgClass.WICKR_KEY_VIDEO_MESSAGE.getValue() + " AND ",
                "tMsgID",  " NOT NULL"};

        Cursor failedUploads = WickrDBAdapter.readablDatabase.rawQuery(qBuilder.getSelectWickrMessage(), null);
        if (failedUploads.getCount() > 0) {
            while (failedUploads.moveToNext()) {
                WickrOutbox oneOutbox = new WickrOutbox(failedUploads.getInt(0), null);
                if (!WickrSession.getActiveSession().getUploadQueue().msgIsUploading(oneOutbox) && oneOutbox.getErrors().size() == 0) {

                    //Could not find message in error table
                    String whileUploadingYourMessage = context.getResources().getString(R.string.uploading_your_message);
                    String thereWasAnNetworkError = String.format(context.getResources().getString(R.string.There_was_a_network_error_while__0025_0040__Please_check_your_internet_connectivity_and_try_again_), whileUploadingYourMessage);
                    WickrError error = new WickrError(new WickrAPICode(9), thereWasAnNetworkError, failedUploads.getInt(0));
                    error.save();
                    didFindFailure=true;
                }
            }
        }
        failedUploads.close();
        return didFindFailure;
    }

    /**
     * Only builds the SQL text selecting _id where unlockStateSynced is 0; the caller runs it.
     */
    public static String getFailedMessageUnlockSyncsQuery() {
        WickrQueryBuilder qBuilder = new WickrQueryBuilder();
        qBuilder.PARAMETER = new String[]{"_id"};
        qBuilder.WHERE_CLAUSE = new String[]{"unlockStateSynced", " =0"};

        return qBuilder.getSelectWickrMessage();
    }

    /**
     * The msgID is bound as a query argument. For each matching row, the cached message object is
     * deleted when the convo's list is loaded; otherwise the row is deleted by SQL.
     */
    public static void deleteMsgWithID(String msgID) {

        WickrQueryBuilder qBuilder = new WickrQueryBuilder();
        qBuilder.PARAMETER = new String[]{"convo"};
        qBuilder.WHERE_CLAUSE = new String[]{"msgID", " =?"};

        Cursor msgToDelete = WickrDBAdapter.readablDatabase.rawQuery(qBuilder.getSelectWickrMessage(), new String[]{msgID});
        if (msgToDelete.getCount() > 0) {
            while (msgToDelete.moveToNext()) {

                //delete through the cached messages when possible
                WickrConvo convo = WickrConvo.getConvoWithID(msgToDelete.getInt(0));
                if (convo != null) {
                    ArrayList<WickrMessage> messages = convo.getMessages(true);
                    if (messages != null) {
                        WickrMessage discoveredMsg = null;
                        // The loop does not stop early, so if several cached messages match, the
                        // last one wins.
                        for (WickrMessage oneMessage : messages) {
                            if (oneMessage.getSrvMsgID().equalsIgnoreCase(msgID)) {
                                discoveredMsg = oneMessage;
                            }
                        }

                        if (discoveredMsg != null) {
                            // Only an unopened inbox message reduces the unread count, so read
                            // messages leave the counter as it is.
                            if (discoveredMsg.isInbox()) {
                                WickrInbox discoveredInbox = (WickrInbox) discoveredMsg;
                                if (discoveredInbox.getInboxState().equals(WickrInboxState.WICKR_INBOX_UNOPENED)) {
                                    discoveredInbox.getConvo().decrementUnreadMessages();
                                }
                            }

                            discoveredMsg.delete();
                        }

                    } else {
                        //DO SQL
                        convo.decrementUnreadMessages();
                        WickrDBAdapter.writableDatabase.delete("Wickr_Message", "msgID=?", new String[]{msgID});

                    }

                }

                //DO SQL
                else {
                    WickrDBAdapter.writableDatabase.delete("Wickr_Message", "msgID=?", new String[]{msgID});

                }
            }
        }
        msgToDelete.close();
    }

    /**
     * Timestamps are seconds, so they are scaled by 1000 into Date milliseconds. Returns "" when
     * both messages fall on the same calendar day in the default time zone. Otherwise it labels
     * msg's day as Today, Yesterday or a full month name, day and four-digit year.
     */
    public static String isDateChanged(WickrMessage msg, WickrMessage comparison) {

        Date parsedTimeStamp = new Date(msg.getMsgTimestamp() * 1000L);
        Date comparisonTimeStamp = new Date(comparison.getMsgTimestamp() * 1000L);

        Context context = WickrSession.getActiveSession().getContext();
        String dateText="";
        boolean isDateDifferent;
        boolean isDateToday;
        boolean isDateYesterday;

        Calendar msgDate = Calendar.getInstance();
        Calendar comparisonDate = Calendar.getInstance();
        msgDate.setTime(parsedTimeStamp);
        comparisonDate.setTime(comparisonTimeStamp);

        // Day identity is year plus day-of-year, so equal days in different years still count as
        // different.
        if (msgDate.get(Calendar.YEAR) != comparisonDate.get(Calendar.YEAR) || msgDate.get(Calendar.DAY_OF_YEAR) != comparisonDate.get(Calendar.DAY_OF_YEAR)) {
            isDateDifferent = true;
        }
        else {
            isDateDifferent = false;
        }

        if (!isDateDifferent) {
            return dateText;

        }
        else {
            Calendar today = Calendar.getInstance();
            int currentYear = today.get(Calendar.YEAR);
            int currentDay = today.get(Calendar.DAY_OF_YEAR);


            if (msgDate.get(Calendar.YEAR) == currentYear && msgDate.get(Calendar.DAY_OF_YEAR) == currentDay) {
                isDateToday = true;
            }
            else {
                isDateToday = false;
            }

            if (msgDate.get(Calendar.YEAR) == currentYear && msgDate.get(Calendar.DAY_OF_YEAR) == currentDay - 1) {
                isDateYesterday = true;
            }
            else {
                isDateYesterday = false;
            }
            if (isDateToday == true) {
                dateText = context.getResources().getString(R.string.Today);
            }
            else if (isDateYesterday == true) {
                dateText = context.getResources().getString(R.string.Yesterday);
            }
            else {
                String strDateFormat = "MMMM d, yyyy";
                SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
                dateText = sdf.format(parsedTimeStamp);
            }
        }
        return dateText;
    }

    /**
     * Same labeling as isDateChanged but for one message, with no same-day check, so the result is
     * never empty.
     */
    public static String getDate(WickrMessage msg) {
        Context context = WickrSession.getActiveSession().getContext();
        Date parsedTimeStamp = new Date(msg.getMsgTimestamp() * 1000L);
        String dateText="";
        boolean isDateToday;
        boolean isDateYesterday;

        Calendar msgDate = Calendar.getInstance();
        msgDate.setTime(parsedTimeStamp);

            Calendar today = Calendar.getInstance();
            int currentYear = today.get(Calendar.YEAR);
            int currentDay = today.get(Calendar.DAY_OF_YEAR);

        if (msgDate.get(Calendar.YEAR) == currentYear && msgDate.get(Calendar.DAY_OF_YEAR) == currentDay) {
            isDateToday = true;
        }
        else {
            isDateToday = false;
        }

        if (msgDate.get(Calendar.YEAR) == currentYear && msgDate.get(Calendar.DAY_OF_YEAR) == currentDay - 1) {
            isDateYesterday = true;
        }
        else {
            isDateYesterday = false;
        }
        if (isDateToday == true) {
            dateText = context.getResources().getString(R.string.Today);
        }
        else if (isDateYesterday == true) {
            dateText = context.getResources().getString(R.string.Yesterday);
        }
        else {
            String strDateFormat = "MMMM d, yyyy";
            SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
            dateText = sdf.format(parsedTimeStamp);
        }
        return dateText;
    }

   //Protected JNI Functions

    protected native WickrStatus activeSessionOpenDecodeCtx(boolean inbox, byte[] blob);
    protected native String activeSessionGetMsgText(byte[] enc_text, boolean inbox, WickrStatus status);
    protected native String activeSessionGetObscureMsgID(WickrStatus status);
    protected static native int activeSessionDecodeCtxGetNumAttach(String srvID, WickrStatus status);
    protected static native byte[] activeSessionDecodeCtxGetAttach(String srvID, int attachID, WickrStatus status);
    protected static native byte[] activeSessionDecodeCtxGetAudioBody(String srvID, WickrStatus status);
    protected static native WickrStatus activeSessionCloseDecodeCtx(String srvID);

}
