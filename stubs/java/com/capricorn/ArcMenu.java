/*
 * Stand-in for com.capricorn.ArcMenu (the ArcMenu widget in the modified copy the app was built
 * with): a square menu whose hint image sits in the middle; its items sit on a quarter circle
 * around the hint, from the left round to the top, and show only while the menu is expanded.
 * Tapping the hint, or calling toggle, expands or collapses it. Items keep the order they were
 * added in.
 */
package com.capricorn;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ArcMenu extends RelativeLayout {

	private final ArcLayout arcLayout;
	private final ImageView hintView;

	/**
	 * attrs is ignored and the arc degrees and child size are fixed, while the library's ArcMenu
	 * reads fromDegrees, toDegrees and childSize from the layout attributes.
	 */
	public ArcMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		arcLayout = new ArcLayout(context);
		LayoutParams arcParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		arcParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(arcLayout, arcParams);

		hintView = new ImageView(context);
		int hintSize = arcLayout.childSize;
		LayoutParams hintParams = new LayoutParams(hintSize, hintSize);
		hintParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(hintView, hintParams);
		hintView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
	}

	public void addItem(View item, View.OnClickListener listener) {
		item.setOnClickListener(listener);
		item.setVisibility(arcLayout.expanded ? View.VISIBLE : View.INVISIBLE);
		arcLayout.addView(item);
	}

	/**
	 * The group that holds the items, in the order they were added.
	 */
	public ViewGroup getArcLayout() {
		return arcLayout;
	}

	public void setHintView(int drawableResId) {
		hintView.setImageResource(drawableResId);
	}

	public void toggle() {
		arcLayout.setExpanded(!arcLayout.expanded);
	}

	/**
	 * Lays its children on an arc from 180 to 270 degrees around its centre. Its size is fixed
	 * by the radius, so expanding does not change the menu's size.
	 */
	private static class ArcLayout extends ViewGroup {
		private static final float FROM_DEGREES = 180f;
		private static final float TO_DEGREES = 270f;

		final int childSize;
		private final int childPadding;
		private final int minRadius;
		private int radius;
		boolean expanded = false;

		ArcLayout(Context context) {
			super(context);
			childSize = dp(context, 48);
			childPadding = dp(context, 5);
			minRadius = dp(context, 100);
		}

		/**
		 * Items only switch between visible and invisible and jump to place on the next layout;
		 * the library's ArcMenu animates them out along the arc and back.
		 */
		void setExpanded(boolean expanded) {
			this.expanded = expanded;
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).setVisibility(expanded ? View.VISIBLE : View.INVISIBLE);
			}
			requestLayout();
		}

		/**
		 * The radius at which neighbouring items just stop touching, but at least minRadius.
		 */
		private int computeRadius() {
			int count = getChildCount();
			if (count < 2) {
				return minRadius;
			}
			float perDegrees = (TO_DEGREES - FROM_DEGREES) / (count - 1);
			double perHalf = Math.toRadians(perDegrees / 2);
			int needed = (int) ((childSize + childPadding) / 2 / Math.sin(perHalf));
			return Math.max(needed, minRadius);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			radius = computeRadius();
			int size = radius * 2 + childSize + childPadding * 2;
			int childSpec = MeasureSpec.makeMeasureSpec(childSize, MeasureSpec.EXACTLY);
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).measure(childSpec, childSpec);
			}
			setMeasuredDimension(size, size);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int centerX = (r - l) / 2;
			int centerY = (b - t) / 2;
			int count = getChildCount();
			float perDegrees = (count < 2) ? 0f : (TO_DEGREES - FROM_DEGREES) / (count - 1);
			for (int i = 0; i < count; i++) {
				double angle = Math.toRadians(FROM_DEGREES + perDegrees * i);
				int distance = expanded ? radius : 0;
				int x = centerX + (int) Math.round(distance * Math.cos(angle));
				int y = centerY + (int) Math.round(distance * Math.sin(angle));
				getChildAt(i).layout(x - childSize / 2, y - childSize / 2, x + childSize / 2, y + childSize / 2);
			}
		}

		private static int dp(Context context, int value) {
			return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()));
		}
	}
}
