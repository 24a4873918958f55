/*
 * Runs the first-run wizard as a chain of fragments in one container and then hands off to the
 * inbox. New users go Welcome, then ID connect, then find friends; existing users start at find
 * friends. currentWizardFragment tracks the screen being shown: advanceWizard decides the next
 * step from its class, and backAction reads it back from the container after going back. Each
 * wizard fragment gets an isWizard argument set to true.
 */
package com.lanbetro.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.actionbarsherlock.view.MenuItem;
import com.axeso5.messenger.R;
import com.lanbetro.gui.fragments.WickrFindFriendsFragment;
import com.lanbetro.gui.fragments.WickrIDConnectFragment;
import com.lanbetro.gui.fragments.WickrWelcomeFragment;
import com.lanbetro.wickr.WickrSession;
import com.lanbetro.wickr.WickrUtil;

public class WickrWizardActivity extends
		com.lanbetro.gui.WickrSherlockFragmentActivity {

	private Fragment currentWizardFragment = null;

	@Override
	protected void onCreate(Bundle b) {
		// Passing null instead of the saved state means a recreated wizard restores no fragments
		// and starts again from its first screen.
		super.onCreate(null);

		// permitAll lifts every StrictMode check for this thread, so disk and network work on the
		// main thread is not reported.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy); 
		
		if (!hasError) {
			setContentView(R.layout.activity_wizard);

			boolean isNewUser = WickrSession.getActiveSession().getIsNewUser();

			if (isNewUser) {
				currentWizardFragment = new WickrWelcomeFragment();
			} else {
				currentWizardFragment = new WickrFindFriendsFragment();
			}

			// Set the wizard flag in a bundle on the target fragment
			final Bundle wizardOpts = new Bundle(1);
			wizardOpts.putBoolean("isWizard", true);
			currentWizardFragment.setArguments(wizardOpts);

			// This first fragment is added without a back stack entry, so it is the bottom screen
			// of the wizard.
			getSupportFragmentManager()
					.beginTransaction()
					.add(com.axeso5.messenger.R.id.wizard_container,
							currentWizardFragment).commit();

			getSupportFragmentManager().addOnBackStackChangedListener(
					new FragmentManager.OnBackStackChangedListener() {
						@Override
						public void onBackStackChanged() {
							if (getSupportFragmentManager()
									.getBackStackEntryCount() == 0) {
							}
						}
					});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean retval;

		switch (item.getItemId()) {
		case android.R.id.home:
			backAction();
			retval = true;
			break;
		default:
			retval = super.onOptionsItemSelected(item);
		}

		return retval;

	}

	@Override
	public void onBackPressed() {
		// Disable base functionality for the wizard
	}

	/**
	 * The back key goes to backAction and is then still passed to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backAction();
		}

		return super.onKeyDown(keyCode, event);
	}

	private void backAction() {

		// Welcome and ID connect ignore back; other screens take the superclass's back handling,
		// and the fragment now in the container becomes current.
		if ((currentWizardFragment.getClass() == WickrWelcomeFragment.class)
				|| (currentWizardFragment.getClass() == WickrIDConnectFragment.class)) {
		} else {
			super.onBackPressed();
			currentWizardFragment = getSupportFragmentManager().findFragmentById(
					R.id.wizard_container);
		}

		// Example: a new user backs out of find friends onto ID connect, which is not find
		// friends, so the Up arrow is hidden again.
		if (currentWizardFragment.getClass() != WickrFindFriendsFragment.class) {
			setActionBarUpEnabled(false);
		}
	}

	private void setActionBarUpEnabled(boolean enabled) {
		getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
	}

	/**
	 * For a new user the next step depends on the current fragment: Welcome goes to ID connect, ID
	 * connect goes to find friends, and find friends finishes the wizard. An existing user
	 * finishes the wizard on the first call.
	 */
	public void advanceWizard() {

		final boolean isNewUser = WickrSession.getActiveSession()
				.getIsNewUser();

		if (isNewUser) {

			Fragment fragmentToPush = null;

			if (currentWizardFragment.getClass() == WickrWelcomeFragment.class) {
				fragmentToPush = new WickrIDConnectFragment();
			} else if (currentWizardFragment.getClass() == WickrIDConnectFragment.class) {
				// new user
				fragmentToPush = new WickrFindFriendsFragment();
				setActionBarUpEnabled(true);
			} else {

				// Mark it so they don't see the wizard again
				WickrSession.getActiveSession().markWizardCompletion();

				final Intent intent = new Intent(this,
						WickrInboxFragmentActivity.class);

				WickrUtil.startActivity(this, intent);
				setResult(Activity.RESULT_OK);

				finish();

			}

			if (fragmentToPush != null) {
				this.currentWizardFragment = fragmentToPush;
				// Set the wizard flag in a bundle on the target fragment
				final Bundle wizardOpts = new Bundle(1);
				wizardOpts.putBoolean("isWizard", true);
				fragmentToPush.setArguments(wizardOpts);
				final FragmentManager manager = getSupportFragmentManager();
				final FragmentTransaction trans = manager.beginTransaction();
				// Each pushed screen gets a back stack entry so that going back restores the
				// screen before it.
				trans.addToBackStack("wizard");
				trans.replace(R.id.wizard_container, fragmentToPush);
				// This commit also goes through after the state has been saved, at the risk of
				// losing the change if the activity is later restored.
				trans.commitAllowingStateLoss();
			}
		} else {

			// ALWAYS mark it as successfully seen
			WickrSession.getActiveSession().markWizardCompletion();

			final Intent intent = new Intent(this,
					WickrInboxFragmentActivity.class);

			WickrUtil.startActivity(this, intent);
			setResult(Activity.RESULT_OK);

			finish();
		}
	}

	public void setActionBarTitle(String title) {
		getSupportActionBar().setTitle(title);
	}
}
