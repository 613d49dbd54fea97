/*
 * Runs on the thread started by BitmapAsset.decodeScaledAsync. Under the shared decodeLock it
 * decodes and rotates the file, scales it to the target size into the asset's bitmap field, and
 * recycles the full decode; a failed decode leaves the field unchanged.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

final class BitmapScaleTask2 implements Runnable {
    private String path;
    private int targetWidth;
    private int targetHeight;
    private BitmapAsset asset;

    BitmapScaleTask2(BitmapAsset asset, String path, int targetWidth, int targetHeight) {
        this.asset = asset;
        this.path = path;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
    }

    @Override
    public final void run() {
        synchronized(BitmapAsset.decodeLock) {
            Bitmap decoded;
            if ((decoded = this.asset.decodeRotated(this.path)) != null) {
                this.asset.bitmap = Bitmap.createScaledBitmap(decoded, this.targetWidth, this.targetHeight, true);
                decoded.recycle();
            }
        }
    }
}
