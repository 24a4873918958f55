/*
 * Hosts the main screen as three action-bar tabs that share one fragment container. The first tab
 * puts a fresh inbox fragment in place, the second a fresh contact-management fragment, and the
 * third opens the offer wall for the active session's partner user name without touching the
 * container. The last content tab picked is kept in selectedTab and reselected on each resume.
 * While resumed, two local broadcast receivers are active: one shows server messages as dialogs
 * and the other recomputes the unread label on queue refreshes. Both are registered in onResume
 * and removed in onPause.
 */
package com.lanbetro.gui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.app.ActionBar;
import com.axeso5.messenger.R;
import com.lanbetro.gui.fragments.ContactManagementFragment;
import com.lanbetro.gui.fragments.WickrInboxFragment;
import com.lanbetro.wickr.WickrSession;
import com.lanbetro.wickr.WickrUtil;
import com.supersonicads.sdk.SSAFactory;
import com.supersonicads.sdk.SSAPublisher;
import com.supersonicads.sdk.listeners.OnOfferWallListener;

import java.util.Map;

/**
 * Wickr Inbox Activity. The user's inbox. This is where the list of recent conversations is displayed.
 */
@SuppressLint("InlinedApi")
public class WickrInboxFragmentActivity extends WickrSherlockFragmentActivity implements OnOfferWallListener{

	/**
	 * Each tab switch replaces these with new instances, so only the most recent one of each is
	 * held.
	 */
	private WickrInboxFragment inboxFragment = null;
	private ContactManagementFragment contactManagementFragment = null;

	ViewPager mViewPager;
	/**
	 * Holds the index of the last content tab, 0 or 1. The offer-wall tab never sets it, so
	 * returning from the offer wall reselects the earlier tab.
	 */
	int selectedTab = 0;
	boolean fromNotification;

	/**
	 * Created in onCreate only when hasError is false, so the lifecycle methods below check it for
	 * null before passing pause, resume and release to it.
	 */
	public SSAPublisher ssaPub;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(null);
		// When hasError is true after the base setup, no layout, tabs or offer-wall publisher are
		// created.
		if(!hasError){
			// Create supersonic instance
			ssaPub = SSAFactory.getPublisherInstance(WickrInboxFragmentActivity.this);
			// Setup Action Bar
			setUpActionBar();
			setContentView(R.layout.activity_fragholder);
			final ActionBar actionBar = getSupportActionBar();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			ActionBar.TabListener tabListener = new ActionBar.TabListener() {
				public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {		
				}
				public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
					// Positions follow the order in which the tabs are added below: 0 is the
					// inbox, 1 is contacts and 2 is the offer wall.
					if(tab.getPosition() == 0){
						//  Close keyboard
						View view = WickrInboxFragmentActivity.this.getCurrentFocus();
						// Hiding the keyboard needs a focused view's window token; with no focused
						// view there is nothing to hide.
						if (view != null)
							hiddenKeyboard(view);
						setupInbox();
						selectedTab = 0;
					}
					else if(tab.getPosition()==1){
						setupContactManager();
						selectedTab = 1;
					}
					else if(tab.getPosition()==2){
						// Setup SuperSonic
						Map<String, String> params =null;
						String username = WickrSession.getActiveSession().getPartnerUserName();
						ssaPub.showOfferWall("34bb2b25", username, params, WickrInboxFragmentActivity.this);
					}
				}

				public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
				}
			};

			WickrSession.getActiveSession().getTotalUnreadMessageCount();
			// Adding the first tab to a tab-mode action bar selects it, which runs onTabSelected
			// for position 0 and loads the inbox.
			actionBar.addTab(actionBar.newTab()
					.setTabListener(tabListener)
					.setIcon(getResources().getIdentifier("messages", "drawable", "com.axeso5.messenger")));

			actionBar.addTab(actionBar.newTab()
					.setTabListener(tabListener)
					.setIcon(getResources().getIdentifier("linx", "drawable", "com.axeso5.messenger")));
			
			actionBar.addTab(actionBar.newTab()
					.setTabListener(tabListener)
					.setIcon(getResources().getIdentifier("axcash", "drawable", "com.axeso5.messenger")));

			// A message passed in with the launching intent is shown once at start-up, and null or
			// empty strings are skipped. Broadcast messages use a different extra key,
			// serverMessage.
			String message = getIntent().getStringExtra("server_message");
			if(message!=null && !message.equals("")){
				WickrUtil.showDialogWithTitle(WickrInboxFragmentActivity.this, "Server Message", message);
			}
		}
	}

	public void resetTitle(){
		// Builds the inbox label from the unread count. With 3 unread it is the Messages string
		// followed by " (3)"; with 0 it is the Messages string alone.
		int unreadMsgs = WickrSession.getActiveSession().getTotalUnreadMessageCount();
		ActionBar bar = super.getSupportActionBar();
		ActionBar.Tab inboxTab = bar.getTabAt(0);
		String titleText = "";
		if(unreadMsgs != 0){
			String numUnreadMsgs = getResources().getString(R.string.Messages) + " (" + String.valueOf(unreadMsgs) + ")";
			titleText = numUnreadMsgs;
		}
		else{
			String numUnreadMsgs = getResources().getString(R.string.Messages);
			titleText = numUnreadMsgs;
		}
	}

	private void hiddenKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	private void setupInbox(){
		// A new fragment is made on every call, so switching away and back discards the previous
		// inbox fragment's state.
		inboxFragment = new WickrInboxFragment();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.fragment_container, inboxFragment);
		fragmentTransaction.commit();
	}

	public void setupContactManager(){
		// Uses the same replace pattern as setupInbox. Calling it directly changes neither
		// selectedTab nor the selected tab in the action bar.
		contactManagementFragment = new ContactManagementFragment();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.fragment_container, contactManagementFragment);
		fragmentTransaction.commit();
	}

	/**
	 * Configures and displays the action bar
	 */
	private void setUpActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(false); // hide settings home button
	}

	/**
	 * Shows a server message pushed while the activity is resumed, skipping null or empty text.
	 */
	private BroadcastReceiver serverMessageReceived = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("serverMessage");
			if(message != null && !message.equals("")){
				WickrUtil.showDialogWithTitle(WickrInboxFragmentActivity.this, "Server Message", message);
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		if(ssaPub != null){
			ssaPub.onPause(this);
		}
		// Both receivers are removed here to match the pair registered in onResume, so no dialog
		// or label update runs while paused.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.serverMessageReceived);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.msgQueueRefreshReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restores the last content tab. Because the offer-wall tab never records itself, leaving
		// the offer wall brings back inbox or contacts.
		getSupportActionBar().setSelectedNavigationItem(selectedTab);
		if(ssaPub != null){
			ssaPub.onResume(this);
		}
		LocalBroadcastManager.getInstance(this).registerReceiver(msgQueueRefreshReceiver, new IntentFilter("com.lanbetro.wickr.dlqueuerefresh"));
		LocalBroadcastManager.getInstance(this).registerReceiver(serverMessageReceived, new IntentFilter("com.lanbetro.wickr.servermessage"));
		
		resetTitle();
		if (hasError) return;
	}

	/**
	 * Runs resetTitle whenever a download-queue refresh broadcast arrives while the activity is
	 * resumed.
	 */
	private BroadcastReceiver msgQueueRefreshReceiver = new BroadcastReceiver(){
		@Override 
		public void onReceive(Context context, Intent intent){
			resetTitle();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(ssaPub != null){
			// Any NullPointerException from release is dropped so that destruction finishes.
			try{
				ssaPub.release(this);
			}
			catch(NullPointerException e){
			}
		}
	}
	
	@Override 
	public void onBackPressed(){
		// Back sends the whole task to the background instead of finishing this activity, so the
		// inbox stays as it was.
		moveTaskToBack(true);
	}

	@Override
	public boolean onOWAdCredited(int arg0, int arg1, boolean arg2) {
		return false;
	}

	@Override
	public void onGetOWCreditsFailed(String arg0) {
		
	}

	@Override
	public void onOWAdClosed() {
		
	}

	@Override
	public void onOWShowFail(String arg0) {
		
	}

	@Override
	public void onOWShowSuccess() {
		
	}

	@Override
	public void onOWGeneric(String arg0, String arg1) {
		
	}
}
