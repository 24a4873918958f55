/*
 * Builds a grey copy of the whole image first. For every pixel it then takes the Sobel gradient of
 * that copy, caps it at 255 and writes 255 minus it as grey, so flat areas come out white and
 * strong edges black.
 */
package com.tmm.imaging.cuttingroom.filters;

import com.tmm.imaging.cuttingroom.core.AndroidImage;

/**
 * Edge filter: Sobel edge detection on the grey image, drawn as dark lines on white, like a
 * pencil sketch.
 */
public class EdgeFilter
  implements IAndroidFilter
{
    /**
     * Modifies the input image in place and returns it.
     */
    public AndroidImage process(AndroidImage imageIn)
    {
        int width = imageIn.getWidth();
        int height = imageIn.getHeight();

        // The grey values are taken before any pixel is written, so every gradient is computed
        // from the original image.
        int[] grey = new int[width * height];
        for(int x=0; x< width;x++)
        {
            for(int y=0; y< height;y++)
            {
                grey[y*width + x] = (int)(0.3*imageIn.getRComponent(x,y) + 0.59*imageIn.getGComponent(x,y)
                        + 0.11*imageIn.getBComponent(x,y));
            }
        }

        for(int x=0; x< width;x++)
        {
            for(int y=0; y< height;y++)
            {
                // A flat area gives 0 and so white; |Gx| + |Gy| can reach 4 * 255 * 2 = 2040, so
                // any gradient from 255 up is drawn black.
                int edge = Math.min(255, sobel(grey, x, y, width, height));
                int value = 255 - edge;
                imageIn.setPixelColour(x,y,value,value,value);
            }
        }
        return imageIn;
    }

    /**
     * Gradient magnitude |Gx| + |Gy| of the 3 x 3 Sobel kernels at x, y in a width x height
     * array of values; the edge pixels are repeated beyond the border.
     */
    private static int sobel(int[] v, int x, int y, int width, int height)
    {
        // Clamping the neighbour indices repeats the border: at x = 0, l is 0 as well, so the
        // missing left column counts as equal to the centre one.
        int l = Math.max(x-1, 0), r = Math.min(x+1, width-1);
        int t = Math.max(y-1, 0) * width, m = y * width, b = Math.min(y+1, height-1) * width;

        int gx = (v[t+r] + 2*v[m+r] + v[b+r]) - (v[t+l] + 2*v[m+l] + v[b+l]);
        // Gy is the row below minus the row above with the centre column weighted twice, just as
        // Gx is the right column minus the left with the middle row weighted twice.
        int gy = (v[b+l] + 2*v[b+x] + v[b+r]) - (v[t+l] + 2*v[t+x] + v[t+r]);
        return Math.abs(gx) + Math.abs(gy);
    }
}
