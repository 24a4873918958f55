/*
 * Holds the user on a "securing device" screen while RegistrationService runs. It registers three
 * local broadcast receivers for success, failure and network error before starting the service, so
 * that a fast reply is not missed. It then forwards the launching intent's credentials and flags
 * to the service. A Timer and a ViewFlipper animate the wait. Whichever receiver fires first stops
 * both animations, sets the activity result and finishes. onDestroy unregisters all three
 * receivers and cancels the timer.
 */
package com.lanbetro.gui.login;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.SeekBar;
import android.widget.ViewFlipper;

import com.axeso5.messenger.R;
import com.lanbetro.gui.WickrNoTitleActivity;
import com.lanbetro.services.RegistrationService;

import java.util.Timer;
import java.util.TimerTask;

public class LoginRegLoadingActivity extends WickrNoTitleActivity {
	private RegSuccessReceiver successReceive = null;
	private RegFailureReceiver failReceive = null;
	private RegNetErrorReceiver netErrorReceiver = null;
	private SeekBar progress; 
	private ViewFlipper tutorialSlideFlipper = null;
	private Timer progressTimer = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.secure_device);
		
		tutorialSlideFlipper = (ViewFlipper) findViewById(R.id.slideShowFlipper);
		// Tutorial slides change every 5000 ms until a registration outcome, or destruction, stops
		// them.
		tutorialSlideFlipper.setFlipInterval(5000);
		tutorialSlideFlipper.startFlipping();
		
		IntentFilter filter = new IntentFilter(RegSuccessReceiver.ACTION_RESP);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		successReceive = new RegSuccessReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(successReceive, filter);
		
		IntentFilter filter2 = new IntentFilter(RegFailureReceiver.ACTION_RESP);
		filter2.addCategory(Intent.CATEGORY_DEFAULT);
		failReceive = new RegFailureReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(failReceive, filter2);
		
		IntentFilter filter3 = new IntentFilter(RegNetErrorReceiver.ACTION_RESP);
		filter3.addCategory(Intent.CATEGORY_DEFAULT);
		netErrorReceiver = new RegNetErrorReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(netErrorReceiver, filter3);
		
		progressTimer = new Timer();
		// The timer ticks immediately and then every 3000 ms. Each tick adds 2, so with a maximum
		// of 100 the bar would fill after 50 ticks, about 150 seconds; that is a steady pace, not
		// real progress.
		progressTimer.scheduleAtFixedRate(new RegProgressTask(), 0, 3000);
		progress = (SeekBar) findViewById(R.id.progressSecuring);
		progress.setThumb(this.getResources().getDrawable(R.drawable.wickr_spark_loading));
		// SeekBar.getThumb exists only from API 16, so on older devices the thumb stays on the
		// drawable's first frame.
		if(Build.VERSION.SDK_INT >= 16) {
			AnimationDrawable sparkAnimationDrawable = (AnimationDrawable) progress.getThumb();
			sparkAnimationDrawable.start();
		}
		// Disabling the bar stops the user from dragging the thumb; only the timer moves it.
		progress.setEnabled(false);
		progress.setProgress(0);

		Intent registrationIntent = new Intent(this, RegistrationService.class);
		// Absent extras fall back to isSync true and ignoreSuspend false; the string extras pass
		// through as they are, null included.
		registrationIntent.putExtra("isSync", getIntent().getBooleanExtra("isSync", true));
		registrationIntent.putExtra("userid", getIntent().getStringExtra("userid"));
		registrationIntent.putExtra("password", getIntent().getStringExtra("password"));
		registrationIntent.putExtra("type", getIntent().getStringExtra("type"));
		registrationIntent.putExtra("devid", getIntent().getStringExtra("devid"));
		registrationIntent.putExtra("ignoreSuspend", getIntent().getBooleanExtra(
						"ignoreSuspend", false));
		startService(registrationIntent);
	}

	/**
	 * super.onBackPressed is never called, so back only shows a notice and the screen stays until
	 * the service reports back.
	 */
	public void onBackPressed() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage("Please wait until securing is complete")
	           .setCancelable(false)
	           .setPositiveButton(getResources().getString(R.string.OK), null);
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(successReceive);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(failReceive);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(netErrorReceiver);
		// Cancelling here also covers the case where the activity is destroyed before any receiver
		// fired. Calling cancel again after a receiver already cancelled has no effect.
		progressTimer.cancel();
		tutorialSlideFlipper.stopFlipping();
		super.onDestroy();
	}

	/**
	 * Timer callbacks run on the Timer's own thread, so the view update is posted to the UI
	 * thread.
	 */
	class RegProgressTask extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progress.setProgress(progress.getProgress() + 2);
				}
			});
		}	
	}
	
	public class RegSuccessReceiver extends BroadcastReceiver {
		public static final String ACTION_RESP = "com.lanbetro.wickr.REGISTRATION_DONE";
		@Override
		public void onReceive(Context context, Intent intent) {
			progressTimer.cancel();
			tutorialSlideFlipper.stopFlipping();
			Intent passIntent = new Intent();
			// The password the caller supplied is handed back in the result intent, so the caller
			// can use it for the next step.
			passIntent.putExtra("password", getIntent().getStringExtra("password"));
			LoginRegLoadingActivity.this.setResult(RESULT_CANCELED, passIntent);
			finish();
		}
	}
	
	public class RegFailureReceiver extends BroadcastReceiver {
		public static final String ACTION_RESP = "com.lanbetro.wickr.REGISTRATION_FAILED";
		
		@Override
		public void onReceive(Context context, Intent intent) {
			progressTimer.cancel();
			tutorialSlideFlipper.stopFlipping();
			// The service's "result" code becomes the activity's result code, and 9 is used when
			// the broadcast has no such extra.
			LoginRegLoadingActivity.this.setResult(intent.getIntExtra("result", 9));
			finish();
		}
	}	
	
	public class RegNetErrorReceiver extends BroadcastReceiver {
		public static final String ACTION_RESP = "com.lanbetro.wickr.REGISTRATION_NET_FAIL";
		
		@Override
		public void onReceive(Context context, Intent intent) {
			progressTimer.cancel();
			tutorialSlideFlipper.stopFlipping();
			LoginRegLoadingActivity.this.setResult(intent.getIntExtra("result", 9));
			finish();
		}
	}		
}
