/*
 * Receives a decoded segment bitmap and stores it in the source manager's bitmap field,
 * overwriting any earlier one; the bitmap is neither copied nor recycled here.
 */
package com.lansosdk.aex.render;

import android.graphics.Bitmap;

import com.lansosdk.box.OnSegmentBitmapListener;

/**
 * Keeps the decoded image as the source manager's bitmap.
 */
final class ImageDecoderListener implements OnSegmentBitmapListener {
    private final AexSourceManager manager;

    ImageDecoderListener(AexSourceManager sourceManager) {
        manager = sourceManager;
    }

    @Override
    public void onSegmentBitmap(Bitmap bitmap) {
        manager.bitmap = bitmap;
    }
}
