/*
 * Lists users in WickrUserComparator order, showing verification colour, star, a NEW marker and a
 * secondary name, with an optional button that opens a one-to-one conversation.
 * notifyDataSetChanged is overridden to sort before each refresh, and the constructor calls it so
 * the list starts out sorted. WickrUserFilter searches a snapshot taken on the first getFilter
 * call and replaces the adapter's contents with the matches. startConversation reuses an existing
 * conversation for that single user or creates one, then opens ConvoDetailActivity.
 */
package com.lanbetro.gui.listadapters;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.axeso5.messenger.R;
import com.lanbetro.gui.CircleTextView;
import com.lanbetro.gui.details.ConvoDetailActivity;
import com.lanbetro.wickr.WickrConvo;
import com.lanbetro.wickr.WickrUser;
import com.lanbetro.wickr.WickrUserVerificationStatus;
import com.lanbetro.wickr.WickrUtil;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;

public class WickrUserAdapter extends ArrayAdapter<WickrUser> implements Filterable {
	private Context context;
	private ArrayList<WickrUser> users;
	/**
	 * Fixed for each adapter; decides whether rows wire up or hide the conversation button.
	 */
	boolean showConversationButton;
	
	private WickrUserFilter filter;

	public WickrUserAdapter(ArrayList<WickrUser> users, Context ctx, boolean showConversationButton) {
		super(ctx, R.layout.item_user, users);
		this.users = users;
		context = ctx;
		this.showConversationButton = showConversationButton;
		// Sorts users before the list is first drawn.
		notifyDataSetChanged();
	}
	
	public Filter getFilter()
	{
		// Lazy, so the snapshot is the user list at the first call; later searches still cover
		// that full set even after publishResults has narrowed the rows shown.
		if (filter == null)
			filter = new WickrUserFilter(users);
		
		return filter;
	}
	
	@Override
	public void notifyDataSetChanged()
	{
		Collections.sort(users, new WickrUserComparator());
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Get the data item for this position
		WickrUser thisUser = users.get(position);
		// Check if an existing view is being reused, otherwise inflate the view
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.item_user, null);
		}

		TextView primaryNameField = (TextView) v.findViewById(R.id.primaryNameTextView);
		TextView secondaryNameField = (TextView) v.findViewById(R.id.secondaryNameTextView);
		CircleTextView circleView = (CircleTextView) v.findViewById(R.id.userImage);
		// Verified users get a green ring, pending users a yellow one, and any other status no
		// colour.
		if (thisUser.getVerificationStatus() == WickrUserVerificationStatus.WICKR_VERIFIED.getValue())
			circleView.setColor(context.getResources().getColor(R.color.verified_green));
		else if (thisUser.getVerificationStatus() == WickrUserVerificationStatus.WICKR_PENDING.getValue())
			circleView.setColor(context.getResources().getColor(R.color.pending_yellow));
		else
			circleView.setColor(null);
		circleView.setImage(thisUser.getUserImage());
		circleView.setTextInitials(thisUser.getPrimaryName());
		circleView.invalidate();
		ImageView favoriteImage = (ImageView) v.findViewById(R.id.favoriteImage);

		if (thisUser.getIsStarred()) {
			favoriteImage.setImageResource(R.drawable.favorite_star_14);
			favoriteImage.setVisibility(View.VISIBLE);
		} else
			favoriteImage.setVisibility(View.GONE);
		
		if (thisUser.getIsNew())
		{
			// New users get their name followed by four non-breaking spaces and a small bold NEW,
			// rendered from HTML.
			primaryNameField.setText(Html.fromHtml(thisUser.getPrimaryName() + "&nbsp;&nbsp;&nbsp;&nbsp;<small><b>NEW</b></small>"));
		}
		else
		{
			primaryNameField.setText(thisUser.getPrimaryName());
		}

		// The secondary line shows only when getUserName is non-null, although its text comes from
		// getSecondaryName.
		if (thisUser.getUserName() != null) {
			secondaryNameField.setVisibility(View.VISIBLE);
			secondaryNameField.setText(thisUser.getSecondaryName());
		} else {
			secondaryNameField.setVisibility(View.GONE);
			secondaryNameField.setText("");
		}

		// The shared row layout has a header that this adapter always hides;
		// WickrUserFilterAdapter shows it again on the first row.
		v.findViewById(R.id.headerTextView).setVisibility(View.GONE);
		
		ImageView conversation_button = (ImageView) v.findViewById(R.id.conversation_button);
		if (showConversationButton)
		{
			// The tag carries the position so the listener, attached anew on each bind, reads the
			// row the recycled view now shows.
			conversation_button.setTag(new Integer(position));
			conversation_button.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					// Read the position from the tag
					String positionString = v.getTag().toString();
					int p = Integer.parseInt(positionString);
					WickrUser thisUser = users.get(p);
					startConversation(thisUser);
				}
			} );
		}
		else
		{
			conversation_button.setVisibility(View.GONE);
		}

		return v;
	}
	
	///////////////////////////// CONVO START /////////////////////////////
	public void startConversation(WickrUser currentUser)
	{
		ArrayList<WickrUser> selectedUsers = new ArrayList<WickrUser>();
		selectedUsers.add(currentUser);
	    // Search for an existing convo with the same users
	    try
	    {
	        String vGroupID = WickrConvo.getVGroupIDWithUsers(selectedUsers.toArray(new WickrUser[selectedUsers.size()]));
	        // Reuses a conversation found by the group ID computed for this single user; a new
	        // one, with a null tag, is built only when none exists.
	        WickrConvo convo = WickrConvo.getConvoWithvGroupID(vGroupID);
	        String currentVgroupTag = null;
	        if (convo == null)
	        {
	            convo = new WickrConvo(vGroupID, 
	            		currentVgroupTag, 
	                    selectedUsers.toArray(new WickrUser[selectedUsers.size()]));
	        }

	        Intent intent = new Intent(context, ConvoDetailActivity.class);
	        // ConvoDetailActivity receives only the conversation ID, under con_det_id.
	        intent.putExtra("con_det_id", convo.getID());
	        WickrUtil.startActivity(context, intent);
	    } 
	    catch (InvalidParameterException e)
	    {
	        // Parameter problems show their own message; any other failure below shows the generic
	        // error string.
	        e.printStackTrace();
	        WickrUtil.showDialog(context, e.getMessage());
	    } 
	    catch (Exception e)
	    {
	        e.printStackTrace();
	        WickrUtil.showDialog(context, context.getResources().getString(R.string.There_was_an_unknown_error_while_creating_your_conversation_Please_try_again_If_this_error_persists_please_contact_Wickr_Support));
	    }
	}
	
	public class WickrUserFilter extends Filter
	{
		 private ArrayList<WickrUser> sourceUsers = new ArrayList<WickrUser>();
		 public WickrUserFilter (ArrayList<WickrUser> userlist)
		 {
			 synchronized (this) 
	            {
	        	     sourceUsers.addAll(userlist);
	            }
		 }
		 
		 @Override
		 protected FilterResults performFiltering(CharSequence constraint)
		 {
			 FilterResults results = new FilterResults();
		     ArrayList<WickrUser> tempList = new ArrayList<WickrUser>();
		     
		     // An empty or null query returns the snapshot itself.
		     if (constraint == null || constraint.length() <= 0 || sourceUsers == null)
	         {
	             // Return the original source list
	             synchronized (this) 
	             {
	                 results.values = sourceUsers;
	                 results.count = sourceUsers.size();
	             }
	         }
	         else
	         {
	             // Make sure the list constraint is lowercase
	             String filterString = constraint.toString().toLowerCase();
	             
	        	// Search through friend list for potential matches
	             for (WickrUser oneUser : sourceUsers) 
	                 {
	                     // Case-insensitive substring match on either name, e.g. the query 'ann'
	                     // matches the primary name 'Joanna'.
	                     if (oneUser.getPrimaryName().toLowerCase().contains(filterString) || 
	                    	 oneUser.getSecondaryName().toLowerCase().contains(filterString)) 
	                     {
	                         tempList.add(oneUser);
	                         continue;
	                     }
	                     
	                 }
	             	results.values = tempList;
	            	results.count = tempList.size();
	             }
	         
	     		 return results;
	         }
		 
		 @Override
		 @SuppressWarnings("unchecked")
		 protected void publishResults(CharSequence constraint, FilterResults results)
		 {
		        // Either the snapshot or the new list of matches.
		        ArrayList<WickrUser> filtered = (ArrayList <WickrUser>) results.values;
		         
		         WickrUserAdapter.this.notifyDataSetChanged();
		         // Empties the adapter and refills it with the matches, then invalidates so the
		         // list redraws from the new contents.
		         WickrUserAdapter.this.clear();
		         int l = filtered.size();
		         for(int i=0; i<l; i++)
		             WickrUserAdapter.this.add((WickrUser) filtered.get(i));
		         WickrUserAdapter.this.notifyDataSetInvalidated();
		     } 
		 
		 }
	
}
