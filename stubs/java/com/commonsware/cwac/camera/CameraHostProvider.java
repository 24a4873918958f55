/*
 * Stand-in for com.commonsware.cwac.camera.CameraHostProvider (CommonsWare cwac-camera 0.6): an
 * activity that hands a CameraHost to the CameraViews inflated in it.
 */
package com.commonsware.cwac.camera;

public interface CameraHostProvider {

	CameraHost getCameraHost();
}
