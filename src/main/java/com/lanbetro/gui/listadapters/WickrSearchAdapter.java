/*
 * Shows a list of address-book contacts, each row with an optional initial-letter header, a name,
 * a phone or email subtitle and an invite button, and supports fast-scroll sections and text
 * search. The constructor sorts the contacts with WickrContactComparator and builds the section
 * index and the per-row header flags from that order, which getView then reads. Searching goes
 * through WickrAddressBookFilter, which works on a copy of the list taken the first time getFilter
 * is called. Its results toggle the fragment or activity contacts header and are wrapped in a new
 * adapter stored in filteredList; this adapter's own rows are not changed.
 */
package com.lanbetro.gui.listadapters;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.axeso5.messenger.R;
import com.lanbetro.gui.details.ConvoDetailActivity;
import com.lanbetro.gui.fragments.ContactManagementFragment;
import com.lanbetro.helpers.WCInviteMethods;
import com.lanbetro.wickr.WickrSearchItem;
import com.lanbetro.wickr.WickrUtil;
import com.lanbetro.wickr.contacts.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class WickrSearchAdapter extends ArrayAdapter<Contact> implements SectionIndexer, Filterable 
{
	private WickrAddressBookFilter filter;
    private ArrayList<Contact> contacts = null;
    /**
     * Set by the filter's publishResults to a new adapter over the latest matches; null until a
     * filter run completes.
     */
    public  WickrSearchAdapter filteredList = null;
    /**
     * Optional targets set by setFragment and setActivity; after every filter run, each one that
     * is non-null has its Android contacts header shown or hidden.
     */
    ContactManagementFragment fragment = null;
    ConvoDetailActivity activity       = null;
    /**
     * One flag per row, true where the row starts a new initial letter; built once in the
     * constructor and not rebuilt on later sorts.
     */
    boolean [] separatorAtIndex;
    /**
     * Maps an uppercase initial to the first row index carrying it, e.g. sorted names Al, Amy, Ben
     * give A→0 and B→2.
     */
    private HashMap<String, Integer> alphaIndexer;
    /**
     * The same initials in natural String order, as returned by getSections.
     */
    private String[] sections;
    Context context;
    /**
     * Passed to the invite dialog when a row's invite button is tapped; stays null unless
     * setContactActivity is called.
     */
    FragmentActivity contactActivity;
    
	public WickrSearchAdapter(Context ctx, ArrayList<Contact> items)
	{
		super(ctx, R.layout.invite_friend_row_layout, items);
		this.contacts = items;
		context=ctx;
		
		  // Remember the first position of each initial letter
        Collections.sort(contacts, new WickrContactComparator());
        alphaIndexer = new HashMap<String, Integer>();
        for (int i = 0; i < contacts.size(); i++)
        {
        	// Contacts with an empty display name get no section entry.
        	if (contacts.get(i).displayName.length() >= 1)
        	{
        		String temp = contacts.get(i).displayName.substring(0, 1).toUpperCase();
        		// Only the first occurrence is kept, so after the sort above the value is where
        		// that letter's run begins.
        		if (!alphaIndexer.containsKey(temp)) 
        			alphaIndexer.put(temp, i);
        	}
        }

        Set<String> sectionLetters = alphaIndexer.keySet();
        // create a list from the set to sort
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
        // Natural String order, so the sections follow character codes rather than the comparator
        // used for the rows.
        Collections.sort(sectionList);
        sections = new String[sectionList.size()];

        for (int i = 0; i < sectionList.size(); i++)
        {
        	sections[i] = sectionList.get(i);
        }
		// Calls the override below, which sorts contacts again before refreshing.
		this.notifyDataSetChanged();
		
		// Runs after sorting so the flags line up with the displayed order.
		assignSeparatorPositions(items);
	}
	
	public void setFragment(ContactManagementFragment frag)
	{
		this.fragment = frag;
	}
	
	public void setActivity(ConvoDetailActivity activity)
	{
		this.activity = activity;
	}
	
	public void setContactActivity(FragmentActivity activity)
	{
		this.contactActivity = activity;
	}
	
	private void assignSeparatorPositions(ArrayList<Contact> items)
	{		
		// An empty list leaves separatorAtIndex unset.
		if (items.size() == 0) return;
		separatorAtIndex = new boolean [items.size()];
		
		// Using char 0 as the previous initial makes the first named row get a header.
		Character currentChar = 0;
		for (int i = 0; i < items.size(); i++)
		{
			// Rows with empty names keep the default false and do not update currentChar, so the
			// next named row is compared with the last named one.
			if (items.get(i).displayName.length() <= 0) continue;
			// Case is folded, so the rows anna, Bob, bea in that order give true, true, false.
			if (Character.toUpperCase(items.get(i).displayName.charAt(0)) != currentChar)
				separatorAtIndex[i] = true;
			else
				separatorAtIndex[i] = false;
			currentChar = Character.toUpperCase(items.get(i).displayName.charAt(0));
			
		}
	}
	
	  /**
	   * Created lazily, so the filter's copy reflects contacts as they were on the first call;
	   * later changes are not searched.
	   */
	  public Filter getFilter()
      {
          if (filter == null)
              filter = new WickrAddressBookFilter(contacts);
          
          return filter;
      }
      
      @Override
      public void notifyDataSetChanged()
      {
          // Re-sorts in place before every refresh; separatorAtIndex and the section index are not
          // recomputed here.
          Collections.sort(contacts, new WickrContactComparator());
          super.notifyDataSetChanged();
      } 
	
	public class WickrAddressBookFilter extends Filter {
		
		 /**
		  * A separate list of the same Contact references, so re-sorting the adapter's list does
		  * not disturb searches.
		  */
		 private ArrayList<Contact> sourceContacts = new ArrayList<Contact>();
		 public WickrAddressBookFilter (ArrayList<Contact> contactList)
		 {
			 synchronized (this) 
	            {
	        	     sourceContacts.addAll(contactList);
	            }
		 }
		 
		 
		 @Override
         protected FilterResults performFiltering(CharSequence constraint) 
         {
			 FilterResults results = new FilterResults();
		     ArrayList<Contact> tempList = new ArrayList<Contact>();
		    	 
    	 // An empty or null query returns the whole snapshot itself, not a copy.
    	 if (constraint == null || constraint.length() <= 0 || sourceContacts == null)
         {
             
             synchronized (this) 
             {
                 results.values = sourceContacts;
                 try
                 {
                     results.count = sourceContacts.size();
                 }
                 catch (java.lang.NullPointerException e){}
             }
         }
         else
         {
             // Matching is a case-insensitive substring search against the lowercased query.
             String filterString = constraint.toString().toLowerCase();
        	  
             	
             // The name is checked first, then emails, then numbers; each contact is added at most
             // once, and the first kind that matches decides what is added.
             for (Contact oneContact : sourceContacts) 
             {
                 // A name match adds the shared Contact itself, so its subtitle is its first
                 // number if it has any.
                 if (oneContact.displayName.toLowerCase().contains(filterString)) 
                 {
                     tempList.add(oneContact);
                     continue;
                 }
                 // Check emails for the filter as well
                 boolean gotAMatchWithEmail = false;
                 for (String oneEmailString: oneContact.emails)
                 {
                     if (oneEmailString.toLowerCase().contains(filterString))
                     {    
                         // getView shows the first number before any email, so the match is listed
                         // as a copy without numbers, which shows an email instead. The shared
                         // Contact keeps its numbers.
                         Contact emailMatch = new Contact(oneContact.id, oneContact.name, oneContact.displayName);
                         emailMatch.emails.addAll(oneContact.emails); // Make sure we don't accidentaly display the wrong item in the list
                         tempList.add(emailMatch);
                         gotAMatchWithEmail = true;
                         break;
                     }
                 }
                 if (gotAMatchWithEmail == true) continue;
                 
                 // Now check phone if the filter is a number
                 if (!WickrUtil.isNumeric(filterString) && !filterString.startsWith("+")) continue;
                 for (String onePhoneString: oneContact.numbers)
                 {
                     if (onePhoneString.toLowerCase().contains(filterString))
                     {    
                         // A copy without emails leaves the phone number as the subtitle. Like the
                         // email case, the shared Contact is unchanged.
                         Contact numberMatch = new Contact(oneContact.id, oneContact.name, oneContact.displayName);
                         numberMatch.numbers.addAll(oneContact.numbers); // Make sure we don't accidentaly display the wrong item in the list
                         tempList.add(numberMatch);
                         break;
                     }
                 }
             }
             
         	results.values = tempList;
        	results.count = tempList.size();
         }
    		 return results;
    	     }
    	 
    	 
    	 private String filternumbers(String st, Contact c)
    	 {
    		 for (String s : c.numbers.toArray(new String[c.numbers.size()]))
    		 {
    			 if (s.toLowerCase().contains(st)) 
    			 {
    				 return s;
    			 }
    		 }
    		 return "";
    	 }
    	 
    	 private String filteremail(String st, Contact c)
    	 {
    		 for (String s : c.emails.toArray(new String[c.emails.size()]))
    		 {
    			 if (s.toLowerCase().contains(st)) 
    			 {
    				 return s;
    			 }
    		 }
    		 return "";
    	 }
	
	
		 @SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results)
	    {
		 
			 
			 // Either the filter's full snapshot or the new list of matches.
			 ArrayList<Contact> filtered = (ArrayList<Contact>) results.values;
			 // An empty result hides the Android contacts header and any match shows it.
			 if (fragment!=null)
			 {
				 if (filtered.size() == 0)
				 {
					 fragment.hideAndroidContactsHeader();
				 }
				 else
				 {
					 fragment.showAndroidContactsHeader();
				 }
			 }
			 if (activity!=null)
			 {
				 if (filtered.size() == 0)
				 {
					 activity.hideAndroidContactsHeader();
				 }
				 else
				 {
					 activity.showAndroidContactsHeader();
				 }
			 }
	         
			 // The new adapter's constructor sorts filtered in place and builds its own section
			 // index and header flags.
			 filteredList = new WickrSearchAdapter(context, filtered);
	    }
		 }
	
	@Override
	public int getPositionForSection(int section)
	{
		
		// Looks up the first row index for the section's letter, e.g. section 1 of [A, B] returns
		// the first row starting with B.
		return alphaIndexer.get(sections[section]);
	}
	
	@Override
	public int getSectionForPosition(int position)
	{
		return 1;
	}
	
	@Override
	public Object[] getSections()
	{
		// Returns the internal array built once in the constructor.
		return sections;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Get the data item for this position
        final Contact WickrUser = getItem(position);
        
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
           convertView = LayoutInflater.from(getContext()).inflate(R.layout.invite_friend_row_layout, null);
        }
        
        TextView header = (TextView) convertView.findViewById(R.id.headerTextView);
        // Clears any listener left on a recycled row's header.
        header.setOnClickListener(null);
        
        // Add header to items that need it
        if (separatorAtIndex.length <= position) 
        {
        	// Positions past the end of the flag array get no header.
        	convertView.findViewById(R.id.headerTextView).setVisibility(View.GONE);
        }
        else
        {
        	if (separatorAtIndex[position])
	        {
	    		// The header text is the uppercased first character of the name at this position.
	    		String firstLetter = contacts.get(position).displayName.substring(0, 1).toUpperCase();
	    		header.setVisibility(View.VISIBLE);
	            header.setText(firstLetter);
	        }
        	else
	        {
	            convertView.findViewById(R.id.headerTextView).setVisibility(View.GONE);
	        }
        }
        
        TextView title = (TextView) convertView.findViewById(R.id.title);
        title.setText(WickrUser.displayName);

        TextView subTitle = (TextView) convertView.findViewById(R.id.subtitle);
        // The subtitle prefers the first number, then the first email, and is otherwise blank; the
        // filter's single-field copies rely on this order.
        if (WickrUser.numbers.size() > 0)
        {
        	subTitle.setText(WickrUser.numbers.get(0));
        }
        else if (WickrUser.emails.size() > 0)
        {
        	subTitle.setText(WickrUser.emails.get(0));
        }
        else
        {
        	subTitle.setText("");
        }
        
        // The checkbox keeps its space in the layout but is never shown in this list.
        convertView.findViewById(R.id.checkBox1).setVisibility(View.INVISIBLE);

        boolean showInviteButton = true;
        
        ImageView invite_button = (ImageView) convertView.findViewById(R.id.invite_button);
        if (showInviteButton)
        {
        	invite_button.setVisibility(View.VISIBLE);
        	// The position is stored on the view tag so a recycled button's listener reads the row
        	// it currently shows.
        	invite_button.setTag(new Integer(position));
	        invite_button.setOnClickListener(new View.OnClickListener() 
	    			{
	    				@Override
	    				public void onClick(View v)
	    				{
	    					// Read the position from the tag
	    					String positionString = v.getTag().toString();
	    					int p = Integer.parseInt(positionString);
	    					// Looks up the contact by position at tap time, so a reorder between
	    					// drawing and tapping would pick a different contact.
	    					Contact thisUser = contacts.get(p);
	    					Log.e("Invite", "OK");
	    					
	    					WickrSearchItem failedItem = new WickrSearchItem(thisUser);
	    					WCInviteMethods invite = new WCInviteMethods();
	    					
	    					// Passes contactActivity as stored by setContactActivity, or null if
	    					// it was never set.
	    					invite.showInvite(failedItem, contactActivity);
	    				}
	    			} );
	        
        }
        // Return the completed view to render on screen
        return convertView;
	}
	
	
}
