package com.lanbetro.wickr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.axeso5.messenger.R;
import com.lanbetro.doodle3.MainDoodleActivity;
import com.lanbetro.gui.WickrAttachmentImageView;
import com.lanbetro.gui.details.ConvoDetailActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Builds attachments from camera, gallery and video input on background tasks and shows a
 * thumbnail for each. Decoded data passes between steps through the static oneImage and the
 * sendingBitmap field.
 */
public class WickrAttachmentManager {

	/**
	 * Used as the ID of the next attachment and thumbnail. It is only ever incremented here, so
	 * IDs are not reused after a delete.
	 */
	private int currentAttachmentIndex = 0;	
	/**
	 * Running total of attachment sizes. Removal subtracts the same length that was added.
	 */
	private int attachmentsInBytes = 0; 
	private boolean attachmentInProgress = false;


	Context mContext;
	ConvoDetailActivity mConvoDetailActivity;

	public static byte[] oneImage;

	ArrayList<WickrAttachment> mWickrAttachments;		
	private Bitmap sendingBitmap = null;


	private final int CAMERA_TAKE_IMAGE = 1888;

	public static final String EXTRA_IMAGE_TO_REMOVE = "image_to_remove";

	OnFinishedAsyncTask mListener;

	public WickrAttachmentManager(ConvoDetailActivity convoDetailActivity)
	{		
		mWickrAttachments = new ArrayList<WickrAttachment>();
		mConvoDetailActivity = convoDetailActivity;
		mContext = mConvoDetailActivity;
	}

	/**
	 * Handle the conversion on a different thread and callback when it is done
	 */
	public void addImageFromWickrCamera() {
		attachmentInProgress = true;
		// The task reads the static oneImage directly, so it must be set before this call.
		new CameraImageHandler().execute(oneImage);
	}

	public void addImageFromGallery(Intent data) {
		attachmentInProgress = true;
		new GalleryImageHandler().execute(data);
	}

	public void imageToByteArray(Uri image)
	{
		new BitmapToByteArray().execute(image);
	}

	public void addVideo(Intent data) {
		attachmentInProgress = true;
		new CameraVideoHandler().execute(data);
	}


	public ArrayList<WickrAttachment> getAttachments()
	{
		// Returns null until an attachment has been added. After deletes it can return an empty
		// list, because the index is never decremented.
		return currentAttachmentIndex > 0 ? mWickrAttachments : null;
	}

	/**
	 * Retrieve the WickrAttachment with the specified ID 
	 * @param id The ID of the WickrAttachment to return
	 * @return The WickrAttachment with the specified ID, or null if there is none
	 */
	public WickrAttachment getAttachment(int id)
	{
		for(WickrAttachment a : mWickrAttachments)
		{
			if(a.getID() == id)
				return a;
		}

		return null;
	}


	/**
	 *  Computes the sample size needed to decode a bitmap close to the requested size
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}


	/**
	 * Adds a thumbnail for the attachment to the conversation detail page
	 */
	public void placeImage(int currentAttachmentIndex, boolean isVideo) {
		WickrAttachmentImageView imageView = new WickrAttachmentImageView(mContext, currentAttachmentIndex);
		imageView.setImageBitmap(sendingBitmap);
		if(isVideo)
		{
			imageView.setColorFilter(mContext.getResources().getColor(R.color.primary));
		}
		imageView.setClickable(true);	
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);		

		// Rather than guess a good size in px, we convert a dp into pixels and set layout params to that
		final float scale = mContext.getResources().getDisplayMetrics().density;
		// Converts 8dp to pixels, rounding to the nearest pixel. At density 2.0 this gives
		// (int)(16.5)=16.
		int margin = (int) (8*scale + 0.5f);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(margin, margin, margin, margin);
		imageView.setLayoutParams(lp);

		// Set what the View should do when it is clicked
		imageView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(isVideo)
				{
					videoPopup(imageView);
				}
				else
					imagePopup(imageView);
			}
		});	

		// Add attachment view
		mConvoDetailActivity.addAttachmentView(imageView);

		// Drop the reference to the bitmap
		sendingBitmap = null;


	}

	/**
	 * Dialog box presented when user pressed a video attachment.
	 * @param imageView 
	 */
	public  void videoPopup(final WickrAttachmentImageView imageView)
	{
		AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(mContext);
		alertDialogBuilder2.setTitle("Attachment Options");
		// set dialog message
		alertDialogBuilder2
		.setPositiveButton("Delete",new DialogInterface.OnClickListener() {
			// Drops the attachment from the list before removing its view. The next index is
			// passed along, not the deleted ID.
			public void onClick(DialogInterface dialog,int id) {
				int i = imageView.getImageId();
				removeAttachmentFromArrayList(i);
				mConvoDetailActivity.removeAttachmentView(imageView, currentAttachmentIndex, false, WickrAttachmentManager.this);
				dialog.cancel();
			}
		})
		.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {

				dialog.cancel();
			}
		});
		// create alert dialog
		AlertDialog alertDialog2 = alertDialogBuilder2.create();
		// show it
		alertDialog2.show();
	}


	/**
	 * Dialog box presented when user pressed an image attachment.
	 * @param imageView 
	 */
	public  void imagePopup(final WickrAttachmentImageView imageView)
	{
		AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(mContext);
		alertDialogBuilder2.setTitle(WickrSession.getActiveSession().getContext().getResources().getString(R.string.Attachment_Options));
		// set dialog message
		alertDialogBuilder2
		.setPositiveButton(WickrSession.getActiveSession().getContext().getResources().getString(R.string.Delete),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				int i = imageView.getImageId();
				removeAttachmentFromArrayList(i);
				mConvoDetailActivity.removeAttachmentView(imageView, currentAttachmentIndex, false, WickrAttachmentManager.this);
				dialog.cancel();
			}
		})
		.setNeutralButton(WickrSession.getActiveSession().getContext().getResources().getString(R.string.Edit),new DialogInterface.OnClickListener() {
			// Stores the image data and the view so they can be used when the edit activity
			// returns. The ID travels in the intent extra.
			public void onClick(DialogInterface dialog,int id) {
				int i = imageView.getImageId();
				WickrAttachment image = getAttachment(i);
				oneImage = image.getData();
				imageViewToRemove = imageView;				
				Intent eTIntent = new Intent(mContext, MainDoodleActivity.class);
				eTIntent.putExtra(EXTRA_IMAGE_TO_REMOVE, i);
				WickrUtil.startActivityForResult(mContext, eTIntent, CAMERA_TAKE_IMAGE);
			}
		})
		.setNegativeButton(WickrSession.getActiveSession().getContext().getResources().getString(R.string.Cancel),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				// if this button is clicked, just close
				// the dialog box and do nothing
				dialog.cancel();
			}
		});

		// create alert dialog
		AlertDialog alertDialog2 = alertDialogBuilder2.create();

		// show it
		alertDialog2.show();
	}

	public WickrAttachmentImageView imageViewToRemove = null;

	/**
	 * Remove passed ID from mWickrAttacments ArrayList
	 * @param id
	 */
	public void removeAttachmentFromArrayList(int id)
	{
		// Removing inside a for-each is only safe because of the break that follows. Continuing
		// the loop after a remove would throw ConcurrentModificationException. An unknown ID
		// changes nothing.
		for (WickrAttachment attachment : mWickrAttachments)
		{
			if (attachment.getID() == id)
			{
				mWickrAttachments.remove(attachment);
				attachmentsInBytes -= attachment.getData().length;
				break;
			}
		}
	}

	/** 
	 * Looks up the orientation of a photo so it can be checked for possible rotation
	 * @param photoUri
	 * @param mContext
	 * @return The orientation, or -1 if it is unknown
	 */
	public static int getOrientation(Uri photoUri, Context mContext) { 
		String[] projection = {MediaStore.Images.ImageColumns.ORIENTATION}; 
		Cursor cursor = mContext.getContentResolver().query(photoUri, projection, null, null,  null); 
		if (cursor == null) { 
			return -1; 
		} 
		else { 
			try { 
				int columnIndex = -1;
				if (cursor.moveToFirst()) { 
					columnIndex =  cursor.getInt(0); 
				} 
				return columnIndex;
			} finally { 
				cursor.close(); 
			}
		} 
	} 

	/**
	 * Rotate a bitmap by 90 degrees. Return the rotated version
	 * @param bitmapToRotate Image to rotate
	 * @return The rotated bitmap
	 */
	public static Bitmap rotateBitmap(Bitmap bitmapToRotate)
	{
		Matrix matrix = new Matrix();
		matrix.postRotate(90);
		bitmapToRotate = Bitmap.createBitmap(bitmapToRotate , 0, 0, bitmapToRotate.getWidth(), bitmapToRotate.getHeight(), matrix, true);
		return bitmapToRotate;
	}

	/**
	 * Image handler for camera images. This differs mainly from GalleryImageHandler
	 * by the fact that it is only handling a byte[], which requires slightly less preprocessing
	 */
	private class CameraImageHandler extends ImageHandler 
	{
		private CameraImageHandler() 
		{
			super();
		}
		@Override
		protected byte[] doInBackground(Object... params) 
		{
			// Two-pass decode. The first pass only fills outWidth and outHeight.
			// adjustBitmapOptionsToConstraints then sets inSampleSize and clears
			// inJustDecodeBounds, so the second pass decodes pixels.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither=false;                     //Disable Dithering mode
			options.inPurgeable=true;                   //Tell to gc that whether it needs free memory, the Bitmap can be cleared
			options.inInputShareable=true;              //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
			options.inTempStorage=new byte[32 * 1024];	
			options.inJustDecodeBounds = true;
			if (oneImage == null){
			}
			sendingBitmap = BitmapFactory.decodeByteArray(oneImage, 0, oneImage.length, options);
			adjustBitmapOptionsToConstraints(options);
			sendingBitmap = BitmapFactory.decodeByteArray(oneImage, 0, oneImage.length, options);
			// The superclass compresses sendingBitmap to JPEG.
			return super.doInBackground(params);

		}

	}
	/**
	 * Produces a downsampled JPEG of a content URI and reports the result through mListener.
	 * Unlike the other handlers, it does not add to the attachment list or change the counters.
	 */
	private class BitmapToByteArray extends AsyncTask <Object, Void, byte[]>
	{

		private InputStream stream = null; 
		
		@Override
		protected byte[] doInBackground(Object... params) 
		{
			Uri chosenImage = (Uri) params[0];
			byte[] image = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode only reads the dimensions, so it returns no pixels.
			options.inJustDecodeBounds = true;
			
			try
			{
				// Try to get the appropriate options from the file the user picked
				stream = mContext.getContentResolver().openInputStream(chosenImage);
				sendingBitmap = BitmapFactory.decodeStream(stream, null, options);
				stream.close();
				
			}
			catch (Exception e)
			{
				// If we hit an exception, this file probably was not a valid image, log it
				e.printStackTrace();
			}
			
			// Now get the actual bitmap, at the right size
			if (options.outHeight > options.outWidth) 
			{
				// Portrait
				options.inSampleSize = calculateInSampleSize(options, 640, 960);
			} 
			else 
			{
				// Landscape
				options.inSampleSize = calculateInSampleSize(options, 960, 640);
			}
			options.inJustDecodeBounds = false;
			
			// Attempt to translate the Uri into a actual bitmap
			try
			{
				stream = mContext.getContentResolver().openInputStream(chosenImage);
				sendingBitmap = BitmapFactory.decodeStream(stream, null, options);
				stream.close();
				stream = null;
				int orientation = getOrientation(chosenImage, mContext);
				for(int angle = 0; angle < orientation; angle += 90)
				{
					sendingBitmap = rotateBitmap(sendingBitmap);
				}
			}
			catch (Exception e)
			{
				// If we hit an exception, this file probably was not a valid image, log it
				e.printStackTrace();
			}
			
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();			
			
			if(sendingBitmap!=null)
			{
				// JPEG at quality 80.
				sendingBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
				image = bos.toByteArray();
				try 
				{
					oneImage = null;
					bos.close();
				} 
				catch(Exception e)
				{
					e.printStackTrace();
				}				
			}



			return image;
		}
		
		protected void onPostExecute(byte [] image)
		{
			// On failure oneImage keeps its previous value and attachmentInProgress is left
			// unchanged.
			if(image == null)
			{
				if(mListener!=null)
					mListener.onFinish(false);
			}
			else
			{
				oneImage = image;
				attachmentInProgress = false;
				if(mListener!=null)
					mListener.onFinish(true);	
			}			
			
		}

	}


	/**
	 * Turns an image picked from the gallery into a byte[] of suitable size on a background thread.
	 */
	
	private class GalleryImageHandler extends ImageHandler
	{

		private InputStream stream = null; 
		
		private GalleryImageHandler() {
			super();
		}

		@Override
		protected byte[] doInBackground(Object... params) {
			Intent data = (Intent) params[0];

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			try
			{
				// Try to get the appropriate options from the file the user picked
				stream = mContext.getContentResolver().openInputStream(data.getData());
				sendingBitmap = BitmapFactory.decodeStream(stream, null, options);
				stream.close();
				
			}
			catch (Exception e)
			{
				// If we hit an exception, this file probably was not a valid image, log it
				e.printStackTrace();
			}
			// Now get the actual bitmap, at the right size
			adjustBitmapOptionsToConstraints(options);
			// Attempt to translate the Uri into a actual bitmap
			try
			{
				stream = mContext.getContentResolver().openInputStream(data.getData());
				sendingBitmap = BitmapFactory.decodeStream(stream, null, options);
				stream.close();
				stream = null;
				int orientation = getOrientation(data.getData(), mContext);
				for(int angle = 0; angle < orientation; angle += 90)
				{
					sendingBitmap = rotateBitmap(sendingBitmap);
				}
			}
			catch (Exception e)
			{
				// If we hit an exception, this file probably was not a valid image, log it
				e.printStackTrace();
			}
			return super.doInBackground(params);
		}


		@Override
		protected void onPostExecute(byte[] image)
		{
			if(image == null) 
			{
				Toast.makeText(mContext, R.string.The_attachment_you_picked_is_not_a_valid_format, Toast.LENGTH_LONG).show();
			}
			else {	
				oneImage = image;
				attachmentsInBytes = attachmentsInBytes + image.length;
				currentAttachmentIndex++;
				attachmentInProgress = false;
				Intent doodleIntent = new Intent(mContext, MainDoodleActivity.class);

			}			


		}
	}

	private class CameraVideoHandler extends AsyncTask <Object, Void, byte[]>
	{
		Boolean success = false;		

		@Override
		protected byte[] doInBackground(Object...params)
		{
			File isDir = new File(mContext.getFilesDir() + "/" + "temp_vids");
			File file = new File(isDir,"video.mp4");

			byte[]video = null;	
			try {

				FileInputStream fis= new FileInputStream(file.getAbsoluteFile());
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				byte[] buf = new byte[1024];
				int n;
				while ((n = fis.read(buf)) > 0) 
				{
					bos.write(buf, 0 ,n);
				}

				video = bos.toByteArray();
				bos.close();
				fis.close();
				// Set only after a full read, so a partial read is treated as failure.
				success = true;
			} catch (FileNotFoundException e) {

				e.printStackTrace();
			}
			catch (IOException e) {

				e.printStackTrace();
			}		

			return video;
		}

		protected void onPostExecute(byte[] video)
		{	
			if(this.success && video != null)
			{
				// The attachment and its thumbnail share the index before it is incremented.
				WickrAttachment mWickrAttachment = new WickrAttachment(video, currentAttachmentIndex);
				if(mWickrAttachment.getType() == WickrAttachmentType.WICKR_ATTACH_INVALID) 
				{
					// TODO pop a toast saying that the attachment they selected was invalid
				}
				else
				{
					mWickrAttachments.add(mWickrAttachment);
					attachmentsInBytes = attachmentsInBytes + video.length;
					// A fixed icon serves as the thumbnail, and placeImage tints it because
					// isVideo is true.
					sendingBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_action_video_message);	
					placeImage(currentAttachmentIndex, true);
					currentAttachmentIndex++;
					attachmentInProgress = false;
				}
			}
			else
				WickrUtil.showDialog(mContext, mContext.getResources().getString(R.string.There_was_an_error_attaching_the_video_you_selected));

			// Cleared on every path, including errors and invalid types.
			attachmentInProgress = false;
			super.onPostExecute(video);
		}
	}

	/**
	 * A generic Image handling class that is used to turn both picked and captured images into
	 * a more suitable size for our device.
	 *
	 */
	public class ImageHandler extends AsyncTask <Object, Void, byte[]>
	{				
		protected Boolean success = false;

		@Override
		protected byte[] doInBackground(Object... params) 
		{
			byte[] image = null;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// With no decoded bitmap the result is null and success stays false. onPostExecute
			// then adds nothing.
			if(sendingBitmap!=null)
			{
				sendingBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
				image = bos.toByteArray();
				try 
				{
					oneImage = null;
					bos.close();
				} 
				catch(Exception e)
				{
					e.printStackTrace();
				}				
				success = true;
			}
			return image;
		}
		protected void onPostExecute(byte[] image)
		{	
			if(this.success)
			{
				WickrAttachment mCurrentAttachment = new WickrAttachment(image, currentAttachmentIndex);
				if(mCurrentAttachment.getType() == WickrAttachmentType.WICKR_ATTACH_INVALID) 
				{
					// Invalid attachments are not added
				}
				else  {		
					// placeImage must run before sendingBitmap is reused, since it reads and then
					// clears it.
					placeImage(currentAttachmentIndex, false);
					mWickrAttachments.add(mCurrentAttachment);
					attachmentsInBytes = attachmentsInBytes + image.length;
					currentAttachmentIndex++;
					attachmentInProgress = false;
				}	
			}			

			super.onPostExecute(image);
		}	

		/**
		 * Targets 640x960 for portrait and 960x640 for landscape. Square images take the landscape
		 * branch.
		 */
		protected void adjustBitmapOptionsToConstraints(BitmapFactory.Options options)
		{
			// Bitmap Sampling
			if (options.outHeight > options.outWidth) 
			{
				// Portrait
				options.inSampleSize = calculateInSampleSize(options, 640, 960);
			} 
			else 
			{
				// Landscape
				options.inSampleSize = calculateInSampleSize(options, 960, 640);
			}
			// Finalize the options from the bitmap sampling
			options.inJustDecodeBounds = false;
		}
	}



	public void setFinishAsyncTaskListener(OnFinishedAsyncTask customEventListener) 
	{
		this.mListener = customEventListener;

	}

	public interface OnFinishedAsyncTask 
	{
		public void onFinish(boolean success);
	}

	public boolean isAttachmentInProgress() {
		return attachmentInProgress;
	}

	public void setAttachmentInProgress(boolean attachmentInProgress) {
		this.attachmentInProgress = attachmentInProgress;
	}

	public int getAttachmentsInBytes() {
		return attachmentsInBytes;
	}

	public void setAttachmentsInBytes(int attachmentsInBytes) {
		this.attachmentsInBytes = attachmentsInBytes;
	}


}
