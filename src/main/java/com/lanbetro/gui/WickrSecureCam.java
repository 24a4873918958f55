/*
 * Hosts a camera fragment in a container with the action bar hidden and lets the user flip between
 * the back and front cameras. The camera in use lives in the static UsingFrontCamera, so the
 * choice outlasts this activity instance. onResume builds two new fragments and shows the one that
 * flag names, and the switch button flips the flag and swaps the fragment. Whether the device has
 * a flash is stored in the static canEditFlash when the activity is created.
 */
package com.lanbetro.gui;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;

import com.axeso5.messenger.R;
import com.commonsware.cwac.camera.CameraHost;
import com.commonsware.cwac.camera.CameraHostProvider;
import com.lanbetro.gui.fragments.WickrSecureCamFragment;
import com.lanbetro.helpers.WickrCameraHost;

public class WickrSecureCam extends WickrSherlockFragmentActivity
		implements CameraHostProvider {
	private static final int CONTENT_REQUEST = 1337;
	private static final String STATE_SINGLE_SHOT = "single_shot";
	private static final String STATE_LOCK_TO_LANDSCAPE = "lock_to_landscape";
	private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";
	private WickrSecureCamFragment std = null;
	private WickrSecureCamFragment ffc = null;
	public static Boolean UsingFrontCamera = false;
	public static boolean canEditFlash = false;

	/**
	 * Counted once, when the activity object is built.
	 */
	private boolean hasTwoCameras = (Camera.getNumberOfCameras() > 1);
	private boolean singleShot = false;
	private boolean isLockedToLandscape = false;
	private WickrSecureCamFragment current = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When hasError is true after the base setup, neither the layout nor the flash check runs.
		if (hasError)
			return;
		getSupportActionBar().hide();
		setContentView(R.layout.camera_activity_core);
		
		findViewById(R.id.cameraButton);
		
		boolean hasFlash = getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
		// canEditFlash mirrors the device's flash feature and is shared with other code through
		// the static field.
		if (!hasFlash) {
			canEditFlash = false;
		} else {
			canEditFlash = true;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fresh fragments are made on every resume, so camera fragment state does not carry over a
		// pause.
		std = WickrSecureCamFragment.newInstance();
		ffc = WickrSecureCamFragment.newInstance();
		if (UsingFrontCamera) {
			current = ffc;
		} else {
			current = std;
		}
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, current).commit();

	}

	public void onClickSwitchButton(View v) {
		if (UsingFrontCamera) {
			UsingFrontCamera = false;
			current = std;
		} else {
			UsingFrontCamera = true;
			current = ffc;
		}
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, current).commit();
	}

	@Override
	public CameraHost getCameraHost() {
		// A new host object is returned on each call.
		return new WickrCameraHost(this);
	}

	public boolean getUsingFFC() {
		return UsingFrontCamera;
	}

}
