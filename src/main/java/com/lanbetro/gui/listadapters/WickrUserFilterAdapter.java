/*
 * Reuses the WickrUserAdapter rows and puts a header with the wickr_user_header string above the
 * first row only, hiding it on every other row, including recycled views that showed it before.
 */
package com.lanbetro.gui.listadapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.axeso5.messenger.R;
import com.lanbetro.wickr.WickrUser;

import java.util.ArrayList;

public class WickrUserFilterAdapter extends WickrUserAdapter {
	Activity activity;
	public WickrUserFilterAdapter(ArrayList<WickrUser> users, Context ctx, boolean showConversationButton) {
		super(users, ctx, showConversationButton);
		// The context must be an Activity, or this cast throws ClassCastException.
		activity = (Activity) ctx;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		
		View returnView = super.getView(position, convertView, parent);
		if (position == 0)
		{
		    TextView header = (TextView) returnView.findViewById(R.id.headerTextView);
		    header.setVisibility(View.VISIBLE);
		    header.setText(activity.getResources().getString(R.string.wickr_user_header));
		}
		else
		{
			returnView.findViewById(R.id.headerTextView).setVisibility(View.GONE);
		}
		
		return returnView;
	}
}
