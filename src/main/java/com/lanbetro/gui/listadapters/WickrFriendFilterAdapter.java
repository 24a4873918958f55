/*
 * Reuses the friends list row binding and then sets the header again after the superclass has
 * bound the row. The first row shows the header with "Wickr ID" and every other row hides it.
 */
package com.lanbetro.gui.listadapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.axeso5.messenger.R;
import com.lanbetro.wickr.WickrFriend;

import java.util.ArrayList;

public class WickrFriendFilterAdapter extends WickrNewFriendsAdapter
{
	public WickrFriendFilterAdapter(ArrayList<WickrFriend> objects, Context ctx)
	{
		super (objects, ctx);
	}
	
	@Override 
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View returnView = super.getView (position, convertView, parent);
		
		// The header is reset on every row because a recycled view may still carry the visible
		// header from row 0.
		if (position == 0)
		{
			TextView header = (TextView)returnView.findViewById (R.id.headerTextView);
			header.setVisibility (View.VISIBLE);
			header.setText ("Wickr ID");
		}
		else
		{
			View header = (TextView)returnView.findViewById (R.id.headerTextView);
			header.setVisibility (View.GONE);
		}
		
		return returnView;
	}
}
