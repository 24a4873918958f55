/*
 * Refreshes a user's keys once on behalf of every inbox that is waiting on them. addUserWithInbox
 * marks the inbox as having a key update in progress. It then joins the active query for that
 * user's ID hash, or creates and starts a new one. A query runs a one-user validator on the main
 * looper. On completion it refreshes the user, revalidates the sender of each opened, non-deleted
 * inbox, clears the in-progress flag on each non-deleted inbox, and removes itself from the map.
 */
package com.lanbetro.wickr;

import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.RequestHandle;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class WickrUserKeyUpdateMan extends WickrManager {
	
	/**
	 * Keyed by user ID hash, so concurrent requests for the same user share one query.
	 */
	private ConcurrentHashMap<String, WickrUserKeyQuery> activeQueries = null;

	public WickrUserKeyUpdateMan() {
		activeQueries = new ConcurrentHashMap<String, WickrUserKeyQuery>();
	}

	private class WickrUserKeyQuery {

		private WickrUser user;
		/**
		 * Every inbox that asked for this user's keys while the query was active.
		 */
		private ArrayList<WickrInbox> inboxs = null;
		private RequestHandle requestHandle;

		private WickrUserKeyQuery(WickrUser user, WickrInbox inbox) {
			this.user = user;
            inboxs = new ArrayList<>();
			addInboxToRecipientList(inbox);
		}

		public void addInboxToRecipientList(WickrInbox inbox) {
			inboxs.add( inbox);
		}

		public void start() {
			
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
	    		
				@Override
		        public void run() {
					WickrUser[] users = new WickrUser[1];
					users[0] = user;
					try {
						WickrUserValidator validator = new WickrUserValidator(users, new WickrUserValidatorInterface() {	
							@Override		
							public void userValidatorHasNetworkIssue() {
							    return;
							}
							    
							@Override
							public void userValidatorFailed(WickrStatus errRef,
							        WickrAPICode errCode) {
                                // On failure the query is removed, but its inboxes keep their
                                // in-progress flag.
                                WickrUserKeyUpdateMan.this.activeQueries.remove(user
                                        .getUserIDHash());
							}
							    
							@Override
							public void userValidatorCompleted(WickrUserValidatorResult[] results) {
							    
								// Only one user was validated, so the first result is that user's.
								user.refreshUserWithQueryResult(results[0]);
								
								for (WickrInbox oneInbox : inboxs) {
									if (!oneInbox.isDeleted()) {
                                        if (oneInbox.getInboxState().equals(
                                                WickrInboxState.WICKR_INBOX_OPENED)) {
                                            oneInbox.validateSender(true);
                                        }
										oneInbox.setKeyUpdateInProgress(false);
									}
								}
									
								// Removed last, so any later request for this user starts a fresh
								// query.
								WickrUserKeyUpdateMan.this.activeQueries.remove(user.getUserIDHash());
							}
						});
						
						validator.start();
						
					} catch (WickrLibraryException ex) {
						
						ex.printStackTrace();
						WickrUserKeyUpdateMan.this.activeQueries.remove(user.getUserIDHash());
					}
				}
			});
		}

		public void cancel() {
			// the request handle is never set, so it may be null here
			if (this.requestHandle != null)
				this.requestHandle.cancel(true);
		}
	}

	public void addUserWithInbox(WickrUser user, WickrInbox inbox) {
		inbox.setKeyUpdateInProgress (true);
		// Marked in progress before the lookup, so the inbox is flagged whether it joins a query
		// or starts one.
		WickrUserKeyQuery foundQuery = this.activeQueries.get(user.getUserIDHash());
		if (foundQuery == null) {
			WickrUserKeyQuery newQuery = new WickrUserKeyQuery(user, inbox);
			this.activeQueries.put(user.getUserIDHash(), newQuery);
			newQuery.start();
		}
		else {
			foundQuery.addInboxToRecipientList(inbox);
		}
	}

	public void cancelAll() {
		for (WickrUserKeyQuery oneQuery : this.activeQueries.values()) {
			oneQuery.cancel();
		}
		// After the map is cleared, the next addUserWithInbox for any user starts a new query.
		this.activeQueries.clear();
	}
}
