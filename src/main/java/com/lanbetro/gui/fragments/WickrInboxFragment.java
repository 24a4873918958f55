/*
 * Shows the inbox list of conversations through a shared adapter from WickrConvo, and lets the
 * user open or delete a conversation, start a new one, open settings or log out. While resumed, it
 * listens for local broadcasts about message checks and the download queue and turns them into
 * states of a refresh action item: an indeterminate spinner during a check, a progress wheel
 * during the queue, and a badge for network issues. Receivers are registered in onResume and
 * unregistered in onPause. Deleting a conversation runs on a worker thread and then broadcasts a
 * refresh that this same fragment's receiver handles.
 */
package com.lanbetro.gui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.axeso5.messenger.R;
import com.github.johnpersano.supertoasts.SuperCardToast;
import com.manuelpeinado.refreshactionitem.ProgressIndicatorType;
import com.manuelpeinado.refreshactionitem.RefreshActionItem;
import com.lanbetro.gui.WickrInboxFragmentActivity;
import com.lanbetro.gui.WickrSettingsActivity;
import com.lanbetro.gui.WickrSherlockFragmentActivity;
import com.lanbetro.gui.details.ConvoDetailActivity;
import com.lanbetro.gui.listadapters.WickrConvoAdapter;
import com.lanbetro.gui.login.UserLoginActivity;
import com.lanbetro.helpers.SharedPreferencesHelper;
import com.lanbetro.partner.PartnerApi;
import com.lanbetro.wickr.WickrConvo;
import com.lanbetro.wickr.WickrCroutonStyle;
import com.lanbetro.wickr.WickrSession;
import com.lanbetro.wickr.WickrUtil;

import de.keyboardsurfer.android.widget.crouton.Crouton;

public class WickrInboxFragment extends WickrSherlockListFragment implements RefreshActionItem.RefreshActionListener {

	/**
	 * Broadcast action this fragment listens for while resumed; each one received shows the
	 * "friend is on Wickr" crouton.
	 */
	public final static String NEW_FRIEND = "com.lanbetro.wickr.newfriend";

	/**
	 * Set in onActivityCreated only when the host has no error; until then it is null.
	 */
	private WickrConvoAdapter adapter = null;
	/**
	 * Built in setupRefreshItem when the options menu is created; every progress handler checks it
	 * for null because broadcasts can arrive before the menu exists.
	 */
	private RefreshActionItem mRefreshActionItemInbox = null;

	private static final int NEW_CONVO_REQUEST_CODE = 100;

	private boolean createdNewConvo = false;

	private WickrConvo createdConvo = null;
	
	private NotificationManager nManager;
	
	/**
	 * Captured in each onResume; showCrouton uses it as the crouton's host and casts it to
	 * WickrInboxFragmentActivity.
	 */
	WickrSherlockFragmentActivity activity;
	
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_inbox, container, false);
		// Asks PartnerApi for the friends list every time the view is inflated, including when the
		// view is recreated.
		PartnerApi.getFriendsList(getActivity());
		return rootView;	       
	 }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu runs, which is where the refresh item is created.
		setHasOptionsMenu(true);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    if(item.getItemId() == R.id.newConvo) {
			Intent i = new Intent(getActivity(), ConvoDetailActivity.class);
			WickrUtil.startActivity(getActivity(), i);
	    } else if(item.getItemId() == R.id.settings) {
			Intent i = new Intent(getActivity(), WickrSettingsActivity.class);
			WickrUtil.startActivity(getActivity(), i);
		} else if(item.getItemId() == R.id.logout) {
			// A false result from logout(false) leads to a confirmation dialog; a true result
			// opens the login screen at once.
			if(!WickrSession.getActiveSession().logout(false)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("There is currently a message upload / download in progress. If you log out now they will be canceled. Are you sure you want to continue?");
				builder.setPositiveButton("Logout", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						// The forced logout(true) and the start of the login screen run on a new
						// thread, not on the UI thread.
						new Thread(new Runnable() {
							public void run() {
								// Ditch all in-progress messages
								WickrSession.getActiveSession().logout(true);
								Intent intent = new Intent(getActivity(), UserLoginActivity.class);					
								WickrUtil.startActivity(getActivity(), intent);
							}
						}).start();
					}
				});
				
				builder.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				builder.show();
			} else {
				Intent intent = new Intent(getActivity(), UserLoginActivity.class);					
				WickrUtil.startActivity(getActivity(), intent);	
			}
		}
        // Returns true for every item, unknown ids included, so the event never falls through to
        // other handlers.
        return true;
    }
		

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(null);
		
		// activityHasError comes from the superclass; when it is set, no adapter and no long-press
		// handler are installed.
		if (!activityHasError) {
			setHasOptionsMenu(true);

			adapter = WickrConvo.getConvoAdapter();
			setListAdapter(adapter);
			getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View v, final int index, long arg3) {
					// The convo is looked up by the long-pressed position when the dialog opens,
					// not when Delete is tapped.
					final WickrConvo selectedConvo = (WickrConvo)getListView().getItemAtPosition(index);
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(getResources().getString(R.string.Are_you_sure_you_want_to_delete_this_conversation)).setCancelable(true)
					    .setPositiveButton(getResources().getString(R.string.Delete), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        		// The host is held in a local so the worker thread can still
					        		// post back to the UI thread if getActivity() returns null
					        		// after the fragment detaches.
					        		final ProgressDialog progressDialog = new ProgressDialog(getActivity());
					        		final Activity host = getActivity();
					        		progressDialog.setIndeterminate(true);
					        		progressDialog.setCancelable(false);
					        		progressDialog.setMessage(getResources().getString(R.string.deleting_conversation));
					        		progressDialog.show();
					        		
					        		new Thread(new Runnable() {
					        			public void run() {
					        				// The delete runs off the UI thread; the list is
					        				// updated only inside runOnUiThread, because the
					        				// adapter must change on the UI thread.
					        				selectedConvo.delete();
					        				
					        				
					        				host.runOnUiThread(new Runnable() {
					        					public void run() {
					        						// notifyDataSetChanged runs before the detach check,
					        						// so the list updates even when the fragment is
					        						// gone; only the dismiss and refresh are skipped
					        						// then.
					        						adapter.notifyDataSetChanged();
					        						if (getActivity() == null) {
					        							return;
					        						}
					        						progressDialog.dismiss();
					        						// Broadcasts dlqueuerefresh, which this fragment's
					        						// own refresh receiver handles by clearing the badge
					        						// and notifying the adapter again.
					        						refresh();
					        	    	    	}
					        	        	});
					        	    	}
					        		}).start();
					           }
					    }).setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int which) {
					                dialog.dismiss();
					           }
					    });
					AlertDialog alert = builder.create();

					alert.show();
					
					return true;
				}
			});
		}
	}
	/**
	 * Requires the activity field from onResume and a host of type WickrInboxFragmentActivity;
	 * clicking the crouton sets up the contact manager and selects navigation item 1.
	 */
	public void showCrouton(){
		Crouton crouton = Crouton.makeText(activity, getString(R.string.Your_friend_is_on_Wickr), WickrCroutonStyle.INFO);
		crouton.show();
		
		crouton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
		        ((WickrInboxFragmentActivity)activity).setupContactManager();	
		        ((WickrInboxFragmentActivity)activity).getActionBar().setSelectedNavigationItem(1);
			}
		});
	}
	//Tell the user that one of their friends got on wickr
	public void showFriendPopupIfNecessary(){
		// Reads the flag and clears it regardless, so each time something sets the flag, at most
		// one crouton results.
		SharedPreferences prefs = SharedPreferencesHelper.getDefaultPrefs(getActivity());
		boolean showFriendPopup = prefs.getBoolean("show_friend_popup", false);
		if(showFriendPopup){
			showCrouton();
		}
		// commit writes synchronously, so the cleared flag is stored before onResume continues.
		prefs.edit().putBoolean("show_friend_popup", false).commit();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		activity = (WickrSherlockFragmentActivity) getActivity();
		
		if (mRefreshActionItemInbox != null) {
			// Hides any progress left from before the pause, because end or finish broadcasts sent
			// while paused reach no receiver.
			mRefreshActionItemInbox.showProgress(false);
		}
		
		if (!activityHasError) {
			nManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE); 
			// Opening the inbox cancels every notification this app has posted.
			nManager.cancelAll();
			
			WickrSession.getActiveSession().updateDownloadServiceStatus();
			
    		// Each registration here has a matching unregister in onPause; broadcasts sent while
    		// paused are not queued for later.
    		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(newFriendMessageReceived,
  			      new IntentFilter(NEW_FRIEND));
			
			//Show a crouton if the user's friend appeared out of nowhere
			showFriendPopupIfNecessary();
	
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(msgCheckStartReceiver, 
					new IntentFilter("com.lanbetro.wickr.dlqueuecheckstart"));
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(msgCheckEndReceiver, 
					new IntentFilter("com.lanbetro.wickr.dlqueuecheckend"));
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(msgQueueStartReceiver, 
					new IntentFilter("com.lanbetro.wickr.dlqueuestart"));
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(msgQueueProgressReceiver, 
					new IntentFilter("com.lanbetro.wickr.dlqueueprogress"));
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(msgQueueRefreshReceiver, 
					new IntentFilter("com.lanbetro.wickr.dlqueuerefresh"));
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(msgQueueNetIssuesReceiver, 
					new IntentFilter("com.lanbetro.wickr.dlqueuenetissue"));
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(msgQueueErrorReceiver, 
					new IntentFilter("com.lanbetro.wickr.dlqueueerror"));
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(msgQueueFinishedReceiver,
					new IntentFilter("com.lanbetro.wickr.dlqueuefinish"));

			// Redraws the list so conversations changed while paused are shown.
			adapter.notifyDataSetChanged();
		}
	}	

	/**
	 * Sends the same dlqueuerefresh action the queue uses, so local changes take the same path as
	 * a queue refresh.
	 */
	protected void refresh(){
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.lanbetro.wickr.dlqueuerefresh");
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastIntent);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(msgCheckStartReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(msgCheckEndReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(msgQueueStartReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(msgQueueProgressReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(msgQueueRefreshReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(msgQueueNetIssuesReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(msgQueueErrorReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(msgQueueFinishedReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(newFriendMessageReceived);
		
		// Card toasts still on screen are cancelled when the fragment leaves the foreground.
		SuperCardToast.cancelAllSuperCardToasts();
		
		if (activityHasError) {}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The row is looked up by its position at the time of the click, then opened through
		// loadConvo.
		WickrConvo selectedConvo = (WickrConvo)getListView().getItemAtPosition(position);
		loadConvo(selectedConvo);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.inbox, menu);
		// Must run after the menu is inflated, since it looks up refresh_button in that menu.
		setupRefreshItem(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Expects refresh_button to have a RefreshActionItem as its action view. The max of 100 puts
	 * progress extras on a 0 to 100 scale, for example a progress of 40 fills 40 percent of the
	 * wheel. The listener set here routes taps to onRefreshButtonClick.
	 */
	public void setupRefreshItem(Menu menu) {
        MenuItem reItem = menu.findItem(R.id.refresh_button);
        mRefreshActionItemInbox = (RefreshActionItem) reItem.getActionView();
        mRefreshActionItemInbox.setMenuItem(reItem);
        
        mRefreshActionItemInbox.setMax(100);
        
        mRefreshActionItemInbox.setRefreshActionListener(this);
    }
	
	private BroadcastReceiver msgCheckStartReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	wickrMsgCheckStarted();
	    }
	};
	
	private BroadcastReceiver msgCheckEndReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	wickrMsgCheckEnded();
	    }
	};
	
	private BroadcastReceiver msgQueueStartReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	wickrMsgQueueStarted();
	    }
	};
	
	private BroadcastReceiver msgQueueProgressReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	// Uses 0 if the broadcast has no progress extra.
	    	wickrMsgQueueProgress(intent.getIntExtra("progress", 0));
	    }
	};
	
	private BroadcastReceiver msgQueueRefreshReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	wickrMsgQueueRequestsRefresh();
	    }
	};
	
	private BroadcastReceiver msgQueueErrorReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	// getStringExtra yields null when the broadcast has no error extra, and that value is
	    	// passed on unchanged.
	    	wickrMsgQueueHasError(intent.getStringExtra("error"));
	    }
	};
	
	private BroadcastReceiver msgQueueNetIssuesReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	// A missing hasIssues extra counts as false, which hides the badge.
	    	wickrMsgQueueHasNetIssues(intent.getBooleanExtra("hasIssues", false));
	    }
	};
	
	private BroadcastReceiver msgQueueFinishedReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	wickrMsgQueueFinished();
	    }
	};
	//Show a crouton after getting a new friends message
	private BroadcastReceiver newFriendMessageReceived = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	showCrouton();
	    }
	};

	/**
	 * A message check has no measurable progress, so the indeterminate indicator is used.
	 */
	public void wickrMsgCheckStarted() {
		if (mRefreshActionItemInbox != null) {
			mRefreshActionItemInbox.setProgressIndicatorType(ProgressIndicatorType.INDETERMINATE);
			mRefreshActionItemInbox.showProgress(true);
		}
	}
	
	public void wickrMsgCheckEnded() {
		if (mRefreshActionItemInbox != null) {
			mRefreshActionItemInbox.showProgress(false);
		}
	}
	
	/**
	 * The queue reports percentages, so the wheel indicator is used for it.
	 */
	public void wickrMsgQueueStarted() {
		if (mRefreshActionItemInbox != null) {
			mRefreshActionItemInbox.setProgressIndicatorType(ProgressIndicatorType.WHEEL);
			mRefreshActionItemInbox.showProgress(true);
		}
	}
	
	/**
	 * Switches to the wheel itself in case the queue start broadcast was missed, for example when
	 * it was sent while paused. Any progress also hides the network-issue badge.
	 */
	public void wickrMsgQueueProgress(int progress) {
		if (mRefreshActionItemInbox != null) {
			mRefreshActionItemInbox.showProgress(true);
			if (mRefreshActionItemInbox.getProgressIndicatorType() != ProgressIndicatorType.WHEEL) {
				mRefreshActionItemInbox.setProgressIndicatorType(ProgressIndicatorType.WHEEL);
			}
			
			// Display progress
			mRefreshActionItemInbox.setProgress(progress);
			
			// Clear net issues since we're progressing
			wickrMsgQueueHasNetIssues(false);
		}
	}
	
	/**
	 * Unlike the progress handlers, this dereferences the adapter without a null check.
	 */
	public void wickrMsgQueueRequestsRefresh() {
		// Clear net issues since we just refreshed
		wickrMsgQueueHasNetIssues(false);
		
		// Refresh Conversations
		adapter.notifyDataSetChanged();
	}

	/**
	 * Only asks the session to check; results come back through the check and queue broadcasts
	 * above.
	 */
	protected void refreshInbox() {
		WickrSession.getActiveSession().checkForNewMessages();
	}
	
	/**
	 * The progress indicator and badge are both cleared only when the refresh item exists.
	 */
	public void wickrMsgQueueFinished() {
		if (mRefreshActionItemInbox != null) {
			mRefreshActionItemInbox.showProgress(false);
			wickrMsgQueueHasNetIssues(false);
		}
	}
	
	public void wickrMsgQueueHasError(String error) {
		WickrUtil.showDialog(getActivity(), error);
	}
	
	/**
	 * Badge on means a network issue was reported; progress, refresh and finish events each turn
	 * it off.
	 */
	public void wickrMsgQueueHasNetIssues(boolean hasIssues) {
		if (mRefreshActionItemInbox != null) {
			if (hasIssues) {
				mRefreshActionItemInbox.showBadge();
			} else {
				mRefreshActionItemInbox.hideBadge();
			}
		}
	}
	
	@Override
	public void onRefreshButtonClick(RefreshActionItem sender) {
		// Checks the network first; without a connection a toast is shown and no check starts.
		if((WickrUtil.isNetworkAvailable(getActivity().getApplicationContext()))) {
			refreshInbox();
		} else {
			WickrUtil.showCheckNetworkConnectionToast(getActivity().getApplicationContext(), getResources());
		}
	}
	
	public void loadConvo(WickrConvo selectedConvo){
		
		Intent i = new Intent(getActivity(), ConvoDetailActivity.class);
		// The conversation is opened by its id under "con_det_id"; the new-conversation menu item
		// starts the same activity without this extra.
		i.putExtra("con_det_id", selectedConvo.getID());
		WickrUtil.startActivity(getActivity(), i);
	}
}
