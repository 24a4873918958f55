/*
 * Fragment-capable base activity for screens that need an active session, such as the settings and
 * video screens. onCreate marks the screen as root unless an activity of this package started it
 * for a result, and sets FLAG_SECURE on the window. With no active session it finishes; otherwise
 * it starts a background contacts-cache build and registers a contacts observer, which onDestroy
 * removes. onStop flags the session for a resume dialog unless navigatingInApp says the user is
 * moving within the app, and onResume acts on that flag by opening LoginResumeActivity. A shared
 * non-cancelable ProgressDialog covers server calls.
 */
package com.lanbetro.gui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lanbetro.gui.login.LoginResumeActivity;
import com.lanbetro.wickr.WickrSession;
import com.lanbetro.wickr.WickrUtil;
import com.lanbetro.wickr.app.WickrApp;
import com.lanbetro.wickr.contacts.ContactChangeObserver;

public class WickrSherlockFragmentActivity extends SherlockFragmentActivity {

    /**
     * API level 11. Below it, onKeyUp opens the options menu itself when the menu key is released.
     */
    public final static int DEVICE_HONEYCOMB = 11;
    public final static int DEVICE_VERSION = Build.VERSION.SDK_INT;

    public boolean testingBool;
    /**
     * True unless a calling activity from this package exists, which only happens for
     * startActivityForResult launches, so a plain startActivity launch is also root.
     */
    public boolean isRootActivity;

    /**
     * Read by onStop to decide whether leaving counts as going to the background. It becomes true
     * in onBackPressed on non-root screens or through setNavigatingInApp, and is reset in
     * onResume.
     */
    private boolean navigatingInApp = false;

    @SuppressWarnings("unused")
    private ViewGroup mainViewGroup = null;
    @SuppressWarnings("unused")
    private View blackoutView = null;

    private ProgressDialog loadingDialog;

    /**
     * Set when onCreate finds no active session; subclasses check it before setting up views, and
     * onResume and onStop skip their work.
     */
    public boolean hasError = false;

    private Handler messageHandler = new Handler();

    private ContactChangeObserver contactObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Example: a screen of this app that calls startActivityForResult gives a matching package
        // name, so isRootActivity becomes false.
        if (getCallingActivity() == null ||
                getCallingActivity().getPackageName() == null ||
                !getCallingActivity().getPackageName().equals(getApplicationContext().getPackageName())) {
            isRootActivity = true;
        } else {
            isRootActivity = false;
        }

        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // FLAG_SECURE, applied from API 14 on, keeps the window out of screenshots and
            // non-secure displays.
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        // When there is no session, the helper finishes the activity and returns true, so no
        // dialog, thread or observer is created.
        if (WickrUtil.finishCurrentActivityIfActiveSessionNull(this)) {
            hasError = true;
        } else {
            loadingDialog = new ProgressDialog(this);
            // Not cancelable, so the back key cannot close it while a server call is running.
            loadingDialog.setCancelable(false);

            // Build the contacts cache off the main thread.
            Thread td = new Thread(new Runnable() {

                @Override
                public void run() {
                    final WickrApp app = (WickrApp) getApplication();

                    Looper.prepare();
                    app.contactFetcher.createContactsCache();
                }
            });
            td.setName("ContactFetcherThread");

            td.start();

            // Registers an observer on the Contacts URI and its descendants, removed in onDestroy.
            contactObserver = new ContactChangeObserver();
            getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactObserver);
        }
    }

    @Override
    protected void onResume() {
        if (!hasError) {
            // The flag set by an earlier onStop sends the user to LoginResumeActivity before this
            // screen finishes resuming.
            if (WickrSession.getActiveSession().getNeedsResumeDialog()) {
                final Intent intent = new Intent(this, LoginResumeActivity.class);
                startActivity(intent);

                navigatingInApp = false;
            } else {
                // A blackout view, if present, is removed from its parent and both references are
                // cleared.
                if (blackoutView != null) {
                    mainViewGroup.removeView(blackoutView);
                    blackoutView = null;
                    mainViewGroup = null;
                }

                navigatingInApp = false;
            }

            super.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The dialog is dismissed whenever the screen pauses, so it never stays up over another
        // screen.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onStop() {
        if (!hasError) {
            // Example: pressing Home leaves navigatingInApp false, so the session is flagged and
            // notified that the app went to the background. Going back from a non-root screen sets
            // the flag first, so nothing is recorded.
            if (!navigatingInApp && WickrSession.getActiveSession() != null) {
                WickrSession.getActiveSession().setNeedsResumeDialog(true);
                WickrSession.getActiveSession().appDidGoToBackground();
            }

            super.onStop();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            //Handle the Action Bar Home/Up Button -> Back Button
            case android.R.id.home:
                // Up is handled as back, and the item still goes on to the superclass.
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (isRootActivity) {
            // handle event like normal.
            super.onBackPressed();
        } else {
            // Marked before the superclass finishes the screen, so the following onStop treats the
            // exit as in-app navigation.
            navigatingInApp = true;
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key always goes through onBackPressed, which subclasses may override, and
            // is reported as consumed.
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onServerCallStarted(final String message) {
        // loadingDialog is null when onCreate found no session, and the call then does nothing.
        if (loadingDialog != null) {
            loadingDialog.setMessage(message);
            loadingDialog.show();
        }
    }

    public void onServerCallFinished() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void onServerError(final String errorMessage) {
        // hide keeps the dialog instance for later calls, then the error text is shown in a
        // separate dialog.
        loadingDialog.hide();
        WickrUtil.showDialog(this, errorMessage);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = true;

        // Only the release of MENU on devices below API 11 is handled here and returned as
        // consumed; everything else goes to the superclass.
        if (DEVICE_VERSION < DEVICE_HONEYCOMB && event.getAction() == KeyEvent.ACTION_UP
                && keyCode == KeyEvent.KEYCODE_MENU) {
            openOptionsMenu();
        } else {
            ret = super.onKeyUp(keyCode, event);
        }
        return ret;
    }

    @Override
    public void startActivity(Intent i) {
        super.startActivity(i);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Setting it true before starting another screen of the app stops onStop from flagging the
     * session for a resume dialog.
     */
    public void setNavigatingInApp(boolean navigatingInApp) {
        this.navigatingInApp = navigatingInApp;
    }

    @Override
    protected void onDestroy() {
        // Unregisters the observer added in onCreate; it stays null when onCreate stopped early.
        if (contactObserver != null) {
            getContentResolver().unregisterContentObserver(contactObserver);
            contactObserver = null;
        }
        super.onDestroy();
    }

}
