/*
 * Callback handed a Bitmap on completion, or an error type and message.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

public interface OnCompletedExtractListener {
    void onCompleted(Bitmap bmp);
    void onError(int errorType, String errorMsg);
}
