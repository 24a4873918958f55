/*
 * Greets the user by name and shows a disabled seek bar as a progress indicator while the account
 * restore runs. Two sources move the bar. Backup-restore callbacks set it to the share of batches
 * processed, and a local clock started in onActivityCreated sets it to the clock's current time on
 * each tick. Either path calls moveToNextWizard on reaching its end, which asks the hosting wizard
 * activity to advance; a server error advances at once. The clock is stopped and detached when it
 * passes 100 or in onDestroyView.
 */
package com.lanbetro.gui.fragments;

import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.axeso5.messenger.R;
import com.lanbetro.gui.WickrWizardActivity;
import com.lanbetro.interfaces.WickrDeviceBackupInterface;
import com.lanbetro.wickr.WickrAppClock;
import com.lanbetro.wickr.WickrAppClockInterface;
import com.lanbetro.wickr.WickrSession;

/*
 * Welcomes the user and shows the account restore progress
 */
public class WickrWelcomeFragment extends WickrSherlockFragment implements WickrDeviceBackupInterface, WickrAppClockInterface {
    private TextView restoringAccountTextView, welcomeTextView;
    private SeekBar backupRestoreSeekBar;
    /**
     * Null before onActivityCreated and again after stopNonSyncClock, which is why the tick
     * handler checks it.
     */
    private WickrAppClock nonSyncClock = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_welcome, container, false);
        return rootView;
	}
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (activityHasError == false) {
			backupRestoreSeekBar = (SeekBar) getActivity().findViewById(R.id.progressBar);
			// Disabled so that the user cannot drag it; its progress is only set from code.
			backupRestoreSeekBar.setEnabled(false);

	        // getThumb exists only from API 16. The thumb is cast to an AnimationDrawable, so the
	        // layout's thumb must be one.
	        if (Build.VERSION.SDK_INT >= 16) {
	            AnimationDrawable sparkAnimationDrawable = (AnimationDrawable) backupRestoreSeekBar.getThumb();
	            sparkAnimationDrawable.start();
	        }

	        welcomeTextView = (TextView) getActivity().findViewById(R.id.welcomeTextView);
	        restoringAccountTextView = (TextView) getActivity().findViewById(R.id.restoringText);

	        welcomeTextView.setText(getResources().getString( R.string.Welcome ) + ", " + WickrSession.getActiveSession().getUserName());
	
	        nonSyncClock = new WickrAppClock( 0, 1, 10 ); //arbitrary
	        // Registering this fragment makes the clock call wickrAppClockDidTick.
	        nonSyncClock.addListener( this );
	        nonSyncClock.setCurrentTime( 0, 2 );
		}
    }
    
    @Override
    public void onDestroyView() {
        stopNonSyncClock();
        super.onDestroyView();
    }

    private void stopNonSyncClock() {
        // Removing the listener and clearing the field stops further ticks from reaching this
        // fragment, and makes a second call a no-op.
        if( nonSyncClock != null ) {
            nonSyncClock.stop( 2 );
            nonSyncClock.removeListener( this );
            nonSyncClock = null;
        }
    }

    @Override
    public void wickrServerCallStarted() {
    }
    
    @Override
    public void wickrServerCallReturned() {
        restoringAccountTextView.setText(getResources().getString( R.string.Restoring_Your_Account ));
    }

    @Override
    public void wickrOnServerError(final String errorMsg) {
//    	only try once
    	moveToNextWizard();
    }

    @Override
    public void wickrServerHasNetworkIssues() {
        restoringAccountTextView.setText(getResources().getString( R.string.Check_Connection ));
    }
    
    @Override
    public void processedBackupFromBatch(int batchNum, int totalBatchCount) {
        // For example, batch 3 of 4 gives 3/4*100 = 75. With totalBatchCount 0, the float division
        // yields NaN or infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
        backupRestoreSeekBar.setProgress((int) (((float) batchNum) / ((float) totalBatchCount) * (float) 100));
        /*Advance once the last batch has been processed */
        if( batchNum == totalBatchCount ) {
            moveToNextWizard();
        }
    }

    // move to the main wizard screen
    public void moveToNextWizard() {
        // The cast requires the host to be a WickrWizardActivity.
        WickrWizardActivity wizardActivity = (WickrWizardActivity)getActivity();
        wizardActivity.advanceWizard();
    }

    //Moves the progress bar on each tick and advances once the clock passes 100
    @Override
    public void wickrAppClockDidTick() {
        // Read once, as onDestroyView may stop the clock and clear the field meanwhile.
        WickrAppClock clock = nonSyncClock;
        if( clock == null ) return;
        // Times up to 100 are shown directly as the bar's progress. The first tick past 100 stops
        // the clock and advances the wizard.
        if( clock.getCurrentTime() <= 100 ) {
            backupRestoreSeekBar.setProgress((int) clock.getCurrentTime() );
        }
        else {
            stopNonSyncClock();
//            now that we've stopped, move on to the next wizard screen
            moveToNextWizard();
        }
    }
}
