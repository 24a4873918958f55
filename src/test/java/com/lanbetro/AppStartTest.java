/*
 * Checks that launching the app from scratch leaves the application's core set up, shows no
 * dialog, and puts the new-account set-up screen in front.
 */
package com.lanbetro;

import android.app.Activity;

import com.lanbetro.gui.login.LoginSetupActivity;
import com.lanbetro.wickr.app.WickrApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/** The app as the manifest joins it: the core loads, and a first run shows set-up. */
	@Test
	public void startLoadsTheCoreAndShowsSetUp() throws Exception {
		Activity top = AppStart.launch();
		WickrApp app = (WickrApp) RuntimeEnvironment.getApplication();
		// contactFetcher is set only after loadLibrary and startFipsMode, not on the install-error path
		assertNotNull(app.contactFetcher);
		// No dialog of any kind may have been shown during the launch.
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(top instanceof LoginSetupActivity);
		// The new-account button must be found, which shows the set-up form itself was inflated.
		assertNotNull(top.findViewById(com.axeso5.messenger.R.id.newAccButton));
	}
}
