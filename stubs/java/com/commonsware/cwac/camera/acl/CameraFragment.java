/*
 * Stand-in for com.commonsware.cwac.camera.acl.CameraFragment (CommonsWare cwac-camera 0.6), the
 * version for support-library fragments: the subclass builds its own layout and hands its
 * CameraView over with setCameraView; the view is opened on resume and released on pause.
 * Pictures, focus and flash go to that view.
 */
package com.commonsware.cwac.camera.acl;

import android.support.v4.app.Fragment;

import com.commonsware.cwac.camera.CameraView;

public class CameraFragment extends Fragment {

	/**
	 * Stays null until setCameraView is called. The library's onCreateView makes and returns a
	 * CameraView itself; this stub makes none, so onResume fails on null without that call.
	 */
	private CameraView cameraView = null;

	@Override
	public void onResume() {
		super.onResume();
		cameraView.onResume();
	}

	@Override
	public void onPause() {
		cameraView.onPause();
		super.onPause();
	}

	protected void setCameraView(CameraView cameraView) {
		this.cameraView = cameraView;
	}

	public void takePicture() {
		cameraView.takePicture();
	}

	public void autoFocus() {
		cameraView.autoFocus();
	}

	public void cancelAutoFocus() {
		cameraView.cancelAutoFocus();
	}

	public String getFlashMode() {
		return cameraView.getFlashMode();
	}

	public void setFlashMode(String mode) {
		cameraView.setFlashMode(mode);
	}
}
