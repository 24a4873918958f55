/*
 * Registers a new account in two server round trips, driven by an intent carrying user id,
 * password, device id and tag. onHandleIntent builds and validates a WickrRegistrationCtx, then
 * posts its pre-registration check string. A passing check starts WickrRegistrationThread, which
 * posts the registration receipt; on success it opens the local database with a password-derived
 * key and saves the account and starting key pair. The outcome is reported only through local
 * broadcasts: REGISTRATION_DONE, or REGISTRATION_FAILED with a result code. The fields hold one
 * registration's state across these asynchronous callbacks, and cleanup resets them.
 */
package com.lanbetro.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import ch.boye.httpclientandroidlib.Header;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.lanbetro.partner.MD5Helper;
import com.lanbetro.partner.PartnerInfo;
import com.lanbetro.wickr.WickrAPICode;
import com.lanbetro.wickr.WickrAsyncHttp;
import com.lanbetro.wickr.WickrDBAdapter;
import com.lanbetro.wickr.WickrRegistrationCtx;
import com.lanbetro.wickr.WickrRegistrationReceipt;
import com.lanbetro.wickr.WickrUtil;

public class RegistrationService extends IntentService {
    
    /**
     * Result code sent instead of a server code when an HTTP request fails, so receivers can tell
     * transport trouble from a rejected registration.
     */
    public static final int NET_ERROR_CODE = -533;
    
    public static final String PARAM_TAG = "type";
    public static final String PARAM_PASS = "password";
    public static final String PARAM_USERID = "userid";
    public static final String PARAM_DEVID = "devid";
    public static final String PARAM_RESULT = "result";
    public static final String PARAM_SYNC = "isSync";
    public static final String PARAM_IGNORE_SUSPEND = "ignoreSuspend";
    
    private WickrAsyncHttp httpClient;
    /**
     * Non-null while a registration is in flight; onHandleIntent ignores any intent that arrives
     * during that time.
     */
    private Intent currIntent = null;
    private WickrRegistrationCtx regCTX = null;
    private WickrRegistrationReceipt receipt =  null;

    
    public RegistrationService() {
        super("RegistrationService");
    }
    
    protected void onFailure(Intent svcIntent, WickrAPICode code) {
        Intent i = new Intent();
        i.setAction("com.lanbetro.wickr.REGISTRATION_FAILED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(PARAM_RESULT, code.getValue());
        // Local broadcasts reach only receivers in this app's process.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
    }
    
    protected void onNetworkIssue(Intent svcIntent) {
        Intent i = new Intent();
        i.setAction("com.lanbetro.wickr.REGISTRATION_FAILED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(PARAM_RESULT, NET_ERROR_CODE);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
    }
    
    protected void onSuccess(Intent svcIntent) {
        Intent i = new Intent();
        i.setAction("com.lanbetro.wickr.REGISTRATION_DONE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
    }
    
    @Override
    protected void onHandleIntent(Intent arg0) {
        // Only one registration is handled at a time
        if (currIntent == null) {
            // onHandleIntent returns as soon as the check request is posted. This guard, not the
            // IntentService queue, therefore keeps a second intent from starting a parallel
            // registration while callbacks are pending; such an intent is dropped without any
            // broadcast.
            currIntent = arg0;
            String userID = arg0.getStringExtra(PARAM_USERID);
            String pass = arg0.getStringExtra(PARAM_PASS);
            String devID = arg0.getStringExtra(PARAM_DEVID);
            String devTag = arg0.getStringExtra(PARAM_TAG);
            String partnerPass = pass;
            boolean isSync = arg0.getBooleanExtra(PARAM_SYNC, false);
            boolean ignoreSuspend = arg0.getBooleanExtra(PARAM_IGNORE_SUSPEND, false);
            // PASS_HASH_REQUIRED equals PASS_HASH_MD5, so with partner mode on, the context is
            // built with the MD5 form of the password, while setPassword below still receives the
            // plain one.
            if (PartnerInfo.ENABLED){
                switch (PartnerInfo.PASS_HASH_REQUIRED){
                    case PartnerInfo.PASS_HASH_MD5:
                        partnerPass = MD5Helper.md5ForRegister(pass);
                        break;
                }
            }
            regCTX = new WickrRegistrationCtx(devID, userID, partnerPass);
            regCTX.setAppContext(this.getApplicationContext());
            // Each validation point fails with API code 9 and calls cleanup so that the guard
            // admits the next intent.
            if (regCTX.isErrorState()) {
                onFailure(arg0, new WickrAPICode(9));
                cleanup();
                return;
            }
            regCTX.setUsername(userID);
            regCTX.setPassword(pass);
            regCTX.setDevTag(devTag);
            regCTX.setDevType("Android");
            regCTX.checkForErrors();
            if (regCTX.isErrorState()) {
                onFailure(arg0, new WickrAPICode(9));
                cleanup();
                return;
            }
            //At this point all the value passed in by Intent is valid, including destination ID.
            final String checkString = regCTX.preRegistrationCheckString();
            if (regCTX.isErrorState()) {
                onFailure(arg0, new WickrAPICode(9));
                cleanup();
                return;
            }
            httpClient = new WickrAsyncHttp(this, false);
            // Retries are turned off, so one failed request goes straight to onNetworkIssue.
            httpClient.setHasRetry(false);
            BinaryHttpResponseHandler responseHandler = new BinaryHttpResponseHandler(WickrUtil.allowedContentTypes) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    WickrAPICode reg_check_code = regCTX.processRegistrationCheckResult(responseBody);
                    // ignoreSuspend lets registration go ahead even when the check result is an
                    // error.
                    if (reg_check_code.isError() && !ignoreSuspend) {
                        RegistrationService.this.onFailure(currIntent, reg_check_code);
                        cleanup();
                    } else {
                        // The registration post is made from a new thread that prepares its own
                        // looper before posting.
                        WickrRegistrationThread rt = new WickrRegistrationThread();
                        rt.start();
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers,
                        byte[] responseBody, Throwable error) {
                    onNetworkIssue(currIntent);
                    cleanup();
                }
            };
            httpClient.addStringParameters("json_secure", checkString);
            httpClient.post(WickrUtil.URL_REGISTER_CHECK, responseHandler);
            return;
        }
    }
    
    private void cleanup() {
        regCTX = null;
        receipt = null;
        currIntent = null;
    }
    
    private class WickrRegistrationThread extends Thread {

        @Override
        public void run() {
            // Prepared before the post so the async response handler created on this thread has a
            // looper to deliver callbacks on; Looper.loop at the end keeps the thread running
            // until they arrive.
            Looper.prepare();
            
            // Building the receipt can still leave the context in an error state, so both a null
            // receipt and the error flag are checked.
            receipt = regCTX.getRegistrationInfo();
            //at this point it is possible that there is still errors. 
            if (receipt == null || regCTX.isErrorState()) {
                onFailure(currIntent, new WickrAPICode(9));
                cleanup();
                return;
            }
            BinaryHttpResponseHandler responseHandler = new BinaryHttpResponseHandler(WickrUtil.allowedContentTypes) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    WickrAPICode regResultCode = regCTX.processRegistrationResult(responseBody);
                    if (regResultCode.isError()) {
                        RegistrationService.this.onFailure(currIntent, regResultCode);
                        cleanup();
                    } else {
                        // The key is derived from the plain password extra and the device
                        // identifier, not from the hashed partner password.
                        String dbkey = WickrUtil.getDBKeyFromPassword(currIntent.getStringExtra("password"), WickrUtil.getDeviceIdentifier(getApplicationContext()));
                        if (dbkey == null) {
                            RegistrationService.this.onFailure(currIntent, new WickrAPICode(9));
                            
                        } else {
                            // The database is initialized before the receipt is saved, because the
                            // account and key pair are written into it; the success broadcast is
                            // sent only after both saves.
                            WickrDBAdapter.initializeDB(getApplicationContext(), dbkey);
                            //After everything works,  write the receipt to database:
                            receipt.getAccount().save();
                            receipt.getStartingKeypair().save();
                            
                            RegistrationService.this.onSuccess(currIntent);
                            cleanup();
                        }
                        
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers,
                        byte[] responseBody, Throwable error) {
                    onNetworkIssue(currIntent);
                    cleanup();
                }
            };
            // Reuses the same client that posted the check string.
            httpClient.addStringParameters("json_secure", receipt.getJson());
            httpClient.post(WickrUtil.URL_REGISTER_USER, responseHandler);
            Looper.loop();
        }
        
    }


}
