/*
 * Progress ring that mirrors one WickrOperation at a time. setOperation detaches it from the
 * previous operation, registers it as the new operation's progress display, and shows that
 * operation's current progress. A null operation hides the ring instead.
 */
package com.lanbetro.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lanbetro.wickr.WickrOperation;
import com.lanbetro.wickr.WickrOperationQueue;
import com.lanbetro.wickr.WickrProgressInterface;

public class WickrCircleProgressBar extends CircleProgressBar implements WickrProgressInterface{

	private WickrOperation operation = null;
	
	public WickrCircleProgressBar(Context ctx, AttributeSet attr) {
		super(ctx, attr);
	}

	@Override
	public void setProgress(float progress){
		// The fractional progress is scaled by 100 and rounded; for example, 0.257 becomes 26.
		super.setProgress(Math.round(progress*100));
	}
	
	@Override
	public void setOperation(WickrOperation operation, WickrOperationQueue queue) {
		// The view detaches from the old operation first, so that operation stops pushing progress
		// into this view once it has moved on.
		if (this.operation != null) {
			this.operation.setProgressDisplayInterface(null);
			this.operation = null;
		}
		if (operation != null) {
			this.operation = operation;
			this.operation.setProgressDisplayInterface(this);
			
			setProgress(operation.getProgress());
			this.setVisibility(View.VISIBLE);
		} else {
			this.setVisibility(View.GONE);
		}
	}
}
