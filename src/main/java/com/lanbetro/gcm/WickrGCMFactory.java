package com.lanbetro.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import ch.boye.httpclientandroidlib.Header;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.lanbetro.helpers.SharedPreferencesHelper;
import com.lanbetro.wickr.WickrAsyncHttp;
import com.lanbetro.wickr.WickrLoginReceipt;
import com.lanbetro.wickr.WickrSession;
import com.lanbetro.wickr.WickrUtil;

import java.io.IOException;

import timber.log.Timber;

/**
 * Singleton that handles Google Cloud Messaging background registration and id returning
 */
public class WickrGCMFactory {

    /**
     * There is one instance per process. It is created on the first getFactory call and kept
     * afterwards.
     */
    private static WickrGCMFactory wickrGCMFactory;
    private Context context;

    private GoogleCloudMessaging gcm;

    private String regId;
    /**
     * This is true while a registration task chain is running. getGcmId returns "" for the whole
     * time.
     */
    private boolean isGeneratingInBackground = false;

    /**
     * Counts the register attempts in the current chain. It goes back to 0 on success or when the
     * chain gives up, and continueRetrying allows at most 5.
     */
    private int attempts = 0;

    private WickrGCMFactory(Context context)
    {
        // Holds the application context so the long-lived singleton does not keep the passed
        // Activity alive.
        this.context = context.getApplicationContext();

    }

    /**
     * Later calls return the same instance, and the context they pass is not used.
     */
    public static WickrGCMFactory getFactory(Context context)
    {
        if (wickrGCMFactory == null)
        {
            wickrGCMFactory = new WickrGCMFactory(context);
        }

        return wickrGCMFactory;
    }
    /**
     * Get device's registration id
     * Call again if empty string ""
     * @return the registration id, or "" if it is not available yet
     */
    public String getGcmId()
    {
        // regId is written from the background task, so callers get "" until the chain ends and
        // must poll again.
        if (isGeneratingInBackground)
        {
            return "";
        }


        if (checkPlayServices())
        {
            gcm = GoogleCloudMessaging.getInstance(context);
            this.regId = getRegistrationId(context);

            // An empty value means there is no stored ID or it is stale. This call still returns
            // "", and a new ID only reaches the server through sendRegistrationIdToBackend.
            if (regId.isEmpty())
            {
                registerInBackground();
            }
            else
            {
                Timber.d("Found existing GCM: " + regId);
            }
        }
        else
        {
            Timber.e("No valid Google Play Services APK found");
            return "";
        }

        return regId;
    }

    /**
     * Get the registration ID from the shared preferences
     * If no valid ID is stored, an empty string is returned
     * @param context Context of the application
     * @return registration ID
     */

    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = SharedPreferencesHelper.getPersistentPrefs(context);
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            Timber.e("Registration not found. Registration necessary");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt("app_version", Integer.MIN_VALUE);
        // The Integer.MIN_VALUE default matches no version code an app can have, so an ID saved
        // without a version always counts as stale.
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Timber.d("App version changed. Registration necessary");
            return "";
        }
        // GCMBootReceiver sets this flag. Only storeRegistrationId clears it, and only after the
        // server accepts the ID.
        boolean phoneRebooted = prefs.getBoolean("phone_rebooted",false);

        if (phoneRebooted)
        {
            Timber.d("Phone rebooted. Registration necessary");
            return "";
        }
        return registrationId;
    }

    /**
     * Checks whether the Google Play Services APK is available on the device.
     */
    private boolean checkPlayServices() {
        // Any result other than SUCCESS makes getGcmId return "", whether the problem is
        // recoverable or not.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode == ConnectionResult.SUCCESS)
            return true;

        return false;
    }

    /**
     * If it doesn't have Google Play Services, display a dialog that allows users
     * to download the APK from the Google Play Store or enable it in the
     * device's system settings.
     */
    public static void checkPlayServices(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // 9000 is the request code the dialog passes back to the activity's
                // onActivityResult.
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
						9000).show();
            } else {
                Timber.d("This device is not supported.");
            }
        }
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     */
    private void registerInBackground() {
        // This ends the retry chain after 5 attempts and clears the busy flag and the count.
        if (!continueRetrying())
        {
            isGeneratingInBackground = false;
            attempts = 0;
            return;
        }

        new AsyncTask<Void, Void, Void>() {

            // Every attempt except the first waits a fixed 5 s. Five attempts therefore spend 4 ×
            // 5 = 20 s sleeping.
            protected void calculateBackOff() {
                if  (attempts != 0) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException ex) {
                        Timber.e("Thread sleep exception: ", ex);
                    }
                }
            }
            @Override
            protected void onPreExecute()
            {
                // onPreExecute runs on the UI thread before doInBackground starts, so the flag is
                // already set when the work begins.
                isGeneratingInBackground = true;
            }

            @Override
            protected Void doInBackground(Void... params) {
                calculateBackOff();
                try {

                    regId = gcm.register("YOUR_GCM_SENDER_ID");
                    Timber.d("Device registered, registration ID = " + regId);
                } catch (IOException ex) {
                    // On failure regId keeps its previous value ("" when started from getGcmId),
                    // which makes onPostExecute retry.
                    Timber.e("Error :" + ex.getMessage() + " " + regId);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                    // This runs on the UI thread. The attempt is counted before the check, so each
                    // retry starts a new AsyncTask with the updated count.
                    attempts +=1;
                if (regId.isEmpty())
                {
                    registerInBackground();
                }
                else {
                    sendRegistrationIdToBackend();
                    // The post is asynchronous, so the flag clears once the request is sent, not
                    // when the server replies.
                    isGeneratingInBackground = false;
                    attempts = 0;
                }
            }
        }.execute(null, null, null);
    }

    private boolean continueRetrying() {
        return (attempts < 5);
    }

    /**
     * Sends the registration ID to the Wickr server over HTTP.
     */
    private void sendRegistrationIdToBackend() {
        Timber.d("Trying to send updated gcm to Wickr server");
        final WickrSession wickr = WickrSession.getActiveSession();
        WickrAsyncHttp httpclient = WickrSession.getActiveSession().getHttpClient();
        // The registration ID travels inside the login string that is posted to the login URL.
        String jsonLogin = wickr.getServerLoginString(regId, false);
        httpclient.addStringParameters("json_secure", jsonLogin, "json_id", wickr.getAppID());
        BinaryHttpResponseHandler responseHandler = new BinaryHttpResponseHandler(WickrUtil.allowedContentTypes)
            {
                @Override
                public void onSuccess(int http_status, Header[] headers, byte[] responseBody) {
                    WickrLoginReceipt loginreceipt = WickrSession.getActiveSession().processLoginResult(responseBody);
                    int wickrStatus = loginreceipt.getStatusCode().getValue();

                    Timber.d(" Wickr status code: " + wickrStatus);
                    // Only status 0 stores the ID. On any other status nothing is saved, and the
                    // next getGcmId call registers again.
                    if (wickrStatus == 0) // operation succeeded
                    {
                        // Save ID on the app version
                        storeRegistrationId();
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                {
                    Timber.d("Failed with http status code: " + statusCode);
                }
            };
        httpclient.post(WickrUtil.URL_DOLOGIN, responseHandler);
    }


    /**
     * Store the current registration ID and app version
     */
    private void storeRegistrationId() {
        final SharedPreferences prefs = SharedPreferencesHelper.getPersistentPrefs(context);
        // The version is saved with the ID so that an app update makes getRegistrationId reject
        // it.
        int appVersion = getAppVersion(context);
        Timber.d("Saving regId on app version " + appVersion);
        Timber.d("Saving regId: " + regId);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("app_version", appVersion);
        // Clearing the flag makes the stored ID valid again until the next boot.
        editor.putBoolean("phone_rebooted", false);
        editor.commit();
    }
}
