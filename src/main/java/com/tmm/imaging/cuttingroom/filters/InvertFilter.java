/*
 * Walks every pixel and replaces each component c with 255 - c through AndroidImage, so applying
 * the filter twice gives back the original colours, though alpha always ends up opaque.
 */
package com.tmm.imaging.cuttingroom.filters;

import com.tmm.imaging.cuttingroom.core.AndroidImage;

/**
 * Invert filter: every colour component c becomes 255 - c, a photographic negative.
 */
public class InvertFilter
  implements IAndroidFilter
{
    /**
     * Modifies the input image in place and returns it.
     */
    public AndroidImage process(AndroidImage imageIn)
    {
        for(int x=0; x< imageIn.getWidth();x++)
        {
            for(int y=0; y< imageIn.getHeight();y++)
            {
                int r = imageIn.getRComponent(x,y);
                int g = imageIn.getGComponent(x,y);
                int b = imageIn.getBComponent(x,y);

                // Each pixel is read and written in the same step and depends on nothing else, so
                // no copy of the image is needed.
                imageIn.setPixelColour(x,y,255-r,255-g,255-b);
            }
        }
        return imageIn;
    }
}
