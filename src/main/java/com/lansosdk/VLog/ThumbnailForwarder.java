/*
 * Sits between a thumbnail producer and the caller's listener: each non-null bitmap is first
 * appended to the asset's thumbnail list, then every callback is passed on unchanged.
 */
package com.lansosdk.VLog;

import android.graphics.Bitmap;

import com.lansosdk.box.OnLanSongSDKThumbnailBitmapListener;

/**
 * Keeps each thumbnail in the asset's cache, then passes it on to the user's listener.
 */
final class ThumbnailForwarder implements OnLanSongSDKThumbnailBitmapListener {
    private final LSOVLogAsset asset;
    private final OnLanSongSDKThumbnailBitmapListener listener;

    ThumbnailForwarder(LSOVLogAsset asset, OnLanSongSDKThumbnailBitmapListener listener) {
        this.asset = asset;
        this.listener = listener;
    }

    @Override
    public void onThumbnailBitmap(Bitmap bitmap) {
        // Null bitmaps, or an asset with no list, are not cached, but the listener still receives
        // the bitmap, null included.
        if (bitmap != null && asset.thumbnailBitmaps != null) {
            asset.thumbnailBitmaps.add(bitmap);
        }
        if (listener != null) {
            listener.onThumbnailBitmap(bitmap);
        }
    }

    @Override
    public void onCompleted(boolean success) {
        if (listener != null) {
            listener.onCompleted(success);
        }
    }
}
