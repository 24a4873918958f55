package com.lanbetro.gui;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.axeso5.messenger.R;
import com.manuelpeinado.refreshactionitem.RefreshActionItem;
import com.lanbetro.gui.fragments.WickrIDConnectFragment;

/**
 * This is a wrapper for the ID Connect fragment.
 * 
 */

public class WickrIDConnectActivity extends WickrSherlockFragmentActivity {
	
	WickrIDConnectFragment fragment = null;
	private RefreshActionItem mRefreshActionItem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The superclass onCreate sets hasError. When it is set, no layout or fragment is created.
		super.onCreate(savedInstanceState); //step 1 of errorchecking.
		
		if (!hasError) { //step 2 of error checking (jump off from here if error is triggered)
			setContentView(R.layout.activity_idc);

			if (findViewById(R.id.fragment_container) != null) {
				fragment = (WickrIDConnectFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
				if (fragment == null) {
					fragment = new WickrIDConnectFragment();
					getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
				}
			}
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// On error, no fragment exists, so the menu is left empty and the fragment is never
		// touched.
		if (hasError) {
			return true;
		}
        // Inflate the menu items for use in the action bar
        getSupportMenuInflater().inflate(R.menu.id_connect_menu, menu);
        MenuItem refreshItem = menu.findItem(R.id.refresh_button_idc);
                
        mRefreshActionItem = (RefreshActionItem) refreshItem.getActionView();
        mRefreshActionItem.setMenuItem(refreshItem);
        // Progress on the refresh item runs from 0 to 100.
        mRefreshActionItem.setMax(100);
        // The fragment both handles refresh taps and receives the item so it can drive the
        // progress shown on it.
        mRefreshActionItem.setRefreshActionListener(fragment);
        fragment.setRefreshActionItem(mRefreshActionItem);
        return super.onCreateOptionsMenu(menu);
    }
}
