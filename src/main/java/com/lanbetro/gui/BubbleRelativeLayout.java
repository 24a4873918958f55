/*
 * Draws a rounded, partly see-through bubble behind a RelativeLayout's children, with a small
 * arrow on its left edge pointing away from the body. onSizeChanged stores the drawing extent in
 * the width and height fields. onDraw reads those fields on every draw to rebuild the outline
 * path, so the bubble follows the view's size. The constructor turns drawing on because a layout
 * otherwise skips onDraw.
 */
package com.lanbetro.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.lanbetro.wickr.WickrUtil;

public class BubbleRelativeLayout extends RelativeLayout{
	int widthOfArrow = WickrUtil.dpToPixels(4, getContext());
	int height = 0	, 
			width = WickrUtil.dpToPixels(4, getContext());
	int strokeWidth = WickrUtil.dpToPixels(1, getContext());
	/**
	 * Horizontal inset of the bubble body, which leaves room to its left for the 4dp arrow.
	 */
	int zeroValueForX = WickrUtil.dpToPixels(5, getContext());
	int zeroValueForY = WickrUtil.dpToPixels(1, getContext());
	
	Context ctx;
	
	public BubbleRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		ctx = context;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paintFill = new Paint();
		int color = 0xB3FFFFFF;
		paintFill.setColor(color);
		paintFill.setAntiAlias(true);
		paintFill.setStyle(Paint.Style.FILL);
		
		Paint paintStroke = new Paint();
		int colorStroke = 0xB3C5C5C5;
		paintStroke.setColor(colorStroke);
		paintStroke.setAntiAlias(true);
		paintStroke.setStrokeWidth(strokeWidth);
		paintStroke.setStyle(Paint.Style.STROKE);
		
		//Border radius.
		int borderRadius = WickrUtil.dpToPixels(4, getContext());
		
		int startOfArrow = WickrUtil.dpToPixels(8, getContext());
		int midOfArrow = WickrUtil.dpToPixels(10, getContext());
		int endOfArrow = WickrUtil.dpToPixels(12, getContext());
		// The path runs clockwise from the top-left along the top edge, round each corner and up
		// the left edge. Each corner is a quadTo with its control point at the true corner. On the
		// left edge the path goes out to the arrow tip at 10dp and back in, between 12dp and 8dp.
		Path testpath = new Path();
		testpath.moveTo(zeroValueForX + borderRadius, zeroValueForY);
		testpath.lineTo(width - borderRadius, zeroValueForY);
		testpath.quadTo(width, zeroValueForY, width, borderRadius);
		testpath.lineTo(width, height - borderRadius);
		testpath.quadTo(width, height, width - borderRadius, height);
		testpath.lineTo(zeroValueForX + borderRadius, height);
		testpath.quadTo(zeroValueForX, height, zeroValueForX, height - borderRadius);
		testpath.lineTo(zeroValueForX, endOfArrow);
		testpath.lineTo(zeroValueForX - widthOfArrow, midOfArrow );
		testpath.lineTo(zeroValueForX, startOfArrow);
		testpath.lineTo(zeroValueForX, zeroValueForY + borderRadius);
		testpath.quadTo(zeroValueForX, zeroValueForY, zeroValueForX + borderRadius, zeroValueForY);
		testpath.close();
		// Fill goes first and the stroke second, so the border is painted over the fill's edge.
		canvas.drawPath(testpath, paintFill);
		canvas.drawPath(testpath, paintStroke);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		height = 0;
		width = 0;
		width += widthOfArrow;
		// The arrow width is added and then subtracted, leaving width = w - strokeWidth. For w =
		// 200px and a 2px stroke, the right edge sits at 198px.
		width = width + w - widthOfArrow -strokeWidth;
		height = height + h - strokeWidth;
		
		super.onSizeChanged(w, h, oldw, oldh);
	}

}
