package com.lanbetro.wickr;

import android.content.Context;

import ch.boye.httpclientandroidlib.Header;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.lanbetro.interfaces.WickrAccountsInterface;

import java.util.ArrayList;
import java.util.List;

/** 
 * Android wrapper around the native device manager.<p>
 * The <code>WickrDeviceMan</code> object represents the current WICKR account. It can suspend devices, close the account,
 * change the sync mode and access the external ID connections that are part of the account. 
 */
public class WickrDeviceMan extends WickrManager{

	/**
	 * Stays null until account info has been loaded. removeExternalIDConnectServer sets matching
	 * entries to null in place rather than shrinking the array, so every lookup must skip null
	 * elements.
	 */
	private WickrIDConnection [] connections = null;
	private WickrDevice [] devices = null;
	/**
	 * Set to true only in the account info success handler. setUpdatedData and reset clear it.
	 * While it is true, getAccountInfoFromServer sends no request.
	 */
	private boolean hasUpdatedData = false;
	private WickrAccountsInterface accountInterface;
	/**
	 * Local copy of the sync mode. setSyncState changes it only after the server accepts the
	 * change.
	 */
	private boolean hasSyncOn;
	
	/**
	 * Get the A WickrIDConnection object which is a phone number
	 * @return WickrIDConnection
	 */
	public WickrIDConnection getPhoneConnection()
	{
		// Returns the first phone connection in array order, or null if none exists or nothing is
		// loaded.
		if(connections!=null) //if the counect are null just reurn null
		{
			for(int i = 0 ; i < connections.length ; i++)
			{
				if(connections[i]!=null && connections[i].getType().equals(WickrIDConnectionType.WICKR_IDC_PHONE))
				{
					return connections[i];
				}
			}
		}
		return null;
	}
	
	/**
	 * If more than one phone number has been added to the Wickr account thid function can be called.
	 * @return WickrIDConnection
	 */
	public WickrIDConnection getPhoneConnectionTwo()
	{
		// Collects phone connections in array order and returns the second one. For example, with
		// phones at positions 0 and 3 this returns the one at position 3; with fewer than two
		// phones it returns null.
		List<WickrIDConnection> pcs = new ArrayList<WickrIDConnection>();
		if(connections!=null) //if the counect are null just reurn null
		{
			for(int i = 0 ; i < connections.length ; i++)
			{
				if(connections[i]!=null && connections[i].getType().equals(WickrIDConnectionType.WICKR_IDC_PHONE))
				{
					pcs.add(connections[i]);
				}
			}
		}
		if(pcs.size()>1)
			return pcs.get(1);
		else
			return null;
	}
	
	/**
	 * If the user has 3 phone connrctions 3 may return a 3rd number
	 * @return the third phone connection, or null
	 */
	public WickrIDConnection getPhoneConnectionThree()
	{
		// Same scan as getPhoneConnectionTwo, but returns the third phone connection, and only
		// when at least three exist.
		List<WickrIDConnection> pcs = new ArrayList<WickrIDConnection>();
		if(connections!=null) //if the counect are null just reurn null
		{
			for(int i = 0 ; i < connections.length ; i++)
			{
				if(connections[i]!=null && connections[i].getType().equals(WickrIDConnectionType.WICKR_IDC_PHONE))
				{
					pcs.add(connections[i]);
				}
			}
		}
		if(pcs.size()>2)
			return pcs.get(2);
		else
			return null;
	}
	
	/**
	 * Email counterpart of getPhoneConnection: the first email connection in array order, or null.
	 */
	public WickrIDConnection getEmailConnection()
	{
		if(connections!=null) //if the counect are null just reurn null
		{
			for(int i = 0 ; i < connections.length ; i++)
			{
				if(connections[i]!=null && connections[i].getType().equals(WickrIDConnectionType.WICKR_IDC_EMAIL))
				{
					return connections[i];
				}
			}
		}
		return null;
	}
	
	/**
	 * Second email connection in array order, or null when fewer than two exist.
	 */
	public WickrIDConnection getEmailConnectionTwo()
	{
		List<WickrIDConnection> pcs = new ArrayList<WickrIDConnection>();
		if(connections!=null) //if the counect are null just reurn null
		{
			for(int i = 0 ; i < connections.length ; i++)
			{
				if(connections[i]!=null && connections[i].getType().equals(WickrIDConnectionType.WICKR_IDC_EMAIL))
				{
					pcs.add(connections[i]);
				}
			}
		}
		if(pcs.size()>1)
			return pcs.get(1);
		else
			return null;
	}
	/**
	 * Third email connection in array order, or null when fewer than three exist.
	 */
	public WickrIDConnection getEmailConnectionThree()
	{
		List<WickrIDConnection> pcs = new ArrayList<WickrIDConnection>();
		if(connections!=null) //if the counect are null just reurn null
		{
			for(int i = 0 ; i < connections.length ; i++)
			{
				if(connections[i]!=null && connections[i].getType().equals(WickrIDConnectionType.WICKR_IDC_EMAIL))
				{
					pcs.add(connections[i]);
				}
			}
		}
		if(pcs.size()>2)
			return pcs.get(2);
		else
			return null;
	}
	
	/**
	 * Reads the local flag only; no server call is made.
	 */
	public boolean syncEnabeled()
	{
		return hasSyncOn;
	}
	
	/**
	 * Changes only the local flag. Use setSyncState to change the mode on the server.
	 */
	public void setSyncEnabeled(boolean b)
	{
		hasSyncOn=b;
	}
	
	/**
	 * Send the new sync mode to the server
	 * @param b the requested sync mode
	 */
	public void setSyncState(final boolean b)
	{
			
		// The native builder reports problems through the device manager's status, so the error
		// state must be checked right after the call and before anything is posted.
		String sync_st = WickrSession.getActiveSession().getDeviceManager().getSyncStatusChangeString(b);
		if(WickrSession.getActiveSession().getDeviceManager().isErrorState()){
			accountInterface.wickrOnServerError("Failed to get sync status string");
		}
		else{
			BinaryHttpResponseHandler handler = new BinaryHttpResponseHandler(WickrUtil.allowedContentTypes) {

		        @Override
		        public void onSuccess(int i, Header[] headers, byte[] bytes) {

		        	// wickrServerCallReturned fires whether parsing succeeds or not, and it fires
		        	// before the outcome is reported.
		        	WickrAPICode response =getSyncStatusChangeResult(bytes);
		        	accountInterface.wickrServerCallReturned();
		        	if(!response.isError()){
		        		// The local flag follows the server only after a non-error reply.
		        		WickrSession.getActiveSession().getDeviceManager().setSyncEnabeled(b);
						accountInterface.wickrServerReturn(null, WickrUtil.SYNC);
		        	}
		        	else{
		        		accountInterface.wickrOnServerError("Failed to parse the server response");
		        	}
		        		
		        	
		        }

		        @Override
		        public void onFailure(int arg0, Header[] arg1, byte[] arg2,
		                Throwable arg3) {
		        	accountInterface.wickrServerCallReturned();
		        	accountInterface.wickrOnServerError("Network Error. Cannot change the Sync mode!");
		
		        	
		        }
		
		        // This fires on every retry attempt, so one request can produce several error
		        // callbacks.
		        @Override
		        public void onRetry(int retryNo) {
		        	if(accountInterface!=null)
		        		accountInterface.wickrOnServerError("Network Error. Cannot change the Sync mode!");
		        }
		    };
		    
		    
		    // Parameters are set on the session's shared HTTP client, so they must be added before
		    // the post below.
		    WickrSession.getActiveSession().getHttpClient().addStringParameters("json_secure", sync_st,"json_id", WickrSession.getActiveSession().getAppID());
	    	accountInterface.wickrServerCallStarted();
	    	WickrSession.getActiveSession().getHttpClient().post(WickrUtil.URL_SET_USER_PROPERTY, handler);
			
		}
		
	}
	
	/**
	 * Get all the devices linke to the account 
	 * @return Array of the WcikrDevice object that ar elinked to the account.
	 */
	public WickrDevice [] getAllDevices()
	{
		// Returns the field itself, not a copy, and null until account info is loaded.
		return devices;
	}
	
	/**
	 * Get the devices that are active in the account
	 * @return Array of WickrDevics
	 */
	public WickrDevice [] getActiveDevices()
	{
		// Devices must be loaded first (see needsServerInfo); with a null array the loop throws
		// NullPointerException.
		ArrayList<WickrDevice> devicesActive = new ArrayList<WickrDevice>();
		for (int i = 0; i < devices.length; i++) {
			if (devices[i].isSuspended()) continue;
			devicesActive.add(devices[i]);
		}
		return devicesActive.toArray(new WickrDevice[devicesActive.size()]);
	}
	
	/**
	 * Check to see if Wickr needs new server information. 
	 * @return true if no device information is loaded yet, false otherwise
	 */
	public boolean needsServerInfo()
	{
		// Only reset clears devices in this class, so after a reset this returns true again.
		return devices == null;
	}
	
	/**
	 * Each request builder passes this manager's status to the native call, so callers check
	 * isErrorState afterwards, as setSyncState does.
	 */
	public String getAccountInfoString() {
		return activeSessionGetSelfQueryString(getStatus());
	}
	
	public String getSyncStatusChangeString(boolean enabled) {
		return activeSessionSyncStatusString(enabled, getStatus());
	}
	public String getSuspendDeviceString(WickrDevice device) {
		return activeSessionSuspendDeviceString(device, getStatus());
	}
	public String getCloseAccountString(String passwd) {
		return activeSessionSuspendAccountString(passwd, getStatus());
	}
	/**
	 * Suspend a device from the server
	 * The error is referting the success of the sending and not the supsending
	 * @param dev the device to be suspended
	 */
	public void suspendDevice(WickrDevice dev){
		
		BinaryHttpResponseHandler handler = new BinaryHttpResponseHandler(WickrUtil.allowedContentTypes) {
			
	        @Override
	        public void onSuccess(int i, Header[] headers, byte[] bytes) {
	        	// If no account interface is set, the result is neither parsed nor reported.
	        	if(accountInterface!=null){
	        		// The session's error state is checked before the reply bytes are parsed.
	        		if(WickrSession.getActiveSession().isErrorState()){
	        			accountInterface.wickrOnServerError("Error suspending the device!");
	        		}
	        		else{
	        			WickrAPICode apiCode = wickrSuspendDeviceResult(bytes,WickrSession.getActiveSession().getStatus()); //native call
		        		Context c = WickrSession.getActiveSession().getContext();
		        		if(apiCode.isError()){
		        			if(accountInterface!=null)
		        				accountInterface.wickrOnServerError(apiCode.toString("suspending a device", c));
		        		}
		        		else{
		        			if(accountInterface!=null)
		        				accountInterface.wickrServerReturn(bytes,WickrUtil.SUSPEND_DEVICE);
		        		}
	        		}
	        		
	        	}
	        	
	        	
	        }

	        @Override
	        public void onFailure(int arg0, Header[] arg1, byte[] arg2,
	                Throwable arg3) {
	        	if(accountInterface!=null)
	        		accountInterface.wickrOnServerError("Network Error. Cannot suspend the device!");	
	        	
	        }
	
	        @Override
	        public void onRetry(int retryNo) {
	        	if(accountInterface!=null)
	        		accountInterface.wickrOnServerError("Network Error. Cannot suspend the device!");
	        }
	    };
	    
	    WickrSession.getActiveSession().getHttpClient().addStringParameters("json_secure", getSuspendDeviceString(dev),"json_id", WickrSession.getActiveSession().getAppID());
	    // The start notification precedes the post, so the interface sees it before any handler
	    // callback.
	    accountInterface.wickrServerCallStarted();
	    WickrSession.getActiveSession().getHttpClient().post(WickrUtil.URL_DO_SUSPEND, handler);
	}
	
	/**
	 * Only a successful suspension is reported, with SUSPEND_CURRENT_DEVICE. Error codes, network
	 * failures and retries produce no callback.
	 */
	public void suspendCurrentDevice(WickrDevice dev)
	{
		BinaryHttpResponseHandler handler = new BinaryHttpResponseHandler(WickrUtil.allowedContentTypes) {

	        @Override
	        public void onSuccess(int i, Header[] headers, byte[] bytes) {
	        	if(!WickrSession.getActiveSession().isErrorState()){
	        		WickrAPICode apiCode = wickrSuspendDeviceResult(bytes,WickrSession.getActiveSession().getStatus()); //native call
		        	if(!apiCode.isError()){
		        		if(accountInterface!=null)
		        			accountInterface.wickrServerReturn(bytes,WickrUtil.SUSPEND_CURRENT_DEVICE);
		        	}
	        	}
	        	
	        }
	
	        @Override
	        public void onFailure(int arg0, Header[] arg1, byte[] arg2,
	                Throwable arg3) {
	        	
	        }
	
	        @Override
	        public void onRetry(int retryNo) {
	        	
	        }
	    };
	    
	    WickrSession.getActiveSession().getHttpClient().addStringParameters("json_secure", getSuspendDeviceString(dev),"json_id", WickrSession.getActiveSession().getAppID());
	    accountInterface.wickrServerCallStarted();
	    WickrSession.getActiveSession().getHttpClient().post(WickrUtil.URL_DO_SUSPEND, handler);
	}
	
	/**
	 * The password goes into the close-account request. The reply is parsed with the device
	 * suspension parser and reported as SUSPEND_CURRENT_DEVICE on success only.
	 */
	public void suspendAccountForever(String pam){
		BinaryHttpResponseHandler handler = new BinaryHttpResponseHandler(WickrUtil.allowedContentTypes) {
	
	        @Override
	        public void onSuccess(int i, Header[] headers, byte[] bytes) {
	        	if(!WickrSession.getActiveSession().isErrorState()){
	        		WickrAPICode apiCode = wickrSuspendDeviceResult(bytes,WickrSession.getActiveSession().getStatus()); //native call
		        	if(!apiCode.isError()){
		        		if(accountInterface!=null)
		        			accountInterface.wickrServerReturn(bytes,WickrUtil.SUSPEND_CURRENT_DEVICE);
		        	}
	        	}
	        	
	        }
	
	        @Override
	        public void onFailure(int arg0, Header[] arg1, byte[] arg2,
	                Throwable arg3) {
	        	
	        }
	
	        @Override
	        public void onRetry(int retryNo) {
	        	
	        }
	    };
	    
	    WickrSession.getActiveSession().getHttpClient().addStringParameters("json_secure", getCloseAccountString(pam),"json_id", WickrSession.getActiveSession().getAppID());
	    accountInterface.wickrServerCallStarted();
	    WickrSession.getActiveSession().getHttpClient().post(WickrUtil.URL_DO_SUSPEND_ACC, handler);
	}
	
	public WickrAPICode updateWithAccountInfo(byte[] bytes){
		return updateDeviceManWithSelfQueryResult(bytes,getStatus());
	}
	
	public WickrAPICode getSuspendDeviceResult(byte[] bytes){
		return wickrSuspendDeviceResult(bytes,getStatus());
	}
	
	public WickrAPICode getSyncStatusChangeResult(byte[] bytes){
		return wickrSyncStatusResult(bytes,getStatus());
	}
	
	//connection add 0, connection remove 1
	public String getNewIDConnectionString(String linkData, WickrIDConnectionType idType){
		return activeSessionIDConnectString(linkData, idType.getValue(), 0, getStatus());
	}
	public String getRemoveIDConnectionString(WickrIDConnection idConnect){
		// A removal sends the stored connection's value and type code with flag 1.
		return activeSessionIDConnectString(idConnect.getValue(), idConnect.getType().getValue(), 1, getStatus());
	}
	
	public WickrAPICode getIDConnectionFunctionResult(byte[] bytes){
		return wickrIDConnectResult(bytes,getStatus());
	}
	
	/**
	 * Sends an ID connection removal request to the server. On error the account interface gets the error message,
	 * otherwise the matching local connections are cleared and the account interface is notified.
	 * @param theIDConnectionSt the removal request
	 * @param isMail if unlinking mail connection
	 */
	public void removeExternalIDConnectServer(String theIDConnectionSt, final boolean isMail){

    	BinaryHttpResponseHandler handler = new BinaryHttpResponseHandler(WickrUtil.allowedContentTypes) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
    		
            	WickrAPICode returnResult = WickrSession.getActiveSession().getDeviceManager().getIDConnectionFunctionResult(binaryData);
            	Context androidContext = WickrSession.getActiveSession().getContext();
        		if(returnResult.isError()){
        			if(accountInterface!=null)
        				accountInterface.wickrOnServerError(returnResult.toString("removing your Wickr ID Connection",androidContext));
        		}
        		else{
        			// On success, every connection of the removed kind is set to null, not just
        			// one. The array keeps its length, and the positional getters skip the null
        			// slots.
        			if(isMail){
        				// connections must already be loaded here; a null array would throw inside
        				// the handler.
        				for(int i = 0; i<connections.length;i++){
        					if(connections[i]!=null)
        						if(connections[i].getType().equals(
                					WickrIDConnectionType.WICKR_IDC_EMAIL))
                					connections[i] = null;
        				}
        			}
        			else{
        				for(int i = 0; i<connections.length;i++){
        					if(connections[i]!=null)
        						if(connections[i].getType().equals(
                					WickrIDConnectionType.WICKR_IDC_PHONE))
                					connections[i] = null;
        				}
        					
        			}
        			if(accountInterface!=null){
        				if(isMail)
        				{
        					accountInterface.wickrServerReturn(binaryData,WickrUtil.REMOVE_MAIL_CONN);
	
        				}
        				else{
	        				accountInterface.wickrServerReturn(binaryData,WickrUtil.REMOVE_PHONE_CONN);
        				}
        			}
	        			
        		}
           }

           @Override
           public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable throwable) {
        	   if(accountInterface!=null)
        		   accountInterface.wickrOnServerError("Network Error");
           }

           @Override
           public void onRetry(int retryNo) {

        	   if(accountInterface!=null)
        		   accountInterface.wickrOnServerError("Network Error");	
        	
           }
       };

       WickrSession.getActiveSession().getHttpClient().addStringParameters("json_secure", theIDConnectionSt,"json_id", WickrSession.getActiveSession().getAppID());
       WickrSession.getActiveSession().getHttpClient().post(WickrUtil.URL_LINK_EXTERNAL_ID, handler);
		
	}
	
	/**
	 * Sends an email/phone number connection request to the server and reports the result, or the error, to the account interface.
	 * @param theEmail will be the query for either add email connectRequest or add phone connect request.
	 * @param isMail true if the request adds an email connection and false otherwise
	 */
	public void callExternalIDConnectServer(String theEmail, final boolean isMail)
	{
        
		// Local connections are left unchanged on success; only the interface is told which kind
		// was added.
		BinaryHttpResponseHandler handler = new BinaryHttpResponseHandler(WickrUtil.allowedContentTypes) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {

            	WickrAPICode returnResult = WickrSession.getActiveSession().getDeviceManager().getIDConnectionFunctionResult(binaryData);
            	
        		if(returnResult.isError()){
        			Context androidContext = WickrSession.getActiveSession().getContext();
        			
        			if(accountInterface!=null)
        				accountInterface.wickrOnServerError(returnResult.toString("adding connection",androidContext));
        		}
        		else{	
        			if(accountInterface!=null){
        				if(isMail)
        				{
        					accountInterface.wickrServerReturn(binaryData,WickrUtil.ADD_MAIL_CONN);
	
        				}
        				else{
	        				accountInterface.wickrServerReturn(binaryData,WickrUtil.ADD_PHONE_CONN);
        				}
        			}
	        			
        		}
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable throwable) {
            	if(accountInterface!=null)
            		accountInterface.wickrOnServerError("Network Error");
            }

            @Override
            public void onRetry(int retryNo) {

            	if(accountInterface!=null)
            		accountInterface.wickrOnServerError("Network Error");	
            	
            }
           };
        
           WickrSession.getActiveSession().getHttpClient().addStringParameters("json_secure", theEmail,"json_id", WickrSession.getActiveSession().getAppID());
           WickrSession.getActiveSession().getHttpClient().post(WickrUtil.URL_LINK_EXTERNAL_ID, handler);
            
	}
	
	/**
	 * Set this before setSyncState, suspendDevice, suspendCurrentDevice, suspendAccountForever or
	 * getAccountInfoFromServer, because they call the interface without a null check when starting
	 * a request.
	 */
	public void setAccountGUIManager(WickrAccountsInterface accountsGui) {
		accountInterface = accountsGui;
	}
	
	/**
	 * Clear the updated flag to be sure to get update from server
	 */
	public void setUpdatedData(){ 
		// Despite the name, this clears the flag, forcing the next getAccountInfoFromServer to
		// contact the server.
		hasUpdatedData = false;
	}
	
	/**
	 * Requests the account info from the server unless it was already fetched
	 * @return true if a server request was sent, false if the data was already available
	 */
	public boolean getAccountInfoFromServer() {
		// When data is already present, no request is sent, and ACCOUNT_INFO is reported at once
		// with null bytes.
		if(!hasUpdatedData){
			accountInterface.wickrServerCallStarted();
			BinaryHttpResponseHandler handler = new BinaryHttpResponseHandler(WickrUtil.allowedContentTypes) {

			   @Override
		       public void onSuccess(int i, Header[] headers, byte[] bytes) {
			        
			    	if(!WickrSession.getActiveSession().getDeviceManager().isErrorState()){
			    		WickrAPICode apiCode = WickrSession.getActiveSession().getDeviceManager().updateWithAccountInfo(bytes); //native call
			    		// The flag is set before the result code is checked, so an error reply
			    		// also counts as fetched until setUpdatedData or reset clears it.
			    		hasUpdatedData = true;
			    		if(accountInterface!=null){
			    			Context c = WickrSession.getActiveSession().getContext();
			    			
			    			if(apiCode.isError()){
			    				accountInterface.wickrOnServerError(apiCode.toString("fetching Account Info", c));
			    			}
			    			else{
			    				accountInterface.wickrServerReturn(bytes, WickrUtil.ACCOUNT_INFO); 	
			    			}
			    		}
			    	}
			    	else
			    		if(accountInterface!=null)
			    			accountInterface.wickrOnServerError("Failed to get account information");
			            
			      }

			      @Override
			      public void onFailure(int arg0, Header[] arg1, byte[] arg2,
			                Throwable arg3) {
			    	  if(accountInterface!=null)
			    		  accountInterface.wickrOnServerError("Failed to get account information");
			        	
			      }
			
			      @Override
			      public void onRetry(int retryNo) {
			    	  	        	
			      }
			  };
			  String str = getAccountInfoString();
			  WickrSession.getActiveSession().getHttpClient().addStringParameters("json_secure", str,"json_id", WickrSession.getActiveSession().getAppID());
			  WickrSession.getActiveSession().getHttpClient().post(WickrUtil.URL_GET_SELF_INFO, handler);
			
			  
			  // Returns as soon as the request is posted, before any reply arrives.
			  return true;
			
		}
		else //The deviceManager update is already available.
			if(accountInterface!=null)
				accountInterface.wickrServerReturn(null, WickrUtil.ACCOUNT_INFO);
		return false;
	}
	
	
	
	/**
	 * Clears loaded state so needsServerInfo returns true and the next fetch goes to the server.
	 * hasSyncOn is left as it was.
	 */
	public void reset() {
		devices = null;
		connections = null;
		hasUpdatedData = false;
	}
	
	private native WickrAPICode updateDeviceManWithSelfQueryResult(byte[] bytes, WickrStatus status);
	private static native String activeSessionGetSelfQueryString(WickrStatus status);
	
	
	private static native String activeSessionSuspendDeviceString(WickrDevice dev, WickrStatus status);
	private static native WickrAPICode wickrSuspendDeviceResult(byte[] data, WickrStatus status);
	private static native WickrAPICode wickrSyncStatusResult(byte[] data, WickrStatus status);
	
	//connection add 0, connection remove 1
	private static native String activeSessionIDConnectString(String linkData, int idType, int isRem, WickrStatus status);
	private static native WickrAPICode wickrIDConnectResult(byte[] data, WickrStatus status);
	
	private static native String  activeSessionSuspendAccountString(String encryptedPAM, WickrStatus status);
	private static native String  activeSessionSyncStatusString(boolean syncOn, WickrStatus status);
}
