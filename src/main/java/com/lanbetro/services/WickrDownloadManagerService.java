/*
 * Runs one check-and-download cycle against the message server for each start request.
 * onStartCommand posts to a private HandlerThread, which calls checkForMessages; shouldStart uses
 * the downloadInProgress flag to keep cycles from overlapping, and commitMessageCheck posts the
 * check. The response is parsed natively in processMessageCheckResults, which queues new and
 * earlier undownloaded messages and posts one blob download per message. Each outcome records a
 * status in the shared WickrMessageQueue, and when the status count reaches the task total,
 * allDownloadsComplete acknowledges, clears the flag and stops the service. The UI learns of
 * progress only through local broadcasts.
 */
package com.lanbetro.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import ch.boye.httpclientandroidlib.Header;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.lanbetro.wickr.WickrAPICode;
import com.lanbetro.wickr.WickrInbox;
import com.lanbetro.wickr.WickrMessageQueue;
import com.lanbetro.wickr.WickrSession;
import com.lanbetro.wickr.WickrStatus;
import com.lanbetro.wickr.WickrUtil;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

/**
 * WickrDownloadManagerService is an service that organizes and manages 
 * all the downloads from the WICKR server. It first performs a check to see
 * if there are new messages to download. If there are, then add them to a
 * resolution queue. At the end of the resolution queue, we send back an ACK
 * signal to the WICKR server saying that the message was downloaded. We use
 * JNI to build the secure strings and to parse the check results.
*/

public class WickrDownloadManagerService extends Service {
	/**
	 * The only message code the background handler acts on; any other what value is ignored.
	 */
	private static final int CHECK_FOR_NEW_MESSAGES = 1;
	private Handler checkForMessagesHandler = null;
	private static IBinder mBinder = null;
	private HandlerThread checkForMessagesThread = null;

	private static int FOREGROUND_ID = 1111;
	/**
	 * Replaced with a fresh WickrStatus at the start of each check; processMessageCheckResults
	 * reads it after native parsing to detect a failure.
	 */
	private WickrStatus status;
	/**
	 * Recreated for each cycle and shared by every download callback; its status count compared
	 * with its total task count decides when the cycle ends.
	 */
	private WickrMessageQueue messageQueue;
	/**
	 * Set in commitMessageCheck and cleared by allDownloadsComplete, cancelAllTransfers,
	 * onDestroy, or by shouldStart once the queue has drained.
	 */
	private boolean downloadInProgress = false;
	private Handler handler;
	
	private float totalDownloaded;
	private float totalDownloadJob;
	private NotificationManager nManager;
	/**
	 * Handle of the last check request; shouldStart treats a non-null, uncancelled handle as a
	 * check still in flight.
	 */
	private RequestHandle messageCheckHandle;
	
	public boolean isErrorState() {
		return status.isError();
	}
	
	public WickrStatus getStatus() {
		return status;
	}
	public void setStatus(WickrStatus status) {
		this.status = status;
	}
	
	/**
	 * Replays the current state to a client. If a new cycle could start, it reports the check and
	 * queue as finished; otherwise it reports progress when a download total is set, e.g. a
	 * completion value of 0.25 is sent as 25. shouldStart may change state here, such as clearing
	 * the flag once the queue has drained.
	 */
	public void updateGUI() {
		if(shouldStart()) {
			onCheckEnd();
			onQueueFinish();
		} else {
			if(messageQueue != null) {
				if(messageQueue.getTotalDownloadTask() > 0) {
					onQueueProgress((int) (messageQueue.getPercentageCompleted() * 100));
				}
			}else {
				onCheckStart();
			}
		}
	}
	
	@Override public IBinder onBind(Intent arg0) {		
		updateGUI();
		return mBinder;
	}
	
	public class DownloadBinder extends Binder {
	    public WickrDownloadManagerService getService() {
	        return WickrDownloadManagerService.this;
	    }
	}
	
	/**
	 * The check runs on the background looper rather than the calling thread; START_NOT_STICKY
	 * means the system does not recreate the service after killing it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		checkForMessagesHandler.sendEmptyMessage(CHECK_FOR_NEW_MESSAGES);
		return Service.START_NOT_STICKY;
	}
	
	@Override public void onCreate() {
		super.onCreate();
		
		mBinder = new DownloadBinder();
		handler = new Handler();

		// This looper runs the queued check requests one at a time, in the order they arrive.
		checkForMessagesThread = new HandlerThread("CheckForMessages");
		checkForMessagesThread.start();
		
		checkForMessagesHandler = new Handler(checkForMessagesThread.getLooper()) {
			// Runs the message check on the background thread
			@Override public void handleMessage(Message msg) {
				switch(msg.what) {
				case CHECK_FOR_NEW_MESSAGES:
					checkForMessages();
					break;
				default:
					break;
				}
			}
		};
	}
	
	@Override public void onDestroy() {
		mBinder = null;
		setDownloadInProgress(false);
		checkForMessagesThread.quit();
		super.onDestroy();
	}
	
	/**
	 * With no cycle running, it broadcasts a check start and returns true. During a cycle, a
	 * non-null, uncancelled messageCheckHandle counts as an active check. If the queue is empty
	 * and no check is active, it clears the flag, broadcasts check end and queue finish, and
	 * returns true. Otherwise it returns false and changes nothing. It reads messageQueue whenever
	 * the flag is set, which commitMessageCheck allows for by creating the queue right after
	 * setting the flag.
	 */
	private boolean shouldStart() {
		boolean shouldStart = false;
		if(!downloadInProgress) {
			onCheckStart();
			shouldStart = true;
		} else {
			boolean dlActive = false;
			if(messageCheckHandle != null) {
				if(messageCheckHandle.isCancelled()) {
					dlActive = false;
				} else {
					dlActive = true;
				}
			}
			if(messageQueue.messageQueue.isEmpty() && !dlActive) {
				setDownloadInProgress(false);
				shouldStart = true;
				
				onCheckEnd();
				onQueueFinish();
			}
		}
		return shouldStart;
	}
	
	private void checkForMessages() {
		if(shouldStart()) {
			commitMessageCheck();
		}
	}
		
	/**
	 * Cancels the check, asks the session's HTTP client to cancel its requests, empties the queue,
	 * and stops the service without sending an acknowledgement.
	 */
	public void cancelAllTransfers() {
		if(messageCheckHandle != null) {
			messageCheckHandle.cancel(true);
		}
		if(WickrSession.getActiveSession().getHttpClient() != null) {
			WickrSession.getActiveSession().getHttpClient().cancelRequests();
		}
		if(messageQueue != null) {
			messageQueue.resetQueue();
		}
		setDownloadInProgress(false);
		stopSelf();
	}
	
	private void setDownloadInProgress(boolean inProgress) {
		this.downloadInProgress = inProgress;
	}
	
	/**
	 * Needs an active session. The flag is set first, and a new status and queue are created for
	 * each cycle; the native call returns the payload that is posted as json_secure.
	 */
	private void commitMessageCheck() {
		if(!downloadInProgress && WickrSession.getActiveSession() != null) {
			setDownloadInProgress(true);
			setStatus(new WickrStatus(1));
			messageQueue = new WickrMessageQueue();
			String checkMessageString = activeSessionMessageCheckString(getStatus());
			 
			// #1 Callback that listens for Messages List
			BinaryHttpResponseHandler responseHandler = new BinaryHttpResponseHandler(WickrUtil.allowedContentTypes) {
				@Override public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					processMessageCheckResults(response);
			    }
				@Override public void onRetry(int retry) {
					onQueueNetIssue(true);
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
					// A failed check ends the cycle with nothing to acknowledge.
					allDownloadsComplete(null);
				}
			};
			// The parameters are staged on the session's shared client and sent by the post that
			// follows.
			WickrSession.getActiveSession().getHttpClient().addStringParameters("json_secure", checkMessageString, "json_id", WickrSession.getActiveSession().getAppID());
			messageCheckHandle = WickrSession.getActiveSession().getHttpClient().post(WickrUtil.URL_CHECK_NEW_MESSAGE, responseHandler);
		} else {
			setDownloadInProgress(false);
		}
	}
	
	/**
	 * The native parse fills checkCode and the cycle status, and an error in either broadcasts the
	 * error text and ends the cycle. Otherwise the download list holds the earlier undownloaded
	 * inboxes, then the new inboxes that are not duplicates, each saved before it is queued.
	 * Example: 2 undownloaded and 3 new with 1 duplicate give 4 queued messages and a task total
	 * of 4.
	 */
	public void processMessageCheckResults(byte[] msgCheckResult) {
		WickrAPICode checkCode = new WickrAPICode(0);
		WickrInbox[] newMessages = wickrMessageCheckResults(msgCheckResult, checkCode, getStatus());
		if(getStatus().isError()) {
			onQueueError(checkCode.toString("processing transmissions", getApplicationContext()));
			allDownloadsComplete(null);
		} else if(checkCode.isError()) {
			onQueueError(checkCode.toString("processing transmissions", getApplicationContext()));
			allDownloadsComplete(null);
		} else {
			ArrayList<WickrInbox> messagesToDownload = new ArrayList<WickrInbox>();
			WickrInbox[] undownloaded = WickrInbox.getUndownloadedMessages();
			if(undownloaded.length > 0) {
				for(int i = 0; i < undownloaded.length; i++) {
					messagesToDownload.add(undownloaded[i]);
				}
			}
			if(newMessages.length > 0) {
				for(int i = 0; i < newMessages.length; i++) {
					if(!WickrInbox.messageIsDuplicate(newMessages[i])) {
						newMessages[i].save();
						messagesToDownload.add(newMessages[i]);
					}
				}
			}
			// Nothing to fetch: the check is reported finished and the cycle ends without an
			// acknowledgement.
			if(messagesToDownload.size() == 0) {
				onCheckEnd();
				allDownloadsComplete(null);
			} else { // We have a list of messages to download
				totalDownloaded = 0.f;
				// The total is set before any request is posted, because the download callbacks
				// compare it with the status count to detect the end of the cycle.
				messageQueue.setTotalDownloadTask(messagesToDownload.size());
				for(int i = 0; i < messagesToDownload.size(); i++) {
					messageQueue.addToQueue(messagesToDownload.get(i));
				}
				onQueueStart();
				totalDownloadJob = messageQueue.getTotalDownloadTask();
				try {
					for(WickrInbox oneInbox : messageQueue.getMsgQueueAsArray()) {
						performMessageBlobDownload(oneInbox);
					}
				} catch (RejectedExecutionException ex) {
					ex.printStackTrace();
					allDownloadsComplete(null);
				}
			}
		}
	}
	
	/**
	 * Success records the server's API code, and failure or a missing download string records code
	 * 9. After each record the status count is compared with the task total. The outcome that
	 * brings them level acknowledges the inboxes still in the queue, resets the queue and
	 * broadcasts the finish: with a total of 4, only the fourth recorded outcome does this.
	 */
	private void performMessageBlobDownload(final WickrInbox inbox) {
		BinaryHttpResponseHandler responseHandler = new BinaryHttpResponseHandler(WickrUtil.allowedContentTypes) { 
			@Override public void onProgress(int bytesWritten, int totalSize) {
				super.onProgress(bytesWritten, totalSize);
				if(messageQueue.getTotalDownloadTask() > 0 && totalSize > 0) {
					float progress = (float)(messageQueue.getNumberOfStatuses() / messageQueue.getTotalDownloadTask());
					progress += ((float)bytesWritten / (float)totalSize);
					progress *= 100.f;
					onQueueProgress((int)progress);
				}
			}
			
		    @Override public void onSuccess(int statusCode, Header[] headers, byte[] response) {
		    	WickrAPICode apiCode = WickrInbox.checkForDownloadError(response);
		    	
		    	messageQueue.saveDownloadStatus(inbox.getSrvMsgID(), apiCode);
		    	if(!apiCode.isError()) {
		    		// A blob that fails local processing has its inbox entry deleted.
		    		WickrStatus inboxStatus = inbox.processBlobDownload(response);
		    		if(inboxStatus.isError()) {
		    			//some error
		    			inbox.delete();
		    		}
		    		onQueueRequestRefresh();
		    	} else if(apiCode.getValue() == 16) {
		    		inbox.delete();
		    	}
		    	onQueueProgress((int) messageQueue.getPercentageCompleted());
				if(messageQueue.getTotalDownloadTask() == messageQueue.getNumberOfStatuses()) {
					allDownloadsComplete(messageQueue.getMsgQueueAsArray());
					messageQueue.resetQueue();
					onQueueFinish();
				}
		    }

			@Override public void onRetry(int retry) {
				onQueueNetIssue(true);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
				messageQueue.saveDownloadStatus(inbox.getSrvMsgID(), new WickrAPICode(9));
				// Left out of the acknowledgement, so the server offers it again on the next check.
				messageQueue.removeFromQueue(inbox);
				if(messageQueue.getTotalDownloadTask() == messageQueue.getNumberOfStatuses()) {
					allDownloadsComplete(messageQueue.getMsgQueueAsArray());
					messageQueue.resetQueue();
					onQueueFinish();
				}
			}
		};
		// With no download string no request can be made, so the inbox is recorded as failed at
		// once and the cycle can still reach its total.
		String downloadString = inbox.getSecureDownloadString();
		if(downloadString != null) {
			WickrSession.getActiveSession().getHttpClient().addStringParameters("json_secure", downloadString, "json_id", WickrSession.getActiveSession().getAppID());
			WickrSession.getActiveSession().getHttpClient().post(WickrUtil.URL_DOWNLOAD_MESSAGE, responseHandler);
		} else {
			messageQueue.saveDownloadStatus(inbox.getSrvMsgID(), new WickrAPICode(9));
			if(messageQueue.getTotalDownloadTask() == messageQueue.getNumberOfStatuses()) {
				allDownloadsComplete(messageQueue.getMsgQueueAsArray());
				messageQueue.resetQueue();
				onQueueFinish();
			}
		}
	}
	
	/**
	 * Ends a cycle. With a non-empty array it first creates one key for each inbox whose
	 * shouldReplaceKey is true (2 of 5 gives createKeys(2, false)), then posts the
	 * acknowledgement, whose response is ignored. It clears the flag and stops the service in
	 * every case, so a null array ends the cycle without contacting the server.
	 */
	public void allDownloadsComplete(WickrInbox[] completed) {
		if(completed != null && completed.length > 0) {
			int numKeys = 0;
			for(int i = 0; i < completed.length; i++) {
				if(completed[i].shouldReplaceKey()) {
					numKeys++;
				}
			}

			WickrSession.getActiveSession().getKeyGenerator().createKeys(numKeys, false);
			String ackString = getMessageAckString(completed);
			// #1 Callback that listens for acknowledgement
			if(ackString != null) {
				BinaryHttpResponseHandler responseHandler = new BinaryHttpResponseHandler(WickrUtil.allowedContentTypes) {
				    @Override public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				    	
				    }
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
						
					}
				};
				WickrSession.getActiveSession().getHttpClient().addStringParameters("json_secure", ackString, "json_id", WickrSession.getActiveSession().getAppID());
				WickrSession.getActiveSession().getHttpClient().post(WickrUtil.URL_ACK_MESSAGE, responseHandler);
			}
		}
		setDownloadInProgress(false);
		stopSelf();
	}
	
	/**
	 * Collects the server IDs of inboxes not marked deleted (3 inboxes with one deleted give 2
	 * IDs) and has native code build the acknowledgement from them. An error status from that
	 * build returns null, which allDownloadsComplete treats as nothing to send.
	 */
	public static String getMessageAckString(WickrInbox[] completed) {
		WickrStatus status = new WickrStatus(1);
		ArrayList<String> completedIDs = new ArrayList<String>();
		
		for(WickrInbox oneInbox : completed) {
			if(!oneInbox.isDeleted()) {
				completedIDs.add(oneInbox.getSrvMsgID());
			}
		}
	
		String returnString = activeSessionMessageAckString(status, completedIDs.toArray(new String[completedIDs.size()]));
		if(status.isError()) {
			returnString = null;
		}
		return returnString;
	}
	
	
	
	public boolean isDownloading() {
		return downloadInProgress;
	}
	
	/**
	 * These on* methods send in-app local broadcasts whose actions are the DownloadManagerAction
	 * strings; the progress, error and hasIssues extras carry the values.
	 */
	protected void onCheckStart() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(WickrDownloadManagerService.DownloadManagerAction.CHECK_START_ACTION);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
	}
	protected void onCheckEnd() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(WickrDownloadManagerService.DownloadManagerAction.CHECK_END_ACTION);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
	}
	protected void onQueueStart() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(WickrDownloadManagerService.DownloadManagerAction.QUEUE_START_ACTION);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
	}
	protected void onQueueProgress(int progress) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(WickrDownloadManagerService.DownloadManagerAction.QUEUE_PROGRESS_ACTION);
		broadcastIntent.putExtra("progress", progress);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
	}
	protected void onQueueRequestRefresh() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(WickrDownloadManagerService.DownloadManagerAction.QUEUE_REFRESH_ACTION);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
	}
	protected void onQueueFinish() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(WickrDownloadManagerService.DownloadManagerAction.QUEUE_FINISH_ACTION);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
	}
	protected void onQueueError(String error) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(WickrDownloadManagerService.DownloadManagerAction.QUEUE_ERROR_ACTION);
		broadcastIntent.putExtra("error", error);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
	}
	protected void onQueueNetIssue(boolean hasIssue) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(WickrDownloadManagerService.DownloadManagerAction.QUEUE_NET_ISSUE_ACTION);
		broadcastIntent.putExtra("hasIssues", hasIssue);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
	}
	
	public class DownloadManagerAction {
		public static final String CHECK_START_ACTION = "com.lanbetro.wickr.dlqueuecheckstart";
		public static final String CHECK_END_ACTION = "com.lanbetro.wickr.dlqueuecheckend";
		public static final String QUEUE_NET_ISSUE_ACTION = "com.lanbetro.wickr.dlqueuenetissue";
		public static final String QUEUE_START_ACTION = "com.lanbetro.wickr.dlqueuestart";
		public static final String QUEUE_PROGRESS_ACTION = "com.lanbetro.wickr.dlqueueprogress";
		public static final String QUEUE_REFRESH_ACTION = "com.lanbetro.wickr.dlqueuerefresh";
		public static final String QUEUE_FINISH_ACTION = "com.lanbetro.wickr.dlqueuefinish";
		public static final String QUEUE_ERROR_ACTION = "com.lanbetro.wickr.dlqueueerror";
	}
	
	/**
	 * JNI CALLS BELOW
	 */
	
		private native static byte[] testNewMessageCheckString(WickrStatus result);
			
		private native static String activeSessionMessageCheckString(WickrStatus result);
		/**
		 * processMessageCheckResults reads apiCode and result after this call to decide whether
		 * the returned array can be used.
		 */
		private native static WickrInbox[] wickrMessageCheckResults(byte[] response, WickrAPICode apiCode, WickrStatus result);
		
		private native static String activeSessionMessageAckString(WickrStatus result, String[] completedIDs);
}
