/*
 * Lifecycle states that WickrInbox.getInboxState assigns to inbox messages.
 */
package com.lanbetro.wickr;

public enum WickrInboxState
{
    WICKR_INBOX_NEEDS_DOWNLOAD,
    WICKR_INBOX_UNOPENED,
    WICKR_INBOX_OPENED,
    WICKR_INBOX_EXPIRED,
    WICKR_INBOX_DELETED
}
