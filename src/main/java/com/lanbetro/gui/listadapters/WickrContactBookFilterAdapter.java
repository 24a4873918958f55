/*
 * Filters address-book contacts over a private copy of the list passed in. All other behaviour
 * comes from WickrSearchAdapter.
 */
package com.lanbetro.gui.listadapters;

import android.content.Context;

import com.lanbetro.wickr.contacts.Contact;

import java.util.ArrayList;

/**
 * Address-book contacts used for filtered results in the contact lists. Rows, filter, filteredList
 * and the fragment, activity and contact activity setters come from WickrSearchAdapter.
 */
public class WickrContactBookFilterAdapter extends WickrSearchAdapter
{
	/**
	 * The adapter works on its own copy of contacts: callers refill it with clear and addAll
	 * from the fetcher's cached list, which clear must not empty.
	 */
	public WickrContactBookFilterAdapter(ArrayList<Contact> contacts, Context ctx)
	{
		super(ctx, new ArrayList<Contact>(contacts));
	}
}
