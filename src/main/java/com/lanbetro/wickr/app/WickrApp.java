package com.lanbetro.wickr.app;

import android.app.Application;
import android.os.Build;
import android.view.ViewConfiguration;

import com.bugsnag.android.Bugsnag;
import com.inaka.galgo.Galgo;
import com.inaka.galgo.GalgoOptions;
import com.lanbetro.wickr.WickrAccount;
import com.lanbetro.wickr.WickrDBAdapter;
import com.lanbetro.wickr.WickrSession;
import com.lanbetro.wickr.WickrUtil;
import com.lanbetro.wickr.contacts.ContactFetcher;

import java.lang.reflect.Field;

import timber.log.Timber;

/**
 * Application class for the Wickr App. Initializes Bugsnag and
 * loads the library.
 *
 */
public class WickrApp extends Application
{
    /**
     * API level 11 is Android Honeycomb.
     */
    public static final int DEVICE_HONEYCOMB = 11;
    public static final int DEVICE_VERSION = Build.VERSION.SDK_INT;
    public ContactFetcher contactFetcher;


    /**
     * Helper method for initailizing the WickrSession with its account
     *
     * @param password the account password
     * @param deviceID the device id
     * @return WickrSession
     */
    public WickrSession initializeSession(String password, String deviceID)
    {
        // Create a new account and initialize the Wickr session
        return WickrSession.initializeSession( new WickrAccount( 1 ), password, deviceID, this.getApplicationContext() );
    }

    /**
     * Open the WickrDB
     *
     * @param key used to encrypt/decypt the db
     * @return whether the open request was a success or not
     */
    public boolean initializeDB(String key) {
        return WickrDBAdapter.initializeDB(getApplicationContext(), key);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Started before anything else so that crashes later in onCreate are reported.
        Bugsnag.init(this);
        Bugsnag.setReleaseStage("releaseBuild");
        // hack to get rid of the UI menu for honeycomb and above
        if(DEVICE_VERSION >= DEVICE_HONEYCOMB) {
            try {
                ViewConfiguration config = ViewConfiguration.get(this);
                // Setting this private field to false makes the system treat the device as having
                // no hardware menu key, so the overflow menu shows in the action bar. If the field
                // does not exist, getDeclaredField throws, the catch swallows it, and menu
                // behaviour stays as it was.
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if(menuKeyField != null) {
                    menuKeyField.setAccessible(true);
                    menuKeyField.setBoolean(config, false);
                }
                // ignore the exception since it's just for the UI
            } catch (Exception ignored) {
            }
        }

        try {
            // load the wickr library
            System.loadLibrary("wickrCore");
            WickrUtil.startFipsMode();

            // Initialize the contact fetcher
            contactFetcher = ContactFetcher.getAndInitializeInstance(getApplicationContext());
        } catch(UnsatisfiedLinkError e) {
            // dialog for library load error
            WickrUtil.showDialogWithTitle(getApplicationContext(), "Installtion Error!", "The installation is corrupt for unknown reasons. Please re-install the app from the play store.");
        } catch(Exception ignored) {}
    }

    /**
     * Debug logger for Galgo
     */
    private class GalgoDebugTree extends Timber.DebugTree
    {
        /**
         * Create a new DebugTree with custom galgo options.
         * @param options the options
         */
        public GalgoDebugTree(GalgoOptions options)
        {
            // With null options Galgo stays off, and logging still goes through the debug tree.
            if (null != options)
            {
                Galgo.enable( WickrApp.this, options );
            }
        }

        @Override public void d(String message, Object... args)
        {
            super.d(message, args);
        }

        @Override public void e(String message, Object... args)
        {
            super.e(message, args);
        }
    }
}
