/*
 * Builds a full-size view for one attachment in one of three ways chosen at construction: a
 * screenshot alert layout with an alert icon above the decoded image, a black-backed image, or a
 * video played through a MediaPlayer on a SurfaceView. For video, the constructor first writes the
 * attachment bytes to a private temp file and opens that file as the player's data source. It then
 * registers a surface callback that calls prepare once the surface exists, and the prepared
 * listener starts playback. For video, cleanup must be called afterwards to stop and release the
 * player, detach the callback and delete the temp file.
 */
package com.lanbetro.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.axeso5.messenger.R;
import com.lanbetro.wickr.WickrAttachment;
import com.lanbetro.wickr.WickrAttachmentType;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

public class WickrAttachmentDisplayView extends FrameLayout {
	
	/****************** AttachmentImageDisplay *****************/
	public ImageView imageDisplayView = null;
	/**
	 * Created only in screenshot mode and null otherwise; it holds the alert drawable shown above
	 * the image.
	 */
	public ImageView alertDisplayView = null;

	/****************** VideoDisplay ******************/
	public Context ctx;
	/**
	 * Black container that the SurfaceView fills, so the surface can be resized and centered
	 * inside it when the video's orientation differs from the surface's.
	 */
	public FrameLayout videoContainer = null;
	public SurfaceView videoDisplayView = null;
	/**
	 * Name of the file in the app's private storage that writeTempToFile fills and deleteTempFile
	 * removes; it is set only for video attachments.
	 */
	public String tempFilePath = null;
	public WickrAttachment attachment = null;
	/**
	 * Created only for video attachments; cleanup stops and releases it, so it must not be used
	 * after cleanup.
	 */
	private MediaPlayer mediaPlayer = null;
	/**
	 * Replaced by the holder passed to surfaceCreated before that holder is handed to the player
	 * as its display.
	 */
	private SurfaceHolder mHolder;
	private SurfaceHolder.Callback mHolderCallbacks;

	/**
	 * Creates a view displaying the given attachment, without temp video storage.
	 * @param context The context in which this object will run and display attachments.
	 */
	public WickrAttachmentDisplayView(Context context, WickrAttachment attachment) {
		// Delegates with no temp file path and screenshot mode off.
		this(context, attachment, null, false);
	}
	
	public WickrAttachmentDisplayView(Context context, WickrAttachment attachment, boolean screenshot) {
		this(context, attachment, null, screenshot);
	}

	/**
	 * Same as the two argument constructor, but takes in additional parameters for temp video
	 * storage under the Android file system and for the screenshot display.
	 * @param context The context in which this object will run and display attachments.
	 * @param filePath The filepath for where the video will live on the filesystem.
	 * @param screenshot Whether the attachment is shown as a screenshot alert.
	 */
	public WickrAttachmentDisplayView(Context context, WickrAttachment attachment, final String filePath, boolean screenshot) {
		super(context);
		ctx = context;

		/* *************** Initialization Sequences *****************/
		this.attachment =  attachment;
		// Screenshot mode ignores the attachment type and always decodes the data as an image.
		if (screenshot) {
			RelativeLayout screenshotDialog = new RelativeLayout(context);
			RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			screenshotDialog.setBackgroundColor(Color.BLACK);
			screenshotDialog.setLayoutParams(rlparams);
			
			LinearLayout centralLayout = new LinearLayout(context);
            LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
            centralLayout.setLayoutParams(llparams);
            // A weight sum of 4 splits the height 1 to 3: the alert icon gets the top quarter and
            // the image the lower three quarters, since both children use zero height plus a
            // weight.
            centralLayout.setWeightSum(4.0f);
            centralLayout.setOrientation(LinearLayout.VERTICAL);
			
			imageDisplayView = new ImageView(context);
			LinearLayout.LayoutParams iparams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 0);
			iparams.weight = 3.0f;
			imageDisplayView.setLayoutParams(iparams);
			
			LinearLayout.LayoutParams aparams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 0);
			aparams.weight = 1.0f;
			aparams.gravity = Gravity.CENTER_HORIZONTAL;
			alertDisplayView = new ImageView(context);
			alertDisplayView.setLayoutParams(aparams);
			
			// decodeByteArray returns null when the bytes are not a decodable image.
			Bitmap bm = BitmapFactory.decodeByteArray(attachment.getData(), 0, attachment.getData().length);
			int orientation = android.media.ExifInterface.ORIENTATION_NORMAL;
			if(orientation != android.media.ExifInterface.ORIENTATION_NORMAL){
	            Matrix m = new Matrix();

	            switch(orientation){
	                case ExifInterface.ORIENTATION_ROTATE_180:
	                    m.postRotate(180);
	                break;
	                case ExifInterface.ORIENTATION_ROTATE_90:
	                    m.postRotate(90);
	                break;
	                case ExifInterface.ORIENTATION_ROTATE_270:
	                    m.postRotate(270);
	                break;
	                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
	                    m.postScale(-1, 1);
	                break;
	                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
	                    m.postRotate(180);
	                    m.postScale(-1, 1);
	                break;
	                case ExifInterface.ORIENTATION_TRANSPOSE:
	                    m.postRotate(90);
	                    m.postScale(-1, 1);
	                break;
	                case ExifInterface.ORIENTATION_TRANSVERSE:
	                    m.postRotate(270);
	                    m.postScale(-1, 1);
	                break;
	            }
	            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, false);
	        }
			imageDisplayView.setImageBitmap(bm);
			alertDisplayView.setImageResource(R.drawable.alert);
			
			// The alert is added first so that it sits above the image in the vertical layout.
			centralLayout.addView(alertDisplayView);
            centralLayout.addView(imageDisplayView);
            
			screenshotDialog.addView(centralLayout);
			addView(screenshotDialog);
		} else {	
			// Outside screenshot mode, only the image type and the two video types are handled;
			// any other type leaves this view with no child.
			if (attachment.getType() == WickrAttachmentType.WICKR_ATTACH_IMAGE) {
				/* Initialize the Image display area. ***/
				imageDisplayView = new ImageView(context);
				imageDisplayView.setBackgroundColor(Color.BLACK);
				imageDisplayView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				
				Bitmap bm = BitmapFactory.decodeByteArray(attachment.getData(), 0, attachment.getData().length);
				int orientation = ExifInterface.ORIENTATION_NORMAL;
				if(orientation != ExifInterface.ORIENTATION_NORMAL){
		            Matrix m = new Matrix();

		            switch(orientation){
		                case ExifInterface.ORIENTATION_ROTATE_180:
		                    m.postRotate(180);
		                break;
		                case ExifInterface.ORIENTATION_ROTATE_90:
		                    m.postRotate(90);
		                break;
		                case ExifInterface.ORIENTATION_ROTATE_270:
		                    m.postRotate(270);
		                break;
		                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
		                    m.postScale(-1, 1);
		                break;
		                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
		                    m.postRotate(180);
		                    m.postScale(-1, 1);
		                break;
		                case ExifInterface.ORIENTATION_TRANSPOSE:
		                    m.postRotate(90);
		                    m.postScale(-1, 1);
		                break;
		                case ExifInterface.ORIENTATION_TRANSVERSE:
		                    m.postRotate(270);
		                    m.postScale(-1, 1);
		                break;
		            }
		            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, false);
		        }
				imageDisplayView.setImageBitmap(bm);
				addView(imageDisplayView);
			} else if (attachment.getType() == WickrAttachmentType.WICKR_ATTACH_VIDEO || attachment.getType() == WickrAttachmentType.WICKR_ATTACH_KEY_VIDEO) {
				/* Initialize the Movie display area. ***/
				tempFilePath = filePath;
				// This must run before the file is opened below, because the player reads the
				// video from this file rather than from the byte array.
				writeTempToFile(); //writes buffered video to file in storage

				videoContainer = new FrameLayout(ctx); //creating FrameLayout to force view size
				videoContainer.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				videoContainer.setBackgroundColor(Color.argb(255, 0, 0, 0));
				videoDisplayView = new SurfaceView(ctx); //creating SurfaceView to display video
				setSecureFlag(videoDisplayView); //prevent video from being captured
				videoDisplayView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				
				videoContainer.addView(videoDisplayView);
				addView(videoContainer);
				
				/** video loading using media player **/
				FileInputStream videoFile = null;
				try {
					// This opens the constructor's filePath, which is the same name just stored in
					// tempFilePath and written by writeTempToFile.
					videoFile = ctx.openFileInput(filePath);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				mediaPlayer = new MediaPlayer();
				try {
					// setDataSource takes the file descriptor, after which the stream is closed.
					mediaPlayer.setDataSource(videoFile.getFD());
					videoFile.close();
				} catch (IllegalArgumentException | IllegalStateException | IOException e1) {
					e1.printStackTrace();
				}
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() { //video play when item finished loading
					@Override
					public void onPrepared(MediaPlayer mp) {
						mediaPlayer.start();
					}
				});
				mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
					@Override
					public void onVideoSizeChanged(MediaPlayer mp, int width,
							int height) {
						// fit the surface to the video when their orientations differ
						boolean landscapeVideo = (width > height);
						boolean landscapeSurface = (videoDisplayView.getWidth() > videoDisplayView.getHeight());

						// The view is resized only when the video and the surface disagree in
						// orientation. For example, a 1280x720 video on a 1080x1920 surface gives
						// a width ratio of 0.84375 and a height ratio of about 2.67. The smaller
						// ratio wins, so the view becomes 1080x607 and is centered.
						if (landscapeVideo != landscapeSurface){
							final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) videoDisplayView.getLayoutParams();
							int previewWidth = videoDisplayView.getWidth();
							int previewHeight = videoDisplayView.getHeight();
							//calculate display video size
							float widthRatio = (float) previewWidth / width;
							float heightRatio = (float) previewHeight / height;
							float ratio = Math.min(heightRatio, widthRatio);
							layoutParams.height = (int) (height * ratio);
							layoutParams.width = (int) (width * ratio);
							layoutParams.gravity = Gravity.CENTER;
							// The new layout params are applied through a Handler on the main
							// looper, so the view is changed on the UI thread whatever thread
							// delivers this callback.
							new Handler(Looper.getMainLooper()).post(new Runnable(){
								@Override
								public void run() {
									videoDisplayView.setLayoutParams(layoutParams);
								}
							});
						}
					}
				});
				
				mHolder = videoDisplayView.getHolder();
				mHolder.setKeepScreenOn(true); //keep screen from turning off while playing movie
				mHolderCallbacks = new SurfaceHolder.Callback() {
					@Override
					public void surfaceDestroyed(SurfaceHolder holder) {
					}
					@Override
					public void surfaceCreated(SurfaceHolder holder) {
						mHolder = holder;
						// The display is attached and prepare is called only once the surface
						// exists, so the prepared listener starts playback on a ready surface.
						mediaPlayer.setDisplay(mHolder); 
						try {
							mediaPlayer.prepare();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					@Override
					public void surfaceChanged(SurfaceHolder holder, int format,
							int width, int height) {
					}
				};
				// The callback is kept in a field so that cleanup can remove the same instance
				// from the holder.
				mHolder.addCallback(mHolderCallbacks);
			}
		}
		// Every mode fills its parent, and the params are given as RelativeLayout params.
		setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Decodes only the bounds of the image specified in the byte[] data.
	 * 
	 * @param data  encoded image byte array to get size of
	 * 
	 * @return BitmapFactory.Options object holding the image's width and height
	 */
	public BitmapFactory.Options getSize(byte[] data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeByteArray fills outWidth, outHeight and the MIME type
		// without allocating pixels, so the returned options carry the image size rather than a
		// bitmap.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);

		return options;
	}	

	public void cleanup() {
		// Only video attachments hold a player, a surface callback and a temp file, so image and
		// screenshot views need no teardown here.
		if (attachment.getType() == WickrAttachmentType.WICKR_ATTACH_VIDEO || attachment.getType() == WickrAttachmentType.WICKR_ATTACH_KEY_VIDEO) {
			try {
				// stop throws IllegalStateException when the player is in a state that does not
				// allow it, such as before prepare has finished. The exception is caught so that
				// release, callback removal and temp file deletion still run.
				mediaPlayer.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			mediaPlayer.release();
			mHolder.removeCallback(mHolderCallbacks);
			deleteTempFile();
		}
	}

	private void deleteTempFile() {
		// deleteFile returns false rather than throwing when the file is already gone.
		ctx.deleteFile(tempFilePath);
	}

	private void writeTempToFile() {
		try {
			// MODE_PRIVATE creates or overwrites the file in the app's private files directory.
			FileOutputStream output = ctx.openFileOutput(tempFilePath, Context.MODE_PRIVATE);	
			output.write(attachment.getData());
			output.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	
	public void setSecureFlag(SurfaceView sView) {
		// There are three cases by platform level. Below Ice Cream Sandwich nothing is changed.
		// From Jelly Bean MR1 on, the public setSecure call is used. In between, the flag is or-ed
		// into the window layout params that SurfaceView keeps in its private mLayout field, read
		// and written through reflection.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){ 
				sView.setSecure(true);
			} else {
				try {
					Field f;
					// getDeclaredField only finds fields declared by the runtime class itself, so
					// a SurfaceView subclass would raise NoSuchFieldException here, which is
					// caught and logged.
					f = sView.getClass().getDeclaredField("mLayout");  
					f.setAccessible(true);
					WindowManager.LayoutParams windowParams = (WindowManager.LayoutParams) f.get(sView);
					windowParams.flags |= 8192;
					f.set(sView, windowParams); //set window flag to prevent capture
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
