/*
 * Keeps a packed ARGB copy of a bitmap's pixels in a row-major int array. The component getters
 * read from that array, and setPixelColour writes to it and sets a dirty flag. getImage copies the
 * array back into the bitmap only when that flag is set. Reads see every earlier write at once,
 * even before getImage is called.
 */
package com.tmm.imaging.cuttingroom.core;

import android.graphics.Bitmap;

/**
 * A bitmap whose pixels filters read and write one colour component at a time.
 *
 * The pixels are read once into an array; changes go to that array and are written back into
 * the same bitmap by getImage, so a filter works on the bitmap it was given (which must then be
 * mutable). An image nobody changed leaves its bitmap untouched.
 */
public class AndroidImage
{
    private Bitmap image;
    private int width;
    private int height;
    private int[] pixels;
    private boolean modified = false;

    public AndroidImage(Bitmap image)
    {
        this.image = image;
        this.width = image.getWidth();
        this.height = image.getHeight();
        this.pixels = new int[width * height];
        // The stride equals the width, so pixel x, y sits at index y * width + x, the layout every
        // accessor below relies on.
        image.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * The bitmap, with every change made so far.
     */
    public Bitmap getImage()
    {
        if (modified)
        {
            image.setPixels(pixels, 0, width, 0, 0, width, height);
            // Clearing the flag lets a second getImage with no new writes skip the copy.
            modified = false;
        }
        return image;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    /**
     * Red of the pixel at x, y, 0 to 255.
     */
    public int getRComponent(int x, int y)
    {
        // Bits 16 to 23 of the packed int hold red; for 0xFF336699 this gives 0x33, that is 51.
        return (pixels[y * width + x] >> 16) & 0xFF;
    }

    public int getGComponent(int x, int y)
    {
        return (pixels[y * width + x] >> 8) & 0xFF;
    }

    public int getBComponent(int x, int y)
    {
        return pixels[y * width + x] & 0xFF;
    }

    /**
     * Sets the pixel at x, y to an opaque colour; each component must be 0 to 255.
     */
    public void setPixelColour(int x, int y, int r, int g, int b)
    {
        // Alpha is always forced to 0xFF, so any transparency the pixel had is lost; r = 1, g = 2,
        // b = 3 packs to 0xFF010203.
        pixels[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
        modified = true;
    }
}
