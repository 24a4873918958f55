/*
 * Clips an ImageView's normal drawing to a circle. onDraw has the superclass draw into an
 * offscreen bitmap of the view's size. A BitmapShader bound to that bitmap then fills the circle
 * on the real canvas. The bitmap, its canvas and the shader are kept between draws and rebuilt
 * only when the view size changes.
 */
package com.lanbetro.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader.TileMode;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture cut to the largest circle that fits in it. The picture is
 * cropped to fill the circle. Without a picture it draws nothing, so whatever lies beneath shows
 * through.
 */
public class CircleImageView extends ImageView {

	/**
	 * Offscreen copy of the view's pixels, read by paint's shader.
	 */
	private Bitmap buffer;
	private Canvas bufferCanvas;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.CENTER_CROP);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A zero-sized view cannot back a bitmap, so drawing stops before createBitmap.
		if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		// The ImageView draws the picture as usual, into a bitmap of the view's size, and that
		// bitmap is then painted through a circle.
		if (buffer == null || buffer.getWidth() != getWidth() || buffer.getHeight() != getHeight()) {
			buffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			bufferCanvas = new Canvas(buffer);
			// The shader keeps reading this bitmap, so redrawing into it updates what paint fills
			// without a new shader.
			paint.setShader(new BitmapShader(buffer, TileMode.CLAMP, TileMode.CLAMP));
		}
		// The previous frame is wiped, so corners the picture leaves uncovered stay transparent.
		buffer.eraseColor(Color.TRANSPARENT);
		super.onDraw(bufferCanvas);

		int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		float cx = getPaddingLeft() + contentWidth / 2f;
		float cy = getPaddingTop() + contentHeight / 2f;
		// The radius follows the padded area, the same area the picture was drawn in.
		float radius = Math.min(contentWidth, contentHeight) / 2f;
		canvas.drawCircle(cx, cy, radius, paint);
	}
}
