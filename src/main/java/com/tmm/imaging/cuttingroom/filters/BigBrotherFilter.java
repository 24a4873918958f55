/*
 * Turns each pixel into a weighted grey and adds seeded random noise. It then scales the grey down
 * with the square of the pixel's distance from the centre, clamps it to 0 to 255 and writes it
 * back with all three components equal. Each pixel is read and written in the same step of a
 * single pass.
 */
package com.tmm.imaging.cuttingroom.filters;

import com.tmm.imaging.cuttingroom.core.AndroidImage;

import java.util.Random;

/**
 * Big Brother filter: the look of a surveillance camera, a grey and grainy picture that darkens
 * towards its border.
 */
public class BigBrotherFilter
  implements IAndroidFilter
{
    /**
     * Largest change the grain makes to a pixel's grey value, either way.
     */
    private static final int GRAIN = 28;

    /**
     * Share of the brightness taken away in the corners; the centre keeps all of it.
     */
    private static final double BORDER_DARKENING = 0.8;

    /**
     * The grain comes from a fixed seed, so the same image always gives the same picture.
     */
    private static final long GRAIN_SEED = 1984;

    /**
     * Modifies the input image in place and returns it.
     */
    public AndroidImage process(AndroidImage imageIn)
    {
        int width = imageIn.getWidth();
        int height = imageIn.getHeight();
        double cx = (width - 1) / 2.0;
        double cy = (height - 1) / 2.0;
        // maxDistance is the centre-to-corner length; the floor of 1 keeps the division below from
        // being by zero on a 1 x 1 image, where cx and cy are both 0.
        double maxDistance = Math.max(1.0, Math.hypot(cx, cy));
        Random grain = new Random(GRAIN_SEED);

        for(int x=0; x< width;x++)
        {
            for(int y=0; y< height;y++)
            {
                int r = imageIn.getRComponent(x,y);
                int g = imageIn.getGComponent(x,y);
                int b = imageIn.getBComponent(x,y);

                double grey = 0.3*r + 0.59*g + 0.11*b;
                // nextInt(57) gives 0 to 56, so the noise runs from -28 to +28; because the loops
                // always visit the pixels column by column, the same seed always hands the same
                // noise to the same pixel.
                grey += grain.nextInt(2*GRAIN + 1) - GRAIN;

                // 0 in the centre, 1 in the corners; squared so the middle stays clear.
                double d = Math.hypot(x - cx, y - cy) / maxDistance;
                // At a corner d is 1 and the grey keeps 0.2 of its value; halfway out d is 0.5 and
                // it keeps 1 - 0.8 * 0.25 = 0.8.
                grey *= 1.0 - BORDER_DARKENING * d * d;

                // The clamp is needed because the noise can push grey below 0 or above 255 before
                // the cast truncates it.
                int value = (int) Math.max(0, Math.min(255, grey));
                imageIn.setPixelColour(x,y,value,value,value);
            }
        }
        return imageIn;
    }
}
