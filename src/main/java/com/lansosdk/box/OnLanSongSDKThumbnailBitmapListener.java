package com.lansosdk.box;

import android.graphics.Bitmap;

/**
 * Receives thumbnails one by one, then the end of the extraction.
 */
public interface OnLanSongSDKThumbnailBitmapListener {
    void onThumbnailBitmap(Bitmap bitmap);

    void onCompleted(boolean success);
}
