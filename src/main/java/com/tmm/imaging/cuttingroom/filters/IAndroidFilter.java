package com.tmm.imaging.cuttingroom.filters;

import com.tmm.imaging.cuttingroom.core.AndroidImage;

/**
 * A filter changes the pixels of an image.
 */
public interface IAndroidFilter
{
    /**
     * Applies the filter to imageIn and returns the filtered image.
     */
    public AndroidImage process(AndroidImage imageIn);
}
