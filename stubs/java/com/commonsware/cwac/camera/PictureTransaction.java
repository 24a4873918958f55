/*
 * Stand-in for com.commonsware.cwac.camera.PictureTransaction (CommonsWare cwac-camera 0.6): one
 * picture being taken. The CameraView makes one per picture and hands it to the host with the
 * picture size question and with the finished picture.
 */
package com.commonsware.cwac.camera;

public class PictureTransaction {

	/**
	 * Package-private and takes no host here; the library's constructor is public and takes the
	 * CameraHost.
	 */
	PictureTransaction() {
	}
}
