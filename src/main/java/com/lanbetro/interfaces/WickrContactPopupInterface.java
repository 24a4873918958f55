/*
 * Hands the tapped WickrUser to whatever shows the popup.
 */
package com.lanbetro.interfaces;

import com.lanbetro.wickr.WickrUser;

/**
 * Shows the contact popup for a user tapped in a conversation.
 */
public interface WickrContactPopupInterface {
	void contactPopup(WickrUser user);
}
