package com.lansosdk.box;

import android.graphics.Bitmap;

/**
 * Passes the thumbnails a ThumbnailTask takes to the user's listener.
 */
final class ThumbnailListenerWrapper {
    private final OnLanSongSDKThumbnailListener listener;

    ThumbnailListenerWrapper(OnLanSongSDKThumbnailListener listener) {
        this.listener = listener;
    }

    void onThumbnail(Bitmap bitmap) {
        // A null listener or a missing frame is dropped here, so the user's callback never gets
        // null.
        if (listener != null && bitmap != null) {
            listener.onLanSongSDKThumbnail(bitmap);
        }
    }
}
