/*
 * Orders users for WickrUserAdapter. Each Boolean key compares o2 against o1, so true sorts before
 * false because Boolean false is less than true. Names use case-sensitive compareTo, so 'Zed'
 * comes before 'adam'.
 */
package com.lanbetro.gui.listadapters;

import com.lanbetro.wickr.WickrUser;

import java.util.Comparator;

/**
 * Orders users: new first, then starred, then by primary name
 *
 */
public class WickrUserComparator implements Comparator<WickrUser> {
    @Override
    public int compare(WickrUser o1, WickrUser o2) {
        
    	Boolean xxx1 = o1.getIsNew();
    	Boolean xxx2 = o2.getIsNew();
    	int sComp1 = xxx2.compareTo(xxx1);
    	if (sComp1 == 0)
    	{
	    	Boolean x1 = o1.getIsStarred();
	        Boolean x2 = o2.getIsStarred();
	        int sComp = x2.compareTo(x1);
	        if (sComp != 0) 
	        {
	        	sComp1=sComp;
	        } 
	        else 
	        {
	        	String xx1 = o1.getPrimaryName();
	            String xx2 = o2.getPrimaryName();
	            sComp1 = xx1.compareTo(xx2);
	        }
    	}
    	return sComp1;
    }
}
