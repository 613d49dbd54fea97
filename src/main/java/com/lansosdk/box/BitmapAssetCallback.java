/*
 * Receives the result of a FilterBitmapGetter started by BitmapAsset and stores its first bitmap
 * in the asset. It then lowers the shared decode count, never below zero, even when no bitmap
 * arrived.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import java.util.List;

final class BitmapAssetCallback implements ThumbnailListCallback {
    private BitmapAsset owner;

    BitmapAssetCallback(BitmapAsset owner) {
        this.owner = owner;
    }

    @Override
    public final void onThumbnailsReady(List<Bitmap> bitmaps) {
        if (bitmaps != null && bitmaps.size() > 0) {
            this.owner.bitmap = bitmaps.get(0);
        }

        int count = BitmapAsset.decodingCount.get();
        BitmapAsset.decodingCount.set(count - 1);
        if (BitmapAsset.decodingCount.get() < 0) {
            BitmapAsset.decodingCount.set(0);
        }

    }
}
