/*
 * Sends one composed message as an operation in a queue. The constructor saves the outbox message.
 * The runnable prepares a looper on its thread, validates the conversation's users plus the self
 * user, and adds each valid user as a recipient. postMessage then builds a compose receipt, writes
 * its blob to a private temp file named after the message ID, and posts the JSON together with
 * that file. Each failure is saved as a WickrError on the outbox message and ends the operation
 * through complete. Progress is set to 0.1 at start and 0.2 before upload, then follows the bytes
 * written.
 */
package com.lanbetro.wickr;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import ch.boye.httpclientandroidlib.Header;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;

import timber.log.Timber;

public class WickrUploadOperation extends WickrOperation {

    /**
     * Runs the validate-then-post sequence on the thread the queue gives it; every exit path calls
     * complete so the queue can move on.
     */
    public class WickrUploadRunnable implements Runnable{

        @Override
        public void run() {

			/**
			 1. First validate all users.
			 2. If all users are valid compose the message.
			 3. Else if not all users are valid post users errors in
			 outbox and spitty.
			 */
            Looper.prepare();
            try {
                // Copies the users into a fresh list, so the self user appended below joins only
                // this list.
                ArrayList<WickrUser> users = new ArrayList<WickrUser>();
                for (WickrUser oneUser : composeCtx.getConvo().getAllUsers()) {
                    users.add(oneUser);
                }

                // Checked before any validation starts, so a cancel that arrives before the run
                // does no network work.
                if (isCanceled()) {
                    complete();
                    return;
                }

                // add self to the user list to get the app keys
                users.add(WickrUser.getSelfUser());

                // Kept in a field so cancel can stop validation that is in flight.
                validator = new WickrUserValidator(users.toArray(new WickrUser[users.size()]), new WickrUserValidatorInterface() {
                    @Override
                    public void userValidatorHasNetworkIssue() {
                        // A network issue records no error and does not call complete here.
                        return;
                    }

                    @Override
                    public void userValidatorFailed(WickrStatus errRef,	WickrAPICode errCode) {
                        // A failure of the whole validation is recorded without a user, because no
                        // single user is at fault.
                        processError(errCode, errCode.toString("sending your message", context), null);
                        complete();
                    }

                    @Override
                    public void userValidatorCompleted(WickrUserValidatorResult[] results) {
                        // Every failing result is recorded before aborting, so each invalid user
                        // gets its own error on the message.
                        boolean gotAbortError = false;
                        for (WickrUserValidatorResult oneResult : results) {
                            if (oneResult.getAPICode().isError()) {
                                processError(oneResult.getAPICode(), oneResult.getAPICode().toString(oneResult.getUser().getPrimaryName(), context), oneResult.getUser());
                                gotAbortError = true;
                            }
                        }
                        if (gotAbortError || isCanceled()) {
                            complete();
                            return;
                        } else {

                            for (WickrUserValidatorResult oneResult : results) {
                                WickrStatus oneStatus = composeCtx.addRecipient(oneResult.getUser());
                                if (oneStatus.isError()) {
                                    // Only statuses -33 and -34 become per-user errors carrying
                                    // the user's name; any other addRecipient error is recorded as
                                    // a generic -2 with no user.
                                    if (oneStatus.getValue() == -33 || oneStatus.getValue() == -34) {
                                        WickrAPICode code = new WickrAPICode(oneStatus.getValue());
                                        processError(code, code.toString(oneResult.getUser().getPrimaryName(), context), oneResult.getUser());
                                        gotAbortError = true;
                                    } else {
                                        WickrAPICode code = new WickrAPICode(-2);
                                        processError(code, code.toString("uploading your message", context), null);
                                        gotAbortError = true;
                                    }
                                }
                            }
                            if (gotAbortError || isCanceled()) {
                                complete();
                                return;
                            } else {
                                try {
                                    // Any exception thrown while posting is recorded as -2 and
                                    // completes the operation. This includes a missing temp file
                                    // when openFileInput fails.
                                    postMessage();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    WickrAPICode code = new WickrAPICode(-2);
                                    processError(code, code.toString("uploading your message", context), null);
                                    complete();
                                }
                            }
                        }
                    }
                });
                validator.start();
            } catch (WickrLibraryException ex) {
                ex.printStackTrace();
                WickrAPICode code = new WickrAPICode(-2);
                processError(code, code.toString("uploading your message", context), null);
                complete();
            }
            // Set after the validator has started, so validation can already be under way when the
            // display shows it.
            if (getStatusDisplayInterface() != null) {
                getStatusDisplayInterface().setStatus("Validating");
            }
            // Blocks here, running the message queue that was prepared at the start of run, which
            // keeps this thread alive after the validator has started.
            Looper.loop();
        }
    }
	
	/**
	 * Null when the compose context had no outbox message; then every error is only logged.
	 */
	private WickrOutbox outboxMessage = null;
	private WickrUserValidator validator = null;
	protected long contentSize;
	/**
	 * Set by postMessage, so that cancel can abort the upload once it has been posted.
	 */
	private RequestHandle uploadRequestHandle = null;
	private WickrComposeCtx composeCtx;


    private Context context;
	
	/**
	 * Saves the outbox message before upload; without one there is no message to record the error
	 * carrying the compose status on, so it is only logged.
	 */
	public WickrUploadOperation(WickrComposeCtx composeCtx, WickrQueueInterface queue, Context context)
    {
        super(queue);

		this.composeCtx = composeCtx;
		outboxMessage = this.composeCtx.getOutboxMessage();
        this.context = context;
		
		if (outboxMessage != null) {
			outboxMessage.save();
		}
        else {
        	processError(new WickrAPICode(-9), "Unknown error sending your message: " + composeCtx.getStatus(), null);
        }
	}
	
	@Override
	public String getID(){
		// The queue finds operations by this ID, so it must match the outbox message's secure ID.
		// Without an outbox the ID is empty, which no message has.
		return outboxMessage != null ? outboxMessage.getMsgIDSecure() : "";
	}

	
	/**
	 * Returns a new runnable on each call; all runnables share this operation's fields.
	 */
	@Override
	protected Runnable getRunnable() {
		return new WickrUploadRunnable();
	}

    /**
     * Stops whichever stage is active. The runnable and postMessage also check isCanceled between
     * steps, so a cancel that falls between the network calls still ends the operation.
     */
    @Override
    public void cancel() {

        if (validator != null)
            validator.cancel();

        if (uploadRequestHandle != null)
            uploadRequestHandle.cancel(true);

        super.cancel();
    }

    /**
     * Writes to app-private storage in MODE_PRIVATE, which replaces any earlier file with the same
     * name. Errors are only printed; a missing file then fails later, when postMessage opens it.
     */
    public void writeTempFile(byte[] data) {
        try {
            FileOutputStream fos = WickrSession.getActiveSession().getContext().openFileOutput(getTempFilePath(),Context.MODE_PRIVATE);
            fos.write(data);
            fos.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called only from the upload's success handler.
     */
    public void cleanTempFile() {
        WickrSession.getActiveSession().getContext().deleteFile(getTempFilePath());
    }

    private String getTempFilePath() {
        // For example, an ID of "abc" gives the file name "abc.out" in the app's files directory.
        return getID() + ".out";
    }

    /**
     * Expects the recipients to have been added already by the validator callback; throws if the
     * temp file cannot be opened.
     */
    private void postMessage() throws Exception{

        if (isCanceled()) {
            complete();
            return;
        }

        WickrComposeReceipt receipt = composeCtx
                .getComposeReceipt(WickrSession.getActiveSession().getLocalAppTime());

        // A missing receipt or an error state on the compose context aborts before anything is
        // written or posted.
        if (receipt == null || composeCtx.isErrorState()) {

            WickrAPICode code = new WickrAPICode(-2);
            processError(code, code.toString("sending your message", context), null);

            complete();
            return;
        }

        if (getStatusDisplayInterface() != null)
            getStatusDisplayInterface().setStatus("Uploading");

        setProgress(0.2f);

        // The blob is written to disk first and read back as a stream in the file parameter below.
        writeTempFile(receipt.getMsgBlobForUpload());

        BinaryHttpResponseHandler responseHandler = new BinaryHttpResponseHandler(	WickrUtil.allowedContentTypes) {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                // For example, 512 of 2048 bytes gives 0.25, which replaces the fixed 0.2 set
                // earlier. A total of 0 yields NaN or infinity, not an exception.
                float progress = (float)bytesWritten/(float)totalSize;
                setProgress(progress);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseData) {
                // The temp file is removed before the result is parsed, so it is gone even when
                // the server reports an error.
                cleanTempFile();
                WickrAPICode code = composeCtx.processPostMessageResult(responseData);
                if (code.isError()) {
                    processError(code, code.toString("sending your message", context), null);
                }else
                {
                    // Runs only when the server result carries no error code.
                    outboxMessage.clearUnlock();
                    outboxMessage.clearCache();
                    for (WickrUser oneUser : composeCtx.getRecipients()) {
                        oneUser.clearAppKeyInfo();
                    }
                }
                complete();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
                                  Throwable error) {
                // A failed post is saved as a network error on the message, as a failed check of
                // the recipients is, and the operation ends so the queue moves on.
                Timber.e("failure");
                WickrAPICode code = new WickrAPICode(9);
                processError(code, code.toString("sending your message", context), null);
                complete();
            }

        };

        // Both parameters and the file must be added to the client before post for this request to
        // send them.
        WickrSession.getActiveSession().getHttpClient().addStringParameters("json_secure", receipt.getJsonForUpload(), "json_id", WickrSession.getActiveSession().getAppID());
        WickrSession.getActiveSession().getHttpClient().addFileData("blob", WickrSession.getActiveSession().getContext().openFileInput(getTempFilePath()));
        uploadRequestHandle = WickrSession.getActiveSession().getHttpClient().post(WickrUtil.URL_POST_MESSAGE, responseHandler);
    }

    /**
     * Without an outbox message the error is only logged. Otherwise it is saved, the message's
     * errors are reloaded, and the conversation adapter is refreshed on the main thread: directly
     * when already on it, posted to it when not.
     */
    private void processError(WickrAPICode errCode, String errString, WickrUser user) {
        if (outboxMessage == null) {
            Timber.e(errString);
            return;
        }
        try {

            WickrError persistantError = new WickrError(errCode, errString, outboxMessage, user);
            persistantError.save();
            outboxMessage.refreshErrors();

            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {

                if (outboxMessage.getConvo().getMsgAdapter() != null)
                    outboxMessage.getConvo().getMsgAdapter().notifyDataSetChanged();

            }
            else
            {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {

                        if (outboxMessage.getConvo().getMsgAdapter() != null)
                            outboxMessage.getConvo().getMsgAdapter().notifyDataSetChanged();
                    }
                });
            }
        } catch (InvalidParameterException ex) {

            // An InvalidParameterException from building or saving the error is printed, and the
            // adapter is not refreshed.
            ex.printStackTrace();
        }
    }

    /**
     * The progress field is always stored. The display is updated only when one is set, and always
     * on the main thread. A posted update swallows exceptions, for example when the interface has
     * been cleared before it runs.
     */
    private void setProgress(final float progress) {
        this.progress = progress;
        if (getProgressDisplayInterface() != null) {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                getProgressDisplayInterface().setProgress(progress);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        try {
                            getProgressDisplayInterface().setProgress(progress);
                        } catch (Exception ex) {

                        }
                    }
                });
            }
        }
    }

    /**
     * The upload-finished broadcast and the detaching of the display happen only when a progress
     * display is set. super.complete runs in every case, possibly before the posted runnable does.
     */
    @Override
    public void complete() {

        if (getProgressDisplayInterface() != null) {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                uploadFinished();
                getProgressDisplayInterface().setOperation(null, null);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        try {
                            uploadFinished();
                            getProgressDisplayInterface().setOperation(null, null);
                        } catch (Exception ex) {

                        }
                    }
                });
            }
        }

        super.complete();
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
     * the intent.
     */
    protected void uploadFinished() {
        final Intent intent = new Intent();
        intent.setAction("com.lanbetro.wickr.uploadfinished");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void start() {
        // The base start runs first, then progress is set to 0.1 so the display shows that the
        // operation has begun.
        super.start();
        setProgress(0.1f);
    }


}
