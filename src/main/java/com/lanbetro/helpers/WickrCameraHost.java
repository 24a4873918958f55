/*
 * Configures the camera library's host for WickrSecureCam: single still shots with a full-bleed
 * preview and front or back camera chosen by the activity. The picture size is chosen from the
 * supported list by exact dimensions. The captured JPEG bytes are kept in memory instead of
 * written to a directory. They are placed in a static field on WickrAttachmentManager, then
 * MainDoodleActivity is opened with result forwarding and the camera activity finishes.
 */
package com.lanbetro.helpers;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Build;
import android.widget.Toast;

import com.commonsware.cwac.camera.CameraHost;
import com.commonsware.cwac.camera.PictureTransaction;
import com.commonsware.cwac.camera.SimpleCameraHost;
import com.lanbetro.doodle3.MainDoodleActivity;
import com.lanbetro.gui.WickrSecureCam;
import com.lanbetro.wickr.WickrAttachmentManager;
import com.lanbetro.wickr.WickrUtil;

import java.io.File;
import java.util.List;

public class WickrCameraHost extends SimpleCameraHost {

  WickrSecureCam wickrSecureCam;

  public WickrCameraHost(WickrSecureCam wickrSecureCam) {
    super(wickrSecureCam);
    this.wickrSecureCam = wickrSecureCam;
  }

  @Override
  public boolean useFrontFacingCamera() {
    // Asks the owning activity each time, so its current front-camera flag decides which camera
    // opens.
    return wickrSecureCam.getUsingFFC();
  }

  @Override
  public String getPhotoFilename() {
    // A fixed name, so every capture reports the same filename.
    return "secex_temp.jpeg";
  }


  @Override
  public boolean scanSavedImage() {
    return false;
  }


  @Override
  public boolean useSingleShotMode() {
    return true;
  }

  @Override
  public File getPhotoDirectory()
  {
    // No directory is given, and saveImage below keeps the bytes in memory, so this class writes
    // no file.
    return( null );
  }

  @Override
  public Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters)
  {
    // amazingCameraFix ends as the index of the last supported size that matches the wanted
    // dimensions. If nothing matches, it stays 0 and the first supported size is used.
    int amazingCameraFix = 0,x=0;
    Camera.Size r = null;
    if(Build.DEVICE.startsWith("d2"))
    {
      List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
      for (Camera.Size s : sizes)
      {
        // Only sizes whose sides are both 3264 or 1836 match. For example, with sizes [4128x3096,
        // 3264x1836, 1836x1836], index 2 is picked.
        if((s.height == 3264 || s.height == 1836) && (s.width == 3264 || s.width == 1836))
          amazingCameraFix = x;
        ++x;
      }
      Toast.makeText(wickrSecureCam, "Processing...", Toast.LENGTH_LONG).show();
      r = sizes.get(amazingCameraFix);
    }
    else
    {
      List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
      for (Camera.Size s : sizes)
      {
        // The same rule with 1280 and 720, so 1280x720, 720x1280, 1280x1280 or 720x720 qualify.
        if((s.height == 1280 || s.height == 720) && (s.width == 1280 || s.width == 720))
          amazingCameraFix = x;
        ++x;
      }
      r = sizes.get(amazingCameraFix);
    }
    return r;
  }

  @Override
  public boolean useFullBleedPreview() {
    return (true);
  }

  @Override
  public CameraHost.RecordingHint getRecordingHint() {
    return (CameraHost.RecordingHint.STILL_ONLY);
  }

  @Override
  public void saveImage(PictureTransaction xact, byte[] image) {
    // Hands the image to the next screen through a static field instead of an intent extra.
    // FORWARD_RESULT passes the caller's pending result on to MainDoodleActivity, and finish()
    // removes the camera screen once it has started.
    WickrAttachmentManager.oneImage = image;
    Intent intent = new Intent(wickrSecureCam, MainDoodleActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
    WickrUtil.startActivityWhileForwardingResult(wickrSecureCam,intent);
    wickrSecureCam.finish();
  }

}
