/*
 * Looks for address-book contacts who are already users, at most once per threshold period of the
 * session's app clock. When onCreate finds that enough time has passed, findFriends reads the
 * contacts on a new thread and splits them into batches of BATCH_SIZE. Each batch gets a query ID,
 * a query string from the contact manager, and its own looper thread, on which makeServerCall
 * posts the query. Each successful response saves the matched users, finalizes its query and
 * removes its handle from openRequests, and status becomes FINDER_COMPLETED when that map is
 * empty.
 */
package com.lanbetro.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import ch.boye.httpclientandroidlib.Header;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.lanbetro.wickr.WickrContactMan;
import com.lanbetro.wickr.WickrSession;
import com.lanbetro.wickr.WickrUser;
import com.lanbetro.wickr.WickrUserValidatorResult;
import com.lanbetro.wickr.WickrUtil;
import com.lanbetro.wickr.contacts.Contact;
import com.lanbetro.wickr.contacts.ContactFetcher;

import java.util.ArrayList;
import java.util.HashMap;

public class WickrFriendFinderService extends Service {

	public enum FindFriendServiceStatus {
		FINDER_STOPPED, FINDER_RUNNING, FINDER_PAUSED, FINDER_COMPLETED
	}
	
	private static IBinder mBinder = null;
	private FindFriendServiceStatus status;
	private static String TAG = "WickrFriendFinderService";
	/**
	 * The batch size passed to splitContactArray, which sets how many contacts go into each server
	 * query.
	 */
	private static int BATCH_SIZE = 175;
	private ArrayList<ArrayList<Contact>> contacts;
	
	private ContactFetcher fetcher =null;
	/**
	 * Pending requests keyed by query ID; makeServerCall creates the map on first use.
	 */
	private HashMap<String, RequestHandle> openRequests = null;
	private int totalRequests = 0;

	@Override public IBinder onBind(Intent arg0) {
		return mBinder;
	}
	
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent == null) { this.stopSelf(); }
		
		return Service.START_STICKY;
	}
	
	@Override public void onCreate() {
		mBinder = new FindFriendBinder();
		status = FindFriendServiceStatus.FINDER_STOPPED;		
		if(isThresholdTimePassed()) {
			findFriends();
		}
		super.onCreate();
	}
	@Override public void onDestroy() {
		mBinder = null;
		super.onDestroy();
	}
	
	public class FindFriendBinder extends Binder {
	    public WickrFriendFinderService getService() {
	        return WickrFriendFinderService.this;
	    }
	}
	
	private boolean isThresholdTimePassed() {
		String lastScanTime = WickrSession.getActiveSession().getLastScanTime();
		return isThresholdTimePassed(lastScanTime);
	}
	/**
	 * A missing or unparseable time leaves scanTime at 0, so the whole current app time is
	 * compared with the threshold. Example: a last scan at 1000 and a current time of 1500 pass
	 * only if the threshold is at most 500.
	 */
	public boolean isThresholdTimePassed(String lastScanTime) {
		long scanTime = 0;
		try {scanTime = Long.parseLong(lastScanTime); } catch (Exception e) {}
		// The scan time is written in seconds of the app clock.
		long currentTime = WickrSession.getActiveSession().getLocalAppTime();
		return currentTime - scanTime >= WickrUtil.FRIEND_FINDER_THRESHOLD_TIME;
	}
	private void findFriends() {
		new Thread( new Runnable( ) {
			@Override public void run( ) {
				Looper.prepare( ); 
				fetcher = ContactFetcher.getInstance();			

				ArrayList<Contact> allContacts = fetcher.getContacts();
				// An empty address book posts nothing and leaves status unchanged.
				if(!allContacts.isEmpty()) {
					contacts = WickrContactMan.splitContactArray(allContacts, BATCH_SIZE);
					int queryID = 0;
					for(final ArrayList<Contact> oneContactArrayList : contacts) {
						final String queryIDString = "QUERY" +queryID;

					
						final String serverSearchString = WickrSession.getActiveSession().getContactManager().getQueryStringForContactBookScan(oneContactArrayList.toArray(new Contact[oneContactArrayList.size()]), queryIDString);
						// A batch whose query string left the contact manager in an error state is
						// skipped, but queryID still advances, so each ID stays tied to its batch
						// position.
						if(!WickrSession.getActiveSession().getContactManager().isErrorState()) {
							// Each batch runs on its own thread with a looper, and Looper.loop
							// keeps that thread alive until a response callback quits the looper.
							new Thread( new Runnable( ) {
								@Override public void run( ) {
									Looper.prepare( );
									makeServerCall(serverSearchString, queryIDString);
									Looper.loop( );
								}
							}).start();
						}
						queryID++;
					}
				}
			}
		}).start();
	}

	private void makeServerCall(String serverSearchString, final String queryID) {
		if(openRequests == null) { openRequests = new HashMap<String, RequestHandle>(); } // make sure its initialized
		
		// #1 Callback that listens for userString
		BinaryHttpResponseHandler friendListener = new BinaryHttpResponseHandler(WickrUtil.allowedContentTypes) {
		    @Override public void onSuccess(int statusCode, Header[] headers, byte[] response) {
		    	// Users are saved only when the server reports no error and returns at least one
		    	// of them; the query is finalized either way.
		    	WickrUserValidatorResult result = WickrSession.getActiveSession().getContactManager().getUsersFromQueryResult(response, queryID);
		    	if(!result.getAPICode().isError() && result.getUsers().length != 0) {
		    		for(WickrUser oneUser : result.getUsers()) {
		    			oneUser.save();
		    		}
		    	}
		    	WickrSession.getActiveSession().getContactManager().finalizeContactQuery(queryID);
		    	openRequests.remove(queryID);
		    	if(openRequests.size() == 0) {
		    		status = FindFriendServiceStatus.FINDER_COMPLETED;
		    	}
		    	// The answer ends this batch's thread.
		    	Looper.myLooper().quit();
		    }
		    @Override public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
		    	Looper.myLooper().quit();
		    }
		    @Override public void onRetry(int retryNo) {
		    }
		};

		WickrSession.getActiveSession().getHttpClient().addStringParameters("json_secure", serverSearchString, "json_id", WickrSession.getActiveSession().getAppID());
		Log.d(TAG, "Posting contact query " + queryID);
		RequestHandle handle = WickrSession.getActiveSession().getHttpClient().post(WickrUtil.URL_GET_X_USER, friendListener);
		openRequests.put(queryID, handle);
		totalRequests++;
	}
}
