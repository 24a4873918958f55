package com.lanbetro.gui;

import android.content.Context;
import android.util.AttributeSet;

import com.commonsware.cwac.camera.CameraView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
* Our specialized implementation of the CWAC Camera preview implementation.
* Restarts the preview cleanly when initPreview is called while already previewing.
*
*/
public class WickrCameraView extends CameraView {
	/**
	 * Tracks whether initPreview has already started a preview since the last pause.
	 */
	private boolean inPreview = false;
	
	public WickrCameraView(Context context) {
		super(context);
	}
	
	public WickrCameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public WickrCameraView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void onPause(){
		// Reset so the next initPreview after resuming takes the first-run path instead of
		// stopping a preview that no longer runs.
		inPreview = false; //on pause, no longer is in preview
		super.onPause();
	}
	
	/**
	 * CameraView's stopPreview is private, so it is called by reflection. Failures are only
	 * logged, and initPreview still runs.
	 */
	private void stopPreview(){
		try {
			Class<?> clz = CameraView.class;
			Method stopPreview = clz.getDeclaredMethod("stopPreview", (Class[]) null);
			stopPreview.setAccessible(true);
			stopPreview.invoke(this, (Object[]) null);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void initPreview(int w, int h, boolean firstRun){
		if (!inPreview) { //only run if not already is in process of previewing
			super.initPreview(w, h, firstRun);
			inPreview = true;
		} else { //if it already is in preview, stop the preview and restart cleanly
			// Stopping first lets the preview restart with the new size rather than being set up
			// twice over a running one.
			stopPreview();
			super.initPreview(w, h, firstRun);
		}
	}
}
