/*
 * Callback that receives an upload's progress fraction together with its current stage.
 */
package com.lanbetro.wickr;

public interface WickrUploadStatusInterface {
	public void setProgress(float progress, WickrUploadStatus status);
}
