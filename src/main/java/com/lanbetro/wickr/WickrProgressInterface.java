/*
 * Receives a float progress value and the operation and queue being tracked.
 */
package com.lanbetro.wickr;

public interface WickrProgressInterface {	
	public void setProgress(float progress);
	public void setOperation(WickrOperation operation, WickrOperationQueue queue);	
}
