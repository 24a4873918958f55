/*
 * Reports to the server that messages in an inbox were opened, and applies the server's reply to
 * that inbox. syncOpenState posts the work to the main looper, while syncOpenStateOffMainLooper
 * runs it on the calling thread. Both add the inbox's ack string and the app ID to the session's
 * HTTP client and post to the new-message URL. A native call parses the reply into a remote app
 * time. A positive time is passed to syncTime, and any non-negative one marks the unlock state
 * synced.
 */
package com.lanbetro.wickr;

import android.os.Handler;
import android.os.Looper;

import ch.boye.httpclientandroidlib.Header;

import com.loopj.android.http.BinaryHttpResponseHandler;

import timber.log.Timber;

public class WickrStateSyncMan extends WickrManager {
	
	/**
	 * Parses the raw response and fills errCode and status in place, so callers must check both
	 * before using the returned time.
	 */
	private native long wickrOpenMsgAckResult(byte[] msgAckResult,
			WickrAPICode errCode, WickrStatus status);
	
	public void syncOpenState(final WickrInbox inbox) {

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                sendSyncMessages(inbox);
            }
        });	
	}

    public void syncOpenStateOffMainLooper(final WickrInbox inbox) {
        sendSyncMessages(inbox);
    }

	private void sendSyncMessages(final WickrInbox inbox) {	
			
		WickrSession.getActiveSession().getHttpClient();

		BinaryHttpResponseHandler responseHandler = new BinaryHttpResponseHandler(
				WickrUtil.allowedContentTypes) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseData) {

				WickrStatus status = new WickrStatus(0);
				WickrAPICode code = new WickrAPICode(0);
				
				long remoteAppTime = wickrOpenMsgAckResult(responseData, code, status);
			
				// An error in either output leaves the inbox untouched, and so does an HTTP
				// failure, whose handler does nothing.
				if (status.isError() || code.isError())
					return;
		
				if (remoteAppTime > 0)
					inbox.syncTime(remoteAppTime);
		
				// A result of 0 still counts as synced but does not adjust the inbox time; only a
				// negative result skips both.
				if (remoteAppTime >= 0) {
	                Timber.d( "Message State Synced");
					inbox.setUnlockStateSynced(true);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] binaryData,
					Throwable error) {
				return;
			}

		};

        // Parameters are set on the client before post is called, so they have to be added first
        // for this request to carry them.
        WickrSession.getActiveSession().getHttpClient().addStringParameters("json_secure",	inbox.getMsgOpenAckString(), "json_id",
				WickrSession.getActiveSession().getAppID());
        Timber.d("Got Ack String");
        WickrSession.getActiveSession().getHttpClient().post(WickrUtil.URL_CHECK_NEW_MESSAGE, responseHandler);
	}

	public void syncByDeletingIDs(String[] invalidMsgIDs) {

		if (invalidMsgIDs == null)
			return;

	    for (String msgID : invalidMsgIDs) {
	    }
	}	
}
