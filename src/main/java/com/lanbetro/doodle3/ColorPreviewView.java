/*
 * Draws a colour swatch centred in the padded content area. setColor stores the colour and
 * invalidates, and onDraw fills a circle with it and strokes a white ring over the same circle's
 * edge. Both sizes are recomputed from the current view size on every draw, so the swatch follows
 * any resize.
 */
package com.lanbetro.doodle3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.axeso5.messenger.R;

/**
 * Shows the colour picked for the brush and the text: a round swatch of it in a white ring. It
 * starts with the app's primary colour, the colour SimpleDrawingView starts painting with.
 */
public class ColorPreviewView extends View {

	private int color;
	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ColorPreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		color = getResources().getColor(R.color.primary);
		fillPaint.setStyle(Paint.Style.FILL);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setColor(Color.WHITE);
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		float cx = getPaddingLeft() + contentWidth / 2f;
		float cy = getPaddingTop() + contentHeight / 2f;
		// The ring scales with the smaller side but is never thinner than 2px; a 48px content
		// square gets a 4px ring.
		float ringWidth = Math.max(2f, Math.min(contentWidth, contentHeight) / 12f);
		// The stroke is centred on the radius, so half the ring width is taken off to keep its
		// outer edge inside the content: for 48px, 24 - 2 = 22.
		float radius = Math.min(contentWidth, contentHeight) / 2f - ringWidth / 2f;
		// For very small content, such as 2px (ring 2, radius 1 - 1 = 0), nothing is drawn.
		if (radius <= 0) {
			return;
		}
		fillPaint.setColor(color);
		ringPaint.setStrokeWidth(ringWidth);
		// The fill goes first so that the ring covers its edge.
		canvas.drawCircle(cx, cy, radius, fillPaint);
		canvas.drawCircle(cx, cy, radius, ringPaint);
	}
}
