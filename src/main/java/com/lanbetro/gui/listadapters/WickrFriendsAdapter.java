/*
 * Lists contacts sorted with WickrContactComparator, one invite row per contact. In email mode the
 * adapter tracks which rows are checked. getView fills recycled rows and ties each row's check box
 * to its slot in mChecked. Callers read mChecked by position to find the chosen contacts.
 */
package com.lanbetro.gui.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.axeso5.messenger.R;
import com.lanbetro.wickr.contacts.Contact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Contacts to invite, with a phone number (single choice) or an email address (multiple choice)
 * under each name. In multiple-choice mode each row's checkBox1 is shown, and mChecked holds its
 * state for every item.
 */
public class WickrFriendsAdapter extends ArrayAdapter<Contact>
{
	/**
	 * One entry per item, false until that row's check box is ticked.
	 */
	public Boolean[] mChecked;
	private boolean multiChoice;

	public WickrFriendsAdapter(ArrayList<Contact> contacts, Context ctx, int resource, boolean multiChoice)
	{
		super(ctx, resource, contacts);
		this.multiChoice = multiChoice;
		// The sort runs after super, on the very list the adapter was given, so rows show sorted
		// and the caller's list is reordered too.
		Collections.sort(contacts, new WickrContactComparator());
		// Sized once from the list, so each index matches a sorted position.
		mChecked = new Boolean[contacts.size()];
		Arrays.fill(mChecked, false);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Contact contact = getItem(position);

		if (convertView == null) {
			// Only a missing row is inflated; a reused row keeps old values, which is why every
			// field below is set again.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.invite_friend_row_layout, null);
		}

		// The shared row layout's header and invite button are hidden in this list.
		convertView.findViewById(R.id.headerTextView).setVisibility(View.GONE);
		convertView.findViewById(R.id.invite_button).setVisibility(View.GONE);

		TextView title = (TextView) convertView.findViewById(R.id.title);
		title.setText(contact.displayName);

		// Email mode shows the first address, phone mode the first number.
		TextView subTitle = (TextView) convertView.findViewById(R.id.subtitle);
		if (multiChoice && contact.emails.size() > 0)
		{
			subTitle.setText(contact.emails.get(0));
		}
		else if (!multiChoice && contact.numbers.size() > 0)
		{
			subTitle.setText(contact.numbers.get(0));
		}
		else
		{
			// Clears text a reused row might still show when the contact has nothing for this
			// mode.
			subTitle.setText("");
		}

		CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox1);
		// The listener of a recycled row is removed before its state is set, so only this row's
		// entry in mChecked follows the box.
		checkBox.setOnCheckedChangeListener(null);
		checkBox.setChecked(mChecked[position]);
		// In phone mode the box is hidden, though its state is still set from mChecked.
		checkBox.setVisibility(multiChoice ? View.VISIBLE : View.GONE);
		// The position is copied into a final local so that the listener can capture it.
		final int checkPosition = position;
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				mChecked[checkPosition] = isChecked;
			}
		});

		return convertView;
	}
}
