/*
 * Callback with one method that is handed a segment Bitmap.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

public interface OnSegmentBitmapListener {
    void onSegmentBitmap(Bitmap bitmap);
}
