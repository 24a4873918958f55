/*
 * Draws a square view as a circle filled with a bitmap or a solid colour, with optional centred
 * bold white text such as initials. setImage paints the colour background and the scaled bitmap
 * into an off-screen bitmap and wraps it in a BitmapShader. onDraw paints the circle with that
 * shader. Because the off-screen bitmap needs a non-zero size, onSizeChanged reruns setImage and
 * adjustTextSize whenever the size changes, and onMeasure forces equal sides. Text is drawn only
 * while no bitmap has been composed.
 */
package com.lanbetro.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.axeso5.messenger.R;

import java.util.Locale;

public class CircleTextView extends View {

    /**
     * Built by setImage and null until the view has a size.
     */
    BitmapShader shader = null;
    Bitmap imageBitmap = null;
    boolean shouldDrawText = true;
    float textSize = 0.0f;
    String text = "";
    private boolean shouldFill = true;
    private Integer color = null;

    int width = 0, height = 0;

    Rect bounds = new Rect();
    Paint paint = new Paint();

    Context ctx;

    public CircleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);

        // Reads android:src from the layout. A non-zero resource id is decoded and later shown
        // fitted inside the circle, not cropped to fill it.
        int src_resource = attrs.getAttributeResourceValue(
                "http://schemas.android.com/apk/res/android", "src", 0);

        if (!(src_resource == 0)) {
            //We have a static image, set it here.
            setImage(BitmapFactory.decodeStream(getResources().openRawResource(src_resource)));
            shouldFill = false;
        }

        ctx = context;
    }

    public void setShouldFill(boolean shouldFill) {
        this.shouldFill = shouldFill;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    public void setImage(Bitmap src) {
        imageBitmap = src;

        //dimensions may not have been configured yet.
        if (width != 0 && height != 0) {
            // Off-screen bitmap at the view's size, erased to the given colour, or to the primary
            // colour resource when none is set.
            Bitmap mutableImage = Bitmap.createBitmap(width, height, Config.ARGB_8888);

            if (color != null) {
                mutableImage.eraseColor(color.intValue());
            } else {
                mutableImage.eraseColor(getResources().getColor(R.color.primary));
            }
            if (imageBitmap != null) {
                Canvas tempCanvas = new Canvas(mutableImage);
                Matrix drawMatrix = new Matrix();

                int dwidth = imageBitmap.getWidth();
                int dheight = imageBitmap.getHeight();

                int vwidth = width;
                int vheight = height;

                // Fill mode scales the image to cover the view, centres it and crops the overflow.
                // For a 200x100 bitmap in a 100x100 view, 20000 > 10000, so scale = 1 and dx =
                // -50, cutting 50px from each side.
                if (shouldFill) {
                    float dx = 0, dy = 0;
                    float scale;
                    if (dwidth * vheight > vwidth * dheight) {
                        scale = (float) vheight / (float) dheight;
                        dx = (vwidth - dwidth * scale) * 0.5f;
                    } else {
                        scale = (float) vwidth / (float) dwidth;
                        dy = (vheight - dheight * scale) * 0.5f;
                    }

                    drawMatrix.setScale(scale, scale);
                    drawMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
                } else {
                    // Generate the required transform.
                    float scale;
                    // Fit mode shrinks only images larger than the view and never enlarges. A
                    // 200x100 bitmap in a 100x100 view gets scale 0.5 and is drawn at 100x50, with
                    // dy = 25.5 truncated to 25.
                    if (dwidth > vwidth || dheight > vheight) {
                        scale = Math.min((float) vwidth / (float) dwidth,
                                (float) vheight / (float) dheight);
                    } else {
                        scale = 1.0f;
                    }

                    float dx = (int) ((vwidth - dwidth * scale) * 0.5f + 0.5f);
                    float dy = (int) ((vheight - dheight * scale) * 0.5f + 0.5f);
                    drawMatrix.setScale(scale, scale);
                    drawMatrix.postTranslate(dx, dy);
                }
                tempCanvas.drawBitmap(imageBitmap, drawMatrix, null);
                // Composing an image turns text off; a null bitmap turns it back on over the plain
                // colour.
                shouldDrawText = false;
            } else {
                shouldDrawText = true;
            }

            //Create a shader from the bitmap
            shader = new BitmapShader(mutableImage, TileMode.CLAMP, TileMode.CLAMP);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        paint.setAntiAlias(true);
        paint.setShader(shader);
        paint.setStyle(Style.FILL);
        //Draw circle
        canvas.drawCircle(width / 2, width / 2, width / 2, paint);
        if (shouldDrawText()) {
            paint.setShader(null);
            paint.setTextAlign(Align.CENTER);
            paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            paint.setStyle(Style.FILL);
            // -0x1 has every bit set, which is opaque white.
            paint.setColor(-0x1);
            paint.setTextSize(textSize);
            paint.getTextBounds(text, 0, text.length(), bounds);
            // The baseline is moved down by half the text's bound height, so the glyphs sit
            // vertically centred.
            canvas.drawText(text, width / 2, height / 2 + (bounds.bottom - bounds.top) / 2, paint);
        }

        // Clears the shader so later drawing with this Paint, such as by subclasses, uses its
        // plain colour.
        paint.setShader(null);

        super.onDraw(canvas);
    }

    public void setTextInitials(String str) {

        if (str != null && str.length() > 0) {
            // Takes the first letter of the first and of the last space-separated word, so "red
            // fox" gives "RF" and a single word gives one letter. A leading space makes the first
            // word empty, so the text becomes empty.
            String[] splitArr = str.split(" ");
            if (splitArr.length > 0 && splitArr[0].length() > 0) {
                String mString = splitArr[0].substring(0, 1);
                if (splitArr.length > 1) {
                    mString +=
                            splitArr[splitArr.length - 1].substring(0, 1);
                }
                text = mString.toUpperCase(Locale.ENGLISH);
            } else {
                text = "";
            }
        } else {
            text = "";
        }

        adjustTextSize();
    }

    public void setTextNonInitial(String str) {
        text = str.toUpperCase(Locale.ENGLISH);
        adjustTextSize();
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        super.onLayout(changed, left, top, right, bottom);
    }

    private void adjustTextSize() {

        float factor = 0.0f;

        // One character is sized at 75% of the height, two or more at 50%. Empty text keeps the
        // previous size. Before layout the height is 0, so onSizeChanged recomputes the size.
        if (text.length() == 1) {
            factor = 0.75f;
        } else if (text.length() > 0) {
            factor = 0.5f;
        }
        if (factor > 0.0f) {
            textSize = height * factor;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int h = getMeasuredHeight();
        final int w = getMeasuredWidth();

        // Shrinks both measured sides to the shorter one so the circle is not distorted.
        int curSquareDim = Math.min(w, h);

        setMeasuredDimension(curSquareDim, curSquareDim);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        //The size needs to always be a square.
        int newSize = Math.min(w, h);
        width = newSize;
        height = newSize;
        adjustTextSize();
        // Rebuilds the shader at the new size from the stored bitmap, or from the colour alone if
        // the bitmap is null.
        setImage(imageBitmap);
        super.onSizeChanged(newSize, newSize, oldw, oldh);
    }

    protected boolean shouldDrawText() {
        return shouldDrawText;
    }
}
