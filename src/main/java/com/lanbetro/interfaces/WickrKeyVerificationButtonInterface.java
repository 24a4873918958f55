/*
 * Hands over the WickrInbox of the request whose accept button was hit.
 */
package com.lanbetro.interfaces;

import com.lanbetro.wickr.WickrInbox;

/**
 * Told when the accept button of a key verification request in a conversation is hit.
 */
public interface WickrKeyVerificationButtonInterface {
	void acceptHit(WickrInbox inbox);
}
