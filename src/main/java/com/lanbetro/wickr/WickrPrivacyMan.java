/*
 * Keeps the device's copy of one privacy list, in block or allow mode, stored as a
 * Wickr_PrivacyMan row whose members are the Wickr_User rows pointing at its _id. Each server
 * action follows the same path: a native method builds the json_secure request string, the active
 * session's HTTP client posts it, and a BinaryHttpResponseHandler passes the reply bytes to a
 * native parser, then updates currentMembers and the users and notifies the optional GUI listener.
 * API code 21 from a parser leads to forceUpdate, which zeroes lastUpdate and posts a new list
 * request. The public server calls return their WickrStatus before the reply arrives.
 */
package com.lanbetro.wickr;

import android.content.ContentValues;
import android.database.Cursor;

import ch.boye.httpclientandroidlib.Header;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.lanbetro.interfaces.WickrPrivacyManInterface;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Only type and lastUpdate are persisted through save(); the member list is read from Wickr_User
 * and then changed in memory, while each user saves its own flag.
 */
public class WickrPrivacyMan extends WickrDBObject {
	/**
	 * Optional listener; every callback checks it for null, so leaving it unset only silences
	 * notifications.
	 */
	private WickrPrivacyManInterface privacyManGui;
	
	//Debug flag
	private boolean isDebug = false;
	
	//DB Attributes
	private long lastUpdate;
	private int type;	//0 Blacklist, 1 Whitelist
	/**
	 * Lazily loaded cache; null means not yet read, and either getter fills it on first use. The
	 * block and unblock callbacks and updatePrivacyList dereference it, so it must be loaded
	 * before they run.
	 */
	private ArrayList<WickrUser> currentMembers = null;
	
	/**
	 * New, unsaved list: id -1 makes the first save() insert a row, and type 0 starts it in block
	 * mode. The WickrStatus returned by the native import is discarded.
	 */
	public WickrPrivacyMan(){
		super();
		lastUpdate = 1;
		type = 0;
		id = -1;
		isDebug = false;
		activeSessionImportPrivacyMan();
	}
	
	/**
	 * If no row has this _id the loop body never runs and the fields keep their Java defaults, so
	 * lastUpdate stays 0. Members are loaded before the native import runs.
	 */
	public WickrPrivacyMan(int defaultPrivacyManID) {
		super();
		//Populate from DB
		Cursor privacyManCursor = WickrDBAdapter.readablDatabase.rawQuery("SELECT _id, type, lastUpdate, account from Wickr_PrivacyMan where _id = " + defaultPrivacyManID, null);
		while (privacyManCursor.moveToNext()){
			this.lastUpdate = privacyManCursor.getLong(2);
			// A stored 0 is read as 1, so in this constructor 0 can only come from a missing row.
			if (lastUpdate == 0)
				lastUpdate = 1;
			this.type = privacyManCursor.getInt(1);
			this.id = defaultPrivacyManID;
		}
		privacyManCursor.close();
		
		getCurrentMembers();
		
		//Set the active session's privacy manager to this
		activeSessionImportPrivacyMan();
	}
	
	/**
	 * Same as the no-argument constructor except that the debug flag is taken from the caller.
	 */
	public WickrPrivacyMan(boolean isDebug) {
		super();
		lastUpdate = 1;
		type = 0;
		id = -1;
		this.isDebug = isDebug;
		activeSessionImportPrivacyMan();
	}
	
	public void setPrivacyGUIManager(WickrPrivacyManInterface privacyGui) {
		this.privacyManGui = privacyGui;
	}
	
	public long getLastUpdate(){
		return lastUpdate;
	}
	
	/**
	 * Saves at once; unlike setWickrPrivacyType it does not call changeMade first.
	 */
	public void setLastUpdate(long lastUpdate){
		this.lastUpdate = lastUpdate;
		this.save();
	}
	
	/**
	 * Any stored value other than 0 reads as the allow mode.
	 */
	public WickrPrivacyType getType(){
		return (type == 0) ? WickrPrivacyType.WICKR_PRIVACY_BLACK : WickrPrivacyType.WICKR_PRIVACY_WHITE;
	}
	
	/**
	 * Changes only the local mode and row, with no server call. A null argument throws
	 * NullPointerException at equals, and every value other than BLACK maps to 1.
	 */
	public void setWickrPrivacyType(WickrPrivacyType privacyType){
		if (privacyType.equals(WickrPrivacyType.WICKR_PRIVACY_BLACK))
			this.type = 0;
		else
			this.type = 1;
		
		this.changeMade();
		this.save();
	}
	
	/**
	 * Replaces the whole member set: each current member is flagged off and removed, then each
	 * given user is flagged on and added, and the new mode and timestamp are saved. The users
	 * themselves are not saved here.
	 */
	private void updatePrivacyList(WickrUser[] users, int type, long lastUpdate){
		// Walks a copy, because removing from currentMembers while iterating it directly would
		// skip elements or throw.
		WickrUser[] currentUsers = currentMembers.toArray(new WickrUser[currentMembers.size()]);
		
		//Set all the current users to not on privacy list
		for (int i = 0; i < currentUsers.length; i++){
			currentUsers[i].setIsOnPrivacyList(false);
			currentMembers.remove(currentUsers[i]);
		}
		
		// A user repeated in the array is added twice, since ArrayList keeps duplicates.
		for (int i = 0; i < users.length; i++){
			users[i].setIsOnPrivacyList(true);
			currentMembers.add(users[i]);
		}
		
		this.lastUpdate = lastUpdate;
		this.type = type;
		
		this.changeMade();
		this.save();
	}
	
	/**
	 * Nothing is saved here, so the 0 lives only in memory until a later save; update() then
	 * builds its request with lastUpdate at 0.
	 */
	public WickrStatus forceUpdate(){
		this.lastUpdate = 0;
		this.changeMade();
		return this.update();
	}
	
	/**
	 * The reply goes to the native list parser; the listener hears the outcome unless the reply
	 * was code 21, and hears that the call returned in every successful case.
	 */
	public WickrStatus update() {
		final WickrStatus status = new WickrStatus(1);
		String jsonSecureString =  activeSessionUpdatePListString(status);
		
		// Callbacks run after update() has returned and read privacyManGui when they fire, so a
		// listener set after posting still gets the result.
		BinaryHttpResponseHandler responseHandler = new BinaryHttpResponseHandler(WickrUtil.allowedContentTypes){
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] apiStringByteArray) {
				WickrAPICode response = wickrParsePrivacyList(apiStringByteArray, status);
				
				//API code 21: refetch the whole list
				if (response.getValue() == 21)
					forceUpdate();
				else if (privacyManGui != null)
					privacyManGui.wickrPrivacyManStatus(status, response, WickrUtil.UPDATE_PRIVACY_LIST_CALL);
				
				// Sent even after a 21, when forceUpdate has already posted a new request.
				if (privacyManGui != null)
					privacyManGui.wickrServerCallReturned();
			}			
			
			// Each retry by the HTTP client is reported to the listener as a network error.
			public void onRetry(int retryNo){
				if (privacyManGui != null)
					privacyManGui.wickrServerCallNetError();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] binaryData,
					Throwable error) {
			}

			@Override
			public void onProgress(int bytesWritten, int totalSize) {
			}
		};
		
		// json_secure carries the native-built request and json_id the session's app ID.
		WickrSession.getActiveSession().getHttpClient().addStringParameters("json_secure", jsonSecureString, "json_id", WickrSession.getActiveSession().getAppID());
		// The list is requested from URL_GET_WHITE_LIST whichever mode is set.
		WickrSession.getActiveSession().getHttpClient().post(WickrUtil.URL_GET_WHITE_LIST, responseHandler);
		
		return status;
	}
	
	
	/**
	 * The effect depends on the mode when the reply arrives: in allow mode the user is taken off
	 * the list, in block mode put on it. Nothing is posted if building the request already put an
	 * error in status.
	 */
	public WickrStatus blockUser(final WickrUser user) {
		final WickrStatus status = new WickrStatus(1);
		String jsonSecureString = activeSessionBlockUserString(user, status);

		if (!status.isError()){
			BinaryHttpResponseHandler responseHandler = new BinaryHttpResponseHandler(WickrUtil.allowedContentTypes){
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] apiStringByteArray) {
					if (privacyManGui != null)
						privacyManGui.wickrServerCallReturned();

					// The flag is true when the mode is allow, since blocking then changes the
					// allow list.
					WickrAPICode privacyFuncStatus = WickrPrivacyMan.this.wickrGetPrivacyFuncAddRemoveStatus(apiStringByteArray, WickrPrivacyMan.this.getType().equals(WickrPrivacyType.WICKR_PRIVACY_WHITE), user, status);

					// Example: in block mode (type 0) success flags the user on, adds them to
					// currentMembers and saves the user; a user already present is added again.
					if (!privacyFuncStatus.isError()){
						if (WickrPrivacyMan.this.getType().equals(WickrPrivacyType.WICKR_PRIVACY_WHITE)){
							user.setIsOnPrivacyList(false);
							currentMembers.remove(user);
							user.save();
						}
						else{
							user.setIsOnPrivacyList(true);
							currentMembers.add(user);
							user.save();
						}

						if (privacyManGui != null)
							privacyManGui.wickrPrivacyManStatus(status, privacyFuncStatus, WickrUtil.BLOCK_USER_CALL);
					}
					else if (privacyFuncStatus.getValue() == 21)
						WickrPrivacyMan.this.forceUpdate();
					else{
						// Errors other than 21 leave local state unchanged and are only reported.
						if (privacyManGui != null)
							privacyManGui.wickrPrivacyManStatus(status, privacyFuncStatus, WickrUtil.BLOCK_USER_CALL);
					}
				}

				public void onRetry(int retryNo){
					if (privacyManGui != null)
						privacyManGui.wickrServerCallNetError();
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] binaryData,
						Throwable error) {
					if (privacyManGui != null)
						privacyManGui.wickrServerCallNetError();
				}
			};

			WickrSession.getActiveSession().getHttpClient().addStringParameters("json_secure", jsonSecureString, "json_id", WickrSession.getActiveSession().getAppID());
			WickrSession.getActiveSession().getHttpClient().post(WickrUtil.URL_SET_WHITE_LIST, responseHandler);

			// Sent after the post has been issued, not after the reply.
			if (privacyManGui != null)
				privacyManGui.wickrServerCallStarted();
		}

		return status;
	}
	
	
	/**
	 * The request uses the name lowercased with Locale.US, so the result does not depend on the
	 * device locale, but the lookup and any new user use the name as passed.
	 */
	public WickrStatus blockUser(final String username) {
		final WickrStatus status = new WickrStatus(1);
		String jsonSecureString = activeSessionBlockUserString(username.toLowerCase(Locale.US), status);
		
		BinaryHttpResponseHandler responseHandler = new BinaryHttpResponseHandler(WickrUtil.allowedContentTypes){
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] apiStringByteArray) {
				if (privacyManGui != null)
					privacyManGui.wickrServerCallReturned();

				// When no user has this alias one is created so the reply can be parsed against
				// it; it is deleted again if the server returns an error other than 21.
				WickrUser blockedUser = WickrUser.getUserWithAlias(username);

				boolean createdNewUser = false;
				if (blockedUser == null){
					blockedUser = WickrUser.createNewUserWithUname(username);
					createdNewUser = true;
				}

				WickrAPICode privacyFuncStatus = WickrPrivacyMan.this.wickrGetPrivacyFuncAddRemoveStatus(apiStringByteArray, WickrPrivacyMan.this.getType().equals(WickrPrivacyType.WICKR_PRIVACY_WHITE), blockedUser, status);

				// This branch marks the user hidden, then puts it onto a block list or takes it
				// off an allow list.
				if (!privacyFuncStatus.isError()){
					boolean onList = WickrPrivacyMan.this.getType().equals(WickrPrivacyType.WICKR_PRIVACY_BLACK);
					blockedUser.setIsOnPrivacyList(onList);
					blockedUser.setIsHidden(true);
					blockedUser.save();
					if (onList)
						currentMembers.add(blockedUser);
					else
						currentMembers.remove(blockedUser);

					if (privacyManGui != null)
						privacyManGui.wickrPrivacyManStatus(status, privacyFuncStatus, WickrUtil.BLOCK_USER_CALL);
				}
				else if (privacyFuncStatus.getValue() == 21)
					WickrPrivacyMan.this.forceUpdate();
				else{
					// Only a user created above is deleted; one that existed before is left as it
					// was.
					if (createdNewUser)
						blockedUser.delete(); //delete the created user

					if (privacyManGui != null)
						privacyManGui.wickrPrivacyManStatus(status, privacyFuncStatus, WickrUtil.BLOCK_USER_CALL);
				}
			}

			public void onRetry(int retryNo){
				if (privacyManGui != null)
					privacyManGui.wickrServerCallNetError();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] binaryData,
					Throwable error) {
				if (privacyManGui != null)
					privacyManGui.wickrServerCallNetError();
			}
		};
		
		WickrSession.getActiveSession().getHttpClient().addStringParameters("json_secure", jsonSecureString, "json_id", WickrSession.getActiveSession().getAppID());
		WickrSession.getActiveSession().getHttpClient().post(WickrUtil.URL_SET_WHITE_LIST, responseHandler);
		
		if (privacyManGui != null)
			privacyManGui.wickrServerCallStarted();
		
		return status;
	}
	
	/**
	 * Mirror of blockUser(WickrUser): in block mode the user comes off the list, in allow mode
	 * goes on, and the operation flag is true in block mode.
	 */
	public WickrStatus unblockUser(final WickrUser user) {
		final WickrStatus status = new WickrStatus(1);
		String jsonSecureString = activeSessionUnblockUserString(user, status);

		if (!status.isError()){
			BinaryHttpResponseHandler responseHandler = new BinaryHttpResponseHandler(WickrUtil.allowedContentTypes){
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] apiStringByteArray) {
					if (privacyManGui != null)
						privacyManGui.wickrServerCallReturned();

					WickrAPICode privacyFuncStatus = WickrPrivacyMan.this.wickrGetPrivacyFuncAddRemoveStatus(apiStringByteArray, WickrPrivacyMan.this.getType().equals(WickrPrivacyType.WICKR_PRIVACY_BLACK), user, status);

					if (!privacyFuncStatus.isError()){
						if (WickrPrivacyMan.this.getType().equals(WickrPrivacyType.WICKR_PRIVACY_BLACK)){
							user.setIsOnPrivacyList(false);
							currentMembers.remove(user);
							user.save();
						}
						else{
							user.setIsOnPrivacyList(true);
							currentMembers.add(user);
							user.save();
						}

						if (privacyManGui != null)
							privacyManGui.wickrPrivacyManStatus(status, privacyFuncStatus, WickrUtil.UNBLOCK_USER_CALL);
					}
					else if (privacyFuncStatus.getValue() == 21)
						WickrPrivacyMan.this.forceUpdate();
					else{
						if (privacyManGui != null)
							privacyManGui.wickrPrivacyManStatus(status, privacyFuncStatus, WickrUtil.UNBLOCK_USER_CALL);
					}
				}

				public void onRetry(int retryNo){
					if (privacyManGui != null)
						privacyManGui.wickrServerCallNetError();
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] binaryData,
						Throwable error) {
					if (privacyManGui != null)
						privacyManGui.wickrServerCallNetError();
				}
			};

			WickrSession.getActiveSession().getHttpClient().addStringParameters("json_secure", jsonSecureString, "json_id", WickrSession.getActiveSession().getAppID());
			WickrSession.getActiveSession().getHttpClient().post(WickrUtil.URL_SET_WHITE_LIST, responseHandler);

			if (privacyManGui != null)
				privacyManGui.wickrServerCallStarted();
		}

		return status;
	}
	
	/**
	 * Like blockUser(String), it lowercases only the request and creates a missing user, deleting
	 * it on an error other than 21, but it does not mark the user hidden.
	 */
	public WickrStatus unblockUser(final String username) {
		final WickrStatus status = new WickrStatus(1);
		String jsonSecureString = activeSessionUnblockUserString(username.toLowerCase(Locale.US), status);
		
		BinaryHttpResponseHandler responseHandler = new BinaryHttpResponseHandler(WickrUtil.allowedContentTypes){
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] apiStringByteArray) {
				if (privacyManGui != null)
					privacyManGui.wickrServerCallReturned();

				WickrUser unblockedUser = WickrUser.getUserWithAlias(username);

				boolean createdNewUser = false;
				if (unblockedUser == null){
					unblockedUser = WickrUser.createNewUserWithUname(username);
					createdNewUser = true;
				}

				WickrAPICode privacyFuncStatus = WickrPrivacyMan.this.wickrGetPrivacyFuncAddRemoveStatus(apiStringByteArray, WickrPrivacyMan.this.getType().equals(WickrPrivacyType.WICKR_PRIVACY_BLACK), unblockedUser, status);

				if (!privacyFuncStatus.isError()){
					// As in unblockUser(WickrUser): off a block list, onto an allow list
					boolean onList = WickrPrivacyMan.this.getType().equals(WickrPrivacyType.WICKR_PRIVACY_WHITE);
					unblockedUser.setIsOnPrivacyList(onList);
					unblockedUser.save();
					if (onList)
						currentMembers.add(unblockedUser);
					else
						currentMembers.remove(unblockedUser);

					if (privacyManGui != null)
						privacyManGui.wickrPrivacyManStatus(status, privacyFuncStatus, WickrUtil.UNBLOCK_USER_CALL);
				}
				else if (privacyFuncStatus.getValue() == 21)
					WickrPrivacyMan.this.forceUpdate();
				else{
					if (createdNewUser)
						unblockedUser.delete();

					if (privacyManGui != null)
						privacyManGui.wickrPrivacyManStatus(status, privacyFuncStatus, WickrUtil.UNBLOCK_USER_CALL);
				}
			}

			public void onRetry(int retryNo){
				if (privacyManGui != null)
					privacyManGui.wickrServerCallNetError();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] binaryData,
					Throwable error) {
				if (privacyManGui != null)
					privacyManGui.wickrServerCallNetError();
			}
		};
		
		WickrSession.getActiveSession().getHttpClient().addStringParameters("json_secure", jsonSecureString, "json_id", WickrSession.getActiveSession().getAppID());
		WickrSession.getActiveSession().getHttpClient().post(WickrUtil.URL_SET_WHITE_LIST, responseHandler);
		
		return status;
	}
	
	/**
	 * Sends type.getValue(), 0 for block and 1 for allow. This call never sets the local type
	 * field; on success or code 21 the callback only starts forceUpdate.
	 */
	public WickrStatus changeMode(final WickrPrivacyType type){
		final WickrStatus status = new WickrStatus(1);
		String jsonSecureString = activeSessionSwitchPModeString(type.getValue(), status);
		
		BinaryHttpResponseHandler responseHandler = new BinaryHttpResponseHandler(WickrUtil.allowedContentTypes){
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] apiStringByteArray) {
				WickrAPICode code = wickrGetPrivacyFuncStatus(apiStringByteArray, status);
				
				// Other errors start no refetch; the listener hears the code in every case.
				if (!code.isError())
					forceUpdate(); //Get the latest priv list
				else if (code.getValue() == 21)
					forceUpdate();
				
				if (privacyManGui != null)
					privacyManGui.wickrServerCallReturned();
				
				if (privacyManGui != null)
					privacyManGui.wickrPrivacyManStatus(status, code, WickrUtil.CHANGE_MODE_CALL);
			}
			
			public void onRetry(int retryNo){
				if (privacyManGui != null)
					privacyManGui.wickrServerCallNetError();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] binaryData,
					Throwable error) {
				if (privacyManGui != null)
					privacyManGui.wickrServerCallNetError();
			}
		};
		
		WickrSession.getActiveSession().getHttpClient().addStringParameters("json_secure", jsonSecureString, "json_id", WickrSession.getActiveSession().getAppID());
		// The mode change is posted to URL_SET_USER_PROPERTY, not to the list URL.
		WickrSession.getActiveSession().getHttpClient().post(WickrUtil.URL_SET_USER_PROPERTY, responseHandler);
		
		if (privacyManGui != null)
			privacyManGui.wickrServerCallStarted();
		
		return status;
	}
	
	/**
	 * Returns the cached list itself, so callers see later changes and their own edits change the
	 * cache.
	 */
	public ArrayList<WickrUser> getCurrentMembersList(){
		if (currentMembers == null){
			// Members are the users whose privacyMan column holds this id; for an unsaved list
			// that is -1.
			Cursor privacyManagerUsersCursor = WickrDBAdapter.readablDatabase.rawQuery("SELECT userIDHash FROM Wickr_User WHERE privacyMan=" + this.id, null);
			currentMembers = new ArrayList <WickrUser>();
			while(privacyManagerUsersCursor.moveToNext()){
				// Each row is resolved through WickrUser.getUserWithID on its userIDHash.
				currentMembers.add(WickrUser.getUserWithID(privacyManagerUsersCursor.getString(0)));
			}
			privacyManagerUsersCursor.close();
		}
		
		return currentMembers;
	}
	
	/**
	 * Same load as getCurrentMembersList, but returns a new array, so later list changes do not
	 * show in it.
	 */
	public WickrUser[] getCurrentMembers(){
		if (currentMembers == null){
			Cursor privacyManagerUsersCursor = WickrDBAdapter.readablDatabase.rawQuery("SELECT userIDHash FROM Wickr_User WHERE privacyMan=" + this.id, null);
			currentMembers = new ArrayList <WickrUser>();
			while(privacyManagerUsersCursor.moveToNext()){
				currentMembers.add(WickrUser.getUserWithID(privacyManagerUsersCursor.getString(0)));
			}
			privacyManagerUsersCursor.close();
		}
		
		return currentMembers.toArray(new WickrUser[currentMembers.size()]);
	}
	
	/**
	 * Writes type, lastUpdate and account 1 only when super.save() returns true, and returns true
	 * only when a new row was inserted.
	 */
	@Override
	public boolean save(){
		boolean newObject = false;
		if (super.save()){
			ContentValues cv = new ContentValues();
			
			cv = new ContentValues();
			cv.put("type", this.type);
			cv.put("lastUpdate", this.lastUpdate);
			cv.put("account", 1);
			
			//If we are updating an existing object, id != -1, so call the update function
			if (this.id != -1)
				WickrDBAdapter.writableDatabase.update("Wickr_PrivacyMan", cv, "_id=" + this.id, null);
			//Otherwise this is a new object, add it to the DB
			else{
				// SQLiteDatabase.replace returns the new rowid, or -1 on error, in which case id
				// stays -1 and the next save tries to insert again.
				this.id = (int)WickrDBAdapter.writableDatabase.replace("Wickr_PrivacyMan", null, cv);
				newObject = true;
			}
		}
		
		return newObject;
	}
	
	//*****************************Native Methods *****************************
	private native WickrStatus activeSessionImportPrivacyMan();
	
	/**
	 * The string builders take the same WickrStatus their caller returns; blockUser(WickrUser) and
	 * unblockUser(WickrUser) check it for an error before posting.
	 */
	private native String activeSessionSwitchPModeString(int mode, WickrStatus status);
	
	private native String activeSessionUpdatePListString(WickrStatus status);
	
	private native WickrAPICode wickrParsePrivacyList(byte[] apiStringByteArray, WickrStatus status);
	
	private native String activeSessionBlockUserString(WickrUser user, WickrStatus status);
	private native String activeSessionBlockUserString(String Uname, WickrStatus status);
	
	private native String activeSessionUnblockUserString(WickrUser user, WickrStatus status);
	private native String activeSessionUnblockUserString(String Uname, WickrStatus status);
	
	/**
	 * isWhiteOperation is true for a block in allow mode and for an unblock in block mode.
	 */
	private native WickrAPICode wickrGetPrivacyFuncAddRemoveStatus(byte[] apiStringByteArray, boolean isWhiteOperation, WickrUser user, WickrStatus status);
	
	private native WickrAPICode wickrGetPrivacyFuncStatus(byte[] apiStringByteArray, WickrStatus status);
	
	private native byte[] testPrivacyListString(WickrStatus status);
}
