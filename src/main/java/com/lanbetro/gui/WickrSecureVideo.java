/*
 * Full-screen video capture screen that keeps exactly one camera fragment in R.id.container, built
 * for either the front camera (true) or the back camera (false). onPause drops every fragment
 * reference, so onResume builds a new one each time the screen comes forward. It picks the front
 * camera, with key-validation arguments, when the launching intent carries "setKeyValidation".
 * onClickSwitchButton swaps between the two kinds of fragment and records the choice in the static
 * UsingFrontCamera flag. startChrono and stopChrono time a recording, and the chronometer's tick
 * listener stops it once MAX_RECORDING_TIME has passed.
 */
package com.lanbetro.gui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.axeso5.messenger.R;
import com.lanbetro.gui.fragments.WickrSecureVideoFragment;
import com.lanbetro.wickr.WickrSession;

import java.security.InvalidKeyException;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WickrSecureVideo extends WickrSherlockFragmentActivity implements ActionBar.OnNavigationListener {

    /**
     * Key for the action-bar navigation index; it is only written and read when the device reports
     * more than one camera.
     */
    private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";
    private static final int CONTENT_REQUEST = 1337;

    /**
     * Static, so the value outlives this activity. Only onClickSwitchButton sets it: true after
     * moving to the front camera, false after moving back.
     */
    public static Boolean UsingFrontCamera = false;
    /**
     * Milliseconds, compared with elapsed time since the chronometer base, so 30000 is a 30-second
     * cap.
     */
    public static final int MAX_RECORDING_TIME = 30000;

    /**
     * std holds the back-camera fragment and ffc the front one; current is whichever is in the
     * container, and onClickSwitchButton picks a direction by comparing current with these two by
     * identity.
     */
    private WickrSecureVideoFragment std = null;
    private WickrSecureVideoFragment ffc = null;
    private WickrSecureVideoFragment current = null;

    Chronometer chrono;
    ImageButton switchButton;

    ImageButton videoButton;

    String currentMode = "back";
    /**
     * Evaluated once when the activity object is built; it gates both saving and restoring of the
     * navigation index.
     */
    private boolean hasTwoCameras = (Camera.getNumberOfCameras() > 1);
    private ProgressDialog pd;

    /**
     * One argument bundle is shared by every fragment made here, so key-validation entries, once
     * put in, also reach fragments the switch button creates later.
     */
    Bundle args = new Bundle();

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing all three makes the next onResume create a fresh fragment instead of reusing a
        // paused one.
        current = null;
        ffc = null;
        std = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only the presence of this extra chooses the front-camera path; its value is passed on to
        // the fragment unchanged.
        String keyVal = getIntent().getStringExtra("setKeyValidation");

        if (keyVal != null) {
            args.putString("setKeyValidation", keyVal);

            try {
                WickrSession session = WickrSession.getActiveSession();
                // If getKeyIdentityShort throws InvalidKeyException, only "setKeyValidation" goes
                // into args and the front-camera fragment is still created.
                args.putString("keyValidationString", session.getKeyIdentityShort());
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            }
            ffc = WickrSecureVideoFragment.newInstance(true, args);
            // The front-camera fragment loses its zoom control, and the switch button is disabled
            // and hidden, so this screen stays on the front camera.
            ffc.removeZoomer();
            current = ffc;
            switchButton.setEnabled(false);
            switchButton.setVisibility(View.GONE);
        } else {
            std = WickrSecureVideoFragment.newInstance(false, args);
            std.setStd();
            current = std;
        }

        // set the content.
        getFragmentManager().beginTransaction().replace(R.id.container, current).commit();
        // Runs on every resume; a newly set tick listener takes the place of the earlier one.
        chrono = (Chronometer) findViewById(R.id.chronometer1);
        chrono.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {

            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Each tick sets the fragment's static isRecording flag; onStop clears it.
                WickrSecureVideoFragment.isRecording = true;
                // Example: startChrono sets the base to the current elapsedRealtime; once more
                // than 30000 ms have passed, say 30400, the check is true. The chronometer ticks
                // about once a second, so the stop lands on the first tick after the limit.
                if (SystemClock.elapsedRealtime() - chrono.getBase() > MAX_RECORDING_TIME) {
                    reachedMaxTime();
                    Toast.makeText(WickrSecureVideo.this, "Reached the time limit for recording", Toast.LENGTH_LONG).show();
                }
            }
        });

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window flags and the hidden action bar are applied before setContentView, so the layout
        // is laid out full screen.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getActionBar().hide();

        setContentView(R.layout.camera_activity_video);

        // Looked up in onCreate, which runs before onResume, so onResume can already use
        // switchButton.
        switchButton = (ImageButton)findViewById(R.id.switchButton);
        videoButton = (ImageButton)findViewById(R.id.takePhotoButton);
    }

    public void onClickSwitchButton(View v){

        if(current == std){
            std = null;
            // A new fragment is built on every switch and the earlier one is dropped, so no camera
            // fragment is reused.
            ffc = WickrSecureVideoFragment.newInstance(true, args);
            ffc.removeZoomer();
            current = ffc;
            UsingFrontCamera = true;
        }
        else if(current == ffc){
            ffc = null;
            std = WickrSecureVideoFragment.newInstance(false, args);
            std.setStd();
            current = std;
            UsingFrontCamera = false;
        }

        // replace takes out whatever fragment was in the container before adding current.
        getFragmentManager().beginTransaction().replace(R.id.container, current).commit();
    }


    @Override
    protected void onStop() {
        // The shared recording flag is cleared before the superclass stop runs.
        WickrSecureVideoFragment.isRecording = false;
        super.onStop();
    }

    // Restore the selected navigation item
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restored only under the same two-camera condition used when saving, and only when the
        // action bar is in a navigation mode that has selectable items.
        if (hasTwoCameras && savedInstanceState.containsKey(STATE_SELECTED_NAVIGATION_ITEM)
                && getActionBar().getNavigationMode() != ActionBar.NAVIGATION_MODE_STANDARD) {
            getActionBar().setSelectedNavigationItem(savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_ITEM));
        }
    }

    // Save the selected navigation item
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (hasTwoCameras) {
            outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, getActionBar().getSelectedNavigationIndex());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Navigation selections are not handled; returning false leaves them unconsumed.
        return false;

    }

    public void startChrono() {
        // Resetting the base makes elapsed time start at zero, which the tick check measures
        // against. Hiding the switch button keeps the camera from being changed mid-recording.
        chrono.setBase(SystemClock.elapsedRealtime());
        chrono.start();
        switchButton.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public void stopChrono() {
        // Stops ticking without resetting the base, so the tick-based limit check stops running
        // too.
        chrono.stop();
    }

    public void enableView(View v) {
    }

    public void showProgress() {
        // A new non-cancelable, indeterminate dialog is built on each call; the field holds only
        // the latest one.
        pd = new ProgressDialog(this);
        pd.setTitle("Processing...");
        pd.setMessage("Please wait.");
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        pd.show();
    }

    /**
     * Stops the chronometer once the recording time limit is reached.
     * */
    public void reachedMaxTime() {
        // Stopping the chronometer also stops its ticks, so the limit toast in the tick listener
        // appears once.
        chrono.stop();
    }
}
