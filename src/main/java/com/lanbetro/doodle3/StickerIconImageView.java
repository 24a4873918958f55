/*
 * Sizes a toolbar icon from its height: the height is resolved from the wanted icon size plus
 * vertical padding, and the width is made to match the inner square. The width measure spec is
 * ignored.
 */
package com.lanbetro.doodle3;

import android.content.Context;
import android.widget.ImageView;

import com.lanbetro.wickr.WickrUtil;

/**
 * An icon in one of the editor's tool strips: its picture is fitted into a square of ICON_SIZE_DP
 * (or of the strip's height, when that is smaller), with the padding around it.
 */
public class StickerIconImageView extends ImageView {

	private static final int ICON_SIZE_DP = 50;

	public StickerIconImageView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		// resolveSize keeps the wanted height unless the spec forces or caps it, for example an
		// AT_MOST 80px cap.
		int height = resolveSize(WickrUtil.dpToPixels(ICON_SIZE_DP, getContext()) + verticalPadding, heightMeasureSpec);
		// What is left after vertical padding becomes the square's side, clamped at zero when the
		// padding alone exceeds the height.
		int side = Math.max(0, height - verticalPadding);
		setMeasuredDimension(side + getPaddingLeft() + getPaddingRight(), height);
	}
}
