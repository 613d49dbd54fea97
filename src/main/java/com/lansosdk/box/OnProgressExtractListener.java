/*
 * Callback handed each Bitmap as the extraction progresses.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

public interface OnProgressExtractListener {
    void onProgress(Bitmap bmp);
}
