/*
 * Reports touches on a message's attachments; a press gives the message and attachment positions,
 * a release only the message position.
 */
package com.lanbetro.interfaces;

/**
 * Told when an attachment of a message in a conversation is pressed and released.
 */
public interface WickrAttachmentDisplayInterface {
	void wickrAttachmentTouchDown(int position, int attachmentPosition);

	void wickrAttachmentTouchUp(int position);
}
