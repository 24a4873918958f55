/*
 * Receives an error text with the index of its message.
 */
package com.lanbetro.interfaces;

/**
 * Shows the errors of the message at a position in a conversation.
 */
public interface WickrErrorPopupInterface {
	void errorPopup(String errorString, int index);
}
