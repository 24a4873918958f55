/*
 * Stand-in for com.commonsware.cwac.camera.CameraView (CommonsWare cwac-camera 0.6): the camera
 * preview. There is no camera device behind it: the view plays a simulated back camera (id 0,
 * with flash and zoom) or front camera (id 1), whichever the host asks for, described by real
 * Camera.Parameters. Its preview is a drawn scene. A picture is that scene drawn at the size the
 * host picks and compressed to JPEG, handed to the host's saveImage as the camera's picture
 * callback would be; a recording is written, when it stops, to the host's video file as a small
 * MP4 file (an 'ftyp' box, then an 'mdat' box of one JPEG frame per second recorded).
 */
package com.commonsware.cwac.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

/**
 * A plain View that draws a scene, unlike the library's CameraView, a ViewGroup holding a
 * SurfaceView or TextureView preview fed by android.hardware.Camera.
 */
public class CameraView extends View {

	private static final int CAMERA_BACK = 0;
	private static final int CAMERA_FRONT = 1;
	private static final int FOCUS_TIME_MS = 300;
	private static final int VIDEO_FRAME_WIDTH = 320;
	private static final int VIDEO_FRAME_INTERVAL_MS = 1000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private CameraHost host = null;
	private int cameraId = CAMERA_BACK;
	private Camera.Parameters parameters = null;
	private Camera.Size previewSize = null;
	private boolean inPreview = false;
	private boolean focusing = false;
	private MediaRecorder recorder = null;
	private File recordingFile = null;
	private long recordingStart = 0;

	private final Runnable focusDone = new Runnable() {
		@Override
		public void run() {
			focusing = false;
			invalidate();
		}
	};

	public CameraView(Context context) {
		super(context);
		onCreate(context);
	}

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		onCreate(context);
	}

	public CameraView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		onCreate(context);
	}

	private void onCreate(Context context) {
		if (context instanceof CameraHostProvider) {
			setHost(((CameraHostProvider) context).getCameraHost());
		}
	}

	void setHost(CameraHost host) {
		this.host = host;
	}

	/**
	 * Opens the simulated camera the host asks for. The preview starts once the view has a size.
	 */
	public void onResume() {
		// The camera comes from SimpleCameraHost.useFrontFacingCamera and its parameters from
		// fixed strings; the library opens the device camera that the host names in getCameraId.
		cameraId = currentCameraId();
		parameters = deviceParameters(cameraId);
		previewSize = null;
		if (getWidth() > 0 && getHeight() > 0) {
			initPreview(getWidth(), getHeight(), true);
		}
	}

	/**
	 * Releases the simulated camera; a recording in progress is lost, a picture not yet
	 * delivered is dropped.
	 */
	public void onPause() {
		handler.removeCallbacksAndMessages(null);
		if (recorder != null) {
			recorder.release();
			recorder = null;
			recordingFile = null;
		}
		stopPreview();
		focusing = false;
		parameters = null;
		previewSize = null;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (parameters != null && w > 0 && h > 0) {
			initPreview(w, h, previewSize == null);
		}
	}

	/**
	 * Picks, on the first run, the preview size whose shape is closest to the view's (the larger
	 * one on a tie), and starts the preview. Sizes are the sensor's, landscape; a portrait view
	 * shows them turned a quarter, as a camera's display orientation does.
	 */
	public void initPreview(int w, int h, boolean firstRun) {
		if (parameters == null) {
			return;
		}
		// The size is picked here by shape, where the library asks the host's getPreviewSize; for
		// a 1080x1920 view, the back camera's 1920x1080 and 1280x720 tie on shape and the larger
		// one wins.
		if (firstRun || previewSize == null) {
			float targetRatio = Math.max(w, h) / (float) Math.min(w, h);
			Camera.Size best = null;
			for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
				if (best == null) {
					best = size;
					continue;
				}
				float diff = Math.abs(size.width / (float) size.height - targetRatio);
				float bestDiff = Math.abs(best.width / (float) best.height - targetRatio);
				if (diff < bestDiff || (diff == bestDiff && size.width * size.height > best.width * best.height)) {
					best = size;
				}
			}
			previewSize = best;
			parameters.setPreviewSize(best.width, best.height);
		}
		parameters.setRecordingHint(host.getRecordingHint() != CameraHost.RecordingHint.STILL_ONLY);
		inPreview = true;
		invalidate();
	}

	private void stopPreview() {
		inPreview = false;
		invalidate();
	}

	public void takePicture() {
		if (!inPreview) {
			throw new IllegalStateException("Preview mode must have started before you can take a picture");
		}
		final PictureTransaction xact = new PictureTransaction();
		final Camera.Size size = host.getPictureSize(xact, parameters);
		parameters.setPictureSize(size.width, size.height);
		final boolean front = (cameraId == CAMERA_FRONT);
		final float zoom = zoomRatio();
		inPreview = false;
		invalidate();
		handler.post(new Runnable() {
			@Override
			public void run() {
				String caption = DateFormat.getDateTimeInstance().format(new Date());
				byte[] jpeg = renderJpeg(size.width, size.height, front, zoom, caption, 90);
				host.saveImage(xact, jpeg);
				if (!host.useSingleShotMode()) {
					inPreview = true;
					invalidate();
				}
			}
		});
	}

	/**
	 * Only a 300 ms timer that draws a square, and no focus is run, unlike the library, which asks
	 * the camera to autofocus.
	 */
	public void autoFocus() {
		handler.removeCallbacks(focusDone);
		focusing = true;
		invalidate();
		handler.postDelayed(focusDone, FOCUS_TIME_MS);
	}

	public void cancelAutoFocus() {
		handler.removeCallbacks(focusDone);
		focusing = false;
		invalidate();
	}

	public String getFlashMode() {
		return parameters.getFlashMode();
	}

	public void setFlashMode(String mode) {
		parameters.setFlashMode(mode);
	}

	public boolean doesZoomReallyWork() {
		return deviceParameters(currentCameraId()).isZoomSupported();
	}

	public ZoomTransaction zoomTo(int level) {
		if (level < 0 || level > parameters.getMaxZoom()) {
			throw new IllegalArgumentException("Level is out of range: " + level);
		}
		return new ZoomTransaction(this, level);
	}

	void setZoom(int level) {
		parameters.setZoom(level);
		invalidate();
	}

	/**
	 * Sets up a recorder the way a camera recording starts: audio and video source, then the
	 * host's profile. The clip goes to the host's video file when recording stops.
	 */
	public void record() throws Exception {
		// The recorder gets its sources and the host's profile but never an output file, prepare
		// or start, and the file comes from SimpleCameraHost.getVideoPath by cast; the library
		// hands the recorder the unlocked camera and starts recording.
		MediaRecorder newRecorder = new MediaRecorder();
		try {
			newRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			newRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			host.configureRecorderProfile(cameraId, newRecorder);
			recordingFile = ((SimpleCameraHost) host).getVideoPath();
		} catch (Exception e) {
			newRecorder.release();
			throw e;
		}
		recorder = newRecorder;
		recordingStart = SystemClock.uptimeMillis();
		invalidate();
	}

	public void stopRecording() throws IOException {
		MediaRecorder stopped = recorder;
		recorder = null;
		stopped.release();
		long duration = SystemClock.uptimeMillis() - recordingStart;
		writeClip(recordingFile, duration);
		recordingFile = null;
		invalidate();
	}

	public boolean isRecording() {
		return recorder != null;
	}

	private void writeClip(File file, long durationMs) throws IOException {
		// One JPEG frame per whole second, and at least one: 2500 ms gives 2 frames and 400 ms
		// gives 1.
		int frames = (int) Math.max(1, durationMs / VIDEO_FRAME_INTERVAL_MS);
		int width = VIDEO_FRAME_WIDTH;
		int height = (previewSize == null) ? 240 : Math.max(1, width * previewSize.height / previewSize.width);
		boolean front = (cameraId == CAMERA_FRONT);
		float zoom = zoomRatio();
		ByteArrayOutputStream mdat = new ByteArrayOutputStream();
		for (int i = 0; i < frames; i++) {
			byte[] frame = renderJpeg(width, height, front, zoom, String.valueOf(i + 1) + " s", 70);
			mdat.write(frame, 0, frame.length);
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			// ftyp: size, type, major brand, minor version, compatible brands
			writeInt(out, 28);
			out.write(new byte[] { 'f', 't', 'y', 'p', 'i', 's', 'o', 'm' });
			writeInt(out, 0x200);
			out.write(new byte[] { 'i', 's', 'o', 'm', 'i', 's', 'o', '2', 'm', 'p', '4', '1' });
			writeInt(out, 8 + mdat.size());
			out.write(new byte[] { 'm', 'd', 'a', 't' });
			mdat.writeTo(out);
		} finally {
			out.close();
		}
	}

	private static void writeInt(FileOutputStream out, int value) throws IOException {
		out.write(new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value });
	}

	private float zoomRatio() {
		if (parameters == null || !parameters.isZoomSupported()) {
			return 1f;
		}
		return parameters.getZoomRatios().get(parameters.getZoom()) / 100f;
	}

	private int currentCameraId() {
		boolean front = (host instanceof SimpleCameraHost) && ((SimpleCameraHost) host).useFrontFacingCamera();
		return front ? CAMERA_FRONT : CAMERA_BACK;
	}

	/**
	 * What the simulated camera supports, as a driver would report it.
	 */
	private static Camera.Parameters deviceParameters(int cameraId) {
		Camera.Parameters params = Camera.getEmptyParameters();
		if (cameraId == CAMERA_FRONT) {
			params.unflatten("picture-size-values=1280x720,640x480;picture-size=1280x720;"
					+ "preview-size-values=1280x720,640x480,320x240;preview-size=640x480;"
					+ "focus-mode-values=fixed;focus-mode=fixed;"
					+ "zoom-supported=false;max-zoom=0;zoom=0;zoom-ratios=100;recording-hint=false");
		} else {
			StringBuilder ratios = new StringBuilder();
			for (int i = 0; i <= 30; i++) {
				ratios.append(i == 0 ? "" : ",").append(100 + i * 10);
			}
			params.unflatten("picture-size-values=3264x1836,1920x1080,1280x720,640x480;picture-size=1920x1080;"
					+ "preview-size-values=1920x1080,1280x720,640x480,320x240;preview-size=1280x720;"
					+ "flash-mode-values=off,on,auto,torch;flash-mode=off;"
					+ "focus-mode-values=auto,continuous-picture;focus-mode=auto;"
					+ "zoom-supported=true;max-zoom=30;zoom=0;zoom-ratios=" + ratios + ";recording-hint=false");
		}
		return params;
	}

	private static byte[] renderJpeg(int width, int height, boolean front, float zoom, String caption, int quality) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		drawScene(new Canvas(bitmap), width, height, front, zoom, caption);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
		bitmap.recycle();
		return jpeg.toByteArray();
	}

	/**
	 * The simulated camera's view: sky, sun, ground and a house, zoomed about the centre, with a
	 * caption in the corner. The front camera sees an evening sky.
	 */
	private static void drawScene(Canvas canvas, int width, int height, boolean front, float zoom, String caption) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		int skyTop = front ? Color.rgb(0x3a, 0x1c, 0x71) : Color.rgb(0x1e, 0x6f, 0xd9);
		int skyBottom = front ? Color.rgb(0xff, 0xaf, 0x7b) : Color.rgb(0xbf, 0xe3, 0xff);
		paint.setShader(new LinearGradient(0, 0, 0, height, skyTop, skyBottom, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, width, height, paint);
		paint.setShader(null);

		canvas.save();
		canvas.scale(zoom, zoom, width / 2f, height / 2f);
		float unit = Math.min(width, height);
		paint.setColor(front ? Color.rgb(0xff, 0x7e, 0x39) : Color.rgb(0xff, 0xd7, 0x00));
		canvas.drawCircle(width * 0.78f, height * 0.22f, unit * 0.1f, paint);
		paint.setColor(Color.rgb(0x3c, 0x8d, 0x2f));
		canvas.drawRect(0, height * 0.7f, width, height, paint);
		float houseLeft = width * 0.3f;
		float houseRight = width * 0.55f;
		float houseTop = height * 0.5f;
		paint.setColor(Color.rgb(0xf4, 0xe1, 0xc1));
		canvas.drawRect(houseLeft, houseTop, houseRight, height * 0.75f, paint);
		Path roof = new Path();
		roof.moveTo(houseLeft - unit * 0.03f, houseTop);
		roof.lineTo((houseLeft + houseRight) / 2f, houseTop - unit * 0.15f);
		roof.lineTo(houseRight + unit * 0.03f, houseTop);
		roof.close();
		paint.setColor(Color.rgb(0xb0, 0x3a, 0x2e));
		canvas.drawPath(roof, paint);
		canvas.restore();

		paint.setColor(Color.WHITE);
		paint.setTextSize(Math.max(10f, height / 20f));
		canvas.drawText(caption, unit * 0.04f, height - unit * 0.04f, paint);
	}

	/**
	 * The preview fills the view when the host asks for full bleed (cropping the sides that do
	 * not fit), otherwise it fits inside with black bars.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.BLACK);
		if (!inPreview || previewSize == null) {
			return;
		}
		float viewRatio = getWidth() / (float) getHeight();
		boolean portrait = getHeight() > getWidth();
		float previewRatio = portrait ? previewSize.height / (float) previewSize.width : previewSize.width / (float) previewSize.height;
		boolean fill = host.useFullBleedPreview();
		int drawWidth;
		int drawHeight;
		if ((previewRatio > viewRatio) == fill) {
			drawHeight = getHeight();
			drawWidth = Math.round(drawHeight * previewRatio);
		} else {
			drawWidth = getWidth();
			drawHeight = Math.round(drawWidth / previewRatio);
		}
		canvas.save();
		canvas.clipRect(0, 0, getWidth(), getHeight());
		canvas.translate((getWidth() - drawWidth) / 2f, (getHeight() - drawHeight) / 2f);
		String caption = (cameraId == CAMERA_FRONT) ? "Front camera" : "Back camera";
		drawScene(canvas, drawWidth, drawHeight, cameraId == CAMERA_FRONT, zoomRatio(), caption);
		canvas.restore();

		if (focusing) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3f);
			paint.setColor(Color.WHITE);
			float half = Math.min(getWidth(), getHeight()) / 8f;
			canvas.drawRect(getWidth() / 2f - half, getHeight() / 2f - half, getWidth() / 2f + half, getHeight() / 2f + half, paint);
		}
		if (recorder != null) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.RED);
			float radius = Math.min(getWidth(), getHeight()) / 40f;
			canvas.drawCircle(radius * 3, radius * 3, radius, paint);
		}
	}
}
