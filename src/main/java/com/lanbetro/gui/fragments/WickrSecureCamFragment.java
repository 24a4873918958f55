/*
 * Camera screen built on the CWAC CameraFragment: it inflates the camera layout, attaches its
 * CameraView, and wires a shutter button, tap-to-focus on the surrounding layout and a flash
 * toggle. The flash button is shown only when the static WickrSecureCam.UsingFrontCamera flag is
 * false and the device reports a camera flash.
 */
package com.lanbetro.gui.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.axeso5.messenger.R;
import com.commonsware.cwac.camera.CameraView;
import com.commonsware.cwac.camera.acl.CameraFragment;
import com.lanbetro.gui.WickrSecureCam;

public class WickrSecureCamFragment extends CameraFragment 
{

	
	     public static WickrSecureCamFragment newInstance() 
	     {
	    	 WickrSecureCamFragment fragment = new WickrSecureCamFragment();
	             
	             return(fragment);
	     }
	
	     @Override
	     public View onCreateView(LayoutInflater inflater,
	                                   ViewGroup container, Bundle savedInstanceState) 
	     {
	             View content=inflater.inflate(R.layout.camera_activity_camera,
	                             container, false);
	             CameraView cameraView = (CameraView)content.findViewById(R.id.camera);
	             setCameraView(cameraView);
	             
	             final ImageButton takePhotoButton = (ImageButton)content.findViewById(R.id.takePhotoButton);
	             final ImageButton flashButton = (ImageButton)content.findViewById(R.id.flashButton);
	             RelativeLayout autoFocusRelativeLayout = (RelativeLayout)content.findViewById(R.id.RelativeLayout1);
	             
	             takePhotoButton.setOnClickListener(new View.OnClickListener() {
	            	 
					@Override
					public void onClick(View v) 
					{
						try 
						{
							// Disabling first blocks repeated taps while a capture is in progress;
							// the button is re-enabled here only when takePicture throws
							// IllegalStateException.
							takePhotoButton.setEnabled(false);
		             		takePicture();
						}
						catch (IllegalStateException e){
							takePhotoButton.setEnabled(true);
						}
					}
				});
	             
	             autoFocusRelativeLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) 
					{
		                	 // Cancelling before autoFocus restarts the focus cycle on each tap.
		                	 cancelAutoFocus();
		                	 autoFocus();
					}
				});
	             
	             flashButton.setVisibility(isFlashSupported() ? View.VISIBLE : View.GONE);
	             
	             flashButton.setOnClickListener(new View.OnClickListener()
	             {
					
					@Override
					public void onClick(View v) 
					{
						// Toggles between the "off" and "on" modes; any mode other than "off",
						// such as "auto", is switched to "off".
						if (getFlashMode().equals("off"))
						{
							setFlashMode("on");
							flashButton.setImageResource(R.drawable.flash_on);
						}
						else
						{
							setFlashMode("off");
							flashButton.setImageResource(R.drawable.flash_off);
						}
						
						// Visibility is checked again after each toggle, using the same
						// front-camera and flash test.
						flashButton.setVisibility(isFlashSupported() ? View.VISIBLE : View.GONE);
					}
				});

	             return(content);
	     }
	     
	    private boolean isFlashSupported()
	    {
		 // The front camera is assumed to have no flash, so the system feature is checked only
		 // when it is not in use.
		 return(!WickrSecureCam.UsingFrontCamera && getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)); 
	    }
}
