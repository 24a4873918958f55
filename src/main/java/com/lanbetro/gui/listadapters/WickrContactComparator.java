/*
 * Orders contacts alphabetically by display name, ignoring case, so "alice" sorts before "Bob".
 */
package com.lanbetro.gui.listadapters;

import com.lanbetro.wickr.contacts.Contact;

import java.util.Comparator;

public class WickrContactComparator implements Comparator<Contact>{

	@Override
	public int compare(Contact lhs, Contact rhs) {
		return lhs.displayName.compareToIgnoreCase(rhs.displayName);
	}

}
