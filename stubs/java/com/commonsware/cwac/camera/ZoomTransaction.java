/*
 * Stand-in for com.commonsware.cwac.camera.ZoomTransaction (CommonsWare cwac-camera 0.6): a zoom
 * to one level of the camera's zoom range, with a callback for when it is done.
 */
package com.commonsware.cwac.camera;

public class ZoomTransaction {

	private final CameraView cameraView;
	private final int level;
	private Runnable onComplete = null;

	ZoomTransaction(CameraView cameraView, int level) {
		this.cameraView = cameraView;
		this.level = level;
	}

	public ZoomTransaction onComplete(Runnable onComplete) {
		this.onComplete = onComplete;
		return this;
	}

	/**
	 * Sets the zoom at once and runs onComplete before returning; the library zooms smoothly where
	 * the camera supports it.
	 */
	public void go() {
		cameraView.setZoom(level);
		if (onComplete != null) {
			onComplete.run();
		}
	}
}
