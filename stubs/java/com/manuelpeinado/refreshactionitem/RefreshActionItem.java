/*
 * Stand-in for com.manuelpeinado.refreshactionitem.RefreshActionItem (RefreshActionItem for
 * ActionBarSherlock): the action view of a menu item. It shows the item's icon as a refresh
 * button; a tap goes to the RefreshActionListener. While progress is shown the button gives way
 * to a spinner or to a wheel that fills from 0 to max. A small "!" badge can be laid over it.
 */
package com.manuelpeinado.refreshactionitem;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

public class RefreshActionItem extends FrameLayout implements View.OnClickListener {

	public interface RefreshActionListener {
		void onRefreshButtonClick(RefreshActionItem sender);
	}

	private static final int WHEEL_COLOR = 0xFF33B5E5;

	private final ImageButton refreshButton;
	private final ProgressBar spinner;
	private final WheelView wheel;
	private final TextView badge;
	private RefreshActionListener refreshActionListener;
	private ProgressIndicatorType progressIndicatorType = ProgressIndicatorType.INDETERMINATE;
	private boolean progressShown = false;
	private int max = 100;
	private int progress = 0;

	/**
	 * The constructor the action bar's menu inflater calls for android:actionViewClass.
	 */
	public RefreshActionItem(Context context) {
		super(context);
		int indicatorSize = dp(32);

		refreshButton = new ImageButton(context);
		refreshButton.setBackgroundColor(Color.TRANSPARENT);
		refreshButton.setOnClickListener(this);
		addView(refreshButton, new LayoutParams(dp(56), LayoutParams.MATCH_PARENT, Gravity.CENTER));

		spinner = new ProgressBar(context);
		spinner.setIndeterminate(true);
		spinner.setVisibility(View.GONE);
		addView(spinner, new LayoutParams(indicatorSize, indicatorSize, Gravity.CENTER));

		wheel = new WheelView(context);
		wheel.setVisibility(View.GONE);
		addView(wheel, new LayoutParams(indicatorSize, indicatorSize, Gravity.CENTER));

		badge = new TextView(context);
		badge.setText("!");
		badge.setTextColor(Color.WHITE);
		badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		badge.setGravity(Gravity.CENTER);
		ShapeDrawable dot = new ShapeDrawable(new OvalShape());
		dot.getPaint().setColor(Color.RED);
		badge.setBackground(dot);
		badge.setVisibility(View.GONE);
		LayoutParams badgeParams = new LayoutParams(dp(16), dp(16), Gravity.TOP | Gravity.RIGHT);
		badgeParams.setMargins(0, dp(6), dp(6), 0);
		addView(badge, badgeParams);
	}

	/**
	 * Takes the item's icon for the button and its title for the button's description.
	 */
	public void setMenuItem(MenuItem menuItem) {
		refreshButton.setImageDrawable(menuItem.getIcon());
		refreshButton.setContentDescription(menuItem.getTitle());
	}

	public void setRefreshActionListener(RefreshActionListener listener) {
		this.refreshActionListener = listener;
	}

	public void setMax(int max) {
		this.max = max;
		wheel.invalidate();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		wheel.invalidate();
	}

	public ProgressIndicatorType getProgressIndicatorType() {
		return progressIndicatorType;
	}

	public void setProgressIndicatorType(ProgressIndicatorType type) {
		this.progressIndicatorType = type;
		updateViews();
	}

	public void showProgress(boolean show) {
		this.progressShown = show;
		updateViews();
	}

	public void showBadge() {
		badge.setVisibility(View.VISIBLE);
	}

	public void hideBadge() {
		badge.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View view) {
		if (refreshActionListener != null) {
			refreshActionListener.onRefreshButtonClick(this);
		}
	}

	private void updateViews() {
		refreshButton.setVisibility(progressShown ? View.GONE : View.VISIBLE);
		spinner.setVisibility(progressShown && progressIndicatorType == ProgressIndicatorType.INDETERMINATE ? View.VISIBLE : View.GONE);
		wheel.setVisibility(progressShown && progressIndicatorType == ProgressIndicatorType.WHEEL ? View.VISIBLE : View.GONE);
	}

	private int dp(int value) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
	}

	/**
	 * A thin ring with an arc over it from the top, clockwise, for progress out of max.
	 */
	private class WheelView extends View {
		private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final RectF bounds = new RectF();

		WheelView(Context context) {
			super(context);
			ringPaint.setStyle(Paint.Style.STROKE);
			ringPaint.setColor(Color.argb(0x40, Color.red(WHEEL_COLOR), Color.green(WHEEL_COLOR), Color.blue(WHEEL_COLOR)));
			arcPaint.setStyle(Paint.Style.STROKE);
			arcPaint.setColor(WHEEL_COLOR);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float stroke = Math.max(2f, getWidth() / 8f);
			ringPaint.setStrokeWidth(stroke);
			arcPaint.setStrokeWidth(stroke);
			bounds.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
			canvas.drawOval(bounds, ringPaint);
			float fraction = (max > 0) ? Math.max(0f, Math.min(1f, progress / (float) max)) : 0f;
			canvas.drawArc(bounds, -90f, 360f * fraction, false, arcPaint);
		}
	}
}
