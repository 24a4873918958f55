/*
 * Orders devices by most recent login first: a device logged in at 200 sorts before one at 100,
 * because compare returns -1.
 */
package com.lanbetro.gui.listadapters;

import com.lanbetro.wickr.WickrDevice;

import java.util.Comparator;

public class WickrDeviceComparator implements Comparator<WickrDevice> {
	@Override
	public int compare(WickrDevice device1, WickrDevice device2) {
		return ((device1.getLastLoginTime() < device2.getLastLoginTime()) ? 1 : ((device1.getLastLoginTime() == device2.getLastLoginTime()) ? 0 : -1));
	}
}
