/*
 * Stand-in for com.commonsware.cwac.camera.CameraFragment (CommonsWare cwac-camera 0.6), the
 * version for the platform's android.app.Fragment: a fragment whose view is a CameraView using
 * the host set with setHost (a SimpleCameraHost when none was set), opened on resume and
 * released on pause. Recording, flash and zoom go to that view.
 */
package com.commonsware.cwac.camera;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CameraFragment extends Fragment {

	private CameraView cameraView = null;
	private CameraHost host = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		cameraView = new CameraView(getActivity());
		if (host == null) {
			host = new SimpleCameraHost(getActivity());
		}
		cameraView.setHost(host);
		return cameraView;
	}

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

	public void setHost(CameraHost host) {
		this.host = host;
	}

	public void record() throws Exception {
		cameraView.record();
	}

	public void stopRecording() throws Exception {
		cameraView.stopRecording();
	}

	public boolean isRecording() {
		return cameraView.isRecording();
	}

	public String getFlashMode() {
		return cameraView.getFlashMode();
	}

	public void setFlashMode(String mode) {
		cameraView.setFlashMode(mode);
	}

	public ZoomTransaction zoomTo(int level) {
		return cameraView.zoomTo(level);
	}

	public boolean doesZoomReallyWork() {
		return cameraView.doesZoomReallyWork();
	}
}
