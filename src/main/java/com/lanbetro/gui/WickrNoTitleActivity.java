package com.lanbetro.gui;

import android.os.Bundle;
import android.view.Window;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Base class cannot be instantiated as there is no corresponding layout.
 * This "Activity" class is just to make sure these activities have no title.
 */
public class WickrNoTitleActivity extends SherlockActivity{

    /**
     * Subclasses must call super.onCreate before setContentView, because a window feature can't be
     * requested after content is set.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE); 
    }
}
