package com.lanbetro.wickr;

import android.graphics.Color;

import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Handles Crouton Styles
 */
public class WickrCroutonStyle
{

	/**
	 * Crouton Style for displaying information
	 */
	public static final Style INFO = new Style.Builder().setBackgroundColorValue(Color.BLACK).setHeight(96).build();
}
