/*
 * Hosts WickrInviteFriendFragment in fragment_container and sets up the action bar title and Up
 * button.
 */
package com.lanbetro.gui;

import android.os.Bundle;

import com.axeso5.messenger.R;
import com.lanbetro.gui.fragments.WickrInviteFriendFragment;

/**
 * This is a wrapper for the Invite Friends fragment, outside the wizard.
 */
public class WickrInviteFriendActivity extends WickrSherlockFragmentActivity {

	WickrInviteFriendFragment fragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The superclass onCreate sets hasError. When it is set, no layout or fragment is created.
		super.onCreate(savedInstanceState);

		if (!hasError) {
			setContentView(R.layout.activity_invite_friend);

			// After a recreation the fragment manager has already restored the fragment, so it is
			// reused rather than added a second time.
			fragment = (WickrInviteFriendFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			if (fragment == null) {
				fragment = new WickrInviteFriendFragment();
				// A new fragment is added only the first time the activity is created.
				getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
			}

			getSupportActionBar().setTitle(R.string.Invite_Friends);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
}
