package com.lansosdk.box;

import android.graphics.Bitmap;

/**
 * Receives each picture BitmapGetFilters has drawn through one of its filters.
 */
public interface onGetFiltersOutFrameListener {

    /**
     * Called once for each filter, with that filter's picture.
     */
    void onOutFrame(BitmapGetFilters v, Bitmap bmp);
}
