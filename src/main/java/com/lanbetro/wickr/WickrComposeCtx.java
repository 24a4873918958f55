/*
 * Builds one outgoing message by driving a native encode session: the constructor begins the
 * session, and each setter for text, audio, TTL, attachments and recipients forwards to a native
 * call and updates its Java-side copy only when that call reports no error. getComposeReceipt
 * encodes the upload payload once and caches it, and getOutboxMessage creates, persists and adds
 * the pending outbox entry to the conversation once. processPostMessageResult needs a cached
 * receipt, then writes the server's message id onto that outbox entry. Status is shared through
 * the inherited getStatus, setStatus and isErrorState, and close ends the session.
 */
package com.lanbetro.wickr;

import java.util.ArrayList;
import java.util.Iterator;

public class WickrComposeCtx extends WickrManager {
	
	//declarations
	private WickrMsgClass compType = null;
	/**
	 * Last text accepted by the native session; set to null after a failed setText rather than
	 * kept at its old value.
	 */
	private String textBody;
	private byte[] audioBody;
	private long ttl;
	private ArrayList<WickrAttachment> attachments = null;
	/**
	 * Non-null once a receipt has been encoded; it also gates processPostMessageResult.
	 */
	private WickrComposeReceipt outputReceipt = null;
	private String identifierString = null;
	/**
	 * Created lazily by getOutboxMessage and reused by every later call.
	 */
	private WickrOutbox outbox = null;
	private WickrConvo convo = null;
	/**
	 * Only users the native addRecipient accepted; their app key info is cleared again after a
	 * receipt is encoded.
	 */
	private ArrayList<WickrUser> recipients = new ArrayList<WickrUser>();

	public WickrComposeCtx (WickrMsgClass type, WickrConvo inConvo, long defTTL)
	{
		compType = type;
		attachments = new ArrayList<WickrAttachment>();
		identifierString = activeSessionBeginEncode(type.getValue(), inConvo.getVGroupID(), getStatus());
		convo = inConvo;

		// Runs after the session is begun, so the default TTL goes through the same native encode
		// path as a later setTTL call.
		setTTL(defTTL);
	}

	public void close()
	{
		// Stores the status returned by ending the native session, so a failure there shows in
		// getStatus.
		setStatus(activeSessionEndEncode());
	}
	
	public WickrConvo getConvo(){
		return convo;
	}
	
	//processes the server's reply to a posted message and stores the server message id on the outbox
	public WickrAPICode processPostMessageResult(byte[] serverData)
	{
		String returnString;
		WickrAPICode serverCode;
		// Without a receipt nothing has been encoded for upload, so the native side is not touched
		// and code -2 is returned.
		if (outputReceipt == null) {
			//getComposeReceipt has not been called yet
			return new WickrAPICode(-2);
		}
		serverCode = new WickrAPICode(0);
		// The native parser fills serverCode and returns the server's message id string.
		returnString = postMessageResult(serverData, serverCode, getStatus());	
		if (!isErrorState() && !serverCode.isError()) {
			// getOutboxMessage creates and persists the outbox entry if it does not exist yet, so
			// the id is saved onto that entry.
			getOutboxMessage().setSrvMsgID(returnString);
			getOutboxMessage().save();
		}
		return serverCode;
	}

	public WickrAttachment getAttachmentWithID(int ID)
	{
		// Linear search; the first attachment with a matching id wins, and null means none
		// matched.
		for (WickrAttachment attach : attachments) {
			if (attach.getID() == ID) {
				return attach;
			}
		}
		return null;
	}

	public WickrUser[] getRecipients(){
		return recipients.toArray(new WickrUser[recipients.size()]);
	}

	public WickrStatus setText(String text)
	{
		setStatus(activeSessionEncodeSetText(text));
		if (isErrorState()) {
			textBody = null;
		} else {
			textBody = text;
		}
		return getStatus();
	}

	public WickrStatus setAudio(byte[] audio)
	{
		setStatus(activeSessionEncodeSetAudio(audio));
		if (isErrorState()) {
			audioBody = null;
		} else {
			audioBody = audio;
		}
		return getStatus();		
	}

	public WickrStatus setTTL(long newTTL)
	{
		setStatus(activeSessionEncodeSetTTL(newTTL));
		// Unlike setText, a failed call leaves ttl at its previous value, which is 0 if the
		// constructor's call failed.
		if (!isErrorState()) {
			ttl = newTTL;
		}
		return getStatus();
	}

	public WickrStatus addAttachment(WickrAttachment attach)
	{
		// The attachment's data, type code and id go to the native session; the Java list changes
		// only on success.
		setStatus(activeSessionEncodeAddAttachment(attach.getData(), attach.getType().getValue(), attach.getID()));
		if (!isErrorState()) {
			attachments.add(attach);
		}
		return getStatus();
	}

	public WickrStatus removeAttachment(int IDToRemove)
	{
		WickrAttachment attachToRemove;
		setStatus(activeSessionEncodeRemoveAttachment(IDToRemove));
		attachToRemove = null;

		if (!isErrorState()) {
			//only bother doing this if we need to
			attachToRemove = getAttachmentWithID(IDToRemove);
		}

		// Only the first attachment with that id is dropped, and only when the native removal
		// succeeded.
		if (attachToRemove != null) {
			attachments.remove(attachToRemove);
		}

		return getStatus();	
	}

	public WickrComposeReceipt getComposeReceipt(long localAppTime)
	{
		WickrComposeReceipt returnReceipt = null;
		// Repeated calls return the same receipt without re-encoding, and localAppTime is then
		// ignored.
		if (outputReceipt != null) {
			// just return the old receipt
			return outputReceipt;
		}

		returnReceipt = activeSessionEncodeGetReceipt(getStatus(), localAppTime);
		if (isErrorState()) {
			return null;
		} else {
			// Runs only after a successful encode; each recipient's cached app key info is
			// cleared.
			clearCachedUserKeys();
		}
		
		outputReceipt = returnReceipt;

		return outputReceipt;
	}
	
	public WickrComposeReceipt getCachedComposeReceipt()
	{
		return outputReceipt;
	}
	
	public boolean hasCachedReceipt() {
		return (outputReceipt != null);
	}	

	private void clearCachedUserKeys()
	{
		for (int i = 0; i < recipients.size(); i++) {
			recipients.get(i).clearAppKeyInfo();
		}
	}

	public long getTotalAttachmentSize()
	{
		Iterator<WickrAttachment> iter = attachments.iterator();
		long counter = 0;
		while(iter.hasNext()){
			WickrAttachment oneAttachment= iter.next();
			// Sums raw byte lengths, so attachments of 100 and 250 bytes give 350; no attachments
			// give 0.
			counter += oneAttachment.getData().length;
		}
		return counter;
	}

	public WickrStatus addRecipient(WickrUser recipient)
	{
		WickrStatus status;
		// Suspended apps are cleared before the native call, whether or not it accepts the
		// recipient.
		recipient.clearSuspendedApps();
		// The result is returned but not passed to setStatus, so isErrorState does not reflect a
		// rejected recipient.
		status= activeSessionEncodeAddRecipient(recipient);
		if (!status.isError()) {
			recipients.add(recipient);
			recipient.clearAppKeyInfo();
		}

		return status;
	}
	
	public WickrOutbox getOutboxMessage()
	{
		final WickrOutbox safeOutbox;
		if(outbox == null){			
			long serverTime = WickrSession.getActiveSession().getLocalAppTime();
			outbox = activeSessionEncodeGetOutbox(getStatus(), serverTime);
			
			// A non-null outbox returned in an error state stays in the field, and later calls
			// return it without writing it or adding it to the conversation.
			if (!isErrorState()) 
			{
				//persist the pending message and attach it to the convo
				outbox.writeToFile();
				convo.addMessage(outbox);
			}
		}
		
		safeOutbox =  outbox;
		return safeOutbox;
	}

	// native methods
	private static native String postMessageResult(byte[] serverData, WickrAPICode returnCode, WickrStatus status);

	// native compose methods
	private native String activeSessionBeginEncode(int msgClass, String convoID, WickrStatus status);
	private native WickrStatus activeSessionEncodeSetText(String newText);
	private native WickrStatus activeSessionEncodeSetAudio(byte[] newAudio);
	private native WickrStatus activeSessionEncodeSetTTL(long newTTL);
	private native WickrStatus activeSessionEncodeAddAttachment(byte[] data, int type, int id);
	private native WickrStatus activeSessionEncodeRemoveAttachment(int id);
	private native WickrComposeReceipt activeSessionEncodeGetReceipt(WickrStatus status, long localAppTime);
	private native WickrStatus activeSessionEncodeAddRecipient(WickrUser recipient);
	private native WickrOutbox activeSessionEncodeGetOutbox(WickrStatus status, long localAppTime);
	private native WickrStatus activeSessionEndEncode();
}
