/*
 * Resizes a bitmap to cover a target size without changing its proportions.
 */
package com.photopicker.core.utils.bitmap;

import android.graphics.Bitmap;

public class BitmapScaler {

    /**
     * Scales keeping the aspect ratio so that the result covers width x height; the caller crops
     * what overflows. For example 360x800 into 720x1280 gives 720x1600.
     */
    public static Bitmap scale(Bitmap bitmap, int width, int height) {
        // The larger factor wins so neither side falls short: 720/360 = 2.0 beats 1280/800 = 1.6,
        // so both sides are multiplied by 2.0.
        float ratio = Math.max(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio),
                Math.round(bitmap.getHeight() * ratio), true);
    }
}
