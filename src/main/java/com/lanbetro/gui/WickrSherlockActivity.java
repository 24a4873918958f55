/*
 * Base activity for screens that need an active session. On create it decides whether it is a root
 * screen, sets FLAG_SECURE on the window and finishes when there is no session. With a session, it
 * builds the contacts cache on a background thread and watches the contacts provider.
 * navigatingInApp records whether the screen is being left for another screen of the app; onStop
 * flags the session for a resume dialog when it is not, and onResume then opens
 * LoginResumeActivity. A single non-cancelable ProgressDialog is shown and dismissed around server
 * calls.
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

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lanbetro.gui.login.LoginResumeActivity;
import com.lanbetro.wickr.WickrSession;
import com.lanbetro.wickr.WickrUtil;
import com.lanbetro.wickr.app.WickrApp;
import com.lanbetro.wickr.contacts.ContactChangeObserver;

public class WickrSherlockActivity extends SherlockActivity {

    /**
     * API level 11. On devices below it, onKeyUp opens the options menu when the hardware menu key
     * is released.
     */
    public final static int DEVICE_HONEYCOMB = 11;
    public final static int DEVICE_VERSION = Build.VERSION.SDK_INT;

    public boolean testingBool;
    /**
     * getCallingActivity is only non-null for launches made with startActivityForResult, so a
     * plain startActivity launch also counts as root.
     */
    public boolean isRootActivity;

    /**
     * Set true by onBackPressed on non-root screens or by setNavigatingInApp, read in onStop, and
     * reset to false in each branch of onResume.
     */
    private boolean navigatingInApp = false;

    @SuppressWarnings("unused")
    private ViewGroup mainViewGroup = null;
    @SuppressWarnings("unused")
    private View blackoutView = null;


    private ProgressDialog loadingDialog;

    /**
     * True when onCreate found no active session; most of onResume and onStop is then skipped.
     */
    public boolean hasError = false;

    private Handler messageHandler = new Handler();

    private ContactChangeObserver contactChangeObserver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Example: a screen of this app starting this one with startActivityForResult gives
        // matching package names, so isRootActivity is false.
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

        // When there is no active session the helper finishes the activity and returns true, and
        // none of the setup below runs.
        if (WickrUtil.finishCurrentActivityIfActiveSessionNull(this)) {
            hasError = true;
        } else {

            loadingDialog = new ProgressDialog(this);
            // Not cancelable, so the back key cannot dismiss it during a server call.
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

            contactChangeObserver = new ContactChangeObserver();
            // notifyForDescendants is true, so changes under any URI below the contacts URI reach
            // the observer.
            getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactChangeObserver);
        }
    }


    @Override
    protected void onResume() {
        if (!hasError) {
            // This flag is set by onStop when the screen was left without in-app navigation; the
            // login-resume screen is started before super.onResume.
            if (WickrSession.getActiveSession().getNeedsResumeDialog()) {

                final Intent intent = new Intent(this, LoginResumeActivity.class);
                startActivity(intent);

                navigatingInApp = false;
            } else {
                // Any blackout view is detached from its parent, and both references are cleared.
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

        // The dialog is dismissed on pause so it is not left showing over a screen that is no
        // longer in front.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }


    @Override
    protected void onStop() {
        if (!hasError) {
            // Example: the user presses Home, so onStop runs with navigatingInApp false, the
            // session is flagged and told the app went to the background, and the next onResume
            // opens LoginResumeActivity.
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
                // Up is treated as back; the item still goes on to the superclass.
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
            // Set before the superclass finishes the screen, so the onStop that follows sees
            // in-app navigation and does not flag the session.
            navigatingInApp = true;
            super.onBackPressed();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is routed through onBackPressed and consumed by returning true.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    public void onServerCallStarted(final String message) {
        // Null only when onCreate found no session; then the call does nothing.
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
        // hide keeps the dialog for reuse, unlike dismiss in the other paths, before the error
        // dialog is shown.
        loadingDialog.hide();
        WickrUtil.showDialog(this, errorMessage);
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = true;

        // Handled only on the key-up of MENU below API 11, and then reported as consumed.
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
     * Setting this true before going to another screen of the app keeps onStop from flagging the
     * session for a resume dialog.
     */
    public void setNavigatingInApp(boolean navigatingInApp) {
        this.navigatingInApp = navigatingInApp;
    }


    @Override
    protected void onDestroy() {
        // Removes the observer registered in onCreate; it is null when onCreate stopped early for
        // lack of a session.
        if (contactChangeObserver != null) {
            getContentResolver().unregisterContentObserver(contactChangeObserver);
            contactChangeObserver = null;
        }
        super.onDestroy();
    }

}
