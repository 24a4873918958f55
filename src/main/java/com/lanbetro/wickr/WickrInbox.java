/*
 * Represents a received message stored as a class 1 row of the Wickr_Message table and moves it
 * through download, unlock, opening, expiry and deletion. A row is either loaded by ID in the
 * cursor constructor or built from server metadata in the second constructor. processBlobDownload
 * then decodes the downloaded blob, unlocks it when needed and files it into a conversation, or
 * turns it into an outbox message when the local user sent it. The native activeSession methods
 * work on the decode context opened by activeSessionOpenDecodeCtx, so that call comes before any
 * key, unlock or user query. The destruct time decoded from destructSecure sets the state reported
 * by getInboxState, which gates unlocking, expiry and download, and save writes every persisted
 * field back to the row.
 */
package com.lanbetro.wickr;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

public class WickrInbox extends WickrMessage {

    /**
     * save writes these values to the unlockStateSynced column; the cursor constructor treats only
     * 1 as synced.
     */
    public static final int MESSAGE_UNLOCK_STATE_NOT_SYNCED = 0;
    public static final int MESSAGE_UNLOCK_STATE_SYNCED = 1;

    private String senderUserID;
    private String senderAppID;
    /**
     * Filled lazily from senderUserID by getSender, or by setSender from the decoded group users
     * while it is still null.
     */
    public WickrUser sender;
    private WickrApp senderApp;
    /**
     * These blobs are persisted as they are to the ch, ttl, ul and bEnc columns and read back by
     * the cursor constructor in that order.
     */
    private byte[] checkValSecure = null;
    private byte[] destructSecure = null;
    /**
     * Zero means not yet decoded: getDestructTime decodes it on first use while destructSecure is
     * set, and unlock and syncTime overwrite it.
     */
    private long destructTime = 0;

    /**
     * Read by validateSender, where a forced validation clears the cache only when this is false.
     */
    private boolean unlockRequired = false;
    private byte[] ulKeySecure;
    private byte[] cachedKeySecure;
    /**
     * Filled by unlock from the decode context; processBlobDownload uses it to create the
     * conversation or replace its user list.
     */
    private WickrUser[] groupUsers;

    /**
     * Set once from server metadata and only reported through shouldReplaceKey and toString.
     */
    private boolean shouldReplaceKey;

    private boolean keyUpdateInProgress = false;
    private double downloadProgress;

    private boolean unlockStateSynced = false;

    private int verifyStatus;

    private WickrInboxState state;
    /**
     * syncTime notifies this listener after it saves a shortened destruct time.
     */
    public interface OnSyncTimeCompletedListener
    {
        public void syncTime();
    }
    private OnSyncTimeCompletedListener onSyncTimeCompletedListener;

    /**
     * Loads the row whose _id equals ID, and the column indexes read below follow the PARAMETER
     * order, so the two must change together. A non-null newConvo with a valid id takes priority
     * over the stored convo column. If no row matches, only the unlock status is set and id keeps
     * its default.
     */
    public WickrInbox(int ID, WickrConvo newConvo)
    {
        WickrQueryBuilder qBuilder = new WickrQueryBuilder();
        qBuilder.PARAMETER = new String[]{"msgID", "timestamp", "type", "convo", "verifiedSender", "appSender", "userSender", "senderAppID", "senderUserID", "bodyText", "ch", "ttl", "ul", "bEnc", "msgIDs", "unlockStateSynced"};
        qBuilder.WHERE_CLAUSE = new String[]{"_id", " =?"};
        Cursor result = WickrDBAdapter.readablDatabase.rawQuery(qBuilder.getSelectWickrMessage(), new String[]{String.valueOf(ID)});
        while (result.moveToNext())
        {
            srvMsgID = result.getString(0);
            msgTimestamp = result.getLong(1);
            msgType = result.getString(2);

            if (newConvo != null && newConvo.id != -1)
            {
                convo = newConvo;
            }
            else
            {
                if (result.getInt(3) != -1)
                    convo = WickrConvo.getConvoWithID(result.getInt(3));

                // A looked-up conversation whose id is -1 is treated as absent.
                if (convo.id == -1)
                    convo = null;
            }

            verifyStatus = result.getInt(4);

            senderAppID = result.getString(7);
            senderUserID = result.getString(8);

            // The sender user is resolved only when its stored reference column is non-zero, and
            // the app only when its column is non-zero and the user is known.
            if (result.getInt(6) != 0)
                sender = WickrUser.getUserWithID(senderUserID);

            if (result.getInt(5) != 0 && sender != null)
                senderApp = sender.getAppWithID(senderAppID);

            cachedTextEnc = result.getBlob(9);

            checkValSecure = result.getBlob(10);
            destructSecure = result.getBlob(11);
            ulKeySecure = result.getBlob(12);
            cachedKeySecure = result.getBlob(13);

            msgIDSecure = result.getString(14);

            // Only MESSAGE_UNLOCK_STATE_SYNCED counts as synced; any other stored number reads as
            // not synced.
            unlockStateSynced = (result.getInt(15) == 1);
            id = ID;

        }

        unlockStatus = new WickrStatus(1);
        result.close();
    }

    /**
     * Builds an unsaved inbox from server metadata before its blob arrives; id is never assigned
     * here, and save inserts a new row only while id is -1. A known sender that was hidden is made
     * visible again.
     */
    public WickrInbox(String ID, String msgIDs, String newConvoID, String type, long timestamp, String aSenderAppID, String aSenderUserID, byte[] destimsec, byte[] ullistkey, boolean newShouldRep, int verifiedStatus)
    {
        srvMsgID = ID;
        msgIDSecure = msgIDs;
        vGroupID = newConvoID;
        msgType = type;
        msgTimestamp = timestamp;
        senderAppID = aSenderAppID;
        senderUserID = aSenderUserID;
        destructSecure = destimsec;
        ulKeySecure = ullistkey;
        shouldReplaceKey = newShouldRep;
        verifyStatus = verifiedStatus;

        sender = WickrUser.getUserWithID(senderUserID);

        if (sender != null) {
            if (sender.isHidden())
                sender.setIsHidden(false);

            senderApp = sender.getAppWithID(senderAppID);
        }
        unlockStatus = new WickrStatus(1);
    }

    public WickrStatus processBlobDownload(byte[] msgBlob)
    {
        return processBlobDownload(msgBlob, false);
    }

    /**
     * Stores the blob, opens a decode context and reads its metadata, then decides whether an
     * unlock is needed. It is needed when the local user is the sender, when no conversation
     * exists for vGroupID, when that conversation needs more info, or when the destruct time is
     * below -3. An unlock error returns at once with nothing saved; every other successful path
     * clears the cache and returns the last status.
     */
    public WickrStatus processBlobDownload(byte[] msgBlob, boolean automated)
    {
        this.msgBlob = msgBlob;

        WickrStatus stat = activeSessionOpenDecodeCtx(true, msgBlob);

        if (!stat.isError())
        {
            stat = activeSessionGetMeta();

            if (!stat.isError()) {
                boolean needsUnlock = false;

                // A message sent by our own user is a synced outbox message
                boolean fromSelf = senderUserID.equalsIgnoreCase(WickrUser.getSelfUser().getUserIDHash());
                if (fromSelf)
                    needsUnlock = true;

                WickrOutbox newTempOut = null;

                WickrConvo newConvo = WickrConvo.getConvoWithvGroupID(vGroupID);
                boolean updateConvoUsers = true;

                if (newConvo != null)
                {
                    updateConvoUsers = newConvo.needsMoreInfo();
                    if (updateConvoUsers)
                        needsUnlock = true;
                }
                else
                    needsUnlock = true;


                boolean isDestTime = false;

                // This is the same below -3 test that isSync uses, so sync messages and self-sent
                // messages are unlocked during download with isDownload true.
                if (getDestructTime() < -3 || fromSelf)
                {
                    needsUnlock = true;
                    isDestTime = true;
                }

                if (needsUnlock)
                {
                    stat = unlock(isDestTime, automated);

                    if (stat.isError()) {
                        return stat;
                    }
                    else
                    {
                        // updateConvoUsers is true whenever the conversation was missing, so
                        // newConvo is non-null past this block; with no unlock, newConvo was
                        // already non-null.
                        if (updateConvoUsers)
                        {
                            if (newConvo == null)
                                newConvo = new WickrConvo(this, groupUsers);
                            else
                                newConvo.setAllUsers(groupUsers);
                        }

                        // If the native conversion returns null, the inbox path below is taken
                        // instead of the outbox one.
                        if (fromSelf)
                            newTempOut = activeSessionDecodeConvertOutbox(srvMsgID, getMsgTimestamp(), getMessageTypeString(), stat);
                    }
                }

                // The converted outbox replaces this inbox: it joins the conversation, is saved
                // under the same server message ID, and the inbox row is deleted.
                if (fromSelf && newTempOut != null)
                {
                    newConvo.addMessage(newTempOut);
                    newTempOut.changeMade();
                    newTempOut.setSrvMsgID(srvMsgID);

                    newTempOut.writeToFile();
                    newTempOut.save();

                    this.delete();
                }
                else
                {
                    // Messages from others, and self-sent ones whose conversion returned null, are
                    // filed as this inbox and written to file and database.
                    newConvo.addMessage(this);

                    changeMade();
                    writeToFile();
                    save();
                }
                clearCache();

            }
        }

        return stat;
    }

    @Override
    public WickrStatus unlock()
    {
        if (getInboxState() == WickrInboxState.WICKR_INBOX_UNOPENED)
            return unlock(true, false);
        else
            return unlock(false, false);
    }

    public WickrStatus unlock(boolean isDownload)
    {
        return unlock(isDownload, false);
    }

    /**
     * Opens a decode context on the stored blob, finds the key ID, unlocks the message and saves
     * the group users. A key ID of 0 or -2 ends with status -19, and a positive key ID with no
     * stored key pair ends with status -16. The key pair is looked up only when cachedKeySecure is
     * null. Every path that gets past the unlock and user decode without error ends with
     * changeMade and save.
     */
    public WickrStatus unlock(boolean isDownload, boolean automated)
    {
        WickrStatus stat = activeSessionOpenDecodeCtx(true, getMsgBlob());

        if (!stat.isError())
        {
            long keyID = activeSessionDecodeCtxGetKeyID(srvMsgID, stat);
            if (!stat.isError()) {
                if (keyID == 0 || keyID == -2)
                    return new WickrStatus(-19);

                WickrKeyPair matchingKey = null;

                if (keyID > 0 && cachedKeySecure == null)
                {
                    matchingKey = WickrKeyPair.getKeyPairWithID(keyID);

                    if ((matchingKey == null))
                        return new WickrStatus(-16);

                    stat = activeSessionSetDecodeCtxKey(srvMsgID, matchingKey);
                    if (stat.isError())
                        return stat;
                }

                stat = activeSessionDecodeCtxUnlock(srvMsgID);

                if (!stat.isError())
                {
                    groupUsers = activeSessionDecodeGetUsers(srvMsgID, stat);

                    if (!stat.isError())
                    {
                        // Each decoded user is saved, and the first one whose hash matches
                        // senderUserID becomes the sender if none was known.
                        for (int i = 0; i < groupUsers.length; i++)
                        {
                            groupUsers[i].save();

                            if (groupUsers[i].getUserIDHash().equalsIgnoreCase(senderUserID))
                            {
                                setSender(groupUsers[i]);
                            }

                        }

                        if (isDownload) {

                            stat = activeSessionGetUnlockMeta(WickrSession.getActiveSession().getLocalAppTime());

                            destructTime = activeSessionDecodeDestructTime(stat);

                            if (stat.isError())
                                return stat;

                            // An integrity failure is saved as a WickrError and the error list
                            // refreshed, but the unlock still goes on.
                            WickrStatus integrityStat = activeSessionDecodeCheckIntegrity(srvMsgID);
                            if (integrityStat.isError())
                            {
                                WickrError integrityError = new WickrError(integrityStat, "Automatic message integrity check failed. If the problem persists, please contact support", this);
                                integrityError.save();
                                refreshErrors();
                            }

                            if (keyID > 0) {

                                // The positive key ID is handed to the session, and a matched key
                                // pair has its expiry set to the local app time plus 691200, the
                                // product written out beside it.
                                WickrSession.getActiveSession().setHighECID(keyID);

                                if (matchingKey != null) // Renew the expire on matching key
                                    matchingKey.setExpireTime(WickrSession.getActiveSession().getLocalAppTime() + (8 * 24 * 60 * 60)); // Set sent keys to expire in 8 days
                            }

                            // The unread count drops here as the message is opened; delete makes
                            // the same decrement only for messages that are still unopened.
                            if (convo != null)
                                convo.decrementUnreadMessages();

                            isUnlocked = true;

                            WickrSession.getActiveSession().getStateSyncMan().syncOpenState(this);
                        }

                        changeMade();
                        save();
                    }
                }

            }
        }
        return stat;

    }



    public void setUnlockRequired(boolean newState)
    {
        unlockRequired = newState;
    }

    public boolean isUnlockRequired()
    {
        return unlockRequired;
    }

    public void setKeyUpdateInProgress(boolean newState)
    {
        keyUpdateInProgress = newState;
    }

    public boolean isKeyUpdateInProgress()
    {
        return keyUpdateInProgress;
    }

    /**
     * Returns -2 when destructSecure is null or the decode reports an error, and otherwise the
     * cached value, decoding it first while it is still 0. Example: destructSecure is set and
     * destructTime is 0, the native decode yields 1500, which is cached and returned, and later
     * calls skip the decode.
     */
    public long getDestructTime()
    {
        if (destructSecure != null)
        {
            WickrStatus stat = new WickrStatus(1);
            if (destructTime == 0)
                destructTime = activeSessionDecodeDestructTime(stat);

            if (stat.isError())
                return -2;
        }
        else
            return -2;

        return destructTime;
    }

    /**
     * Returns true for a destruct time below -3, the same test processBlobDownload uses to force
     * an unlock.
     */
    public boolean isSync()
    {
        if (getDestructTime() < -3)
            return true;
        else
            return false;
    }

    /**
     * Wipes the plain and encrypted text and the blob, then asks the native side to set the
     * destruct time to -3, the value that hasExpired and getInboxState read as expired. If that
     * update fails the row is deleted, and save runs in either case.
     */
    private void expireMessage()
    {
        cachedText = "";
        cachedTextEnc = null;
        clearCache();
        destroyMsgBlob();

        WickrStatus wickrStat = activeSessionUpdateDestructTime(-3);
        changeMade();

        if (wickrStat.isError())
        {
            this.delete();
        }

        this.save();
    }

    /**
     * The new time always goes to the native context, but the local value only moves when newTime
     * is not later than it. With destructTime 500, a newTime of 300 is stored, saved and reported
     * to the listener, while 700 leaves the local value alone.
     */
    public void syncTime(long newTime)
    {
        WickrStatus syncStat = activeSessionUpdateDestructTime(newTime);
        if (!syncStat.isError())
        {
            if (newTime <= destructTime)
            {
                destructTime = newTime;

                changeMade();
                save();
                if (onSyncTimeCompletedListener != null)
                {
                    onSyncTimeCompletedListener.syncTime();
                }
            }
        }
    }

    private boolean hasExpired()
    {
        if (getDestructTime() == -3)
            return true;
        else
            return false;
    }

    /**
     * An opened message expires here only once getTimeRemaining reaches 0, while a message already
     * in the expired state just gets the optional delete. Returns true exactly when the message is
     * expired after the call.
     */
    public boolean expireIfNecessary(boolean shouldDelete)
    {
        WickrInboxState currState = getInboxState();

        if (currState == WickrInboxState.WICKR_INBOX_OPENED)
        {
            if (getTimeRemaining() <= 0)
            {
                expireMessage();

                if (shouldDelete)
                    delete();

                return true;
            }
        }
        else if (currState == WickrInboxState.WICKR_INBOX_EXPIRED)
        {
            if (shouldDelete)
                delete();

            return true;
        }

        return false;
    }

    public long getTimeRemaining()
    {
        // Example: destructTime 1000 at local app time 900 gives 100, and at 1100 the negative
        // result is clamped to 0.
        long remTime = destructTime - WickrSession.getActiveSession().getLocalAppTime();

        if (remTime < 0)
            remTime = 0;

        return remTime;
    }

    public String getLongDeleteTime()
    {
        return WickrUtil.formatTimestamp(getDestructTime(), true);
    }

    /**
     * The checks run in order, so deletion outranks expiry. A value of -3 means expired, and any
     * other value from -3 up, except -1, means opened. Only -1 or a value below -3 reaches the
     * blob check that separates unopened from needs-download.
     */
    public WickrInboxState getInboxState()
    {
        WickrInboxState retVal;

        if (isDeleted)
            retVal = WickrInboxState.WICKR_INBOX_DELETED;
        else if (getDestructTime() == -3)
            retVal = WickrInboxState.WICKR_INBOX_EXPIRED;
        else if ((getDestructTime() != -1) && (getDestructTime() >= -3))
            retVal = WickrInboxState.WICKR_INBOX_OPENED;
        else if (hasMsgBlob())
            retVal = WickrInboxState.WICKR_INBOX_UNOPENED;
        else
            retVal = WickrInboxState.WICKR_INBOX_NEEDS_DOWNLOAD;

        return retVal;
    }

    /**
     * Only a message that still needs downloading asks the native layer for a download string. A
     * null result or an error status deletes the message, and the value is returned either way.
     */
    public String getSecureDownloadString()
    {
        String retVal = null;

        if (getInboxState() == WickrInboxState.WICKR_INBOX_NEEDS_DOWNLOAD)
        {
            WickrStatus downStat = new WickrStatus(0);

            retVal = activeSessionDownloadMsgString(srvMsgID, downStat);

            if (retVal == null || downStat.isError()) {
                this.delete();
            }
        }

        return retVal;
    }

    public WickrUser getSender()
    {
        if (sender == null)
            sender = WickrUser.getUserWithID(senderUserID);

        return sender;
    }

    /**
     * The app is resolved once from the sender and then saved, so it reaches the appSender column.
     */
    public WickrApp getSenderApp()
    {
        if (getSender() != null && senderApp == null) {
            senderApp = sender.getAppWithID(senderAppID);
            save();
        }
        return senderApp;
    }

    /**
     * Keeps the first sender found and ignores later calls.
     */
    private void setSender(WickrUser newUser)
    {
        if (sender == null) {
            sender = newUser;
            senderApp = sender.getAppWithID(senderAppID);
            changeMade();
            save();
        }
    }

    /**
     * Once the message is unlocked, verifies the sender's app through the native layer, and a
     * failed check sets status 5. Status 2 becomes 4 when forceValidate is set; otherwise the
     * sender and this inbox are queued with the key update manager and false is returned. A locked
     * message is unlocked first: on success the method runs again through the unlocked branch, and
     * on failure it sets status 5.
     */
    public boolean validateSender(boolean forceValidate)
    {
        boolean retVal = true;
        if (isUnlocked)
        {
            WickrStatus stat = activeSessionDecodeVerifySender(getSenderApp());
            if (stat.isError())
            {
                changeMade();
                verifyStatus = 5;
            }
            save();

            if (verifyStatus == 2)
            {
                if (forceValidate)
                {
                    changeMade();
                    verifyStatus = 4;
                    save();
                }
                else
                {
                    WickrSession.getActiveSession().getKeyUpdateMan().addUserWithInbox(getSender(), this);
                    retVal = false;
                }
            }
            else
            {
                if (forceValidate && !unlockRequired)
                    clearCache();
            }
        }
        else
        {
            // Unlock
            setUnlockStatus(unlock());

            if (isUnlocked)
                retVal = validateSender(forceValidate);
            else
            {
                changeMade();
                verifyStatus = 5;
            }
        }

        return retVal;
    }

    @Override
    public String getTimestampText()
    {
        // getSender may load the user from the database; the user's primary name is prefixed to
        // the base timestamp text.
        return getSender().getPrimaryName() + " - " + super.getTimestampText();
    }

    public int getVerifiedSenderStatus()
    {
        return verifyStatus;
    }

    public double getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(double downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public boolean shouldReplaceKey() {
        return shouldReplaceKey;
    }

    /**
     * Builds the open acknowledgement from the current destruct time, and returns null whenever
     * the native status reports an error.
     */
    public String getMsgOpenAckString()
    {
        WickrStatus cleanStatus = new WickrStatus(0);

        String retVal = activeSessionAckMsgOpenString(srvMsgID, getDestructTime(), cleanStatus);

        if (cleanStatus.isError())
            retVal = null;

        return retVal;
    }

    public static WickrAPICode checkForDownloadError(byte[] msgTime)
    {
        return wickrMsgDownloadErrorCheck(msgTime);
    }

    /**
     * Matches on msgID across all Wickr_Message rows with no class filter, so a row stored under
     * another class also counts as a duplicate.
     */
    public static boolean messageIsDuplicate(WickrInbox newMsg)
    {
        WickrQueryBuilder qBuilder = new WickrQueryBuilder();
        qBuilder.PARAMETER = new String[]{"_id"};
        qBuilder.WHERE_CLAUSE = new String[]{"msgID", " =?"};
        Cursor msgResult = WickrDBAdapter.readablDatabase.rawQuery(qBuilder.getSelectWickrMessage(), new String[]{String.valueOf(newMsg.srvMsgID)});

        boolean retVal = msgResult.getCount() > 0;

        msgResult.close();

        return retVal;
    }

    /**
     * Loads inbox rows that have no conversation, expires and deletes any that need it, and
     * returns only those still needing download, each loaded without a conversation.
     */
    public static WickrInbox[] getUndownloadedMessages()
    {
        WickrQueryBuilder qBuilder = new WickrQueryBuilder();
        qBuilder.PARAMETER = new String[]{"_id"};
        qBuilder.WHERE_CLAUSE = new String[]{"convo", " IS NULL AND ", "class", "=1"};
        Cursor results = WickrDBAdapter.readablDatabase.rawQuery(qBuilder.getSelectWickrMessage(), null);

        ArrayList<WickrInbox> resultsArrayList = new ArrayList<WickrInbox>();

        if (results.getCount() > 0)
        {
            while (results.moveToNext())
            {
                WickrInbox tempInbox = new WickrInbox(results.getInt(0), null);
                tempInbox.expireIfNecessary(true);

                if (tempInbox.getInboxState() == WickrInboxState.WICKR_INBOX_NEEDS_DOWNLOAD)
                {
                    resultsArrayList.add(tempInbox);
                }
            }
        }

        WickrInbox[] resultsArray = new WickrInbox[resultsArrayList.size()];
        resultsArray = resultsArrayList.toArray(resultsArray);

        results.close();
        return resultsArray;
    }

    /**
     * Returns the server IDs of inbox rows that belong to a conversation and whose verifiedSender
     * value is 1; no state check is made.
     */
    public static String[] getUnopenedMessageIDs()
    {
        WickrQueryBuilder qBuilder = new WickrQueryBuilder();
        qBuilder.PARAMETER = new String[]{"msgID"};
        qBuilder.WHERE_CLAUSE = new String[]{"(", "convo", " NOT NULL AND ", "class", "=1", ")", " AND ", "verifiedSender", "=1"};
        Cursor results = WickrDBAdapter.readablDatabase.rawQuery(qBuilder.getSelectWickrMessage(), null);

        ArrayList<String> resultsArrayList = new ArrayList<String>();

        if (results.getCount() > 0)
        {
            while (results.moveToNext())
            {
                resultsArrayList.add(results.getString(0));
            }
        }

        results.close();

        return resultsArrayList.toArray(new String[resultsArrayList.size()]);
    }

    public boolean isUnlockStateSynced() {
        return unlockStateSynced;
    }

    /**
     * Saves at once so the flag survives a reload through the cursor constructor.
     */
    public void setUnlockStateSynced(boolean unlockStateSynced) {
        this.unlockStateSynced = unlockStateSynced;
        changeMade();
        save();
    }

    @Override
    public boolean save()
    {
        boolean retVal = false;
        if (super.save()) {

            ContentValues cv = new ContentValues();

            cv.put("msgID", srvMsgID);
            cv.put("class", 1);
            cv.put("timestamp", msgTimestamp);
            cv.put("type", msgType);

            if (convo != null && convo.id != -1)
                cv.put("convo", convo.getID());

            cv.put("verifiedSender", verifyStatus);

            if (senderApp != null)
                cv.put("appSender", senderApp.getID());

            if (sender != null)
                cv.put("userSender", sender.getID());

            cv.put("msgIDs", msgIDSecure);
            cv.put("senderAppID", senderAppID);
            cv.put("senderUserID", senderUserID);
            cv.put("bodyText", cachedTextEnc);
            cv.put("ch", checkValSecure);
            cv.put("ttl", destructSecure);
            cv.put("ul", ulKeySecure);
            cv.put("bEnc", cachedKeySecure);
            cv.put("unlockStateSynced", unlockStateSynced ? MESSAGE_UNLOCK_STATE_SYNCED : MESSAGE_UNLOCK_STATE_NOT_SYNCED);

            if (id != -1)
                WickrDBAdapter.writableDatabase.update("Wickr_Message", cv, "_id=?", new String[]{String.valueOf(id)});
            else {
                id = (int) WickrDBAdapter.writableDatabase.replace("Wickr_Message", null, cv);
                retVal = true;
            }
        }

        return retVal;
    }

    /**
     * Delete this item from the DB
     */
    @Override
    public void delete()
    {
        // The state is read before the base deletion runs, so a message that is still unopened
        // lowers the conversation's unread count, as unlock does on opening.
        if (getInboxState() == WickrInboxState.WICKR_INBOX_UNOPENED)
        {
            if (convo != null)
                convo.decrementUnreadMessages();
        }

        super.delete();
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("MessageID: ");
        builder.append(srvMsgID);
        builder.append(" Timestamp: ");
        builder.append(msgTimestamp);
        builder.append(" Type: ");
        builder.append(msgType);
        builder.append(" Sender User: ");
        builder.append(senderUserID);
        builder.append(" Sender App ");
        builder.append(senderAppID);
        builder.append(" Destruct time: ");
        builder.append(getDestructTime());
        // ulKeySecure is a byte array, so the array's default string is appended, not its
        // contents.
        builder.append(" ULKeySecure: ");
        builder.append(ulKeySecure);
        builder.append(" KeyReplace: ");
        builder.append(shouldReplaceKey);
        return builder.toString();
    }

    public void setOnSyncTimeCompletedListener(OnSyncTimeCompletedListener listener)
    {
        onSyncTimeCompletedListener = listener;
    }

    /**
     * Native methods that work on the decode context this inbox opened; callers check the
     * WickrStatus they pass in after each call.
     */
    private native WickrStatus activeSessionDecodeCtxUnlock(String msg_id);
    private native long activeSessionDecodeCtxGetKeyID(String msg_id, WickrStatus wickrStat);
    private native WickrStatus activeSessionSetDecodeCtxKey(String msg_id, WickrKeyPair keys);
    private native WickrStatus activeSessionGetMeta();
    private native WickrStatus activeSessionGetUnlockMeta(long localTime);
    private native long activeSessionDecodeDestructTime(WickrStatus wickrStat);
    private native WickrUser[] activeSessionDecodeGetUsers(String msg_id, WickrStatus wickrStat);
    private native WickrOutbox activeSessionDecodeConvertOutbox(String msgID, long timestamp, String type, WickrStatus wickrStat);
    private native WickrStatus activeSessionDecodeVerifySender(WickrApp sender);
    private native WickrStatus activeSessionUpdateDestructTime(long newTime);
    private native String activeSessionDownloadMsgString(String msg_id, WickrStatus wickrStat);
    private static native String activeSessionAckMsgOpenString(String msg_id, long decrTime, WickrStatus wickrStat);
    private native WickrStatus activeSessionDecodeCheckIntegrity(String msg_id);

    private static native WickrAPICode wickrMsgDownloadErrorCheck(byte[] msgBlob);
}
