/*
 * Draws the inherited CircleTextView content first, then strokes a white circular outline on top
 * of it, using the inherited paint, width and height fields.
 */
package com.lanbetro.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * A CircleTextView that paints a white circular outline around itself.
 */
public class WickrCircleLogoButton extends CircleTextView {
	private final float STROKE_WIDTH = 2;
	
	public WickrCircleLogoButton(Context ctx, AttributeSet attr) {
		super(ctx, attr);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(STROKE_WIDTH);
		// The circle is centered in the view with its radius inset by the stroke width; for
		// example, a width of 100 gives a center x of 50 and a radius of 48.
		canvas.drawCircle(width/2.0f, height/2.0f, (width/2.0f) - STROKE_WIDTH, paint);
	}
}
