/*
 * A touch-driven drawing surface that records freehand strokes, ovals and rectangles and repaints
 * all of them on every draw. onTouchEvent picks a handler from the static current mode. Each
 * handler appends the shared path or mRectF on ACTION_DOWN, reshapes it on move, then swaps in a
 * fresh instance on up so the recorded shape stays fixed. setupPaint sets the paint that later
 * shapes record. undo pops the newest shape, and touches are ignored until
 * setDrawingEnabled(true).
 */
package com.lanbetro.doodle3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.axeso5.messenger.R;
import com.lanbetro.wickr.WickrUtil;

import java.util.ArrayList;

public class SimpleDrawingView extends View {

	public static final int PAINT_MODE_SPRAYCAN = 0;
	public static final int PAINT_MODE_THICK = 1;
	public static final int PAINT_MODE_THIN = 2;
	public static final int PAINT_MODE_CIRCLE = 3;
	public static final int PAINT_MODE_SQUARE = 4;
	public static final int PAINT_MODE_STAR = 5;
	public static final int PAINT_MODE_ERASER = 6;

	/**
	 * Static, so it is shared by every instance; each constructor resets it to spraycan.
	 */
	public static int CURRENT_PAINT_MODE = PAINT_MODE_SPRAYCAN;

	private Path path = new Path();

	private Paint paint = new Paint();

	/**
	 * Parallel lists: index i in all three describes the same shape, so entries are always added
	 * and removed together.
	 */
	private ArrayList<Object> objectsToDrawArray =  new ArrayList<Object>();
	private ArrayList<Paint> paintArray =  new ArrayList<Paint>();
	private ArrayList<Integer> paintModeArray =  new ArrayList<Integer>();

	private boolean drawingEnabled = false;

	RectF mRectF = new RectF();
	/**
	 * Touch-down point, kept as the fixed corner while a rectangle or oval is dragged.
	 */
	float originX = 0f, originY = 0f;

	PorterDuffXfermode eraserMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

	Context _context;

	public SimpleDrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// setLayerType only exists from API 11, hence the version check.
		if (Build.VERSION.SDK_INT >= 11) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		setFocusable(true);
		setFocusableInTouchMode(true);
		_context = context;

		CURRENT_PAINT_MODE = PAINT_MODE_SPRAYCAN;
		setupPaint(CURRENT_PAINT_MODE, getResources().getColor(R.color.primary));
	}

	public void setupPaint(int PAINT_MODE, int color){
		// A fresh Paint per call keeps shapes already recorded with the old Paint from changing
		// color or width.
		paint = new Paint();
		CURRENT_PAINT_MODE = PAINT_MODE;
		paint.setColor(color);
		paint.setAntiAlias(true);
		paint.setXfermode(null);

		switch (CURRENT_PAINT_MODE) {
		case PAINT_MODE_SPRAYCAN:
			paint.setStrokeWidth(WickrUtil.dpToPixels(10, _context));
			paint.setAlpha(100);
			break;
		case PAINT_MODE_THICK:
			paint.setStrokeWidth(WickrUtil.dpToPixels(10, _context));
			paint.setAlpha(255);
			break;
		case PAINT_MODE_THIN:
			paint.setStrokeWidth(WickrUtil.dpToPixels(2, _context));
			paint.setAlpha(255);
			break;
		case PAINT_MODE_CIRCLE:
			paint.setStrokeWidth(WickrUtil.dpToPixels(5, _context));
			paint.setAlpha(255);
			break;
		case PAINT_MODE_SQUARE:
			paint.setStrokeWidth(WickrUtil.dpToPixels(5, _context));
			paint.setAlpha(255);
			break;
		case PAINT_MODE_STAR:
			paint.setStrokeWidth(WickrUtil.dpToPixels(5, _context));
			paint.setAlpha(255);
			break;
		// The CLEAR xfermode wipes pixels under the stroke instead of painting on them.
		case PAINT_MODE_ERASER:
			paint.setAlpha(0);
			paint.setColor(Color.TRANSPARENT);
			paint.setXfermode(eraserMode);
			paint.setStrokeWidth(WickrUtil.dpToPixels(10, _context));
			break;
		}

		// Every mode strokes, so circles and squares are drawn as outlines.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (int i = 0; i < objectsToDrawArray.size(); i++) {
			Object object = objectsToDrawArray.get(i);
			Paint paint = paintArray.get(i);
			
			if (object instanceof Path) {
				canvas.drawPath((Path) object, paint);
			} else if (object instanceof RectF) {
				// A RectF is drawn as an oval only when its recorded mode is circle; square mode
				// falls to drawRect.
				if (paintModeArray.get(i).intValue() == PAINT_MODE_CIRCLE) {
					canvas.drawOval((RectF) object, paint);
				} else {
					canvas.drawRect((RectF) object, paint);
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		boolean b = false;

		// only consume touch events while drawing is enabled
		if(drawingEnabled){
			if (CURRENT_PAINT_MODE == PAINT_MODE_CIRCLE) {
				handleOval(event);
			} else if (CURRENT_PAINT_MODE == PAINT_MODE_SQUARE) {
				handleSquare(event);
			} else if (CURRENT_PAINT_MODE != PAINT_MODE_STAR) {
				handleDrawing(event);
			}
			b = true;
		}
		return b;
	}

	private boolean handleDrawing(MotionEvent event) {
		boolean ret = false;

		float pointX = event.getX();
		float pointY = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			originX = event.getX();
			originY = event.getY();
			path.moveTo(pointX, pointY);
			// The list holds a reference to this Path, so later lineTo calls show up without
			// re-adding it.
			objectsToDrawArray.add(path);
			paintArray.add(paint);
			paintModeArray.add(CURRENT_PAINT_MODE);
			return true;
		case MotionEvent.ACTION_MOVE:
			path.lineTo(pointX, pointY);
			ret = true;
			break;
		case MotionEvent.ACTION_UP:
			// Replacing the Path detaches the finished stroke, so the next ACTION_DOWN starts a
			// new entry instead of extending it.
			path = new Path();
			ret = true;
			break;
		default:
			return false;
		}

		postInvalidate();
		return ret;
	}

	private boolean handleOval(MotionEvent event) {
		boolean ret = false;

		float pointX = event.getX();
		float pointY = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			originX = event.getX();
			originY = event.getY();
			mRectF.set(pointX, pointY, pointX, pointY);
			paintArray.add(paint);

			objectsToDrawArray.add(mRectF);
			paintModeArray.add(CURRENT_PAINT_MODE);
			return true;
		case MotionEvent.ACTION_MOVE:
			// The rectangle spans the origin and the current finger position, reset on each move.
			mRectF.set(originX, originY, pointX, pointY);
			ret = true;
			break;
		case MotionEvent.ACTION_UP:
			mRectF.set(originX, originY, pointX, pointY);
			// A new RectF keeps the finished oval's bounds from being changed by the next gesture.
			mRectF = new RectF();
			ret = true;
			break;
		default:
			return false;
		}

		postInvalidate();
		return ret;
	}

	private boolean handleSquare(MotionEvent event) {
		boolean ret = false;

		float pointX = event.getX();
		float pointY = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			originX = event.getX();
			originY = event.getY();
			mRectF.set(pointX, pointY, pointX, pointY);
			paintArray.add(paint);

			objectsToDrawArray.add(mRectF);
			paintModeArray.add(CURRENT_PAINT_MODE);
			return true;
		case MotionEvent.ACTION_MOVE:
			mRectF.set(originX, originY, pointX, pointY);
			// sort swaps edges so left <= right and top <= bottom, e.g. origin (100,100) dragged
			// to (40,60) becomes (40,60,100,100).
			mRectF.sort();
			ret = true;
			break;
		case MotionEvent.ACTION_UP:
			mRectF.set(originX, originY, pointX, pointY);
			mRectF.sort();
			// Swapping instances freezes this rectangle in the list, as with the oval.
			mRectF = new RectF();			
			ret = true;
			break;
		default:
			return false;
		}

		postInvalidate();
		return ret;
	}

	public void setDrawingEnabled(boolean b){
		drawingEnabled = b;
	}

	public void undo() {
		// Does nothing on an empty list; otherwise it trims all three lists so their indices stay
		// aligned.
		if (objectsToDrawArray.size() > 0) {
			objectsToDrawArray.remove(objectsToDrawArray.size() - 1);
			paintArray.remove(paintArray.size() - 1);
			paintModeArray.remove(paintModeArray.size() - 1);
			postInvalidate();
		}
	}
}
