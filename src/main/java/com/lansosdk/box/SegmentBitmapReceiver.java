/*
 * Callback for BitmapRenderTask that stores a non-null result bitmap into the owning task's
 * inputBitmap; a null result leaves it unchanged.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

final class SegmentBitmapReceiver  implements BitmapCallback {

    private  SegmentBitmapTask owner;

    SegmentBitmapReceiver(SegmentBitmapTask task){
        owner=task;
    }

    @Override
    public void onResult(final Bitmap bitmap) {
        if (bitmap != null) {
            owner.inputBitmap = bitmap;
        }
    }
}
