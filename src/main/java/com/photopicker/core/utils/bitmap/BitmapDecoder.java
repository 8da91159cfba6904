/*
 * Decodes an image file at a path into a full-size Bitmap with default options.
 */
package com.photopicker.core.utils.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapDecoder {

    /**
     * Null when the file is missing or not an image.
     */
    public static Bitmap decode(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
