package com.lanbetro.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A ListView that grows its height to fit all of its items, based on the
 * height of the first child, whenever the item count changes.
 */
public class WickrExpandedListView extends ListView {
	private ViewGroup.LayoutParams params;
	private int old_count = 0;
	public WickrExpandedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Height is recomputed only when the item count changes. A change in item height alone is
		// not picked up.
		if (getCount() != old_count) {
			old_count = getCount();
			params = getLayoutParams();
			// All rows are assumed to match the first child's height, e.g. 5 items of 48px give
			// 240px. An empty list gets height 0.
			params.height = getCount() * (old_count > 0 ? getChildAt(0).getHeight() : 0);
			setLayoutParams(params);
		}
		super.onDraw(canvas);
	}

}
