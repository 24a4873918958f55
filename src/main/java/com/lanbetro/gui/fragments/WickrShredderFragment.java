/*
 * Drives the file shredder screen. A radio group sets the automatic shred speed stored in the
 * session, and a start button runs a one-off full shred through ShredderService, which reports
 * back through the shredder interface methods. When the session holds a service, the fragment uses
 * it. Otherwise the fragment binds the service itself and unbinds when the run ends or the
 * fragment is destroyed. superShredRunning, set in shredderHasStarted and cleared in
 * shredderHasEnded, decides whether the button starts or cancels a run, and whether back and pause
 * cancel it. Progress of -1, or of 99 and above, shows a waiting dialog that shredderHasEnded
 * dismisses.
 */
package com.lanbetro.gui.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.axeso5.messenger.R;
import com.lanbetro.interfaces.WickrShredderInterface;
import com.lanbetro.services.ShredderService;
import com.lanbetro.wickr.WickrSession;
import com.lanbetro.wickr.WickrUtil;

public class WickrShredderFragment extends WickrSherlockFragment implements WickrShredderInterface {
	
	/**
	 * Speed values stored in the session are not consecutive (0, 1, 3, 6).
	 * setCheckedSpeedRadioButton maps any stored value to a button by range, not by exact match.
	 */
	public final static int AUTO_SHRED_SPEED_NEVER = 0;
	public final static int AUTO_SHRED_SPEED_SLOW = 1;
	public final static int AUTO_SHRED_SPEED_MEDIUM = 3;
	public final static int AUTO_SHRED_SPEED_FAST = 6;
	private RadioGroup autoShredSpeedRadioGroup;
    private int currentProgress;
    private Button startButton = null;
    private ProgressBar progress = null;
    private TextView percentComplete = null;
    private ShredderService shredderService = null;
    /**
     * Set only by the service callbacks, not by the start click itself. It turns true once the
     * service reports that the run has begun.
     */
    private boolean superShredRunning = false;
    private ProgressDialog completingDialog = null;
    /**
     * Set when back is pressed during a run. shredderHasEnded checks it and calls onBackPressed
     * again after its cleanup.
     */
    private boolean wantsOut = false;
    /**
     * Non-null only while this fragment holds its own binding. The application context is kept so
     * that the unbind uses the same context as the bind and does not depend on the activity.
     */
    private ServiceConnection shredderConnection = null;
    private Context shredderBindContext = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
 
        View rootView = inflater.inflate(R.layout.fragment_shredder, container, false);
        return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (activityHasError == false) {
			// Keeps the screen on for as long as the fragment exists; onDestroy clears the flag.
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        autoShredSpeedRadioGroup = (RadioGroup) getView().findViewById(R.id.autoShredSpeedRadioGroup);
	
	        // Each change writes the speed and enables auto-shred exactly when the speed is not
	        // NEVER. An unrecognised id falls back to NEVER.
	        autoShredSpeedRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(RadioGroup group, int checkedId) {
	               int autoShredderSpeed = AUTO_SHRED_SPEED_NEVER;
	               switch (checkedId) {
	                    case R.id.autoShredSlow : {
	                        autoShredderSpeed = AUTO_SHRED_SPEED_SLOW;
	                        break;
	                    }
	                    case R.id.autoShredMedium : {
	                        autoShredderSpeed = AUTO_SHRED_SPEED_MEDIUM;
	                        break;
	                    }
	                    case R.id.autoShredFast : {
	                        autoShredderSpeed = AUTO_SHRED_SPEED_FAST;
	                        break;
	                    }
	                }
	                WickrSession.getActiveSession().setAutoShredderSpeed(autoShredderSpeed);
	                WickrSession.getActiveSession().setAutoShredderEnabeled((autoShredderSpeed!=AUTO_SHRED_SPEED_NEVER));
	            }
	        });
	        boolean autoShredEnabled = WickrSession.getActiveSession().isAutoShredderEnabeled();
	        int autoShredSpeed = WickrSession.getActiveSession().getAutoShredderSpeed();
	        // Resets a speed left stored while auto-shred is off. For example, enabled false with
	        // speed 3 becomes 0, so the Never button gets checked.
	        if (!autoShredEnabled && autoShredSpeed!=0) {
	            WickrSession.getActiveSession().setAutoShredderSpeed(AUTO_SHRED_SPEED_NEVER);
	        }
	        // Checking a button here can fire the listener above, which writes the same speed back
	        // to the session.
	        setCheckedSpeedRadioButton(WickrSession.getActiveSession().getAutoShredderSpeed());
	        currentProgress = WickrSession.getActiveSession().getAutoShredderSpeed();
	
	        // start shredding button
	        startButton = (Button) getActivity().findViewById(R.id.startButton);
	        startButton.setOnClickListener( new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                if (!superShredRunning) {
	                    // The speed buttons stay disabled until shredderHasEnded re-enables them.
	                    setRadioButtonsEnabled( false );
	                    // With a session service the shred starts at once. Otherwise it starts
	                    // only in onServiceConnected, after an asynchronous bind with
	                    // BIND_AUTO_CREATE.
	                    shredderService = WickrSession.getActiveSession().getShredderService();
	                    if (shredderService != null) {
	                        // Registering this fragment first lets the service deliver its start,
	                        // progress and end callbacks here.
	                        shredderService.setShredderGUI(WickrShredderFragment.this);
	                        shredderService.doSuperShred();
	                    } else {
	                        // The session holds the service only while auto-shred is on: bind it for this run
	                        shredderBindContext = getActivity().getApplicationContext();
	                        shredderBindContext.bindService(new Intent(getActivity(), ShredderService.class), shredderConnection = new ServiceConnection() {
	                            @Override
	                            public void onServiceConnected(ComponentName name, IBinder binder) {
	                                shredderService = ((ShredderService.ShredderBinder) binder).getService();
	                                shredderService.setShredderGUI(WickrShredderFragment.this);
	                                shredderService.doSuperShred();
	                            }

	                            @Override
	                            public void onServiceDisconnected(ComponentName name) {
	                            }
	                        }, Context.BIND_AUTO_CREATE);
	                    }
	                } else {
	                    // Cancel path: passing -1 shows the waiting dialog until shredderHasEnded
	                    // reports that the cancellation has finished.
	                    shredderService.cancelSuperShred();
	                    shredderHasProgress(-1);
	                }
	            }
	        });
	
	        // progress & text divs
	        progress = (ProgressBar) getSherlockActivity().findViewById(R.id.progress);
	        // The bar and percentage stay hidden until shredderHasStarted shows them.
	        progress.setProgress(0);
	        progress.setVisibility(View.GONE);
	        percentComplete = (TextView) getSherlockActivity().findViewById(R.id.percentComplete);
	        percentComplete.setVisibility(View.GONE);
		}
    }
	

	/**
	 * Acts only on a binding this fragment made; when the session's service was used, nothing
	 * happens. Clearing the field makes the later call from onDestroy a no-op after
	 * shredderHasEnded has already unbound.
	 */
	private void unbindShredderService() {
		if (shredderConnection != null) {
			shredderBindContext.unbindService(shredderConnection);
			shredderConnection = null;
		}
	}

	/**
	 * Toggles every child of the group, so the speed cannot be changed while a run is in progress.
	 */
	private void setRadioButtonsEnabled(boolean enabled) {
		for (int i=0; i<autoShredSpeedRadioGroup.getChildCount(); i++)
			autoShredSpeedRadioGroup.getChildAt(i).setEnabled(enabled);
	}

    //Called from onActivityCreated to set the button checked
    private void setCheckedSpeedRadioButton(int autoShredderSpeed) {
        // Ranges: 0 is Never, 1–2 Slow, 3–5 Medium, and 6 or more Fast. A negative value also
        // lands on Slow.
        if (autoShredderSpeed==AUTO_SHRED_SPEED_NEVER) {
            ((RadioButton)getView().findViewById(R.id.autoShredNever)).setChecked(true);
        }
        else if (autoShredderSpeed < AUTO_SHRED_SPEED_MEDIUM) {
            ((RadioButton)getView().findViewById(R.id.autoShredSlow)).setChecked(true);
        }
        else if (autoShredderSpeed < AUTO_SHRED_SPEED_FAST) {
            ((RadioButton)getView().findViewById(R.id.autoShredMedium)).setChecked(true);
        } else {
            ((RadioButton)getView().findViewById(R.id.autoShredFast)).setChecked(true);
        }
    }

    public boolean onBackPressed()
    {
        // Returns true only while a shred is running. In that case the run is cancelled and the
        // waiting dialog is shown.
        boolean backIntercepted = false;
        if(superShredRunning) {
            shredderService.cancelSuperShred();
            wantsOut = true; // handled again once cancellation is complete
            backIntercepted = true;
            shredderHasProgress(-1);

        }
        return backIntercepted;
    }

    @Override
    public void onResume()
    {
	        super.onResume();
    }

    @Override
    public void onPause()
    {
    	if (activityHasError == false) {
	        // Leaving the screen cancels a running shred, showing the waiting dialog first with
	        // -1.
	        if (superShredRunning) {
	            shredderHasProgress(-1);
	            shredderService.cancelSuperShred();
	        }   
    	}
	        super.onPause();
    }

    @Override
    public void onDestroy()
    {
    	// Runs even when the activity has an error, because it only touches a connection this
    	// fragment made.
    	unbindShredderService();
    	if (activityHasError == false) {
	        getSherlockActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        super.onDestroy();
    	}
    	else
	        super.onDestroy();
    }

    //ShredderInterface methods

    //Show the progress and turn the button into a cancel button
    @Override
    public void shredderHasStarted() {
        // Updates views directly, so this relies on the service calling it on the main thread. The
        // other two callbacks post their work to it instead.
        superShredRunning = true;
        
        percentComplete.setVisibility(View.VISIBLE);
        progress.setVisibility(View.VISIBLE);
        startButton.setText(getResources().getString(R.string.Cancel));
    }

    @Override
    public void shredderHasEnded(final boolean canceled) {
        // Posted to the main looper because the service may call this from another thread. All
        // cleanup happens in one runnable, so state and views change together.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                setRadioButtonsEnabled(true);
                unbindShredderService();
                percentComplete.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                progress.setProgress(0);
                Context context = WickrSession.getActiveSession().getContext();
                startButton.setText(context.getResources().getString(R.string.shred_now));
                
                // need to reset the objects
                superShredRunning = false;
                percentComplete.setText("0.0%");
                //inform the user that shredding is done
                if( canceled == false )
                	WickrUtil.showDialog(getActivity(), getResources().getString(R.string.You_have_successfully_forensically_erased_data_from_your_device));
                if(completingDialog != null ) {
                    if(completingDialog.isShowing())
                        completingDialog.dismiss();
                    completingDialog = null;
                }
                // After a back-triggered cancel, onBackPressed runs again. superShredRunning is
                // already false here, so it returns false without cancelling.
                if(wantsOut == true)
                    onBackPressed();
            }
        });
    }

    @Override
    public void shredderHasProgress(final float progress) {

        Activity activity = getActivity();
        // getActivity() is null once the fragment is detached, and the update is then dropped.
        if( activity != null ) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // For example, 99.5 or -1 opens the dialog. It is created once and reused
                    // until shredderHasEnded clears it.
                    if(progress >= 99 || progress == -1) {
                        if(completingDialog == null) {
                            completingDialog = (new ProgressDialog(getSherlockActivity()));
                            completingDialog.setTitle(getResources().getString(R.string.File_Shredder));
                            if(progress == -1)
                                completingDialog.setMessage(getResources().getString( R.string.Loading__Please_Wait ));
                            else
                                completingDialog.setMessage(getResources().getString( R.string.Loading__Please_Wait ));
                        }
                        if(!completingDialog.isShowing())
                            completingDialog.show();
                    }

                    // -1 and 0 leave the text and bar unchanged. For example, 42.37 shows "42.4%"
                    // and sets the bar to 42, since the cast truncates.
                    if(progress > 0) {
                        percentComplete.setText(String.format("%2.1f%%", progress));
                        WickrShredderFragment.this.progress.setProgress((int)(progress));
                    }
                }
            });
        }

    }
}
