/*
 * Orders messages oldest first by timestamp: a message at 100 sorts before one at 200, because
 * compare returns -1.
 */
package com.lanbetro.gui.listadapters;

import com.lanbetro.wickr.WickrMessage;

import java.util.Comparator;

public class WickrMessageComparator implements Comparator<WickrMessage> {
	@Override
	public int compare(WickrMessage msg1, WickrMessage msg2) {
		return ((msg1.getMsgTimestamp() < msg2.getMsgTimestamp()) ? -1 : ((msg1.getMsgTimestamp() == msg2.getMsgTimestamp()) ? 0 : 1));
	}
}
