/*
 * Shows and edits the active session's privacy list, which acts as a block list for
 * WICKR_PRIVACY_BLACK and as an allow list for WICKR_PRIVACY_WHITE. Four user actions start
 * asynchronous calls on the session's privacy manager: switching mode from the menu, adding an ID
 * through a text prompt, removing an entry by long press, and pressing refresh. Results come back
 * through wickrPrivacyManStatus, keyed by a caller char, which updates hidden flags, redraws the
 * list, titles and empty text, and ends the activity's server-call indicator. onActivityCreated
 * and onCreateOptionsMenu fill activity, privacyManager and menu, which the later callbacks use,
 * and userToAdd and selectedUser carry the target user from a dialog to its callback.
 */
package com.lanbetro.gui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.axeso5.messenger.R;
import com.manuelpeinado.refreshactionitem.ProgressIndicatorType;
import com.manuelpeinado.refreshactionitem.RefreshActionItem;
import com.lanbetro.gui.WickrSettingsActivity;
import com.lanbetro.gui.WickrSherlockFragmentActivity;
import com.lanbetro.gui.listadapters.WickrPrivacyManAdapter;
import com.lanbetro.interfaces.WickrPrivacyManInterface;
import com.lanbetro.wickr.WickrAPICode;
import com.lanbetro.wickr.WickrPrivacyMan;
import com.lanbetro.wickr.WickrPrivacyType;
import com.lanbetro.wickr.WickrSession;
import com.lanbetro.wickr.WickrStatus;
import com.lanbetro.wickr.WickrUser;
import com.lanbetro.wickr.WickrUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class WickrPrivacyManFragment extends WickrSherlockListFragment implements WickrPrivacyManInterface, RefreshActionItem.RefreshActionListener
{
	/**
	 * Privacy list cached in onActivityCreated; the add prompt checks duplicates and sends block
	 * or unblock calls through it, while mode checks re-read the list from the session.
	 */
	private WickrPrivacyMan privacyManager;
	/**
	 * Host activity, cast in onActivityCreated; its onServerCallStarted and onServerCallFinished
	 * bracket each server call.
	 */
	private WickrSherlockFragmentActivity activity = null;
	private ArrayAdapter<WickrUser> arrayAdapter;
	/**
	 * Saved in onCreateOptionsMenu; setModeGui and changeModesInGui call findItem on it, and
	 * onResume takes a non-null value to mean the menu has been built.
	 */
	private Menu menu = null;
	/**
	 * Lowercased alias from the add prompt, or the alias of the long-pressed user; the status
	 * callback uses it to find the user and to name them in error messages.
	 */
	private String userToAdd;
	
	/**
	 * Action view of the refresh button; every status callback ends by hiding its progress.
	 */
	private RefreshActionItem refreshActionItem;
	
	/**
	 * Remove-confirmation dialog, kept so onPause can dismiss it.
	 */
	AlertDialog alertDialog = null;
	
	/**
	 * User picked by long press; the add prompt sets it to null so the callback falls back to
	 * looking up userToAdd.
	 */
	private WickrUser selectedUser;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		View rootView = inflater.inflate(R.layout.fragment_privacyman, container, false);
		
		return rootView;
	}
	
	/**
	 * The mode toggle asks the server for the opposite type and rebuilds the list at once. Titles
	 * only change once the callback reports success. Both actions need a network and return true
	 * (handled) even without one.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
        switch (item.getItemId()) 
        {
            case R.id.blockUsersButton:
            	if (hasNetworkConnection()){
	    			// WHITE switches to BLACK; any other type switches to WHITE.
	    			if (WickrSession.getActiveSession().getPrivacyList().getType() == WickrPrivacyType.WICKR_PRIVACY_WHITE )
	    			{
	    				activity.onServerCallStarted(getString(R.string.Switching_Mode));
	    				WickrSession.getActiveSession().getPrivacyList().changeMode(WickrPrivacyType.WICKR_PRIVACY_BLACK);
	    				setListDataAdapter();
	    			}
	    			else
	    			{
	    				activity.onServerCallStarted(getString(R.string.Switching_Mode));
	    				WickrSession.getActiveSession().getPrivacyList().changeMode(WickrPrivacyType.WICKR_PRIVACY_WHITE);
	    				setListDataAdapter();
	    			}
            	}
            return true;
            
            case R.id.plus_button:
            	if (hasNetworkConnection()){
            		showPromptDialog();
            	}
            return true;
            
            default:
            	return super.onOptionsItemSelected(item); 
        }
    }
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    { 
    	// When the base class flags an activity error, nothing is inflated and menu stays null.
    	if(!activityHasError){
	    	this.menu = menu;
	        super.onCreateOptionsMenu(menu, inflater);
	
	        inflater.inflate(R.menu.privacy_management, menu);
	
	        setupRefreshItem(menu);
	        
	        
	        // Registration comes after menu is assigned because setModeGui, called next and again
	        // from the status callbacks, dereferences menu.
	        WickrSession.getActiveSession().setPrivacyManagerGUI(this);
	        setModeGui();
    	}
    }
	
	/**
	 * The refresh_button item's action view must be a RefreshActionItem or the cast throws; this
	 * fragment becomes its listener so clicks reach onRefreshButtonClick.
	 */
	public void setupRefreshItem(Menu menu) 
	{
		  
	        final MenuItem reItem = menu.findItem(R.id.refresh_button);

	        refreshActionItem = (RefreshActionItem) reItem.getActionView();

	        refreshActionItem.setMenuItem(reItem);

	        // Configure the refresh button.
	        
	        refreshActionItem.setMax(100);
	        refreshActionItem.setRefreshActionListener(this);
	 
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if(!activityHasError){
			// The host must be a WickrSherlockFragmentActivity, or this cast throws
			// ClassCastException.
			this.activity =  (WickrSherlockFragmentActivity) getActivity();
			privacyManager = WickrSession.getActiveSession().getPrivacyList();
			setListDataAdapter();
			getListView().setLongClickable(true);
			getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
	
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Stores both the user and its alias so the remove popup and the later status
					// callback target the same entry; returning false leaves the long press
					// unconsumed.
					selectedUser = (WickrUser) getListView().getItemAtPosition(position);
					userToAdd = selectedUser.getUserAlias();
					showRemoveUserPopup();
					return false;
				}
				
			});
			
			// The action bar title follows the list's current type: BLACK shows Block List,
			// anything else shows Allow List.
			if (WickrSession.getActiveSession().getPrivacyList().getType()==WickrPrivacyType.WICKR_PRIVACY_BLACK){
				this.getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.Block_List));
			}
			else{
				this.getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.Allow_List));
			}   
	        // Requesting an options menu is what later triggers onCreateOptionsMenu and the
	        // session registration there.
	        setHasOptionsMenu(true);
		}
	}
	
    @Override
    public void onDestroy () 
    {
    	// Unregisters before super.onDestroy, so the session's GUI reference is cleared for this
    	// fragment.
    	WickrSession.getActiveSession().setPrivacyManagerGUI(null);
    	if(activityHasError){
    		        super.onDestroy();
    	}
    	else{
	    	super.onDestroy();
    	}
	}
    /**
     * Builds the add-user prompt with an EditText; a Submit with valid input starts a block or
     * unblock call whose result arrives in wickrPrivacyManStatus.
     */
    private void showPromptDialog()
    {
		AlertDialog.Builder alert = new AlertDialog.Builder(getSherlockActivity());   
		 alert.setInverseBackgroundForced(true);
		 final EditText input = new EditText(getSherlockActivity());  
		 alert.setView(input);
		 
		 alert.setTitle(getResources().getString(R.string.Add_User));
		 alert.setMessage(String.format(getResources().getString(R.string.Type_the__0025_0040_ID_of_the_user_you_want_to_add), getString(at.bookworm.R.string.app_name)));
		    
		 alert.setPositiveButton(getResources().getString(R.string.Submit), new DialogInterface.OnClickListener() {  
		        @Override
				public void onClick(DialogInterface dialog, int whichButton) 
		        {  

		        	// Lowercasing with Locale.US keeps the result independent of the device
		        	// locale, so that for example "I" does not become a dotless i.
		        	userToAdd = input.getText().toString().toLowerCase(Locale.US);
		        	// Empty input closes the dialog and shows an error without any server call.
		        	if (userToAdd.length() == 0)
		        	{
		        		dialog.dismiss();
		        		WickrUtil.showDialog(activity, String.format(getResources().getString(R.string.You_did_not_enter_a_valid__0025_0040_ID), getString(at.bookworm.R.string.app_name)));
		        	}
	        		else
	        		{
	        			// IDs without a domain get the default one; the "@wickr" suffix is dropped
	        			if (userToAdd.indexOf("@") == -1)
	        			{
	        				userToAdd = userToAdd + "@axeso5";
	        			} 
	        			else if (userToAdd.contains("@wickr"))
	        			{
	        				userToAdd = userToAdd.replace("@wickr", "");
	        			}
	        			
		        		
		        		// The self-check uses exact equals on the normalized ID, while the
		        		// duplicate check below ignores case.
		        		String myID = WickrSession.getActiveSession().getUserName();
		        		if (!myID.equals(userToAdd))
		        		{
		        			// Linear scan of current members; on a match the method returns after
		        			// dismissing, so no server call is made.
		        			Iterator<WickrUser> iterator = privacyManager.getCurrentMembersList().iterator();
		        			
			        		while(iterator.hasNext()) 
			        		{
							    WickrUser oneUser = iterator.next();
			        			 if (oneUser.getUserAlias().equalsIgnoreCase(userToAdd)){
			        				 dialog.dismiss();
			        				 WickrUtil.showDialog(activity, getResources().getString(R.string.The_username_you_entered_is_already_on_your_privacy_list));
			        				 return;
			        			 }
			        		}
			        		
			        		// The result callback must resolve the added user from userToAdd
			        		selectedUser = null;
			        		// Adding means blocking in block mode and unblocking in allow mode;
			        		// e.g. typing "bob" in allow mode gets the default domain appended and
			        		// unblockUser is called with that ID.
			        		if (WickrSession.getActiveSession().getPrivacyList().getType() == WickrPrivacyType.WICKR_PRIVACY_BLACK)
			        		{
			        			privacyManager.blockUser(userToAdd);
			        		} 
			        		else 
			        		{
			        			privacyManager.unblockUser(userToAdd);
			        		}

		        		} else {
		        			dialog.dismiss();
		        			WickrUtil.showDialog(activity, getResources().getString(R.string.You_can_0027t_add_yourself_to_the_privacy_list));
		        			return;
		        		}
	        		}
	        		// Dismissed once the call has been sent; the outcome is handled in
	        		// wickrPrivacyManStatus.
	        		dialog.dismiss();
		        }  
		    }
		);

		 alert.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {  
		        @Override
				public void onClick(DialogInterface dialog, int whichButton) {  
		            // Canceled.  
		            dialog.cancel();  
		        }  
		});  

		alert.show();
    }

   
	/**
	 * Status errors are shown with the generic error text plus the status value, and code errors
	 * through code.toString. Success updates the GUI for each caller. Every known caller ends the
	 * activity's server-call indicator, and the refresh spinner is hidden for any caller value.
	 */
	@Override
	public void wickrPrivacyManStatus(WickrStatus status, WickrAPICode code, char caller)
	{
		if(caller == WickrUtil.CHANGE_MODE_CALL){
			if (status.isError()){
		        String arg = getActivity().getResources().getString(R.string.switching_privacy_modes);
		        String formatedString = String.format(getActivity().getResources().getString(R.string.An_unknown_error_has_occurred_while__0025_0040__If_you_continue_to_see_this_message_please_contact__0025_0040_support_), arg+":"+ status.getValue(), getActivity().getResources().getString(at.bookworm.R.string.app_name));
		        WickrUtil.showDialog(getActivity(), formatedString); 
			}
			else if (!code.isError())
			{
				// Flips the local type and labels first, then refresh(true) asks the server for
				// the updated list.
				changeModesInGui();
				refresh(true);
			}
			else
			{
				WickrUtil.showDialog(getActivity(), code.toString(getString(R.string.Switching_Mode), getActivity()));
			}
			activity.onServerCallFinished();
		}
		else if(caller == WickrUtil.UPDATE_PRIVACY_LIST_CALL){
			if (status.isError()){
		        String arg = getActivity().getResources().getString(R.string.retrieving_your_privacy_settings);
		        String formatedString = String.format(getActivity().getResources().getString(R.string.An_unknown_error_has_occurred_while__0025_0040__If_you_continue_to_see_this_message_please_contact__0025_0040_support_), arg+":"+ status.getValue(), getActivity().getResources().getString(at.bookworm.R.string.app_name));
		        WickrUtil.showDialog(getActivity(), formatedString);     
			}
			else if (!code.isError())
			{
				
				Activity act = getActivity();
				
				// The refresh is posted to the UI thread because it changes the adapter and list
				// views.
				act.runOnUiThread(new Runnable() {
						public void run() {
							refresh(false);     
						}
				});
			}
			else
			{
				WickrUtil.showDialog(getActivity(), code.toString(getResources().getString(R.string.updating_your_privacy_list), getActivity()));
			}
			activity.onServerCallFinished();
		}
		else if(caller == WickrUtil.BLOCK_USER_CALL || caller== WickrUtil.UNBLOCK_USER_CALL){
			if (status.isError()){
				
				String arg;
				if(caller == WickrUtil.BLOCK_USER_CALL){
					arg = getActivity().getResources().getString(R.string.blocking);	
				}
				else{
					arg = getActivity().getResources().getString(R.string.unblocking);
				}
		        String formatedString = String.format(getActivity().getResources().getString(R.string.An_unknown_error_has_occurred_while__0025_0040__If_you_continue_to_see_this_message_please_contact__0025_0040_support_), arg+":"+ status.getValue(), getActivity().getResources().getString(at.bookworm.R.string.app_name));
		        WickrUtil.showDialog(getActivity(), formatedString); 
			}
			else if (!code.isError()){	
				WickrUser user;
				if(caller == WickrUtil.BLOCK_USER_CALL){
					// selectedUser is set on the remove path and null on the add path, where the
					// user is looked up by alias; blocked users are marked hidden and unblocked
					// ones shown.
					user = selectedUser != null ? selectedUser : WickrUser.getUserWithAlias(userToAdd);
					
					user.setIsHidden(true);
					
				}
				else if(caller == WickrUtil.UNBLOCK_USER_CALL){
					user = selectedUser != null ? selectedUser : WickrUser.getUserWithAlias(userToAdd);
					
					user.setIsHidden(false);
					
				}
				
				refresh(false);
				
			}
			else
			{
				// For any code other than 9 the message names the user with the default domain
				// suffix stripped, so a typed "bob" is shown as "bob"; code 9 uses the Loading
				// label instead.
				if (code.getValue() != 9)
				{
					if (userToAdd.contains("@axeso5"))
					{
						userToAdd = userToAdd.replace("@axeso5", "");
					}
	       			WickrUtil.showDialog(getActivity(), code.toString(userToAdd, getActivity()));
				}
				else
				{
					WickrUtil.showDialog(getActivity(), code.toString(getString(R.string.Loading), getActivity()));
				}
			}
			activity.onServerCallFinished();
		}
		refreshActionItem.showProgress(false);
	}
	
	/**
	 * Sets the local type to the opposite of the session list's current type and relabels the
	 * toggle to offer switching back; e.g. from BLACK it becomes WHITE, the title reads Allow List
	 * and the button reads Switch To Block List.
	 */
	private void changeModesInGui()
	{
		if (WickrSession.getActiveSession().getPrivacyList().getType() == WickrPrivacyType.WICKR_PRIVACY_BLACK)
		{
			privacyManager.setWickrPrivacyType(WickrPrivacyType.WICKR_PRIVACY_WHITE);
			MenuItem blockUsers = menu.findItem(R.id.blockUsersButton);
			blockUsers.setTitle(getResources().getString(R.string.Switch_To) + " " + getResources().getString(R.string.Block_List));
			manageEmptyText();
			this.getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.Allow_List));
		} 
		else 
		{
			privacyManager.setWickrPrivacyType(WickrPrivacyType.WICKR_PRIVACY_BLACK);
			MenuItem blockUsers = menu.findItem(R.id.blockUsersButton);
			blockUsers.setTitle(getResources().getString(R.string.Switch_To) + " " + getResources().getString(R.string.Allow_List));
			manageEmptyText();
			this.getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.Block_List));
		}		
	}
	
	/**
	 * With server true a forced update is requested first; either way the existing adapter is
	 * notified and set again, and the mode labels are redrawn.
	 */
	private void refresh(boolean server)
	{
		if(server){
			WickrSession.getActiveSession().getPrivacyList().forceUpdate();
		}
		WickrPrivacyManAdapter adapter = (WickrPrivacyManAdapter) this.getListAdapter();
		adapter.notifyDataSetChanged();
		this.setListAdapter(adapter);
		setModeGui();
	}
  
	/**
	 * Re-registers once the menu exists and rebuilds the adapter so changes made while paused are shown.
	 */
	public void onResume()
	{
		if (menu != null){
			WickrSession.getActiveSession().setPrivacyManagerGUI(this);
		}
		setListDataAdapter(); 
		super.onResume();
	}
	
	/**
	 * The menu item and list view are null-checked, but menu itself must already be set.
	 */
	private void setModeGui(){
		
		if (WickrSession.getActiveSession().getPrivacyList().getType() == WickrPrivacyType.WICKR_PRIVACY_BLACK)
		{
			MenuItem blockUsers = menu.findItem(R.id.blockUsersButton);
			ListView listView = getListView();
			
            if (blockUsers != null){
            	blockUsers.setTitle(getResources().getString(R.string.Switch_To) + " " + getResources().getString(R.string.Allow_List));
            }
            if (listView != null){
            	((TextView) listView.getEmptyView()).setText(getResources().getString(R.string.Everyone_can_message_you_000aTap_plus_to_block_a_user));
            }
		} 
		else 
		{
			MenuItem blockUsers = menu.findItem(R.id.blockUsersButton);
			ListView listView = getListView();
			
            if (blockUsers != null){
            	blockUsers.setTitle(getResources().getString(R.string.Switch_To) + " " + getResources().getString(R.string.Block_List));
            }
            if (listView != null){
            	((TextView) listView.getEmptyView()).setText(getResources().getString(R.string.No_one_can_message_you_000aTap_plus_to_allow_a_user));
            }
		}
	}
	
	/**
	 * Builds a fresh adapter over the session's current member list on every call, so a mode
	 * switch or resume shows the latest members.
	 */
	private void setListDataAdapter()
	{
		arrayAdapter = new WickrPrivacyManAdapter(this.getUserListAsArray(), getActivity());
		manageEmptyText();
		arrayAdapter.notifyDataSetChanged();
		setListAdapter(arrayAdapter);
	}
	/**
	 * For a type other than BLACK or WHITE the empty text is left unchanged.
	 */
	private void manageEmptyText(){
		if (WickrSession.getActiveSession().getPrivacyList().getType() == WickrPrivacyType.WICKR_PRIVACY_BLACK)
		{
			((TextView) getListView().getEmptyView()).setText(getResources().getString(R.string.Everyone_can_message_you_000aTap_plus_to_block_a_user));

		} 
		else if(WickrSession.getActiveSession().getPrivacyList().getType() == WickrPrivacyType.WICKR_PRIVACY_WHITE)
		{	
			((TextView) getListView().getEmptyView()).setText(getResources().getString(R.string.No_one_can_message_you_000aTap_plus_to_allow_a_user));

		}
	}
	private ArrayList<WickrUser> getUserListAsArray()
	{
		return WickrSession.getActiveSession().getPrivacyList().getCurrentMembersList();
	}
	
	/**
	 * While a server call runs, the settings activity is told not to go home; a return or a
	 * network error allows it again.
	 */
	public void wickrServerCallStarted(){
		WickrSettingsActivity.setOkToGoHome(false);
	}
	public void wickrServerCallReturned(){
		WickrSettingsActivity.setOkToGoHome(true);
	}
	
	/**
	 * Removing applies the opposite of the list's purpose: unblock in block mode, block in allow
	 * mode. A synchronous status error is shown at once; otherwise the result comes through
	 * wickrPrivacyManStatus.
	 */
	private void showRemoveUserPopup()
	{
		AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(getActivity());  
		 alertDialogBuilder2.setInverseBackgroundForced(true);
		alertDialogBuilder2.setTitle(getString(R.string.Remove));
		alertDialogBuilder2.setMessage(getResources().getString(R.string.Remove) + " " + selectedUser.getPrimaryName() + "?").setCancelable(true).setPositiveButton(getResources().getString(R.string.Yes),
		new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog,int id) {
		    	
		    	if (hasNetworkConnection()){
			    	activity.onServerCallStarted(getResources().getString(R.string.Removing_User));
			    	
		    		if (WickrSession.getActiveSession().getPrivacyList().getType() == WickrPrivacyType.WICKR_PRIVACY_BLACK)
		    		{
		    			WickrStatus status = WickrSession.getActiveSession().getPrivacyList().unblockUser(selectedUser);
		    			if (status.isError())
		    			{
		    				dialog.dismiss();
		    				WickrUtil.showDialog(getActivity(), getResources().getString(R.string.There_was_an_unknown_error_while_trying_to_unblock) + " "+ selectedUser.getUserAlias());
		    			}
		    		} 
		    		else 
		    		{
		    			WickrStatus status = WickrSession.getActiveSession().getPrivacyList().blockUser(selectedUser);
		    			if (status.isError())
		    			{
		    				dialog.dismiss();
		    				WickrUtil.showDialog(getActivity(), getResources().getString(R.string.There_was_an_unknown_error_while_trying_to_block) + " " + selectedUser.getUserAlias());
		    			}
		    		}
		    	}
		        // Runs on every path, including no network and after an error dialog.
		        dialog.cancel();
		    }
		  })
		
		.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog,int id) {
		        dialog.cancel();
		    }
		});

		alertDialog = alertDialogBuilder2.create();
		        // show it
		alertDialog.show();
		
	}
	
	
	@Override
	public void onPause(){
		// Dismissing the remove dialog here keeps it from staying up while the fragment is paused.
		if (alertDialog != null){
			alertDialog.dismiss();
		}
		super.onPause();
	}

	/**
	 * Starts an indeterminate spinner and a forced server update; the spinner is hidden in
	 * wickrPrivacyManStatus.
	 */
	@Override
	public void onRefreshButtonClick(RefreshActionItem sender) {
		if (hasNetworkConnection()){
			refreshActionItem.setProgressIndicatorType(ProgressIndicatorType.INDETERMINATE); 
			refreshActionItem.showProgress(true);
			refresh(true);
		}
		
		
	}
	@Override
	public void wickrServerCallNetError() {
		// Reports the connection problem through the host activity and lets the settings activity
		// go home again.
		activity.onServerError(getResources().getString(R.string.Check_Connection));
		WickrSettingsActivity.setOkToGoHome(true);
	}
	

	/**
	 * Shows a check-connection toast and returns false when no network is available.
	 */
	private boolean hasNetworkConnection()
    {
    	boolean returnVal = false;
		if (!WickrUtil.isNetworkAvailable(getActivity().getApplicationContext())){
			//no network alert
			WickrUtil.showCheckNetworkConnectionToast(getActivity().getApplicationContext(), getResources());
		}
		else{
			returnVal = true;
		}
		return returnVal;
    }
    
 
}
