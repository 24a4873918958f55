/*
 * Converts an image to grayscale in place, setting each pixel's three channels to one weighted
 * brightness.
 */
package com.tmm.imaging.cuttingroom.filters;

import com.tmm.imaging.cuttingroom.core.AndroidImage;

/**
 * Black white filter
 */
public class BlackWhiteFilter
  implements IAndroidFilter
{
    public AndroidImage process(AndroidImage imageIn)
    {
        for(int x=0; x< imageIn.getWidth();x++)
        {
            for(int y=0; y< imageIn.getHeight();y++)
            {
                int r = imageIn.getRComponent(x,y);
                int g = imageIn.getGComponent(x,y);
                int b = imageIn.getBComponent(x,y);

                // Weights favour green, e.g. r=100, g=200, b=50 gives 30+118+5.5=153.5, truncated
                // to 153.
                int corfinal= (int)(0.3*r + 0.59*g + 0.11 *b);

                imageIn.setPixelColour(x,y,corfinal,corfinal,corfinal);

            }
        }
        // Returns the modified input object, not a copy.
        return imageIn;
    }
}
