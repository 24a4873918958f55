/*
 * Converts each pixel to a weighted luminance and dims it on rows that fall in the gap of a
 * repeating scan-line period. It then writes the pixel back with green at full luminance and red
 * and blue at fractions of it.
 */
package com.tmm.imaging.cuttingroom.filters;

import com.tmm.imaging.cuttingroom.core.AndroidImage;

/**
 * Monitor filter: the image as seen on an old green-phosphor screen, green shades of its
 * brightness crossed by dark scan lines.
 */
public class MonitorFilter
  implements IAndroidFilter
{
    /**
     * About this many scan lines run down the image, so a thumbnail and the full image look
     * alike.
     */
    private static final int SCAN_LINES = 100;

    /**
     * Modifies the input image in place and returns it.
     */
    public AndroidImage process(AndroidImage imageIn)
    {
        int height = imageIn.getHeight();
        // Every line period is at least 2 rows: the last third of each period is the dark gap.
        int period = Math.max(2, height / SCAN_LINES);
        // For 1000 rows the period is 10 and the gap 3, so rows 7 to 9 of every 10 are dark; below
        // 200 rows the period is 2 with a 1-row gap, so every other row is dark.
        int gap = Math.max(1, period / 3);

        for(int x=0; x< imageIn.getWidth();x++)
        {
            for(int y=0; y< height;y++)
            {
                int r = imageIn.getRComponent(x,y);
                int g = imageIn.getGComponent(x,y);
                int b = imageIn.getBComponent(x,y);

                // The luminance stays within 0 to 255; a value of 200 on a lit row ends up as red
                // 40, green 200, blue 50.
                int lum = (int)(0.3*r + 0.59*g + 0.11*b);
                if (y % period >= period - gap)
                {
                    // Gap rows keep two fifths of their luminance, so 200 becomes 80.
                    lum = lum * 2 / 5;
                }

                // Phosphor green: mostly green, with a little red and blue so the light parts
                // look lit rather than flat.
                imageIn.setPixelColour(x,y,lum/5,lum,lum/4);
            }
        }
        return imageIn;
    }
}
