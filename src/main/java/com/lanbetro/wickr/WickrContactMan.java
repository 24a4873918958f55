/*
 * Syncs the contact list with a server backup and builds or processes contact-search queries
 * through native calls. fetchOrPostBackupIfNeeded compares the session's backup version with a
 * given version to choose a download or an upload. Each path posts through the session's HTTP
 * client, and its response handler decodes the reply, saves any users found and updates the
 * session's backup version and needs-backup flag. The query methods produce request strings, turn
 * server replies into saved WickrUser objects and close a query by its id, while splitContactArray
 * cuts a contact list into batches by email and number count.
 */
package com.lanbetro.wickr;

import ch.boye.httpclientandroidlib.Header;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.lanbetro.wickr.contacts.Contact;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * backupOperationInProgress lets only one backup upload or download run at a time. It is cleared
 * in the response callbacks, or when there is nothing to post.
 */
public class WickrContactMan extends WickrManager {


	private boolean backupOperationInProgress = false;
	private boolean needsAdditionalPostOperation = false;

	private void addUsersFromBackup(WickrBackup backup)
	{
		// A null backup changes nothing: no users are saved and the version is left alone.
		if (backup != null) {
			ArrayList<WickrUser> backupArrayList = new ArrayList<WickrUser>(Arrays.asList(backup.getUsers()));
			
			Iterator<WickrUser> iter = backupArrayList.iterator();
			while(iter.hasNext()){
				iter.next().save();
			}
			// Runs after every user is saved, so the session version matches the backup just
			// merged.
			WickrSession.getActiveSession().setBackupVersion(backup.getVersion());
		}
	}

	private String getUploadBackupString() {
		String returnString;

		// Built for the next version, so a session at version 4 produces a string for version 5.
		returnString = activeSessionSetBackupString(WickrSession.getActiveSession().getBackupVersion()+1, getStatus());
		return returnString;
	}

	public void fetchOrPostBackupIfNeeded(int localVersion){

		// A session at version 3 with localVersion 5 downloads; if the versions are equal, or the
		// session's is higher, it only uploads when a backup is flagged as needed.
		if (WickrSession.getActiveSession().getBackupVersion()< localVersion) {
			downloadContactsBackup();
		}
		else
		{
			postBackupIfNeeded();
		}
	}

	public void postBackupIfNeeded(){
		if (WickrSession.getActiveSession().needsContactBackup()){			
			uploadContactsBackup();
		}
	}

	private byte[] newContactBackup(){

		byte[] backupData;

		WickrUser[] users= getBackupUsers();

        if(users != null){

            // No qualifying users yields null, which uploadContactsBackup treats as nothing to
            // post.
            if(users.length == 0){
                return null;
            }

            // The backup is made for the current version plus one, matching the version in the
            // upload string.
            backupData = activeSessionCreateContactBackup(getBackupUsers(), WickrSession.getActiveSession().getBackupVersion() + 1, getStatus());
            return backupData;
        }

		return null;
	}

	private String getDownloadBackupString() {
		String returnString;

		returnString = activeSessionGetBackupString(getStatus());
		return returnString;
	}

	/**
	 * synchronized makes the flag check and set atomic per instance; the response callbacks clear
	 * the flag without the lock.
	 */
	public synchronized void uploadContactsBackup() {
		if (backupOperationInProgress)
		{
			return;
		}

		backupOperationInProgress = true;
		   
		  BinaryHttpResponseHandler responseHandler = new BinaryHttpResponseHandler(
	                WickrUtil.allowedContentTypes) {
		public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
			WickrAPICode cleanCode;
			WickrBackup backupObject;
			cleanCode = new WickrAPICode(0);

			// The native decoder fills cleanCode and returns a backup object, or null.
			backupObject = activeSessionDecodeBackup(binaryData, cleanCode, WickrContactMan.this.getStatus());
			
			// A null backup with no error code counts as an accepted upload and raises the session
			// version by one, for example 4 to 5.
			if(backupObject == null && !cleanCode.isError() ){
                WickrSession.getActiveSession().setBackupVersion(WickrSession.getActiveSession().getBackupVersion()+1);

			} else if(backupObject != null){

				// A returned backup is merged instead, and its own version becomes the session's.
				addUsersFromBackup(backupObject);
			}
			
			// Cleared on every success callback, even when cleanCode reports an error.
			WickrSession.getActiveSession().setNeedsContactBackup(false);

			backupOperationInProgress = false;
		}

		public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
			backupOperationInProgress = false;
		}
		};
		        
		WickrSession.getActiveSession().getHttpClient().addStringParameters("json_secure", getUploadBackupString(),
				"json_id", WickrSession.getActiveSession().getAppID());

		// The string parameters are added before the blob is built; if the blob is null nothing is
		// posted and the flag is released here.
		byte[] backupData = newContactBackup();
        if(backupData != null){

            WickrSession.getActiveSession().getHttpClient().addByteArrayData("blob", backupData);
            WickrSession.getActiveSession().getHttpClient().post(WickrUtil.URL_SET_CONTACT, responseHandler);

        } else {
            backupOperationInProgress = false;
        }

	}

	public synchronized void downloadContactsBackup() {
		if (backupOperationInProgress) {
			return; 
		}
		backupOperationInProgress = true;

		BinaryHttpResponseHandler responseHandler = new BinaryHttpResponseHandler(
				WickrUtil.allowedContentTypes) {      	
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {

				final byte[] finalResponse = response;

				// Decoding and saving run on a new thread rather than inside the success callback.
				Runnable r = new Runnable() {
					@Override
					public void run() {
						WickrAPICode cleanCode;
						WickrBackup backupObject;
						cleanCode = new WickrAPICode(0);

						backupObject = activeSessionDecodeBackup(finalResponse, cleanCode,
								WickrContactMan.this.getStatus());

						if (backupObject != null  && !cleanCode.isError()) {
							addUsersFromBackup(backupObject);
						}

						// Unlike upload, the needs-backup flag is cleared only when decoding
						// reported no error.
						if (!cleanCode.isError()) {
                            WickrSession.getActiveSession().setNeedsContactBackup(false);
						}

						// Released from the worker thread only after decoding and saving are done.
						backupOperationInProgress = false;
					}
				};

				Thread t = new Thread(r);
				t.start();

			}

			public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
				// A failed request only releases the flag; versions and the needs-backup flag stay
				// as they were.
				backupOperationInProgress = false;
			}
		};    

		WickrSession.getActiveSession().getHttpClient().addStringParameters("json_secure", getDownloadBackupString(),
				"json_id", WickrSession.getActiveSession().getAppID());

		WickrSession.getActiveSession().getHttpClient().post(WickrUtil.URL_GET_CONTACT, responseHandler);
	}

	/**
	 * Returns the cached users that are not hidden and have a username or partner alias.
	 */
	private WickrUser[] getBackupUsers()
	{                                                                                            
		WickrUser oneUser;

		ArrayList<WickrUser> cachedUserArrayList = WickrUser.getUserCacheList();
		ArrayList<WickrUser> backupArrayList = new ArrayList<WickrUser>();

		Iterator<WickrUser> iter = cachedUserArrayList.iterator();
		while(iter.hasNext()){
			oneUser = iter.next();
			
			if (!oneUser.isHidden()) {
				WickrAliasType type = WickrUtil.aliasTypeFromString(oneUser.getUserAlias());
				if (type == WickrAliasType.WICKR_USERNAME_ALIAS || type == WickrAliasType.WICKR_PARTNER_ALIAS) {
					backupArrayList.add(oneUser);
				}
			}
		}

		return backupArrayList.toArray(new WickrUser[backupArrayList.size()]);
	}

	public String getQueryStringForContactSearch(Contact contact) throws WickrLibraryException
	{
		String returnString = activeSessionGetContactQueryString(contact, contact.id, getStatus());
		// Native errors surface as a WickrLibraryException carrying the current status.
		if (isErrorState())
		{
			throw new WickrLibraryException(getStatus());
		}

		return returnString;
	}

	public String getQueryStringForContactBookScan(Contact[] contacts, String scanID) throws InvalidParameterException
	{
		String returnString = activeSessionGetContactScanString(contacts, scanID, getStatus());

		if (isErrorState())
		{
			// Scan errors surface as an InvalidParameterException that carries the numeric status
			// value.
			throw new InvalidParameterException("There was an unknown error: " + getStatus().getValue() + " while scanning your contact book");
		}
		return returnString;
	}

	public WickrUserValidatorResult getUsersFromQueryResult(byte[] responseobj, String queryID)
	{
		WickrAPICode newCode = new WickrAPICode(0);

		WickrUser[] users = activeSessionProcessContactQueryResult(responseobj, queryID, getStatus(), newCode);	
		// Users are processed only when the API code is clean.
		if (!newCode.isError()) {
			// clear the user name when the primary and secondary names match
			for (WickrUser user : users) {
                if (user.getPrimaryName().equals(user.getSecondaryName()) && user.getUserName() != null){
                    user.setUserName(null);
				}
				// Every returned user is marked changed and saved, whether or not its name was
				// cleared.
				user.changeMade();
				user.save();
			}
		}
		// The result wraps the users and the code even on error, so callers must check the code.
		return new WickrUserValidatorResult(users, newCode);	
	}

	public WickrUserValidatorResult getUsersFromQueryResult(byte[] responseobj, Contact contact)
	{
		// Uses the contact's id as the query id, the same id the contact search string was built
		// with.
		return getUsersFromQueryResult(responseobj, contact.id);	
	}

	public void finalizeContactQuery(Contact contact)
	{
		activeSessionCloseContactQuery(contact.id);
	}

	public void finalizeContactQuery(String queryID)
	{
		activeSessionCloseContactQuery(queryID);
	}
	
	public static ArrayList<ArrayList<Contact>> splitContactArray(ArrayList<Contact> oldArrayList, int maxSize)
	{
		ArrayList<ArrayList<Contact>> superArrayList = new ArrayList<ArrayList<Contact>>();
		ArrayList<Contact> tempArrayList = new ArrayList<Contact>();
		// Weight is each contact's email count plus number count.
		int currentWeight = 0;

		Iterator<Contact> iter = oldArrayList.iterator();
		while(iter.hasNext()){
			Contact oneContact = iter.next();
			tempArrayList.add(oneContact);
			currentWeight+= (oneContact.emails.size()+oneContact.numbers.size());
			// A batch closes once its weight reaches maxSize, so it can exceed maxSize; with
			// maxSize 5 and weights 2, 2, 3, 1 the batches are [2, 2, 3] (weight 7) and [1].
			if (currentWeight >= maxSize) {
				//if we are over the max, add it to the super and start over
				superArrayList.add(tempArrayList);
				tempArrayList = new ArrayList<Contact>();
				currentWeight = 0;
			}
		}
		// Adds the remaining partial batch; an empty input list gives an empty result.
		if (tempArrayList.size() > 0) {
			superArrayList.add(tempArrayList);
		}

		return superArrayList;
	}


	// native contact methods
	private native WickrUser[] activeSessionProcessContactQueryResult(byte[] data, String queryID, WickrStatus status, WickrAPICode code);
	private native void activeSessionCloseContactQuery(String queryID);
	private static native String activeSessionGetContactQueryString(Contact contact, String queryID, WickrStatus status);
	private static native String activeSessionGetContactScanString(Contact[] contacts, String scanID, WickrStatus status);
	private static native WickrBackup activeSessionDecodeBackup(byte[] jsonSecureString, WickrAPICode code, WickrStatus status);
	private static native byte[] activeSessionCreateContactBackup(WickrUser[] arrayList, long backUpVersion, WickrStatus status);
	private static native String activeSessionSetBackupString(long backUpVersion, WickrStatus status);
	private static native String activeSessionGetBackupString(WickrStatus status);
}
