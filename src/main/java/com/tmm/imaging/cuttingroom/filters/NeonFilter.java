/*
 * Copies the red, green and blue channels into separate arrays. It then runs the Sobel gradient on
 * each channel on its own, scales the result by GLOW, caps it at 255 and writes the three results
 * as the new colour. Flat areas therefore turn black, and an edge takes the colour of the channels
 * that change across it.
 */
package com.tmm.imaging.cuttingroom.filters;

import com.tmm.imaging.cuttingroom.core.AndroidImage;

/**
 * Neon filter: the edges of each colour channel glow in their own colour on a black ground,
 * like neon tubes at night.
 */
public class NeonFilter
  implements IAndroidFilter
{
    /**
     * Edge strengths are multiplied by this before they are clamped to 255, so that even soft
     * edges light up.
     */
    private static final int GLOW = 2;

    /**
     * Modifies the input image in place and returns it.
     */
    public AndroidImage process(AndroidImage imageIn)
    {
        int width = imageIn.getWidth();
        int height = imageIn.getHeight();

        // The channels are copied before any pixel is written, so every gradient is computed
        // from the original image.
        int[] red = new int[width * height];
        int[] green = new int[width * height];
        int[] blue = new int[width * height];
        for(int x=0; x< width;x++)
        {
            for(int y=0; y< height;y++)
            {
                // Indexing by y * width + x matches the layout sobel expects.
                red[y*width + x] = imageIn.getRComponent(x,y);
                green[y*width + x] = imageIn.getGComponent(x,y);
                blue[y*width + x] = imageIn.getBComponent(x,y);
            }
        }

        for(int x=0; x< width;x++)
        {
            for(int y=0; y< height;y++)
            {
                // A channel gradient of 100 becomes 200; one of 128 or more is capped at 255.
                int r = Math.min(255, GLOW * sobel(red, x, y, width, height));
                int g = Math.min(255, GLOW * sobel(green, x, y, width, height));
                int b = Math.min(255, GLOW * sobel(blue, x, y, width, height));
                imageIn.setPixelColour(x,y,r,g,b);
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
        // Clamped neighbour indices repeat the border pixels, so the kernels never read outside
        // the array; on a one-pixel-wide image l, x and r are all 0 and Gx is always 0.
        int l = Math.max(x-1, 0), r = Math.min(x+1, width-1);
        int t = Math.max(y-1, 0) * width, m = y * width, b = Math.min(y+1, height-1) * width;

        // t, m and b are row offsets, so adding a column index picks a pixel from the row above,
        // this row or the row below.
        int gx = (v[t+r] + 2*v[m+r] + v[b+r]) - (v[t+l] + 2*v[m+l] + v[b+l]);
        int gy = (v[b+l] + 2*v[b+x] + v[b+r]) - (v[t+l] + 2*v[t+x] + v[t+r]);
        return Math.abs(gx) + Math.abs(gy);
    }
}
