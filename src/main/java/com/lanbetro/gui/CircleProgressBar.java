/*
 * Draws a circular progress indicator: a full-circle track, and over it an arc starting at the top
 * whose sweep is progress / max of 360 degrees. Colours, progress, max and draw mode are read from
 * styled XML attributes in the constructor. Setters can change them later, and each setter
 * invalidates the view. Colour and mode changes rebuild both Paints, while onSizeChanged sets the
 * stroke width and the oval the arcs are drawn in. Until the first size change the stroke width is
 * zero.
 */
package com.lanbetro.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.axeso5.messenger.R;

public class CircleProgressBar extends View {
    private Paint progressPainter;
    private Paint nonProgressPainter;

    /**
     * Default extent of 48dp in pixels, used only until onSizeChanged replaces it.
     */
    private float width = 48 * getResources().getDisplayMetrics().density;
    private float height = 48 * getResources().getDisplayMetrics().density;

    int trackColor = 0x888888;
    int progressColor = 0xFFFFFF;

    private int progress = 0;
    private int max = 100;

    private DrawMode drawMode = DrawMode.DRAW_MODE_STROKE;

    private float strokeWidth;

    private RectF oval = new RectF();

    public CircleProgressBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // Attributes are read by index: 0 progress, 1 draw mode, 2 progress colour, 3 track
        // colour, 4 max. The TypedArray is recycled once they are all read.
        final TypedArray attributeArray =
                context.obtainStyledAttributes(attributeSet, R.styleable.CircleProgressBar);

        trackColor = attributeArray.getColor(3, Color.BLACK);
        progressColor =
                attributeArray.getColor(2, Color.LTGRAY);

        progress = attributeArray.getInteger(0, 0);
        max = attributeArray.getInteger(4, 100);

        // A missing mode attribute gives null, which drawModeFromString maps to fill rather than
        // the field's stroke default.
        drawMode =
                CircleProgressBar.DrawMode.drawModeFromString(attributeArray.getString(1));

        adjustDrawingProperties();

        attributeArray.recycle();
    }

    protected void generateBounds() {
        float halfStrokeWidth = strokeWidth / 2;

        // Insets the oval by half the stroke so the stroke, centred on the path, stays inside the
        // view. For width 100 and stroke 10 the oval is (5, 5, 95, 95).
        oval.set(halfStrokeWidth, halfStrokeWidth, width - halfStrokeWidth, height - halfStrokeWidth);
    }

    protected void adjustScale() {
        // The stroke is a tenth of the width, so ring thickness scales with the view.
        strokeWidth = width * 0.1f;
        progressPainter.setStrokeWidth(strokeWidth);
        nonProgressPainter.setStrokeWidth(strokeWidth);
    }

    protected void adjustDrawingProperties() {
        progressPainter = new Paint();
        progressPainter.setColor(progressColor);
        // Rebuilding the Paints reapplies the current stroke width.
        progressPainter.setStyle(drawMode == DrawMode.DRAW_MODE_STROKE ? Paint.Style.STROKE : Paint.Style.FILL);
        progressPainter.setAntiAlias(true);
        progressPainter.setStrokeWidth(strokeWidth);

        nonProgressPainter = new Paint();
        nonProgressPainter.setColor(trackColor);
        nonProgressPainter.setStyle(drawMode == DrawMode.DRAW_MODE_STROKE ? Paint.Style.STROKE : Paint.Style.FILL);
        nonProgressPainter.setAntiAlias(true);
        nonProgressPainter.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float startAngle = 270f;
        // In fill mode useCenter is true, so both arcs become pie wedges instead of ring segments.
        canvas.drawArc(oval, startAngle, 360f, drawMode != DrawMode.DRAW_MODE_STROKE, nonProgressPainter);

        // 270 degrees is the top of the circle. A progress of 25 with max 100 sweeps 90 degrees
        // clockwise, to the right-hand side.
        canvas.drawArc(oval, startAngle, 360f * getProgressFloat(), drawMode != DrawMode.DRAW_MODE_STROKE, progressPainter);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        // Height follows width, so all geometry is square and based on w alone, even when h
        // differs.
        height = width;

        adjustScale();
        generateBounds();

        super.onSizeChanged(w, h, oldw, oldh);
    }

    public int getProgress() {
        return progress;
    }

    public int getMax() {
        return max;
    }

    public void setProgress(int progress) {
        this.progress = progress;

        invalidate();
    }

    public void setMax(int max) {
        this.max = max;

        invalidate();
    }

    public void setDrawMode(DrawMode drawMode) {
        this.drawMode = drawMode;

        adjustDrawingProperties();

        invalidate();
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        adjustDrawingProperties();
        invalidate();
    }

    public void setTrackColor(int trackColor) {
        this.trackColor = trackColor;
        adjustDrawingProperties();
        invalidate();
    }

    private float getProgressFloat() {
        // Integer progress and max are cast to float so the ratio keeps its fraction, e.g. 1 / 4
        // gives 0.25 rather than 0.
        return (float) progress / (float) max;
    }

    public static enum DrawMode {
        DRAW_MODE_STROKE, DRAW_MODE_FILL;

        /**
         * Only "stroke", in any letter case, gives stroke mode; null or any other text gives fill.
         */
        static DrawMode drawModeFromString(String string) {
            if (string == null)
                return DrawMode.DRAW_MODE_FILL;

            if (string.equalsIgnoreCase("stroke"))
                return DrawMode.DRAW_MODE_STROKE;

            return DrawMode.DRAW_MODE_FILL;
        }
    }
}
