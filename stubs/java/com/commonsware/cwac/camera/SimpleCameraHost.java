/*
 * Stand-in for com.commonsware.cwac.camera.SimpleCameraHost (CommonsWare cwac-camera 0.6): the
 * CameraHost with the library's defaults: back camera, largest picture size, preview filling
 * the view, pictures written as Photo_<time>.jpg to the public Pictures folder and offered to
 * the media scanner, videos named Video_<time>.mp4 in the public Movies folder, recorder set to
 * the camera's best camcorder profile.
 */
package com.commonsware.cwac.camera;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SimpleCameraHost implements CameraHost {

	private static final String LOG_TAG = "CWAC-Camera";

	private final Context ctxt;

	public SimpleCameraHost(Context ctxt) {
		this.ctxt = ctxt.getApplicationContext();
	}

	public boolean useFrontFacingCamera() {
		return false;
	}

	@Override
	public Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters) {
		Camera.Size result = null;
		for (Camera.Size size : parameters.getSupportedPictureSizes()) {
			if (result == null || size.width * size.height > result.width * result.height) {
				result = size;
			}
		}
		return result;
	}

	@Override
	public boolean useSingleShotMode() {
		return false;
	}

	@Override
	public boolean useFullBleedPreview() {
		return true;
	}

	@Override
	public RecordingHint getRecordingHint() {
		return RecordingHint.ANY;
	}

	@Override
	public void saveImage(PictureTransaction xact, byte[] image) {
		File photo = new File(getPhotoDirectory(), getPhotoFilename());
		if (photo.exists()) {
			photo.delete();
		}
		try {
			FileOutputStream out = new FileOutputStream(photo.getPath());
			try {
				out.write(image);
				out.getFD().sync();
			} finally {
				out.close();
			}
			if (scanSavedImage()) {
				MediaScannerConnection.scanFile(ctxt, new String[] { photo.getPath() }, new String[] { "image/jpeg" }, null);
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "Exception in saveImage()", e);
		}
	}

	@Override
	public void configureRecorderProfile(int cameraId, MediaRecorder recorder) {
		recorder.setProfile(CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH));
	}

	protected File getPhotoDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	}

	protected String getPhotoFilename() {
		return "Photo_" + timestamp() + ".jpg";
	}

	protected boolean scanSavedImage() {
		return true;
	}

	protected File getVideoDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
	}

	protected String getVideoFilename() {
		return "Video_" + timestamp() + ".mp4";
	}

	File getVideoPath() {
		return new File(getVideoDirectory(), getVideoFilename());
	}

	private static String timestamp() {
		return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
	}
}
