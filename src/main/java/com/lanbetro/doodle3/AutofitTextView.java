/*
 * Shrinks the text size while the view is measured, so that the widest line fits the width the
 * parent offers. onMeasure passes the content width to fitText. fitText tries sizes on a copy of
 * the view's paint and applies the winner before the normal measurement runs. maxTextSize changes
 * only through the constructor and setTextAppearance, so a shrunk size never lowers the upper
 * bound.
 */
package com.lanbetro.doodle3;

import android.content.Context;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView whose text shrinks so that its longest line fits the width it is given, instead of
 * wrapping. The size asked for (the text appearance's) is the largest it uses; MIN_TEXT_SIZE_SP
 * the smallest.
 */
public class AutofitTextView extends TextView {

	private static final float MIN_TEXT_SIZE_SP = 8;

	/**
	 * The text size asked for, in pixels.
	 */
	private float maxTextSize;
	/**
	 * The floor in pixels: MIN_TEXT_SIZE_SP converted with the display metrics, so on a display
	 * where 1sp is 2px it is 16px.
	 */
	private float minTextSize;
	/**
	 * Scratch paint for trial sizes, so measuring never changes the paint the view draws with.
	 */
	private TextPaint fitPaint = new TextPaint();

	public AutofitTextView(Context context) {
		super(context);
		maxTextSize = getTextSize();
		minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
				getResources().getDisplayMetrics());
	}

	@Override
	public void setTextAppearance(Context context, int resid) {
		super.setTextAppearance(context, resid);
		// The appearance's size becomes the size the text starts from.
		maxTextSize = getTextSize();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An UNSPECIFIED width gives nothing to fit, so the last applied size is kept.
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			fitText(MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight());
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Picks the largest size, up to maxTextSize, at which every line of the text is at most
	 * availableWidth pixels wide.
	 */
	private void fitText(int availableWidth) {
		if (availableWidth <= 0) {
			return;
		}
		// Text without line breaks is one line, and empty text is one empty line of width zero,
		// which always fits.
		String[] lines = getText().toString().split("\n");
		fitPaint.set(getPaint());
		float size = maxTextSize;
		fitPaint.setTextSize(size);
		float widest = widestLine(lines);
		if (widest > availableWidth) {
			// Text width grows in proportion to the text size; the loop makes up for rounding.
			size = Math.max(minTextSize, size * availableWidth / widest);
			fitPaint.setTextSize(size);
			// Example: at 48px the widest line measures 600px against 400px, so the estimate is
			// 48*400/600 = 32px; if that still measures 401px the loop tries 31px, stopping at
			// minTextSize.
			while (size > minTextSize && widestLine(lines) > availableWidth) {
				size = Math.max(minTextSize, size - 1);
				fitPaint.setTextSize(size);
			}
		}
		// Only a real change is applied, because setTextSize asks for a new layout.
		if (size != getTextSize()) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}

	private float widestLine(String[] lines) {
		float widest = 0;
		for (String line : lines) {
			widest = Math.max(widest, fitPaint.measureText(line));
		}
		return widest;
	}
}
