/*
 * Steps over the image in square tiles and sums each tile's components. It divides the sums by the
 * number of pixels the tile covers and fills the tile with that mean colour. Each tile is read in
 * full before it is written, so every average comes from the original pixels.
 */
package com.tmm.imaging.cuttingroom.filters;

import com.tmm.imaging.cuttingroom.core.AndroidImage;

/**
 * Pixelate filter: the image is cut into square blocks and each block is filled with its average
 * colour.
 */
public class PixelateFilter
  implements IAndroidFilter
{
    /**
     * About this many blocks fit along the longer side, so a thumbnail and the full image look
     * alike.
     */
    private static final int BLOCKS_ALONG_LONGER_SIDE = 32;

    /**
     * Modifies the input image in place and returns it.
     */
    public AndroidImage process(AndroidImage imageIn)
    {
        int width = imageIn.getWidth();
        int height = imageIn.getHeight();
        // A 640 x 480 image gets blocks of 640 / 32 = 20 pixels; an image under 64 pixels on its
        // longer side still gets blocks of 2.
        int block = Math.max(2, Math.max(width, height) / BLOCKS_ALONG_LONGER_SIDE);

        for(int bx=0; bx< width;bx+=block)
        {
            for(int by=0; by< height;by+=block)
            {
                // Blocks on the right and bottom edges may be cut short.
                int ex = Math.min(bx + block, width);
                // With width 50 and block 20, the last column of tiles starts at 40 and ends at
                // 50, so it is only 10 wide.
                int ey = Math.min(by + block, height);

                int r = 0, g = 0, b = 0;
                for(int x=bx; x< ex;x++)
                {
                    for(int y=by; y< ey;y++)
                    {
                        r += imageIn.getRComponent(x,y);
                        g += imageIn.getGComponent(x,y);
                        b += imageIn.getBComponent(x,y);
                    }
                }
                int count = (ex - bx) * (ey - by);
                r /= count;
                g /= count;
                // Integer division truncates the mean; count is always at least 1 because every
                // tile starts inside the image.
                b /= count;

                for(int x=bx; x< ex;x++)
                {
                    for(int y=by; y< ey;y++)
                    {
                        imageIn.setPixelColour(x,y,r,g,b);
                    }
                }
            }
        }
        return imageIn;
    }
}
