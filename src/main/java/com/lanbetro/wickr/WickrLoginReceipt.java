package com.lanbetro.wickr;

/**
 * Returned after a login. This information contains administrative
 * information about the user's account that the client uses to manage state.
 */

public class WickrLoginReceipt {
    /**
     * Server time at login, used to set the client epoch.
     */
    private long timeSeed;
    private boolean syncFlag, suspendFlag;
    private long privacyTimestamp;
    /**
     * Number of keys the server holds; zero means a new batch is needed.
     */
    private int numKeys;
    private String serverMessage = null;
    private WickrAPICode serverStatusCode;
    /**
     * May be null when the server sends no message IDs.
     */
    private String[] msgIDToDelete = null;
    private int maxscan;
    private WickrMigrationReceipt migReceipt;

    /**
     * Not set by the constructor, so it stays null unless assigned elsewhere in this class.
     */
    private byte[] userSigKeySec = null;
    private String migJsonSec = null;
    private int bVersion = 0;

    /** Constructor
     * @param srvTime TimeSeed. Timestamp used for keys 
     * @param sync new device sync flag
     * @param privUpdate date the user last changed their privacy policy
     * @param msg server message
     * @param status status of API call
     * @param iMaxscan
     * @param iBVersion local backup version from server
     */
    public WickrLoginReceipt(long srvTime,
                                boolean sync,
                                boolean suspend,
                                int numKeys,
                                long privUpdate,
                                String msg,
                                String[] msgToDel,
                                int iMaxscan,
                                int iBVersion,
                                WickrMigrationReceipt migRec,
                                WickrAPICode status)
    {
        this.timeSeed = srvTime;
        this.syncFlag = sync;
        this.suspendFlag = suspend;
        this.privacyTimestamp = privUpdate;
        this.serverMessage = msg;
        this.serverStatusCode = status;
        // Constructor parameters suspend, numKeys and msgToDel hold the suspension flag, the
        // server key count and the message IDs to delete.
        this.numKeys = numKeys;
        this.maxscan = iMaxscan;
        this.msgIDToDelete = msgToDel;
        this.bVersion = iBVersion;
        this.migReceipt = migRec;
    }

    /**
     * @return the server's current time which the client uses to set its
     * epoch and derive the server's true UTC time. */
    public long getServerTime() {
        return timeSeed;
    }

    /** @return a sync flag indicating that the user has a completely
     *          new device or client trying to sync */
    public boolean accountHasNewDevice() {
        return syncFlag;
    }

    /** @return suspend flag indicating the user has had their account suspended */
    public boolean accountHasBeenSuspended() {
        return suspendFlag;
    }

    /** @return The number of keys reported by the server. **/
    public int getNumKeys() {
        return numKeys;
    }

    /**
     * @return the date the user last changed their privacy policy
     */
    public long lastPrivacyUpdate() {
        return privacyTimestamp;
    }

    /**
     * @return the readable message from the server
     */
    public String getServerMessage() {
        return serverMessage;
    }

    public WickrAPICode getStatusCode() {
        return serverStatusCode;
    }

    public String[] getInvalidMsgID() {
        return msgIDToDelete;
    }

    /**
     * @return maxscan
     */
    public int getMaxScan() {
        return maxscan;
    }

    public byte[] getUserSigningKey(){
        return userSigKeySec;
    }

    public String getUserMigrationString(){
        return migJsonSec;
    }

    public int getBackupVersion(){
        return bVersion;
    }

    public WickrMigrationReceipt getMigrationReceipt() {
        return migReceipt;
    }

    public boolean needsMigration() {
        // Migration is needed exactly when the server supplied a migration receipt.
        return migReceipt != null ;
    }

    @Override
    public String toString() {
        return "Server Message: " + serverMessage + " " +
                "Timestamp: " + timeSeed + " " +
                "PrivacyTime: " + privacyTimestamp + " " +
                "Suspend Flag: " + suspendFlag + " "+
                "Sync Flag: " + syncFlag + " "+
                "New Fallback: " + getNumKeys();
    }
}
