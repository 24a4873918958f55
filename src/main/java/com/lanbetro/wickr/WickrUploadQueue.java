/*
 * Holds upload operations and finds them by outbox message. enqueueComposeContext wraps a compose
 * context in a WickrUploadOperation that carries the stored context. Lookups compare each
 * operation's ID with the message's secure ID, ignoring case, and use the first match in
 * getOperations order or null. Callers can then check for an upload, attach display interfaces, or
 * cancel it.
 */
package com.lanbetro.wickr;

import android.content.Context;

public class WickrUploadQueue extends WickrOperationQueue {

    private Context context;

    public WickrUploadQueue(Context appContext) {
        this.context = appContext;
    }

	public void enqueueComposeContext(WickrComposeCtx ctx) {
		WickrUploadOperation uploadop = new WickrUploadOperation(ctx, this, context);
		this.addOperation(uploadop);
	}
	
	public boolean msgIsUploading(WickrOutbox msg) {
		WickrUploadOperation uploadop = getUploadOpWithMsgID(msg.getMsgIDSecure());
		return (uploadop != null);
	}
	
	public void setProgressAndStatusInterfaces(WickrOutbox msg, WickrStatusDisplayInterface sIface, WickrProgressInterface pIFace) {
		WickrUploadOperation uploadop = getUploadOpWithMsgID(msg.getMsgIDSecure());
		// With no upload for the message, the interfaces are dropped silently.
		if (null != uploadop) {
            uploadop.setStatusDisplayInterface(sIface);
            uploadop.setProgressDisplayInterface(pIFace);
		}
	}
	
	public void cancelUploadForMsg(WickrOutbox msg) {
		WickrUploadOperation uploadop = getUploadOpWithMsgID(msg.getMsgIDSecure());
		if (null != uploadop) {
            this.cancelOperation(uploadop);
		}
	}
	
	@Override
	public void cancelAllOperations() {
		
        super.cancelAllOperations();

        // After the operations are canceled, requests on the session's HTTP client are canceled
        // too, but only when a client exists.
        if (WickrSession.getActiveSession().getHttpClient() != null)
            WickrSession.getActiveSession().getHttpClient().cancelRequests();
	}
	
	public WickrUploadOperation getUploadOp(WickrOutbox msg) {
		return getUploadOpWithMsgID(msg.getMsgIDSecure());
	}
	
	private WickrUploadOperation getUploadOpWithMsgID(String msgID) {
        WickrUploadOperation retOp = null;
        for (WickrOperation oneOp : getOperations()){
            // Null entries in the operation list are skipped rather than dereferenced.
            if (oneOp != null) {
                if (oneOp.getID().equalsIgnoreCase(msgID)) {
                    // The cast throws ClassCastException if an operation of another type has a
                    // matching ID.
                    retOp = (WickrUploadOperation) oneOp;
                    break;
                }
            }
        }
		return retOp;
	}

}
