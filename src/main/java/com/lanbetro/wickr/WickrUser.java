/*
 * Represents one contact row of the Wickr_User table in memory, keeping its identifiers, alias and
 * name as encoded byte arrays and turning them into readable strings, images and identity strings
 * only on demand through native session calls. Static lookups go through a process-wide map keyed
 * by userIDHash, which is filled from every table row the first time it is touched, so each loaded
 * row normally has one shared instance. Setters change a field, mark the object changed and call
 * save, which writes the row and then each loaded WickrApp; several setters also raise the
 * session's contact-backup flag. Decoded avatars are held in a separate size-bounded cache whose
 * eviction recycles the bitmap and forces a reload from the database.
 */
package com.lanbetro.wickr;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;

public class WickrUser extends WickrDBObject
{
    /**
     * Bot name constants; getUserCacheList leaves out users whose alias equals the same text as
     * WICKR_BOT_ALIAS, compared with a literal and ignoring case.
     */
    public static final String WICKR_BOT_USERNAME = "Team Wickr";
    public static final String WICKR_BOT_ALIAS = "wickr";

    private WickrSession session = null;
    private String userIDHash = null;
    private String userAliasHash = null;
    /**
     * Encoded forms as stored in the table; the plain userName and userAlias below are only filled
     * by the native decode step, tracked by isDecoded.
     */
    private byte[] userIDSecure = null;
    private byte[] userAliasSecure = null;
    private byte[] userNameSecure = null;
    private byte[] userSKeySecure = null;
    private byte[] uspSecure = null;
    /**
     * Lazily loaded by getAppsInternal; null means not loaded, and save only writes apps once this
     * is non-null.
     */
    private ArrayList<WickrApp> apps = null;
    private boolean isOnPrivacyList = false;
    /**
     * True once loadUserImage has looked at the stored image, so later calls skip the query; reset
     * when the image changes, is evicted or the row is refreshed.
     */
    private boolean didCheckImage = false;
    private String userName = null;
    private String userAlias = null;
    private android.graphics.Bitmap userImage = null;
    private boolean isHidden;
    private boolean isStarred;
    private boolean isNew;
    private boolean isDecoded = false;
    /**
     * Seconds since the epoch, set once by setTimeFound; 0 means never set.
     */
    private long timeFound = 0;
    private int verifyStatus = 0;
    private boolean useSecureMedia = false;

    /**
     * Bounded cache of users holding a decoded avatar; created lazily in addUserImageToImageCache
     * and dropped by clearUserCache.
     */
    private static WickrCache<WickrUser> userImageCache;
    /**
     * Map from userIDHash to the shared instance; null until getUserCache builds it, and set back
     * to null by clearUserCache.
     */
    private static ConcurrentHashMap<String, WickrUser> userInfoCache = null;


    public int getVerificationStatus() {
        return verifyStatus;
    }

    /**
     * Persists the new status at once, as certifyPublicKeyIdentity does below;
     * getVerificationStatus returns the stored int value of the status enum.
     */
    public void setVerificationToPending() {
        verifyStatus = WickrUserVerificationStatus.WICKR_PENDING.getValue();
        changeMade();
        this.save();
    }

    public void certifyPublicKeyIdentity() {
        verifyStatus = WickrUserVerificationStatus.WICKR_VERIFIED.getValue();
        changeMade();
        this.save();

    }
    public byte[] getUSPSecure() {
        return uspSecure;
    }

    public boolean isUseSecureMedia() {
        return useSecureMedia;
    }

    public void setUseSecureMedia(boolean useSecureMedia) {
        this.useSecureMedia = useSecureMedia;
        changeMade();
        this.save();
    }

    /**
     * An id of -1 leaves a blank, unsaved instance whose first save inserts a new row; any other
     * id loads that row and registers the instance in the user map under its userIDHash.
     */
    public WickrUser(int id)
    {
        super();

        if(id != -1)
        {
            this.id = id;
            this.refreshFromDB();

            WickrUser.addUserToCache(this);
        }
    }

    public byte[] getUserSKeySecure() {
        return userSKeySecure;
    }

    /**
     * Reuses the existing row when one has the same userIDHash, since the chained constructor
     * loads it, and then overwrites ID, name, signing key and the usps blob with the given values;
     * the alias and the rest are merged by updateUserLevelInfo, which also saves.
     */
    private WickrUser(String uIDSH, String uAliasSH, byte[] uIDS, byte[] uAliasS, byte[] unameS, byte[] uSkey, byte[] uspS, int id)
    {
        this(getIDForExistingUser(uIDSH));

        this.userIDHash = uIDSH;

        this.userIDSecure = uIDS;

        this.userNameSecure = unameS;
        this.userSKeySecure = uSkey;
        this.uspSecure = uspS;

        this.updateUserLevelInfo(uAliasSH, uAliasS,  unameS, uSkey);

        WickrUser.addUserToCache(this);
    }



    /**
     * Matches on the base-class id rather than userIDHash; gives false for an empty list and true
     * if any element matches.
     */
    static public boolean checkExistingUsers (
            ArrayList<WickrUser> existingUsers,
            WickrUser oneUser
            )
    {
        boolean foundUser=false;

        for (WickrUser user: existingUsers) {
            if (user.getID()==oneUser.getID() ) {
                foundUser=true;
            }

        }
        return foundUser;
    }



    /**
     * Merges freshly received values into this user. With no stored alias, the alias, alias hash
     * and encoded name are all replaced; otherwise the alias changes only when the current decoded
     * alias is not of username type and both new alias values are non-null, and the name is filled
     * only if none is stored. Each change taken clears isDecoded so readable names are decoded
     * again, and new alias or name data sets the session backup flag.
     */
    private void updateUserLevelInfo (
            String uAliasSH,
            byte[] uAliasS,
            byte[] uNameS,
            byte[] userSkeyS
            )
    {

        if (this.userAliasHash == null || this.userAliasSecure == null)
        {
            this.userAliasHash = uAliasSH;
            this.userAliasSecure = uAliasS;
            this.userNameSecure = uNameS;
            this.isDecoded = false;

            //there was not an alias so we need to run a backup as there is new info
            WickrSession.getActiveSession().setNeedsContactBackup(true);
            changeMade();

        } else {
            // Reading the current alias here may run the native decode through getUserAlias.
            WickrAliasType type = WickrUtil.aliasTypeFromString(getUserAlias());

            if (type != WickrAliasType.WICKR_USERNAME_ALIAS && uAliasSH!=null && uAliasS!=null)
            {
                //update user alias
                userAliasHash = uAliasSH;
                userAliasSecure = uAliasS;
                isDecoded = false;
                WickrSession.getActiveSession().setNeedsContactBackup(true);
                changeMade();
            }
            if (this.userNameSecure == null)
            {
                //update user name
                this.userNameSecure = uNameS;
                this.isDecoded = false;

                if (this.userNameSecure != null)
                {
                    //there was not an username so we need to run a backup as there is new info
                    WickrSession.getActiveSession().setNeedsContactBackup(true);
                }


                changeMade();
            }
            this.save();
        }

        // The signing key is only ever filled in, never replaced, so the first non-null key
        // received stays.
        if (this.userSKeySecure == null)
        {
            //update user singning key
            this.userSKeySecure = userSkeyS;
            changeMade();
        }

        this.save();
    }

    public void addApp(WickrApp app)
    {
        // make sure the app does not exist already
        WickrApp existingApp = getAppWithID(app.getAppIDHash());

        // A match on appIDHash, compared ignoring case, is updated in place rather than added
        // twice; a new app is appended and written by save, which walks the loaded app list.
        if (existingApp == null)
        {
            changeMade();

            getAppsInternal().add(app);
            this.save();
        }
        else
        {
            // update of the existing one
            existingApp.updateInfo(app);
        }
    }

    /**
     * Reads every app row whose user column equals this userIDHash and builds a WickrApp per row
     * id with this user as owner, replacing any previously loaded list.
     */
    public void loadApps()
    {
        this.apps = new ArrayList<>();

        WickrQueryBuilder qBuilder = new WickrQueryBuilder();
        qBuilder.PARAMETER = new String[] {"_id"};
        qBuilder.WHERE_CLAUSE = new String[] {"user", "=", "\"" + this.userIDHash + "\""};

        Cursor result;

        result = WickrDBAdapter.readablDatabase.rawQuery(qBuilder.getSelectWickrApp(), null);

        this.apps = new ArrayList<>();

        while (result.moveToNext())
        {

            this.apps.add(new WickrApp(result.getInt(0), this));
        }

        result.close();
    }

    /**
     * When not decoded, calls the native decoder with a fresh status and ignores any error, so the
     * result may be null; getUserName works the same way.
     */
    public String getUserAlias()
    {
        if (this.isDecoded == false)
        {
            WickrStatus status = new WickrStatus(0);
            this.activeSessionDecodeUserProperties(status);

            if (status.isError())
            {
            }
        }

        return this.userAlias;
    }

    /**
     * Returns the held bitmap or tries one database load; after an empty or failed load this stays
     * null until the image is set or the row refreshed.
     */
    public android.graphics.Bitmap getUserImage()
    {
        if (this.userImage != null) {
            return this.userImage;
        }

        this.loadUserImage();

        return this.userImage;
    }

    /**
     * Re-compresses the current avatar as JPEG at quality 50 and runs it through the native image
     * encoder; returns null when there is no image or encoding reports an error, and throws when
     * compression fails.
     */
    public byte[] getUserImageSec()
    {
        byte[] secureImage = null;
        android.graphics.Bitmap userImage = this.getUserImage();

        if (userImage != null)
        {
            WickrStatus status = new WickrStatus(0);

            java.io.ByteArrayOutputStream compressImageOutputStream = new java.io.ByteArrayOutputStream();
            boolean isValidImage = userImage.compress(android.graphics.Bitmap.CompressFormat.JPEG, 50, compressImageOutputStream);

            if (isValidImage == false)
            {
                throw new java.security.InvalidParameterException("The image selected is not in a valid format");
            }

            secureImage = this.activeSessionEncodeUserImage(compressImageOutputStream.toByteArray(), status);

            if (status.isError())
                secureImage = null;
        }

        return secureImage;
    }

    /**
     * Raises the backup flag up front. A null bitmap recycles and uncaches the old one and clears
     * the stored blob; otherwise the bitmap is compressed and encoded first, so an invalid image
     * throws before any state changes, and only then becomes the held image and is written.
     */
    public void setUserImage(android.graphics.Bitmap imageBitmap)
            throws java.security.InvalidParameterException
    {

        WickrSession.getActiveSession().setNeedsContactBackup(true);
        this.didCheckImage = false;

        if (imageBitmap == null)
        {
            if (this.userImage != null)
            {
                this.userImage.recycle();
                this.userImage = null;
                WickrUser.userImageCache.uncacheElement(this);
            }
            this.setUserImageSec(null);
        }
        else
        {
            WickrStatus status = new WickrStatus(0);

            java.io.ByteArrayOutputStream compressImageOutputStream = new java.io.ByteArrayOutputStream();
            boolean isValidImage = imageBitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 50, compressImageOutputStream);

            if (isValidImage == false)
            {
                throw new java.security.InvalidParameterException("The image selected is not in a valid format");
            }

            byte[] secureImage = this.activeSessionEncodeUserImage(compressImageOutputStream.toByteArray(), status);

            if (status.isError())
                throw new java.security.InvalidParameterException("The image selected is not in a valid format");


            this.userImage = imageBitmap;
            WickrUser.addUserImageToImageCache(this);

            this.setUserImageSec(secureImage);
        }
    }

    /**
     * Writes only the userImageSec column straight to the row with this id, bypassing save, so the
     * row must already exist.
     */
    private void setUserImageSec (byte[] imageSecArray)
    {
        android.content.ContentValues cv = new android.content.ContentValues();
        cv.put("userImageSec",imageSecArray);

        WickrDBAdapter.writableDatabase.update("Wickr_User", cv,
                "_id="+this.id, null);
        //update
        this.didCheckImage=false;


    }

    public String getUserName()
    {
        if (this.isDecoded == false)
        {
            WickrStatus status = new WickrStatus(0);
            this.activeSessionDecodeUserProperties(status);

            if (status.isError())
            {
            }
        }

        return this.userName;
    }

    /**
     * The backup flag is raised when the name differs from the held plain name, which counts as
     * different whenever that field is still null, for example before decoding.
     */
    public void setUserName(String name)
            throws java.security.InvalidParameterException

    {

        // Check if we are changing the name

        if (this.userName != null)
        {
            if (this.userName.equals(name) == false)
            {
                WickrSession.getActiveSession().setNeedsContactBackup(true);
            }
        }
        else
        {
            WickrSession.getActiveSession().setNeedsContactBackup(true);
        }

        if (name == null)
        {
            this.userNameSecure = null;
            this.userName = null;
            changeMade();
            this.save();
        }
        else
        {
            WickrStatus status = new WickrStatus(0);
            // Encoding happens before any field changes, so a failed encode throws and leaves the
            // old name in place.
            byte[] encodedName = this.activeSessionEncodeUserName(name, status);

            if (status.isError())
                throw new java.security.InvalidParameterException("The name you entered is not valid");


            this.userNameSecure = encodedName;
            this.userName = name;

            changeMade();
            this.save();
        }
    }

    /**
     * Falls back to the secondary name when no plain name is available; since that returns an
     * empty string rather than null, the result is never null.
     */
    public String getPrimaryName()
    {
        if (this.getUserName() != null)
            return this.getUserName();
        return this.getSecondaryName();
    }

    public String getSecondaryName()
    {
        String userAlias = this.getUserAlias();

        if (userAlias == null)
            return "";

        if (userAlias.contains("@axeso5"))
        {
            userAlias = userAlias.replace("@axeso5", "");
        }
        else if (userAlias.contains("@") == false && userAlias.contains("+") == false)
        {
            userAlias = userAlias + "@wickr";
        }

        return userAlias;
    }

    /**
     * Clears key info on every app, loading them first if needed, and saves so the apps are
     * written too.
     */
    public void clearAppKeyInfo()
    {
        for (int i = 0; i < this.getAppsInternal().size(); i++) {
            this.getAppsInternal().get(i).clearKeyInfo();
        }

        changeMade();
        this.save();
    }

    /**
     * Returns a copy as an array, so callers can change the stored list while walking the result.
     */
    public WickrApp[] getApps()
    {
        return this.getAppsInternal().toArray(new WickrApp[this.getAppsInternal().size()]);
    }

    private ArrayList<WickrApp> getAppsInternal()
    {
        if (this.apps == null)
        {
            this.loadApps();
        }

        return this.apps;
    }

    /**
     * Linear search with a case-insensitive match on appIDHash; null when none matches.
     */
    public WickrApp getAppWithID(String appIDHash)
    {
        WickrApp app;
        for (int i = 0; i < this.getAppsInternal().size(); i++) {
            app = this.getAppsInternal().get(i);

            if (app.getAppIDHash().equalsIgnoreCase(appIDHash))
                return app;
        }

        return null;
    }
    /**
     * Writes the row only when the base save returns true. An existing id updates that row; -1
     * inserts via replace, stores the new row id and broadcasts an intent carrying the userAlias
     * field, which is null if the alias was never decoded. Loaded apps are saved after the user
     * row. Returns true only when a new row was inserted.
     */
    @Override
    public boolean save()
    {
        boolean newInserted = false;

        if (super.save())
        {
            android.content.ContentValues cv = new android.content.ContentValues();
            cv.put("userIDHash", this.userIDHash);
            cv.put("UserIDSec", this.userIDSecure);
            cv.put("userAliasHash", this.userAliasHash);
            cv.put("userAlias", this.userAliasSecure);
            cv.put("userNameSec", this.userNameSecure);
            cv.put("uspsSec", this.uspSecure);

            // The privacy flag is stored as the active privacy list's id or 0, and refreshFromDB
            // reads any positive value back as true.
            if (this.isOnPrivacyList)
            {
                cv.put("privacyMan", WickrSession.getActiveSession().getPrivacyList().getID());
            }
            else
            {
                cv.put("privacyMan", 0);
            }

            cv.put("isHidden", this.isHidden);
            cv.put("isStarred", this.isStarred);
            cv.put("Verified", this.verifyStatus);
            cv.put("userSigningKey", this.userSKeySecure);

            int useSecureMedia = 0;
            if (this.useSecureMedia)
                useSecureMedia = 1;

            cv.put("useSecureMedia", useSecureMedia);
            cv.put("isNew", this.isNew);
            cv.put("timeFound",this.timeFound);
            // Always written as 1.
            cv.put("account", 1);

            int appCount;

            if (this.id!=-1)
            {
                WickrDBAdapter.writableDatabase.update("Wickr_User", cv,
                        "_id="+this.id, null);
                //update
            }
            else
            {
                this.id = (int) WickrDBAdapter.writableDatabase.replace(
                        "Wickr_User", null, cv);
                //replace (INSERT INTO)

                // notify listeners of the new user
                Intent mesgIntent = new Intent();
                mesgIntent.putExtra("WickrUserAlias",this.userAlias);
                LocalBroadcastManager.getInstance(WickrSession.getActiveSession().getContext()).sendBroadcast(mesgIntent);
                newInserted = true;
            }

            if (this.apps != null)
            {
                for (appCount = 0; appCount < this.apps.size(); appCount++) {
                    this.apps.get(appCount).save();
                }
            }
        }
        return newInserted;
    }

    /**
     * The plain alias is first turned by the native call into the value stored in userAliasHash;
     * on error or a null result the lookup yields null. If several rows match, the last one read
     * wins, each resolved through the user map.
     */
    public static WickrUser getUserWithAlias(String alias)
    {
        if (alias == null)
            return null;

        WickrStatus cleanStatus = new WickrStatus(1);
        alias = WickrUser.activeSessionGetSecureAlias(alias, cleanStatus);

        if (cleanStatus.isError() == false && alias != null)
        {

            String Queary = getQueary(new String[]{"userIDHash"}, new String[]{"userAliasHash", "=?"});

            Cursor result = WickrDBAdapter.readablDatabase.rawQuery(Queary, new String[] {alias});

            WickrUser returnVal = null;

            if (result.getCount() > 0) {
                while (result.moveToNext()) {
                    returnVal = getUserWithID(result.getString(0));
                }
            }

            result.close();
            return returnVal;
        }
        return null;
    }

    /**
     * Returns the _id of the row with this userIDHash, the last one if several match, or -1 when
     * none does, which the private constructor passes on to mean a new row.
     */
    private static int getIDForExistingUser(String userIDHash)
    {
        String Queary = getQueary(
                new String[] {"_id"},
                new String[] {"userIDHash", "=?"}
        );


        Cursor result;
        result = WickrDBAdapter.readablDatabase.rawQuery(Queary, new String[] {userIDHash});
        int returnVal = -1;

        while(result.moveToNext())
        {
            if(result.getCount()>0)
            {
                returnVal = result.getInt(0);
            }

        }
        result.close();
        return  returnVal;
    }

    /**
     * Checks the user map first; the first call builds the map from the whole table. On a miss it
     * queries the table and builds an instance from the row, which adds itself to the map; null
     * when no row matches.
     */
    public static WickrUser getUserWithID(String userID)
    {
        WickrUser cachedUser = WickrUser.getUserCache().get(userID);

        if (cachedUser == null)
        {
            String Queary = getQueary(new String[]{"_id"}, new String[]{"userIDHash", "=?"});


            Cursor result;
            result = WickrDBAdapter.readablDatabase.rawQuery(Queary, new String[] {userID});
            WickrUser returnVal = null;

            if (result.getCount() == 0)
            {
                result.close();
                return null;
            }

            while (result.moveToNext())
            {
                returnVal = new WickrUser(result.getInt(0));
            }

            result.close();
            return returnVal;
        }
        return cachedUser;
    }

    /**
     * Finds a user by uIDSH and merges the other values into it, or creates and saves a new one.
     * Avatar, starred and hidden state are applied only to newly created users and only when
     * fromBackup is true; the avatar is written directly to the row the constructor has just
     * saved.
     */
    public static WickrUser getUserWithID(
            String uIDSH,
            String uAliasSH,
            byte[] uIDS,
            byte[] uAliasS,
            byte[] uNameS,
            byte[] userSKey,
            byte[] uspS,
            byte[] avatar,
            boolean isStarred,
            boolean isHidden,
            boolean fromBackup,
            int id
    ) {
        WickrUser returnUser = getUserWithID(uIDSH);

        if(returnUser!=null)
        {
            returnUser.updateUserLevelInfo(uAliasSH, uAliasS, uNameS, userSKey);
        }else {
            returnUser = new WickrUser(uIDSH, uAliasSH, uIDS, uAliasS, uNameS, userSKey, uspS, id);

            if(fromBackup) {
                returnUser.setUserImageSec(avatar);
                returnUser.isStarred=isStarred;
                returnUser.isHidden=isHidden;
            }
        }
        return returnUser;
    }

    /**
     * Returns an existing user whose alias matches, otherwise asks the native layer to create one;
     * an error there gives null.
     */
    public static WickrUser createNewUserWithUname(String username)
    {
        WickrUser matchedUser = WickrUser.getUserWithAlias(username);

        if (matchedUser == null)
        {
            WickrStatus cleanStatus = new WickrStatus(1);
            matchedUser = WickrUser.activeSessionCreateUserWithUsername(username, cleanStatus);

            if (cleanStatus.isError())
                matchedUser = null;
        }

        return matchedUser;
    }

    /**
     * Adds each app from the result's user whose appIDHash, compared ignoring case, is not already
     * present, then saves; always returns true.
     */
    public boolean refreshUserWithQueryResult(final WickrUserValidatorResult result)
    {
        WickrApp[] newApps = result.getUser().getApps();
        WickrApp[] existingApps = this.getApps();

        //Find the newly added apps and add them to the user
        for (int i = 0; i < newApps.length; i++)
        {
            WickrApp oneApp = newApps[i];
            boolean isNewApp=true;
            for (int j = 0; j < existingApps.length; j++)
            {
                WickrApp oneExisting = existingApps[j];
                if (oneExisting.getAppIDHash().equalsIgnoreCase(oneApp.getAppIDHash())) {
                    isNewApp = false;
                }
            }
            if(isNewApp){
                this.addApp(oneApp);

            }
        }

        this.save();
        return true;

    }

    /**
     * Drops both caches so the next lookup rebuilds the user map from the table and the next image
     * load creates a new image cache; instances already handed out keep their state.
     */
    public static void clearUserCache()
    {
        WickrUser.userInfoCache = null;
        WickrUser.userImageCache = null;


        System.gc();
    }

    public String getUserIDHash()
    {
        return this.userIDHash;
    }

    public String getUserAliasHash()
    {
        return this.userAliasHash;
    }

    public byte[] getUserIDSecure()
    {
        return this.userIDSecure;
    }

    public byte[] getUserAliasSecure()
    {
        return this.userAliasSecure;
    }

    public byte[] getUserNameSecure()
    {
        return this.userNameSecure;
    }


    public boolean isHidden(){
        return this.isHidden;
    }

    public boolean getIsStarred() {
        return isStarred;
    }

    public long getTimeFound(){
        return this.timeFound;
    }

    /**
     * Stamps the current time in whole seconds the first time only; later calls keep the first
     * value.
     */
    public void setTimeFound(){
        if (this.timeFound==0)
            this.timeFound=System.currentTimeMillis()/1000;

    }

    /**
     * Derived from timeFound rather than the stored isNew field: true while less than a day has
     * passed since the user was found. For example, found 3600 seconds ago gives 3600 - 86400 < 0,
     * so true; a timeFound of 0 gives a large positive difference, so false.
     */
    public boolean getIsNew(){
        {
            long unixTime = System.currentTimeMillis() / 1000L;

            long timeFound = getTimeFound();
            int secondsInADay = 1 * 24 * 60 * 60;

            if ((unixTime - timeFound - secondsInADay) < 0) {
                return true;
            } else {
                return false;
            }
        }

    }

    /**
     * The backup flag is raised before the alias check, so it is set even when the guard below
     * skips storing the value; setIsHidden follows the same order, while setIsNew sets no flag.
     */
    public void setIsStarred(boolean newValue) {

        if(newValue!=this.isStarred)
        {
            WickrSession.getActiveSession().setNeedsContactBackup(true);
        }

        if (this.userAliasSecure!=null) //make sure not to get a user w/o info
        {
            this.isStarred=newValue;
            changeMade();
            this.save();
        }
    }

    public void setIsNew(boolean newValue) {

        if (this.userAliasSecure!=null) //make sure not to get a user w/o info
        {
            this.isNew=newValue;
            changeMade();
            this.save();
        }
    }

    public void setIsHidden(boolean newValue) {


        if(newValue!=this.isHidden)
        {
            WickrSession.getActiveSession().setNeedsContactBackup(true);
        }


        if (this.userAliasSecure!=null) //make sure not to get a user w/o info
        {
            this.isHidden=newValue;
            changeMade();
            this.save();
        }
    }

    /**
     * Unlike the setters above, this one has no alias guard and sets no backup flag.
     */
    public void setIsOnPrivacyList(boolean _isOnPrivacyList)
    {
        this.changeMade();
        this.isOnPrivacyList = _isOnPrivacyList;
        this.save();
    }

    public boolean isOnPrivacyList()
    {
        return this.isOnPrivacyList;
    }

    private static void addUserToCache(WickrUser user)
    {
        WickrUser.getUserCache().put(user.getUserIDHash(), user);
    }

    /**
     * Creates the cache on first use with a size limit from WickrUtil; when a user is evicted its
     * bitmap is recycled and didCheckImage is reset, so the next getUserImage reads and decodes
     * the stored image again.
     */
    public static void addUserImageToImageCache(WickrUser user)
    {
        if (WickrUser.userImageCache == null)
            WickrUser.userImageCache = new WickrCache<>(new WickrCacheInterface<WickrUser>() {
                @Override
                public void cacheEvictedObject(WickrCache<WickrUser> cache, WickrUser element) {
                    if (element.userImage != null)
                    {
                        element.userImage.recycle();
                    }
                    element.userImage = null;
                    element.didCheckImage = false;

                }
            }, WickrUtil.numberOfUserImageToCache());

        if (WickrUser.userImageCache.contains(user) == false)
            WickrUser.userImageCache.cacheElement(user);
    }


    /**
     * The map is assigned before cacheAllUsers runs, so the getUserWithID calls made while filling
     * it see a non-null map and do not start a second fill.
     */
    private static ConcurrentHashMap<String, WickrUser> getUserCache()
    {
        if (WickrUser.userInfoCache == null)
        {
            WickrUser.userInfoCache = new ConcurrentHashMap<String, WickrUser>();
            WickrUser.cacheAllUsers();
        }

        return WickrUser.userInfoCache;
    }

    /**
     * Lists the aliases of all non-hidden users in map order, decoding each alias if needed;
     * hidden users such as the self user from getSelfUser are left out.
     */
    public static ArrayList<String> getUserCacheNames()
    {
        ArrayList<String> returnStrings = new ArrayList<String>();

        ConcurrentHashMap<String, WickrUser> users = WickrUser.getUserCache();

        for (WickrUser oneUser : users.values())
        {
            if(oneUser.isHidden()==false)
                returnStrings.add(oneUser.getUserAlias());
        }

        return returnStrings;
    }
    /**
     * Sorted with recently found users first, then starred users, then by primary name. Boolean
     * compareTo ranks true above false, so comparing the second value to the first puts true
     * first; for example, two unstarred new users fall through to name order, where primary names
     * always have a value to compare.
     */
    public static ArrayList<WickrUser> getUserCacheList() {
        ArrayList<WickrUser> returnStrings = new ArrayList<WickrUser>();

        ConcurrentHashMap<String, WickrUser> users = WickrUser.getUserCache();

        for (WickrUser oneUser : users.values()) {
            if (oneUser.isHidden() == false && !"wickr".equalsIgnoreCase(oneUser.getUserAlias())) {
                returnStrings.add(oneUser);
            }
        }

        // new users first, then starred users, then by primary name
        Collections.sort(returnStrings, new Comparator<WickrUser>() {
            public int compare(WickrUser o1, WickrUser o2) {
                Boolean xxx1 = o1.getIsNew();
                Boolean xxx2 = o2.getIsNew();

                int sComp1 = xxx2.compareTo(xxx1);

                if (sComp1 == 0) {

                    Boolean x1 = o1.getIsStarred();
                    Boolean x2 = o2.getIsStarred();

                    int sComp = x2.compareTo(x1);

                    if (sComp != 0) {
                        sComp1 = sComp;
                    } else {
                        String xx1 = o1.getPrimaryName();
                        String xx2 = o2.getPrimaryName();

                        sComp1 = xx1.compareTo(xx2);
                    }
                }

                return sComp1;
            }
        });
        return returnStrings;
    }



    /**
     * Runs at most once until didCheckImage is reset: reads the userImageSec blob, decodes it
     * natively and turns the bytes into a bitmap. Images wider or taller than 500 pixels are
     * downsampled with a sample size chosen for a 100 by 100 target and stored through
     * setUserImage, which re-encodes, writes and caches the smaller version, after which the
     * method returns early; others are decoded at full size and cached.
     */
    private void loadUserImage()
    {
        if(this.didCheckImage==false)
        {

            String Queary = getQueary(new String[]{"userImageSec"},new String[]{"_id","="+ this.id});
            Cursor result;
            result = WickrDBAdapter.readablDatabase.rawQuery(Queary,null);

            byte[] userImageSec = null;

            while(result.moveToNext())
            {
                userImageSec =result.getBlob(0);

            }

            result.close();

            WickrStatus status = new WickrStatus(0);

            byte[] userImageData = activeSessionDecodeUserImage(userImageSec, status);

            if(status.isError() == false && userImageData!=null)
            {
                android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
                // The bounds-only pass fills outWidth and outHeight without decoding pixels;
                // BitmapFactory returns null in this mode, so userImage is null until the second
                // decode.
                options.inJustDecodeBounds = true;
                this.userImage = android.graphics.BitmapFactory.decodeByteArray(userImageData, 0, userImageData.length, options);
                if (options.outWidth > 500 || options.outHeight > 500 ) {

                    options.inSampleSize = WickrAttachmentManager.calculateInSampleSize(options, 100,100);

                    // Decode bitmap with inSampleSize set
                    options.inJustDecodeBounds = false;
                    android.graphics.Bitmap scaledImage=  android.graphics.BitmapFactory.decodeByteArray(userImageData, 0, userImageData.length, options);
                    this.setUserImage(scaledImage);
                    return;

                } else {
                    options.inJustDecodeBounds = false;
                    this.userImage = android.graphics.BitmapFactory.decodeByteArray(userImageData, 0, userImageData.length, options);

                }


                WickrUser.addUserImageToImageCache(this);
            }

        }
        this.didCheckImage = true;
    }

    /**
     * Loads each row through getUserWithID so that every user in the table gets a map entry.
     */
    private static void cacheAllUsers()
    {
        Cursor result = WickrDBAdapter.readablDatabase.rawQuery("SELECT userIDHash FROM Wickr_User", null);

        while(result.moveToNext())
        {
            WickrUser.getUserWithID(result.getString(0));
        }

        result.close();
    }

    /**
     * Reloads the stored columns for this id by column position, then clears isDecoded and
     * didCheckImage so names and image are decoded again on next access; apps are dropped only
     * when a row was found.
     */
    public void refreshFromDB()
    {
        Cursor result = WickrDBAdapter.readablDatabase.rawQuery("SELECT userIDHash, userAliasHash, userIDSec, userAlias, privacyMan, userNameSec, isHidden, isStarred, isNew, timeFound, advancedIdentityVerification,Verified, useSecureMedia, userSigningKey, uspsSec from Wickr_User where _id = " + id, null);

        while(result.moveToNext())
        {
            this.userIDHash =result.getString(0);
            this.userAliasHash = result.getString(1);
            this.userIDSecure = result.getBlob(2);
            this.userAliasSecure = result.getBlob(3);
            this.isOnPrivacyList = result.getInt(4) > 0;
            this.userNameSecure = result.getBlob(5);

            this.isHidden = result.getInt(6) !=0;
            this.isStarred = result.getInt(7) !=0;
            this.isNew = result.getInt(8) !=0;
            this.timeFound = result.getInt(9);

            this.verifyStatus = result.getInt(11);
            this.useSecureMedia = result.getInt(12) !=0;
            this.userSKeySecure = result.getBlob(13);
            this.uspSecure = result.getBlob(14);


            this.apps = null;
        }

        this.isDecoded = false;
        this.didCheckImage = false;

        result.close();
    }

    /**
     * Removes the user from the map before deleting its row, then lets the base class finish.
     */
    @Override
    public void delete()
    {
        WickrUser.getUserCache().remove(this.getUserIDHash());
        WickrDBAdapter.writableDatabase.delete("Wickr_User", "_id="+this.id, null);

        super.delete();
    }

    /**
     * Deletes every app whose device ID is null from the database and from the loaded list; the
     * loop walks the array copy from getApps, so removing from the list does not disturb it.
     */
    public void clearSuspendedApps()
    {
        for (WickrApp oneApp : this.getApps())
        {
            if (oneApp.getDevIDSecure() == null)
            {
                //remove this app
                oneApp.delete();
                apps.remove(oneApp);

            }
        }
    }

    /**
     * Delegates to WickrQueryBuilder with the column list and the where pieces, for example
     * {"userIDHash", "=?"}, whose placeholder callers bind through rawQuery arguments.
     */
    private static String getQueary(String[] paramter, String[] whereStatement)
    {
        WickrQueryBuilder qBuilder = new WickrQueryBuilder();
        qBuilder.PARAMETER = paramter;
        qBuilder.WHERE_CLAUSE = whereStatement;

        return qBuilder.getSelectWickrUser();
    }


    /**
     * Returns null when the native call reports an error; getKeyIdentityLong does the same.
     */
    public String getKeyIdentityShort()

    {
        WickrStatus status = new WickrStatus(0);
        String returnValue = this.activeSessionGetUserIdentityShort(status);

        if (status.isError())
            return null;

        return returnValue;
    }

    public String getKeyIdentityLong()
    {
        WickrStatus status = new WickrStatus(0);
        String returnValue = this.activeSessionGetUserIdentityLong(status);

        if (status.isError())
            return null;

        return returnValue;
    }

    /**
     * Looks the session's own user up by alias; if absent, the native layer supplies it and it is
     * saved as hidden, which keeps it out of the contact lists built from the user map.
     */
    public static WickrUser getSelfUser()
    {
        WickrUser selfUser = WickrUser.getUserWithAlias(WickrSession.getActiveSession().getUserName());

        if(selfUser==null)
        {
            selfUser = activeSessionGetSelfUser();
            selfUser.isHidden=true;
            selfUser.save();
        }

        return selfUser;
    }

    /**
     * Two users are equal when their userIDHash strings match.
     */
    @Override
    public boolean equals (Object o)
    {
        return getUserIDHash().equals(((WickrUser) o).getUserIDHash());
    }

    //NATIVE CODE
    private native String activeSessionGetUserIdentityShort(WickrStatus status);
    private native String activeSessionGetUserIdentityLong(WickrStatus status);
    private static native WickrUser activeSessionGetSelfUser();

    private static native WickrUser activeSessionCreateUserWithUsername(String username, WickrStatus status);
    private static native String activeSessionGetSecureAlias(String alias, WickrStatus status);

    private native byte[] activeSessionEncodeUserImage(byte[] array, WickrStatus status);
    private native byte[] activeSessionDecodeUserImage(byte[] array, WickrStatus status);
    private native byte[] activeSessionEncodeUserName(String username, WickrStatus status);
    private native void activeSessionDecodeUserProperties(WickrStatus status);



}
