/*
 * Draws a rounded, low-alpha grey bubble with an arrow on its right edge behind a RelativeLayout's
 * children. onSizeChanged narrows the stored width by the arrow and the stroke, so the arrow tip
 * still lands inside the view. onDraw rebuilds the outline path from the width and height fields
 * on every draw, so the shape follows the view's size.
 */
package com.lanbetro.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.lanbetro.wickr.WickrUtil;

public class BubbleRelativeLayoutOutbox extends RelativeLayout {

    int width = 0, height = 0;
    int widthOfArrow = WickrUtil.dpToPixels(4, getContext());
    int strokeWidth = WickrUtil.dpToPixels(1, getContext());
    /**
     * Inset of the top and left edges, keeping the stroke away from those borders of the view.
     */
    int zeroValue = WickrUtil.dpToPixels(1, getContext());

    Context context;

    public BubbleRelativeLayoutOutbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        this.context = context;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paintFill = new Paint();
        int color = 0x33AAAAAA;
        paintFill.setColor(color);
        paintFill.setAntiAlias(true);
        paintFill.setStyle(Paint.Style.FILL);

        Paint paintStroke = new Paint();
        int colorStroke = 0x73C5C5C5;
        paintStroke.setColor(colorStroke);
        paintStroke.setAntiAlias(true);
        paintStroke.setStrokeWidth(strokeWidth);
        paintStroke.setStyle(Paint.Style.STROKE);

        //Border radius.
        int borderRadius = WickrUtil.dpToPixels(4, getContext());

        int startOfArrow = WickrUtil.dpToPixels(8, getContext());
        int midOfArrow = WickrUtil.dpToPixels(10, getContext());
        int endOfArrow = WickrUtil.dpToPixels(12, getContext());
        // The path runs clockwise from the top-left: top edge, rounded corner, then down the right
        // edge to 8dp. It goes out to the tip at width + widthOfArrow at 10dp, comes back in at
        // 12dp, then runs down, across the bottom and up the left edge.
        Path testpath = new Path();
        testpath.moveTo(borderRadius, zeroValue);
        testpath.lineTo(width - borderRadius, zeroValue);
        testpath.quadTo(width, zeroValue, width, borderRadius);
        testpath.lineTo(width, startOfArrow);
        testpath.lineTo(width + widthOfArrow, midOfArrow);
        testpath.lineTo(width, endOfArrow);
        testpath.lineTo(width, height - borderRadius);
        testpath.quadTo(width, height, width - borderRadius, height);
        testpath.lineTo(borderRadius, height);
        testpath.quadTo(zeroValue, height, zeroValue, height - borderRadius);
        testpath.lineTo(zeroValue, borderRadius);
        testpath.quadTo(zeroValue, zeroValue, borderRadius, zeroValue);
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
        // Only w minus the arrow and the stroke is kept. For w = 200px, a 4px arrow and a 1px
        // stroke, the body's right edge is at 195px and the arrow tip at 199px.
        width = w - widthOfArrow - strokeWidth;
        height = height + h - strokeWidth;
        super.onSizeChanged(w, h, oldw, oldh);
    }

}
