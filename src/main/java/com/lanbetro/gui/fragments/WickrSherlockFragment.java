/*
 * Base fragment that copies the host activity's hasError flag in onActivityCreated, so that
 * subclasses can skip their setup. The host activity must be a WickrSherlockFragmentActivity for
 * the cast to succeed.
 */
package com.lanbetro.gui.fragments;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;
import com.lanbetro.gui.WickrSherlockFragmentActivity;

public class WickrSherlockFragment extends SherlockFragment {
	
    protected boolean activityHasError = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
    	WickrSherlockFragmentActivity activity = ((WickrSherlockFragmentActivity)getActivity());
    	activityHasError = activity.hasError; 
	}
}
