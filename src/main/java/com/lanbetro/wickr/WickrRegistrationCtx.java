/*
 * Drives one account registration through native calls, keeping the user's choices in fields until
 * they are handed over. A constructor ends any earlier native registration, starts a plain or
 * partner one, and records this object as the shared active context. The setters validate and
 * store the fields, and checkForErrors passes them to the native update. The status it stores is
 * what the check-string and commit calls later read, and endOrCancelRegistration closes the native
 * session.
 */
package com.lanbetro.wickr;

import android.content.Context;

import java.util.Locale;

public class WickrRegistrationCtx extends WickrManager
{

    /**
     * Static, so the most recently constructed context replaces any earlier one for every caller
     * of getActiveCtx.
     */
    private static WickrRegistrationCtx activeCtx;

    private String username = null;
    private String password = null;
    private String devType = null;
    private String devTag = null;

    private WickrRegistrationReceipt receipt = null;

    /**
     * Stays true for partner registrations, since only the two-argument constructor sets it. It
     * changes password validation and marks committed accounts as synced.
     */
    private boolean isSync = true;

    private Context ctx;

    private static native WickrStatus initRegistration(String uniqueId, boolean isSync);
    private static native WickrStatus initPartnerRegistration(String uniqueId, String partnerName, String partnerPassword);
    private static native WickrStatus updateRegistration(String username, String password, String deviceType, String deviceTag);
    private static native String checkRegistrationString(WickrStatus status);
    private static native WickrRegistrationReceipt commitRegistration(WickrStatus status);
    private static native WickrAPICode wickrRegistrationProcessResult(byte[] result);
    private static native void closeRegistration();

    public static WickrRegistrationCtx getActiveCtx()
    {
        return activeCtx;
    }

    public void setAppContext(Context ctx)
    {
        this.ctx = ctx;
    }

    public Context getAppContext()
    {
        return ctx;
    }

    public WickrRegistrationCtx(String uniqueId, String partnerName, String partnerPassword)
    {
        closeRegistration();

        setStatus(initPartnerRegistration(uniqueId, partnerName, partnerPassword));

        activeCtx = this;
    }

    public WickrRegistrationCtx(String uniqueId, boolean isSync)
    {
        this.isSync = isSync;

        closeRegistration();

        setStatus(initRegistration(uniqueId, isSync));

        activeCtx = this;
    }

    public boolean setUsername(String username)
    {
        boolean didSucceed = false;

        // Locale.ENGLISH keeps case folding independent of the device locale. A valid "Alice" is
        // stored as "alice@axeso5", while an invalid name leaves the previous value in place.
        username = username.toLowerCase(Locale.ENGLISH);

        if(WickrUtil.validateUsername(username))
        {
            this.username = username + "@axeso5";
            didSucceed = true;
        }

        return didSucceed;
    }

    public boolean setPassword(String password)
    {
        boolean didSucceed = false;

        if(WickrUtil.validatePassword(password, isSync))
        {
            this.password = password;
            didSucceed = true;
        }

        return didSucceed;
    }

    public void setDevType(String devType)
    {
        this.devType = devType;
    }

    public void setDevTag(String devTag)
    {
        this.devTag = devTag;
    }

    public WickrStatus checkForErrors()
    {
        setStatus(updateRegistration(username, password, devType, devTag));

        return getStatus();
    }

    public String preRegistrationCheckString()
    {
        String returnString = checkRegistrationString(getStatus());

        // The native string is fetched first, but null is returned whenever the inherited status
        // reports an error.
        if(isErrorState())
        {
            returnString = null;
        }

        return returnString;
    }

    private WickrRegistrationReceipt toReceipt()
    {
        WickrRegistrationReceipt receipt = commitRegistration(getStatus());

        return receipt;
    }

    public WickrRegistrationReceipt getRegistrationInfo()
    {
        WickrRegistrationReceipt newReceipt = null;

        // Only the first call commits and returns the receipt. Later calls find it cached and
        // return null.
        if(receipt == null)
        {
            receipt = toReceipt();

            if(isSync)
            {
                receipt.getAccount().setWasSynced(true);
            }

            newReceipt = receipt;
        }

        return newReceipt;
    }

    public WickrAPICode processRegistrationCheckResult(byte[] serverResponse)
    {
        return wickrRegistrationProcessResult(serverResponse);
    }
    
    /**
     * Uses the same native call as processRegistrationCheckResult.
     */
    public WickrAPICode processRegistrationResult(byte[] serverResponse)
    {
        return wickrRegistrationProcessResult(serverResponse);
    }

    public void endOrCancelRegistration()
    {
        closeRegistration();
    }

}
