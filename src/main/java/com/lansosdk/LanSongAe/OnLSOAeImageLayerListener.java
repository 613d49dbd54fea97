package com.lansosdk.LanSongAe;

import android.graphics.Bitmap;

/**
 * Called on each draw of an image layer; a non-null return replaces the bitmap drawn.
 */
public interface OnLSOAeImageLayerListener {
    /**
     * Returning null keeps the bitmap that was passed in.
     */
    Bitmap onLSOAeImageLayerProcess(String imageId, LSOAeImageLayer info, Bitmap bitmap, long frame);
}
