/*
 * Manages one SQLCipher-encrypted SQLite database for the app. initializeDB opens it with a
 * passphrase through a single shared helper and publishes writable and readable handles in static
 * fields for other code to read. If that open fails, the file is copied into an encrypted file
 * with sqlcipher_export, the copy replaces the original, and the helper reopens it. onCreate
 * builds all ten tables from the column-name constants, and onUpgrade runs a fixed chain of
 * per-version steps from the stored version up to 10. deleteDb closes everything and removes the
 * file, so the next initializeDB creates a fresh database.
 */
package com.lanbetro.wickr;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Extends SQLCipher's SQLiteOpenHelper, so the helper uses the file's stored user version to
 * decide between onCreate (new file) and onUpgrade (older version) when a handle is first
 * requested. The constructor is private, so the only instance is the one initializeDB stores in
 * sharedAdapter.
 */
public class WickrDBAdapter  extends SQLiteOpenHelper {
    /**
     * File name inside the app's database directory. initializeDB, doesDBExist, deleteDb and the
     * encryption path all find the file through this name.
     */
    private static final String DATABASE_NAME = "wickr_db";
    /**
     * Must equal the last version the onUpgrade chain reaches. Moving to 11 needs an update10to11
     * step appended to every branch there; otherwise older files would be marked 11 without the
     * new columns.
     */
    private static final int DATABASE_VERSION = 10;
    /**
     * Null until initializeDB succeeds, and null again after a failed initializeDB or after
     * deleteDb. While it is non-null, initializeDB returns true without opening anything.
     */
    private static WickrDBAdapter sharedAdapter = null;

    /**
     * Public handles used by the rest of the app. Both stay null until the first successful
     * initializeDB, and both come from the same helper and passphrase.
     */
    public static SQLiteDatabase writableDatabase = null;
    public static SQLiteDatabase readablDatabase = null;

    /**
     * loadLibs runs on every call, before the null check, so the native libraries are loaded
     * before any open. Example: a first call with the right passphrase on an encrypted file sets
     * both handles and returns true. A second call then returns true at once, whatever passphrase
     * it passes, because sharedAdapter is already set.
     */
    public static boolean initializeDB (Context ctx, String password) {
        SQLiteDatabase.loadLibs(ctx);
        boolean success = true;
        if (sharedAdapter == null) {
            sharedAdapter = new WickrDBAdapter(ctx);
            //open the databases
            try {
                // The writable handle is requested first so the helper creates or upgrades the
                // schema before the readable one is taken. If the passphrase does not open the
                // file, this throws and control moves to the catch below.
                writableDatabase = sharedAdapter.getWritableDatabase(password);
                readablDatabase = sharedAdapter.getReadableDatabase(password);
            }
            catch (Throwable t) {
                success = WickrDBAdapter.encryptDatabaseIfNeeded(ctx, WickrDBAdapter.DATABASE_NAME, password);
                if (success) {
                    // The helper still holds the plaintext handle, so close it and open the
                    // converted file with the passphrase.
                    try {
                        sharedAdapter.close();
                        writableDatabase = sharedAdapter.getWritableDatabase(password);
                        readablDatabase = sharedAdapter.getReadableDatabase(password);
                    }
                    catch (Throwable t2) {
                        // A failure while reopening the converted file makes the whole
                        // initialization fail, even though the conversion itself reported success.
                        success = false;
                    }
                }
                // This reset runs after a failed conversion or a failed reopen. sharedAdapter is
                // therefore never left set while the handles are null, and the next initializeDB
                // call starts over from the beginning.
                if (!success) {
                    sharedAdapter = null;
                    writableDatabase = null;
                    readablDatabase = null;
                }
            }
        }
        return success;
    }


    /**
     * Account table and column names. Only the table name is public; the column constants are
     * package-private, so only this package can build queries from them. The columns
     * nextLoginTime, failedLoginCount and lastLogoutTime have no constants and appear only as
     * literals in onCreate.
     */
    public static final String TABLE_Wickr_Account = "Wickr_Account";
    static final String Wickr_Account_KEY_id = "_id";
    static final String Wickr_Account_KEY_userName = "userName";
    static final String Wickr_Account_KEY_appID = "appID";
    static final String Wickr_Account_KEY_afEnable = "afEnable";
    static final String Wickr_Account_KEY_afSpeed = "afSpeed";
    static final String Wickr_Account_KEY_needsBackup = "needsBackup";
    static final String Wickr_Account_KEY_isNewUser = "isNewUser";
    static final String Wickr_Account_KEY_connectPopup = "connectPopup";
    static final String Wickr_Account_KEY_wasSynced = "wasSynced";
    static final String Wickr_Account_KEY_devTest = "devTest";
    static final String Wickr_Account_KEY_wsSeed = "wsSeed";
    static final String Wickr_Account_KEY_defaultTTL = "defaultTTL";
    static final String Wickr_Account_KEY_privateKey = "privateKey";
    static final String Wickr_Account_KEY_eprivateKey = "ePrivateKey";
    static final String Wickr_Account_KEY_sessionTimeout = "sessionTimeout";
    static final String Wickr_Account_KEY_vibrateEnabled = "vibrateEnabled";
    static final String Wickr_Account_KEY_highE = "highE";
    static final String Wickr_Account_KEY_lastAPID = "lastAPID";
    static final String Wickr_Account_KEY_privacyMan = "privacyMan";
    static final String Wickr_Account_KEY_gcmID = "gcmID";
    static final String Wickr_Account_LastScanTime = "lastScanTime";
    static final String Wickr_Account_IsFriendFinderEnabled = "isFriendFinderEnabled";
    static final String Wickr_Account_SortMode = "sortMode";
    static final String Wickr_Account_MigrationDoneV3 = "migrationDoneV3";
    static final String Wickr_Account_KEY_eprivateKeyMig = "ePrivateKeyMig";
    static final String Wickr_Account_KEY_userSigningKey = "userSigningKey";
    /**
     * The stored column name is bVersion, not the constant's name, so raw SQL must use that
     * literal or this constant.
     */
    static final String Wickr_Account_KEY_backupVersion = "bVersion";
    static final String Wickr_Account_KEY_localServerDifference = "localServerDifference";
    static final String Wickr_Account_KEY_systemLocalDifference = "systemLocalDifference";

    /**
     * Convo table. vGroupID is declared UNIQUE, so a second row with the same vGroupID violates
     * the constraint. lastUser and account hold _id values from the user and account tables.
     */
    static final String TABLE_Wickr_Convo = "Wickr_Convo";
    static final String Wickr_Convo_KEY_id ="_id";
    static final String Wickr_Convo_KEY_lastUser = "lastUser";
    static final String Wickr_Convo_KEY_lastTimestamp = "lastTimestamp";
    static final String Wickr_Convo_KEY_unreadMessages = "unreadMessages";
    static final String Wickr_Convo_KEY_account = "account";
    static final String Wickr_Convo_KEY_vGroupID = "vGroupID";
    static final String Wickr_Convo_KEY_needsInfo = "needsInfo";
    static final String Wickr_Convo_KEY_vGroupTagSec = "vGroupTagSec";
    static final String Wickr_Convo_KEY_isSticky = "isSticky";
    static final String Wickr_Convo_KEY_isHidden = "isHidden";
    static final String Wickr_Convo_KEY_shouldDisplayInConvoList = "shouldDisplayInConvoList";
    static final String Wickr_Convo_KEY_ttl = "ttl";
    static final String Wickr_Convo_KEY_isStarred = "isStarred";


    /**
     * Message table. convo, appSender and userSender hold _id values from the convo, app and user
     * tables.
     */
    static final String TABLE_Wickr_Message = "Wickr_Message";
    static final String Wickr_Message_KEY_id = "_id";
    static final String Wickr_Message_KEY_msgID = "msgID";
    static final String Wickr_Message_KEY_msgIDS = "msgIDs";
    static final String Wickr_Message_KEY_class = "class";
    static final String Wickr_Message_KEY_timestamp = "timestamp";
    static final String Wickr_Message_KEY_type = "type";
    static final String Wickr_Message_KEY_convo = "convo";
    static final String Wickr_Message_KEY_verifiedSender = "verifiedSender";
    static final String Wickr_Message_KEY_cleanup = "cleanup";
    static final String Wickr_Message_KEY_appSender = "appSender";
    static final String Wickr_Message_KEY_userSender = "userSender";
    static final String Wickr_Message_KEY_senderAppID = "senderAppID";
    static final String Wickr_Message_KEY_senderUserID = "senderUserID";
    static final String Wickr_Message_KEY_bodyText = "bodyText";
    static final String Wickr_Message_KEY_ch = "ch";
    static final String Wickr_Message_KEY_ttl = "ttl";
    static final String Wickr_Message_KEY_ul = "ul";
    static final String Wickr_Message_KEY_bEnc = "bEnc";
    static final String Wickr_Message_KEY_tMsgID = "tMsgID";
    static final String Wickr_Message_KEY_ottl = "ottl";
    static final String Wickr_Message_KEY_unlockStateSynced = "unlockStateSynced";

    /**
     * App table. Its user column holds a user's userIDHash rather than _id, which is why onCreate
     * declares it TEXT.
     */
    static final String TABLE_Wickr_App = "Wickr_App";
    static final String Wickr_App_KEY_id = "_id";
    /**
     * onCreate spells this column appIDHAsh. SQLite compares column names without regard to case,
     * so both spellings name the same column.
     */
    static final String Wickr_App_KEY_appIDHash ="appIDHash";
    static final String Wickr_App_KEY_appIDSec = "appIDSec";
    static final String Wickr_App_KEY_pubKey = "pubKey";
    static final String Wickr_App_KEY_user = "user";
    static final String Wickr_App_KEY_pubKey2 = "pubKey2";
    static final String Wickr_App_KEY_ecSigningKeySig = "ecSigningKeySig";
    static final String Wickr_App_KEY_pubid = "pubid";
    static final String Wickr_App_KEY_pubet = "pubet";
    static final String Wickr_App_KEY_pube = "pube";
    static final String Wickr_App_KEY_Verified = "verified";


    /**
     * User table. userIDHash is declared UNIQUE, which lets the App, Error and Partner_User tables
     * reference a user by that hash instead of by _id.
     */
    static final String TABLE_Wickr_User = "Wickr_User";
    static final String Wickr_User_KEY_id ="_id";
    static final String Wickr_User_KEY_userIDHash ="userIDHash";
    /**
     * onCreate creates this column as userIDSec. SQLite column names are case-insensitive, so this
     * constant still matches it.
     */
    static final String Wickr_User_KEY_userIDSec ="UserIDSec";
    static final String Wickr_User_KEY_userAliasHash ="userAliasHash";
    static final String Wickr_User_KEY_userAlias ="userAlias";
    static final String Wickr_User_KEY_privacyMan = "privacyMan";
    static final String Wickr_User_KEY_account = "account";
    static final String Wickr_User_KEY_userNameSec = "userNameSec";
    static final String Wickr_User_KEY_userImageSec = "userImageSec";
    static final String Wickr_User_KEY_isNew = "isNew";
    static final String Wickr_User_KEY_isStarred = "isStarred";
    static final String Wickr_User_KEY_timeFound = "timeFound";
    static final String Wickr_User_KEY_isHidden = "isHidden";
    static final String Wickr_User_KEY_advancedIdentityVerification = "advancedIdentityVerification";
    static final String Wickr_User_KEY_Verified = "Verified";
    static final String Wickr_User_KEY_useSecureMedia = "useSecureMedia";
    /**
     * The prefix differs in case from its neighbours. update6to7 adds this column and update7to8
     * clears it.
     */
    static final String Wickr_USER_KEY_userSigningKey = "userSigningKey";
    static final String Wickr_User_KEY_uspsSec = "uspsSec";


    /**
     * Join table linking users to conversations by _id. onCreate declares UNIQUE over the (user,
     * convo) pair, so the same user can be linked to a conversation only once.
     */
    static final String TABLE_Wickr_ConvoUser = "Wickr_ConvoUser";
    static final String Wickr_ConvoUser_KEY_user = "user";
    static final String Wickr_ConvoUser_KEY_convo = "convo";

    /**
     * PrivacyMan table, referenced by the user table's privacyMan column.
     */
    static final String TABLE_Wickr_PrivacyMan = "Wickr_PrivacyMan";
    static final String Wickr_PrivacyMan_KEY_id = "_id";
    static final String Wickr_PrivacyMan_KEY_type = "type";
    static final String Wickr_PrivacyMan_KEY_lastUpdate = "lastUpdate";
    static final String Wickr_PrivacyMan_KEY_account = "account";

    /**
     * KeyPair table. It declares no primary key, so rows carry only SQLite's implicit rowid, and
     * nothing makes identifier unique.
     */
    static final String TABLE_Wickr_KeyPair = "Wickr_KeyPair";
    static final String Wickr_KeyPair_KEY_dnd = "dnd";
    static final String Wickr_KeyPair_KEY_expireTime = "expireTime";
    static final String Wickr_KeyPair_KEY_identifier = "identifier";
    static final String Wickr_KeyPair_KEY_needsUpload = "needsUpload";
    static final String Wickr_KeyPair_KEY_privateKey = "privateKey";
    static final String Wickr_KeyPair_KEY_publicKey = "publicKey";
    static final String Wickr_KeyPair_KEY_timestamp = "timestamp";
    static final String Wickr_KeyPair_KEY_threshold = "threshold";


    /**
     * Error table. msgRef holds a message _id (INTEGER), while userRef holds a user's userIDHash
     * (TEXT).
     */
    static final String TABLE_Wickr_Error = "Wickr_Error";
    static final String Wickr_Error_KEY_id = "_id";
    static final String Wickr_Error_KEY_msgRef = "msgRef";
    static final String Wickr_Error_KEY_usrRef = "userRef";
    static final String Wickr_Error_KEY_code = "code";
    static final String Wickr_Error_KEY_stringSec = "stringSec";

    /**
     * Partner_User table. wickrUser holds a user's userIDHash, which links each partner entry to a
     * user row by that unique hash.
     */
    static final String TABLE_Partner_User = "Partner_User";
    static final String Partner_User_KEY_id = "_id";
    static final String Partner_User_KEY_userName = "userName";
    static final String Partner_User_KEY_status = "status";
    static final String Partner_User_KEY_avatarUrl = "avatarUrl";
    static final String Partner_User_KEY_isHidden = "isHidden";
    static final String Partner_User_KEY_Wickr_User = "wickrUser";

    /**
     * Passes a null cursor factory and version 10. Constructing the helper does not open the file;
     * that happens on the first call to get a database with a passphrase.
     */
    private WickrDBAdapter(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The helper calls this only for a file with no stored version. The columns built here must
     * match what an older file reaches after the update chain through update9to10. SQLite accepts
     * REFERENCES to a table that is created later, because foreign keys are checked only when rows
     * change, so the creation order has no dependency.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //region Wickr Creates
        final String SQL_CREATE_Wickr0 = "CREATE TABLE " + TABLE_Wickr_Account +
                " (" + Wickr_Account_KEY_id + " INTEGER PRIMARY KEY, " +
                        Wickr_Account_KEY_userName + " BLOB, " +
                        Wickr_Account_KEY_appID + " BLOB, " +
                        "nextLoginTime" + " BIGINT, " +
                        "failedLoginCount" + " INTEGER, " +
                        Wickr_Account_KEY_afEnable + " INTEGER, " +
                        Wickr_Account_KEY_afSpeed + " INTEGER, " +
                        Wickr_Account_KEY_needsBackup + " INTEGER, " +
                        Wickr_Account_KEY_isNewUser + " INTEGER, " +
                        Wickr_Account_KEY_connectPopup + " INTEGER, " +
                        Wickr_Account_KEY_wasSynced + " INTEGER, " +
                        Wickr_Account_KEY_devTest + " BLOB, " +
                        Wickr_Account_KEY_wsSeed + " BLOB, " +
                        Wickr_Account_KEY_defaultTTL + " BLOB, " +
                        Wickr_Account_KEY_sessionTimeout + " BLOB, " +
                        Wickr_Account_KEY_vibrateEnabled + " INTEGER, " +
                        Wickr_Account_KEY_privateKey + " BLOB, " +
                        Wickr_Account_KEY_highE + " INTEGER, " +
                        Wickr_Account_KEY_lastAPID + " INTEGER, " +
                        Wickr_Account_KEY_privacyMan + " INTEGER, " +
                        Wickr_Account_KEY_gcmID + " TEXT, " +
                        Wickr_Account_LastScanTime + " INTEGER, " +
                        Wickr_Account_IsFriendFinderEnabled + " INTEGER default 1, " +
                        Wickr_Account_SortMode + " INTEGER, " +
                        Wickr_Account_MigrationDoneV3 + " INTEGER default 1, " +
                        "lastLogoutTime" + " TEXT, " +
                        Wickr_Account_KEY_eprivateKey + " BLOB, " +
                        Wickr_Account_KEY_eprivateKeyMig + " INTEGER DEFAULT 1, " +
                        Wickr_Account_KEY_userSigningKey + " BLOB, " +
                        Wickr_Account_KEY_backupVersion + " INTEGER DEFAULT 0,  " +
                        Wickr_Account_KEY_systemLocalDifference + " INTEGER, " +
                        Wickr_Account_KEY_localServerDifference + " INTEGER, " +

                        "FOREIGN KEY(" + Wickr_Account_KEY_privacyMan + ") REFERENCES privacyMan" + "(" + Wickr_Account_KEY_id + "));";

        final String SQL_CREATE_Wickr1 = "CREATE TABLE " + TABLE_Wickr_Convo +
                " (" + Wickr_Convo_KEY_id + " INTEGER PRIMARY KEY, " +
                        Wickr_Convo_KEY_vGroupID + " TEXT UNIQUE, " +
                        Wickr_Convo_KEY_unreadMessages + " INTEGER, " +
                        Wickr_Convo_KEY_lastUser + " INTEGER, " +
                        Wickr_Convo_KEY_lastTimestamp + " INTEGER, " +
                        Wickr_Convo_KEY_account + " INTEGER, " +
                        Wickr_Convo_KEY_needsInfo + " INTEGER, " +
                        Wickr_Convo_KEY_vGroupTagSec + " BLOB, " +
                        Wickr_Convo_KEY_isSticky + " INTEGER, " +
                        Wickr_Convo_KEY_isHidden + " INTEGER, " +
                        Wickr_Convo_KEY_shouldDisplayInConvoList + " INTEGER, " +
                        Wickr_Convo_KEY_isStarred + " INTEGER, " +
                        Wickr_Convo_KEY_ttl + " BLOB, " +
                        "FOREIGN KEY(" + Wickr_Convo_KEY_lastUser + ") REFERENCES " + TABLE_Wickr_User + "(" + Wickr_User_KEY_id + "), " +
                        "FOREIGN KEY(" + Wickr_Convo_KEY_account + ") REFERENCES " + TABLE_Wickr_Account + "(" + Wickr_Account_KEY_id + "));";

        // tMsgID is declared STRING. Under SQLite's type rules that name gives NUMERIC affinity,
        // so text that looks like a number is stored as a number.
        final String SQL_CREATE_Wickr2 = "CREATE TABLE " + TABLE_Wickr_Message +
                " (" + Wickr_Message_KEY_id + " INTEGER PRIMARY KEY, " +
                                 Wickr_Message_KEY_msgID + " text, " +
                                 Wickr_Message_KEY_msgIDS + " text, " +
                                 Wickr_Message_KEY_class + " INTEGER, " +
                                 Wickr_Message_KEY_timestamp + " INTEGER, " +
                                 Wickr_Message_KEY_type + " TEXT, " +
                                 Wickr_Message_KEY_convo + " INTEGER, " +
                                 Wickr_Message_KEY_verifiedSender + " INTEGER, " +
                                 Wickr_Message_KEY_cleanup + " INTEGER, " +
                                 Wickr_Message_KEY_appSender + " INTEGER, " +
                                 Wickr_Message_KEY_userSender + " INTEGER, " +
                                 Wickr_Message_KEY_senderAppID + " TEXT, " +
                                 Wickr_Message_KEY_senderUserID + " TEXT, " +
                                 Wickr_Message_KEY_bodyText + " BLOB, " +
                                 Wickr_Message_KEY_ch + " BLOB, " +
                                 Wickr_Message_KEY_ttl + " BLOB, " +
                                 Wickr_Message_KEY_ul + " BLOB, " +
                                 Wickr_Message_KEY_bEnc + " BLOB, " +
                                 Wickr_Message_KEY_tMsgID + " STRING, " +
                                 Wickr_Message_KEY_ottl + " INTEGER, " +
                                 Wickr_Message_KEY_unlockStateSynced + " INTEGER, " +
                                "FOREIGN KEY(" + Wickr_Message_KEY_convo + ") REFERENCES " + TABLE_Wickr_Convo + "(" + Wickr_Convo_KEY_id + "), " +
                                "FOREIGN KEY(" + Wickr_Message_KEY_appSender + ") REFERENCES " + TABLE_Wickr_App + "(" + Wickr_App_KEY_id + "), " +
                                "FOREIGN KEY(" + Wickr_Message_KEY_userSender + ") REFERENCES " + TABLE_Wickr_User + "(" + Wickr_User_KEY_id + "));";

        final String SQL_CREATE_Wickr3 = "CREATE TABLE " + TABLE_Wickr_App +
                " (" + Wickr_App_KEY_id + " INTEGER PRIMARY KEY, " +
                "appIDHAsh" + " TEXT, " +
                Wickr_App_KEY_appIDSec + " BLOB, " +
                Wickr_App_KEY_pubKey + " BLOB, " +
                Wickr_App_KEY_user + " TEXT, " +
                Wickr_App_KEY_pubKey2 + " BLOB, " +
                Wickr_App_KEY_Verified + " INTEGER, " +
                Wickr_App_KEY_ecSigningKeySig + " BLOB, " +
                "FOREIGN KEY(" + Wickr_App_KEY_user + ") REFERENCES " + TABLE_Wickr_User + "(" + Wickr_User_KEY_userIDHash + "));";

        // The foreign key names Wickr_account in lower case. SQLite table names are
        // case-insensitive, so this refers to the account table created above.
        final String SQL_CREATE_Wickr4 = "CREATE TABLE " + TABLE_Wickr_User +
                " (" + Wickr_User_KEY_id + " INTEGER PRIMARY KEY,  " +
                        Wickr_User_KEY_userIDHash + " TEXT UNIQUE, " +
                        "userIDSec" + " BLOB, " +
                        Wickr_User_KEY_userAliasHash + " TEXT, " +
                        Wickr_User_KEY_userAlias + " BLOB, " +
                        Wickr_User_KEY_privacyMan + " INTEGER, " +
                        Wickr_User_KEY_userNameSec + " BLOB, " +
                        Wickr_User_KEY_userImageSec + " BLOB, " +
                        Wickr_User_KEY_isHidden + " INTEGER, " +
                        Wickr_User_KEY_account + " INTEGER, " +
                        Wickr_User_KEY_isNew + " INTEGER, " +
                        Wickr_User_KEY_isStarred + " INTEGER, " +
                        Wickr_User_KEY_timeFound + " INTEGER, " +
                        Wickr_User_KEY_advancedIdentityVerification + " INTEGER, " +
                        Wickr_User_KEY_Verified + " INTEGER, " +
                        Wickr_User_KEY_useSecureMedia + " INTEGER, " +
                        Wickr_USER_KEY_userSigningKey + " BLOB, " +
                        Wickr_User_KEY_uspsSec + " BLOB, " +
                        "FOREIGN KEY(" + Wickr_User_KEY_privacyMan + ") REFERENCES " + TABLE_Wickr_PrivacyMan + "(" + Wickr_PrivacyMan_KEY_id + "), " +
                        "FOREIGN KEY(" + Wickr_User_KEY_account + ") REFERENCES " + "Wickr_account" + "(" + Wickr_Account_KEY_id + "));";

        // The UNIQUE clause over (user, convo) is part of this statement, so duplicate links are
        // rejected by the database itself.
        final String SQL_CREATE_Wickr5 = "CREATE TABLE " + TABLE_Wickr_ConvoUser +
                " (" + Wickr_ConvoUser_KEY_user + " INTEGER, " +
                        Wickr_ConvoUser_KEY_convo + " INTEGER, " +
                        "FOREIGN KEY(" + Wickr_ConvoUser_KEY_user + ") REFERENCES " + TABLE_Wickr_User + "(" + Wickr_User_KEY_id + "), " +
                        "FOREIGN KEY(" + Wickr_ConvoUser_KEY_convo + ") REFERENCES " + TABLE_Wickr_Convo + "(" + Wickr_Convo_KEY_id + ") UNIQUE(" + Wickr_ConvoUser_KEY_user + ", " + Wickr_ConvoUser_KEY_convo + "));";

        final String SQL_CREATE_Wickr6 = "CREATE TABLE " + TABLE_Wickr_PrivacyMan +
                " (" + Wickr_PrivacyMan_KEY_id + " INTEGER PRIMARY KEY, " +
                        Wickr_PrivacyMan_KEY_type + " INTEGER, " +
                        Wickr_PrivacyMan_KEY_lastUpdate + " INTEGER, " +
                        Wickr_PrivacyMan_KEY_account + " INTEGER);";

        final String SQL_CREATE_Wickr7 = "CREATE TABLE " + TABLE_Wickr_KeyPair +
                " (" + Wickr_KeyPair_KEY_dnd + " INTEGER, " +
                        Wickr_KeyPair_KEY_expireTime + " INTEGER, " +
                        Wickr_KeyPair_KEY_identifier + " INTEGER, " +
                        Wickr_KeyPair_KEY_needsUpload + " INTEGER, " +
                        Wickr_KeyPair_KEY_privateKey + " BLOB, " +
                        Wickr_KeyPair_KEY_publicKey + " BLOB, " +
                        Wickr_KeyPair_KEY_timestamp + " INTEGER, " +
                        Wickr_KeyPair_KEY_threshold + " INTEGER);";

        final String SQL_CREATE_Wickr8 = "CREATE TABLE " + TABLE_Wickr_Error +
                " (" + Wickr_Error_KEY_id + " INTEGER PRIMARY KEY, " +
                        Wickr_Error_KEY_msgRef + " INTEGER, " +
                        Wickr_Error_KEY_usrRef + " TEXT, " +
                        Wickr_Error_KEY_code + " INTEGER, " +
                        Wickr_Error_KEY_stringSec + " BLOB, " +
                        "FOREIGN KEY(" + Wickr_Error_KEY_msgRef + ") REFERENCES " + TABLE_Wickr_Message + "(" + Wickr_Message_KEY_id + "), " +
                        "FOREIGN KEY(" + Wickr_Error_KEY_usrRef + ") REFERENCES " + TABLE_Wickr_User + "(" + Wickr_User_KEY_userIDHash + "))";

        final String SQL_CREATE_Wickr9 = "CREATE TABLE " + TABLE_Partner_User +
                " (" + Partner_User_KEY_id + " INTEGER PRIMARY KEY, " +
                Partner_User_KEY_userName + " TEXT, " +
                Partner_User_KEY_status + " INTEGER, " +
                Partner_User_KEY_avatarUrl + " TEXT, " +
                Partner_User_KEY_isHidden + " INTEGER, " +
                Partner_User_KEY_Wickr_User + " TEXT, " +
                "FOREIGN KEY(" + Partner_User_KEY_Wickr_User + ") REFERENCES " + TABLE_Wickr_User + "(" + Wickr_User_KEY_userIDHash + "));";

        //endregion Wickr Creates

        db.execSQL(SQL_CREATE_Wickr0);
        db.execSQL(SQL_CREATE_Wickr1);
        db.execSQL(SQL_CREATE_Wickr2);
        db.execSQL(SQL_CREATE_Wickr3);
        db.execSQL(SQL_CREATE_Wickr4);
        db.execSQL(SQL_CREATE_Wickr5);
        db.execSQL(SQL_CREATE_Wickr6);
        db.execSQL(SQL_CREATE_Wickr7);
        db.execSQL(SQL_CREATE_Wickr8);
        db.execSQL(SQL_CREATE_Wickr9);
    }

    /**
     * Each branch runs, in order, every step from oldVersion up to 10, since each step assumes the
     * columns added by the earlier ones. Example: oldVersion 7 runs update7to8, update8to9 and
     * update9to10. Any oldVersion outside 1 to 9 runs nothing, and newVersion is never read.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1) {
            onUpgrade1To2(db);
            update2to3(db);
            update3to4(db);
            update4to5(db);
            update5to6(db);
            update6to7(db);
            update7to8(db);
            update8to9(db);
            update9to10(db);
        } else if (oldVersion == 2) {
            update2to3(db);
            update3to4(db);
            update4to5(db);
            update5to6(db);
            update6to7(db);
            update7to8(db);
            update8to9(db);
            update9to10(db);
        } else if (oldVersion == 3) {
            update3to4(db);
            update4to5(db);
            update5to6(db);
            update6to7(db);
            update7to8(db);
            update8to9(db);
            update9to10(db);
        } else if (oldVersion == 4) {
            update4to5(db);
            update5to6(db);
            update6to7(db);
            update7to8(db);
            update8to9(db);
            update9to10(db);
        } else if (oldVersion == 5) {
            update5to6(db);
            update6to7(db);
            update7to8(db);
            update8to9(db);
            update9to10(db);
        } else if (oldVersion == 6) {
            update6to7(db);
            update7to8(db);
            update8to9(db);
            update9to10(db);
        } else if (oldVersion == 7) {
            update7to8(db);
            update8to9(db);
            update9to10(db);
        } else if (oldVersion == 8) {
            update8to9(db);
            update9to10(db);
        } else if (oldVersion == 9) {
            update9to10(db);
        }
    }

    /**
     * Public, unlike the later steps, and reached only through the oldVersion 1 branch. It adds
     * tMsgID and ottl to messages, creates the Error table with the same definition as onCreate,
     * and adds three encrypted-field columns to users and conversations.
     */
    public void onUpgrade1To2(SQLiteDatabase db) {
        String upgrade1to2Q1 = "ALTER TABLE " + "Wickr_Message" + " ADD COLUMN " + "tMsgID" + " STRING";
        String upgrade1to2Q2 = "ALTER TABLE " + "Wickr_Message" + " ADD COLUMN " + "ottl" + " INTEGER";
        // Identical to the Error table statement in onCreate. A file upgraded from version 1 and a
        // new file therefore end up with the same table.
        String SQL_CREATE_Wickr8 = "CREATE TABLE " + TABLE_Wickr_Error +
                " (" + Wickr_Error_KEY_id + " INTEGER PRIMARY KEY, " +
                Wickr_Error_KEY_msgRef + " INTEGER, " +
                Wickr_Error_KEY_usrRef + " TEXT, " +
                Wickr_Error_KEY_code + " INTEGER, " +
                Wickr_Error_KEY_stringSec + " BLOB, " +
                "FOREIGN KEY(" + Wickr_Error_KEY_msgRef + ") REFERENCES " + TABLE_Wickr_Message + "(" + Wickr_Message_KEY_id + "), " +
                "FOREIGN KEY(" + Wickr_Error_KEY_usrRef + ") REFERENCES " + TABLE_Wickr_User + "(" + Wickr_User_KEY_userIDHash + "))";

        String upgrade1to2Q4 = "ALTER TABLE " + "Wickr_User" + " ADD COLUMN " + "userNameSec" + " BLOB";
        String upgrade1to2Q5 = "ALTER TABLE " + "Wickr_User" + " ADD COLUMN " + "userImageSec" + " BLOB";
        String upgrade1to2Q6 = "ALTER TABLE " + "Wickr_Convo" + " ADD COLUMN " + "vGroupTagSec" + " BLOB";

        db.execSQL(upgrade1to2Q1);
        db.execSQL(upgrade1to2Q2);
        db.execSQL(SQL_CREATE_Wickr8);
        db.execSQL(upgrade1to2Q4);
        db.execSQL(upgrade1to2Q5);
        db.execSQL(upgrade1to2Q6);
    }
    /**
     * Adds the account, conversation, user, app and key-pair columns introduced at version 3. Rows
     * that already exist get NULL wherever no default is given.
     */
    private void update2to3(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE "+TABLE_Wickr_Account +" ADD COLUMN " + Wickr_Account_LastScanTime +" INTEGER");
        db.execSQL("ALTER TABLE "+TABLE_Wickr_Account +" ADD COLUMN " + Wickr_Account_IsFriendFinderEnabled +" INTEGER default 1");
        db.execSQL("ALTER TABLE "+TABLE_Wickr_Account +" ADD COLUMN " + Wickr_Account_SortMode +" INTEGER");
        // Existing account rows get 0 here, while onCreate declares default 1. An account upgraded
        // from version 2 therefore starts at 0, where a freshly created one starts at 1.
        db.execSQL("ALTER TABLE "+TABLE_Wickr_Account +" ADD COLUMN " + Wickr_Account_MigrationDoneV3 +" INTEGER default 0");


        db.execSQL("ALTER TABLE "+TABLE_Wickr_Convo +" ADD COLUMN " + Wickr_Convo_KEY_isSticky +" INTEGER");
        db.execSQL("ALTER TABLE "+TABLE_Wickr_Convo +" ADD COLUMN " + Wickr_Convo_KEY_isHidden +" INTEGER");
        db.execSQL("ALTER TABLE "+TABLE_Wickr_Convo +" ADD COLUMN " + Wickr_Convo_KEY_isStarred +" INTEGER");
        db.execSQL("ALTER TABLE "+TABLE_Wickr_Convo +" ADD COLUMN " + Wickr_Convo_KEY_shouldDisplayInConvoList +" INTEGER");


        db.execSQL("ALTER TABLE "+TABLE_Wickr_User +" ADD COLUMN " + Wickr_User_KEY_isNew +" INTEGER");
        db.execSQL("ALTER TABLE "+TABLE_Wickr_User +" ADD COLUMN " + Wickr_User_KEY_isStarred +" INTEGER");
        db.execSQL("ALTER TABLE "+TABLE_Wickr_User +" ADD COLUMN " + Wickr_User_KEY_timeFound +" INTEGER");

        db.execSQL("ALTER TABLE "+TABLE_Wickr_Account +" ADD COLUMN " + Wickr_Account_KEY_eprivateKey +" BLOB");
        // Same split as migrationDoneV3: upgraded rows start at 0, while rows in a table built by
        // onCreate default to 1.
        db.execSQL("ALTER TABLE "+TABLE_Wickr_Account +" ADD COLUMN " + Wickr_Account_KEY_eprivateKeyMig +" INTEGER DEFAULT 0");

        db.execSQL("ALTER TABLE "+TABLE_Wickr_App +" ADD COLUMN " + Wickr_App_KEY_pubKey2 +" BLOB");

        db.execSQL("ALTER TABLE "+TABLE_Wickr_KeyPair +" ADD COLUMN " + Wickr_KeyPair_KEY_threshold +" INTEGER");
    }

    /**
     * DEFAULT 0 gives every existing user row a value of 0 instead of NULL.
     */
    private void update3to4(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE "+TABLE_Wickr_User +" ADD COLUMN " + Wickr_User_KEY_advancedIdentityVerification +" INTEGER DEFAULT 0");
    }

    /**
     * Both columns are added without defaults, so users already stored get NULL in each.
     */
    private void update4to5(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE "+TABLE_Wickr_User +" ADD COLUMN " + Wickr_User_KEY_Verified +" INTEGER");
        db.execSQL("ALTER TABLE "+TABLE_Wickr_User +" ADD COLUMN " + Wickr_User_KEY_useSecureMedia +" INTEGER");
    }

    private void update5to6(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE "+TABLE_Wickr_App +" ADD COLUMN " + Wickr_App_KEY_Verified +" INTEGER");
    }

    /**
     * bVersion is added here without a default, so existing account rows hold NULL. A table built
     * by onCreate declares DEFAULT 0 instead.
     */
    private void update6to7(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE "+TABLE_Wickr_Account +" ADD COLUMN " + Wickr_Account_KEY_userSigningKey +" BLOB");

        db.execSQL("ALTER TABLE "+TABLE_Wickr_User +" ADD COLUMN " + Wickr_USER_KEY_userSigningKey +" BLOB");

        db.execSQL("ALTER TABLE "+TABLE_Wickr_App +" ADD COLUMN " + Wickr_App_KEY_ecSigningKeySig +" BLOB");

        db.execSQL("ALTER TABLE "+TABLE_Wickr_Account +" ADD COLUMN " + Wickr_Account_KEY_backupVersion +" INTEGER");

        db.execSQL("ALTER TABLE "+TABLE_Wickr_User +" ADD COLUMN " + Wickr_User_KEY_uspsSec +" BLOB");
    }

    /**
     * Changes no schema. It sets pubKey2 and ecSigningKeySig to null on every app row and
     * userSigningKey to null on every user row, so any value stored before version 8 is gone after
     * this step.
     */
    private void update7to8(SQLiteDatabase db) {
        String SQL_AES_UPGRADE = "UPDATE " + TABLE_Wickr_App +" set "+Wickr_App_KEY_pubKey2 +" = null";
        db.execSQL(SQL_AES_UPGRADE);
        SQL_AES_UPGRADE = "UPDATE " + TABLE_Wickr_App +" set "+Wickr_App_KEY_ecSigningKeySig +" = null";
        db.execSQL(SQL_AES_UPGRADE);
        SQL_AES_UPGRADE = "UPDATE " + TABLE_Wickr_User +" set "+Wickr_USER_KEY_userSigningKey +" = null";
        db.execSQL(SQL_AES_UPGRADE);
    }

    /**
     * Adds the two time-difference columns to the account table. Existing rows get NULL in both.
     */
    private void update8to9(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE "+TABLE_Wickr_Account +" ADD COLUMN " + Wickr_Account_KEY_systemLocalDifference +" INTEGER");
        db.execSQL("ALTER TABLE "+TABLE_Wickr_Account +" ADD COLUMN " + Wickr_Account_KEY_localServerDifference +" INTEGER");
    }

    /**
     * Adds unlockStateSynced to messages and ttl to conversations. Both start as NULL for rows
     * that already exist.
     */
    private void update9to10(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE "+TABLE_Wickr_Message +" ADD COLUMN " + Wickr_Message_KEY_unlockStateSynced +" INTEGER");
        db.execSQL("ALTER TABLE "+TABLE_Wickr_Convo +" ADD COLUMN " + Wickr_Convo_KEY_ttl +" BLOB");
    }

    /**
     * Checks only that the file is present in the app's database directory. It does not open the
     * file, so it works before initializeDB and says nothing about whether a passphrase will open
     * it.
     */
    public static boolean doesDBExist(Context ctx) {
        File db = ctx.getDatabasePath(WickrDBAdapter.DATABASE_NAME);
        return db.exists();
    }

    /**
     * The handles and the helper are closed before the file is deleted, so no open connection
     * still points at the removed file. Only sharedAdapter is reset. The two static handles keep
     * pointing at closed databases until the next successful initializeDB replaces them.
     */
    public static void deleteDb(Context context){
        if (readablDatabase != null) {
            readablDatabase.close();
        }
        if (writableDatabase != null) {
            writableDatabase.close();
        }
        if (sharedAdapter != null){
            sharedAdapter.close();
        }
        context.deleteDatabase(DATABASE_NAME);
        sharedAdapter = null;
    }

    /**
     * Relies on sharedAdapter being set, as initializeDB does before calling it. If sharedAdapter
     * is null, the NullPointerException is caught and false is returned. Because the open goes
     * through the helper, an older plain file is brought up to date by onUpgrade before it is
     * converted. Any exception from the opens or from encryptDatabase makes the result false.
     */
    public static boolean encryptDatabaseIfNeeded(Context ctxt, String dbName, String passphrase) {
        try {
            // Try opening unencrypted
            sharedAdapter.getReadableDatabase("");
            sharedAdapter.getReadableDatabase("");
            encryptDatabase(ctxt, dbName, passphrase);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Builds the encrypted copy in a temporary file in the cache directory and then moves it over
     * the original path. ATTACH opens the temporary file with the passphrase as its key,
     * sqlcipher_export copies the schema and data into it, and DETACH releases it before the
     * source is closed.
     */
    private static void encryptDatabase(Context ctxt, String dbName, String passphrase) throws IOException {
        File originalFile = ctxt.getDatabasePath(dbName);

        if (originalFile.exists()) {
            File newFile = File.createTempFile("sqlcipherutils", "tmp", ctxt.getCacheDir());
            SQLiteDatabase db = SQLiteDatabase.openDatabase(originalFile.getAbsolutePath(), "", null, SQLiteDatabase.OPEN_READWRITE);

            // Single quotes are doubled so the path and key stay inside their SQL literals
            String quotedPassphrase = passphrase == null ? null : passphrase.replace("'", "''");
            db.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';",
                    newFile.getAbsolutePath().replace("'", "''"), quotedPassphrase));
            db.rawExecSQL("SELECT sqlcipher_export('encrypted')");
            db.rawExecSQL("DETACH DATABASE encrypted;");

            // The version is read before the source closes and written into the new file. The
            // helper then sees, for example, 10 on the next open, so it neither runs onCreate on
            // existing tables nor repeats upgrades.
            int version = db.getVersion();
            db.close();

            // Opening the copy with the passphrase also shows the key works before anything is
            // deleted. If this open throws, the exception reaches encryptDatabaseIfNeeded while
            // the original file is still in place.
            db = SQLiteDatabase.openDatabase(newFile.getAbsolutePath(), passphrase, null,
                    SQLiteDatabase.OPEN_READWRITE);
            db.setVersion(version);
            db.close();

            // The original is deleted before the rename so the copy takes over the exact path
            // where the helper and doesDBExist look for the database.
            originalFile.delete();
            newFile.renameTo(originalFile);

        }
    }
}
