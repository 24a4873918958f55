/*
 * Holds one device contact's id, names and lists of email addresses and phone numbers, with a
 * weight counting the entries added through addEmail and addNumber. A contact counts as valid only
 * with a non-null id and at least one address or number.
 */
package com.lanbetro.wickr.contacts;

import java.util.ArrayList;

/**
 * Contact object to store all contact data
 * 
 */
public class Contact 
{
	public ArrayList<String> emails;
	public ArrayList<String> numbers;
	public String id;
	public String name;
	public String displayName;
	public int weight;
	
	
	
	public Contact(String id, String name, String display) {
		this.id =id;
		this.name =name;
		emails = new ArrayList<String>();
		numbers = new ArrayList<String>();
		displayName = display;
		// Both lists are new and empty here, so weight always starts at 0.
		weight = emails.size() + numbers.size();
	}

	@Override
	public String toString() {
		String ret = name;
		
		
		if (numbers.size() > 0)
		{
			String ns = numbers.get(0);
			ret += " (" + ns + ")";
		}
		
		if (emails.size() > 0)
		{
			String ms = emails.get(0);
			ret += " (" + ms + ")";
		}
		return ret;
	}
	
	public void addEmail(String e) {
		emails.add(e);
		weight++;
	}
	
	public void addNumber(String number) {
		numbers.add(number);
		weight++;
	}

	public boolean isValid() {
		boolean ret = false;
		
		if(id != null && (emails.size()>0 || numbers.size()>0))
		{
			ret = true;
		}
		
		return ret;
	}
	
	@Override
	public boolean equals(Object o) {
	    // Compares ids only; o must be a Contact and this id non-null, or a cast or null-pointer
	    // exception is thrown.
	    return id.equals(((Contact) o).id);
	}
}
