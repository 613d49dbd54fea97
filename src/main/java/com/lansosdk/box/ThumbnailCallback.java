package com.lansosdk.box;

import android.graphics.Bitmap;

/**
 * Hands each thumbnail of the AE composition to the runnable's thumbnail listener.
 */
final class ThumbnailCallback implements OnLanSongSDKThumbnailBitmapListener {
    private final AECompositionRunnable owner;

    ThumbnailCallback(AECompositionRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onThumbnailBitmap(Bitmap bitmap) {
        // Every bitmap is passed on unchanged, as the same object.
        owner.notifyThumbnail(bitmap);
    }

    @Override
    public void onCompleted(boolean success) {
    }
}
