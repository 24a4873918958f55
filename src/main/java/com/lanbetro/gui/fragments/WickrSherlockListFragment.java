/*
 * Base list fragment that copies the host activity's hasError flag into activityHasError once the
 * activity exists. While resumed, it also listens for connectivity-change broadcasts and calls
 * showOfflineModeMessage on each one. The receiver is registered in onResume and unregistered in
 * onPause, so subclasses that override either method must call super to keep the two paired.
 */
package com.lanbetro.gui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockListFragment;
import com.lanbetro.gui.WickrSherlockFragmentActivity;
import com.lanbetro.wickr.WickrUtil;

public class WickrSherlockListFragment extends SherlockListFragment {
	
    protected boolean activityHasError = false;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
    	WickrSherlockFragmentActivity activity = ((WickrSherlockFragmentActivity)getActivity());
    	activityHasError = activity.hasError;
	}
	
	
	/**
	 * Created along with the fragment and reused, so the same instance is registered and
	 * unregistered on each resume/pause cycle.
	 */
	private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			WickrUtil.showOfflineModeMessage(getActivity());
		}
	};
	
	private void registerReceiver() {
		getActivity().registerReceiver(mConnReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		registerReceiver();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(mConnReceiver);
	}

}
