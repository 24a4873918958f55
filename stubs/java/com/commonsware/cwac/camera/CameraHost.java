/*
 * Stand-in for com.commonsware.cwac.camera.CameraHost (CommonsWare cwac-camera 0.6): what a
 * CameraView asks of the app: picture size, single-shot or not, preview fill, recording hint,
 * what to do with a taken picture and how to set up a recorder.
 */
package com.commonsware.cwac.camera;

import android.hardware.Camera;
import android.media.MediaRecorder;

/**
 * Fewer methods than the library's CameraHost, which also has getCameraId and getPreviewSize.
 */
public interface CameraHost {

	enum RecordingHint {
		ANY,
		STILL_ONLY
	}

	Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters);

	boolean useSingleShotMode();

	boolean useFullBleedPreview();

	RecordingHint getRecordingHint();

	void saveImage(PictureTransaction xact, byte[] image);

	void configureRecorderProfile(int cameraId, MediaRecorder recorder);
}
