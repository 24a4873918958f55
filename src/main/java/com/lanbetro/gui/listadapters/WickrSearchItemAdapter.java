/*
 * Renders search tokens as rows with an initials circle and a name, and lets callers check whether
 * a user, contact or alias already has a token before adding another.
 */
package com.lanbetro.gui.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.axeso5.messenger.R;
import com.lanbetro.gui.CircleTextView;
import com.lanbetro.wickr.WickrSearchItem;
import com.lanbetro.wickr.WickrUser;
import com.lanbetro.wickr.contacts.Contact;

import java.util.ArrayList;

public class WickrSearchItemAdapter extends ArrayAdapter<WickrSearchItem> {

	ArrayList<WickrSearchItem> items = null;
	Context ctx;

	public WickrSearchItemAdapter(Context ctx, ArrayList<WickrSearchItem> items) {
		super(ctx, R.layout.item_search_token, items);
		this.ctx=ctx;
		this.items = items;
		
		
	}
	/**
	 * Matches by equals against items that represent a user; items without a user are skipped.
	 */
	public boolean isDuplicate(WickrUser user)
	{
		for(WickrSearchItem oneItem: items)
		{
			if ((oneItem.getRepresentedUser() !=null) && (oneItem.getRepresentedUser().equals(user)))
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * The same check against each item's represented contact.
	 */
	public boolean isDuplicate(Contact contact)
	{
		for(WickrSearchItem oneItem: items)
		{
			if ((oneItem.getRepresentedContact() !=null) && (oneItem.getRepresentedContact().equals(contact)))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Compares the alias case-insensitively, so 'Bob' matches an existing 'bob'; only items backed
	 * by a user count.
	 */
	public boolean isDuplicate(String searchQuery)
	{
		for(WickrSearchItem oneItem: items)
		{
			if ((oneItem.getRepresentedUser() !=null) && (oneItem.getRepresentedUser().getUserAlias().equalsIgnoreCase(searchQuery)))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the data item for this position
		WickrSearchItem thisItem = items.get(position);
		// Check if an existing view is being reused, otherwise inflate the view
		View v = convertView;
		// Inflates item_search_token only when no recycled view is given.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.item_search_token, null);
		}

		TextView nameField = (TextView) v.findViewById(R.id.userNameField);
		CircleTextView circleView = (CircleTextView) v.findViewById(R.id.userCircle);

		// The circle initials and the label both come from getName.
		circleView.setTextInitials(thisItem.getName());
		nameField.setText(thisItem.getName());

		return v;
	}
}
