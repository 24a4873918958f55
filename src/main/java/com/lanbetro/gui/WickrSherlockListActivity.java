/*
 * Base list activity that locks the app behind a resume login screen whenever it is left for the
 * background. In onCreate it marks itself as root unless it was started for a result from this
 * package, sets the secure window flag, and then either flags an error when there is no active
 * session or prepares a loading dialog, builds the contacts cache on a worker thread and watches
 * the contacts provider. The navigatingInApp flag links onStop and onResume: onStop raises the
 * session's resume-dialog flag unless navigation stayed inside the app, and the next onResume then
 * opens LoginResumeActivity. Subclasses show and hide the loading dialog around server calls.
 */
package com.lanbetro.gui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lanbetro.gui.login.LoginResumeActivity;
import com.lanbetro.wickr.WickrSession;
import com.lanbetro.wickr.WickrUtil;
import com.lanbetro.wickr.app.WickrApp;
import com.lanbetro.wickr.contacts.ContactChangeObserver;

public class WickrSherlockListActivity extends SherlockListActivity {

	/**
	 * Set just before moving to another screen of this app, so that the onStop which follows does
	 * not treat the move as going to the background.
	 */
	private boolean navigatingInApp = false;

	/**
	 * True unless this activity was started for a result by an activity of this same package.
	 */
	public boolean isRootActivity;
	
	public static final int DEVICE_HONEYCOMB = 11;
	/**
	 * Read once when the class loads; onKeyUp compares it with DEVICE_HONEYCOMB.
	 */
	public static final int DEVICE_VERSION = Build.VERSION.SDK_INT;

	public boolean testingBool;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {


		
		// getCallingActivity is null unless the activity was started with startActivityForResult,
		// so a plain startActivity launch also makes this the root.
		if ((getCallingActivity() != null) && (getCallingActivity().getPackageName() != null)
				&& getCallingActivity().getPackageName()
						.equals(getApplicationContext().getPackageName())) {
			this.isRootActivity = false;
		} else {
			this.isRootActivity = true;
		}

		super.onCreate(savedInstanceState);
		

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// FLAG_SECURE blocks screenshots and hides the content in the recent-apps view; it is
			// applied only on API 14 and above.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);
		}

		// When the helper returns true, hasError makes onResume and onStop return at once, so
		// neither touches the session.
		if (WickrUtil.finishCurrentActivityIfActiveSessionNull(this)) {
			hasError = true;
		} else {
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setCancelable(false);
			// The contacts cache is built off the UI thread so that onCreate does not wait for it.
			final Thread contactFetcherThread = new Thread(new Runnable() {

				@Override
				public void run() {
					WickrApp app = (WickrApp) getApplication();
					Looper.prepare();
					app.contactFetcher.createContactsCache();
				}
			});
			contactFetcherThread.setName("ContactFetcherThread");
			contactFetcherThread.start();

			// The observer also sees changes below the contacts URI, because notifyForDescendants
			// is true; onDestroy unregisters it.
			getContentResolver()
					.registerContentObserver(
							android.provider.ContactsContract.Contacts.CONTENT_URI,
							true, contactChangeObserver = new ContactChangeObserver());
		}

	}

	@Override
	protected void onResume() {

		if (hasError) {
			return;
		}

		// The flag was raised by onStop on the last trip to the background, e.g. home pressed,
		// then onStop runs with navigatingInApp false, and on return this branch opens the resume
		// screen.
		if (WickrSession.getActiveSession().getNeedsResumeDialog()) {

			final Intent intent = new Intent(this, LoginResumeActivity.class);
			startActivity(intent);
			this.navigatingInApp = false;
		} else {
			if (blackoutView != null) {
				mainViewGroup.removeView(blackoutView);
				blackoutView = null;
				mainViewGroup = null;
			}
			this.navigatingInApp = false;
		}
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A dialog still showing when the activity goes away would leak its window, so it is
		// closed on every pause.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		if (contactChangeObserver != null) {
			getContentResolver().unregisterContentObserver(contactChangeObserver);
			contactChangeObserver = null;
		}
		super.onDestroy();

	}

	@Override
	protected void onStop() {

		if (hasError) {
			return;
		}

		// Example: a non-root screen's back press sets navigatingInApp true first, so the onStop
		// that follows skips this block and no resume dialog appears.
		if (navigatingInApp != true) {
			if(WickrSession.getActiveSession() != null)
			{
			WickrSession.getActiveSession().setNeedsResumeDialog(true);
			WickrSession.getActiveSession().appDidGoToBackground();
			}
		}

		super.onStop();
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// With no break, the home item also reaches super.onOptionsItemSelected after the back
		// handling.
		case android.R.id.home:
			// This is called when the Home (Up) button is pressed
			// in the action bar.
			onBackPressed();
		}

		return super.onOptionsItemSelected(item);

	}

	private boolean hasError = false;

	private ViewGroup mainViewGroup = null;
	private View blackoutView = null;

	@Override
	public void onBackPressed() {
		if (isRootActivity) {
			super.onBackPressed();
		} else {
			// Going back within the app shouldn't trigger the resume dialog
			this.navigatingInApp = true;
			super.onBackPressed();
			
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key is consumed here and routed through onBackPressed so the in-app flag logic
		// applies.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private ProgressDialog loadingDialog;

	private ContactChangeObserver contactChangeObserver = null;

	private Handler messageHandler = new Handler();

	public void onServerCallStarted(String loadingMessage) {
		if (loadingDialog != null) {
			loadingDialog.setMessage(loadingMessage);
			loadingDialog.show();
		}
	}

	public void onServerCallFinished() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	public void onServerError(String errorMessage) {
		loadingDialog.hide();
		WickrUtil.showDialog(this, errorMessage);
	}

	// allows the use of the menu button
	// for devices that predate HoneyComb
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Phones below API 11 have a hardware menu key, and its release opens the options menu.
		if (DEVICE_VERSION < DEVICE_HONEYCOMB) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_MENU:
					openOptionsMenu();
					return true;
				}
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void startActivity(Intent intent) {

		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {

		super.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Lets callers mark a coming transition as in-app so that onStop does not request the resume
	 * dialog.
	 */
	public void setNavigatingInApp(boolean navigatingInApp) {
		this.navigatingInApp = navigatingInApp;
	} 

}
