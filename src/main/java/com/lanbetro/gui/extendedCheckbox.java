/*
 * A CheckBox whose constructors just pass through; setPressed refuses a pressed state while its
 * parent view is pressed, so pressing the containing row does not also press the box, but
 * releasing always goes through.
 */
package com.lanbetro.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

public class extendedCheckbox extends CheckBox {
	public extendedCheckbox(Context context) {
		super(context);
	}

	public extendedCheckbox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public extendedCheckbox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setPressed(boolean pressed) {
		// If the parent is pressed, do not set to pressed.
		if (pressed && (getParent() instanceof View)
				&& ((View) getParent()).isPressed()) {
			return;
		}
		super.setPressed(pressed);
	}
}
