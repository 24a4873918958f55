/*
 * Stand-in for org.jraf.android.backport.switchwidget.Switch (android-switch-backport), the
 * on/off toggle brought back to old Android versions. The platform's own android.widget.Switch
 * (a CompoundButton) does the same job, so this is that widget under the backport's name, made
 * from layouts.
 */
package org.jraf.android.backport.switchwidget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Unlike the backport, only the inflation constructor exists.
 */
public class Switch extends android.widget.Switch {

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
