/*
 * Base for queued background work. start() runs the subclass's Runnable on a new thread unless the
 * operation was canceled first, and it sets a status string when a display is attached. complete()
 * marks the operation finished and reports to its queue once, then drops the queue reference.
 * Equality is decided by getID().
 */
package com.lanbetro.wickr;

import android.content.Context;

import com.axeso5.messenger.R;

public abstract class WickrOperation {
	private boolean canceled;
	private boolean executing;
	private boolean finished;
	
	protected float progress= 0.0f;
	
	private WickrQueueInterface queue= null;
	private WickrProgressInterface progressInterface= null;
	private WickrStatusDisplayInterface statusInterface= null; 

	public WickrOperation(WickrQueueInterface queue){
		this.queue= queue;
	}
	
	protected abstract Runnable getRunnable();
	
	/**
	 * A canceled operation skips the thread and goes straight to complete(), so the queue still
	 * hears about it.
	 */
	public void start(){
		if(!this.canceled){
			
			this.executing= true;
			
			if(statusInterface != null){
				Context context= WickrSession.getActiveSession().getContext();
				statusInterface.setStatus(context.getResources().getString(R.string.Encoding));
			}
			
			(new Thread(getRunnable())).start();
		}
		else {
			complete();
		}
	}
	
	public abstract String getID();
	
	/**
	 * Does not stop a thread already running; it only flags the operation and reports completion.
	 */
	public void cancel(){
		this.canceled= true;
		complete();
	}
	
	/**
	 * The queue is cleared after notifying, so later complete or cancel calls do not report to it
	 * again.
	 */
	public void complete(){
		this.executing= false;
		this.finished= true;
		
		if(this.queue != null){
			this.queue.operationCompleted(this);
			this.queue= null;
		}
	}
	
	public boolean isFinished(){
		return this.finished;
	}
	
	public boolean isExecuting(){
		return this.executing;
	}
	
	public boolean isCanceled(){
		return this.canceled;
	}
	
	public void setStatusDisplayInterface(WickrStatusDisplayInterface iface){
		this.statusInterface= iface;
	}
	
	public void setProgressDisplayInterface(WickrProgressInterface iface){
		this.progressInterface= iface;
	}
	
	protected WickrProgressInterface getProgressDisplayInterface(){
		return progressInterface;
	}
	
	protected WickrStatusDisplayInterface getStatusDisplayInterface(){
		return statusInterface;
	}
	
	public float getProgress(){
		return this.progress;
	}
	
	@Override
	public boolean equals(Object otherOperation){
		if(otherOperation instanceof WickrOperation)
			return this.getID().equals(((WickrOperation)otherOperation).getID());
		else
			return false;
	}
}
