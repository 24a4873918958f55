/*
 * Stages of an upload, declared from waiting to finalizing.
 */
package com.lanbetro.wickr;

public enum WickrUploadStatus {
	WICKR_UPLOAD_STATUS_WAITING,
	WICKR_UPLOAD_STATUS_ENCODING,
	WICKR_UPLOAD_STATUS_VERIFYING,
	WICKR_UPLOAD_STATUS_POSTING,
	WICKR_UPLOAD_STATUS_FINALIZING
}
