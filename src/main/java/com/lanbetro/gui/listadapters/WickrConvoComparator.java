/*
 * Sorts conversations newest first by last timestamp: comparing 200 with 100 returns -1, which
 * places the 200 conversation earlier, and equal timestamps return 0.
 */
package com.lanbetro.gui.listadapters;

import com.lanbetro.wickr.WickrConvo;

import java.util.Comparator;

public class WickrConvoComparator implements Comparator<WickrConvo> {

    @Override
    public int compare(WickrConvo convo1, WickrConvo convo2){
        return (convo1.getLastTimestamp() <convo2.getLastTimestamp() ? 1 : (convo1.getLastTimestamp() ==convo2.getLastTimestamp() ? 0 : -1));
    }
}
