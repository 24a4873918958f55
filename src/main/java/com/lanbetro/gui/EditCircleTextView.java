/*
 * Extends the circle view with an editing state. While editing, text is suppressed, and if no
 * bitmap is stored a white plus sign is drawn over the circle.
 */
package com.lanbetro.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

public class EditCircleTextView extends CircleTextView {

    private boolean isEditing = false;

    public EditCircleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEditing(boolean isEditing) {
        this.isEditing = isEditing;

        invalidate();
    }

    public boolean isEditing() {
        return isEditing;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isEditing()) {
            if (imageBitmap == null) {
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(4f);
                // Vertical and horizontal 4px bars span the middle half of the view. They are
                // drawn after the parent, so they sit on top of the circle.
                canvas.drawLine(width / 2f, height / 4f, width / 2f, height - height / 4f, paint);
                canvas.drawLine(width / 4f, height / 2f, width - width / 4f, height / 2f, paint);
            }
        }
    }

    @Override
    protected boolean shouldDrawText() {
        return isEditing ? false : shouldDrawText;
    }
}
