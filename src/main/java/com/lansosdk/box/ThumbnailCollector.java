/*
 * Frame listener that adds each delivered bitmap to count.thumbnails, ignoring its timestamp, and
 * at the end hands the count to LSOGetThumbnailCount.runResultOnUiThread.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

final class ThumbnailCollector implements FrameListener4 {

    private LSOGetThumbnailCount count;

    ThumbnailCollector(LSOGetThumbnailCount thumbnailCount) {
        this.count = thumbnailCount;
    }

    @Override
    public final void onFrame(Bitmap bitmap, long presentationTimeUs) {
        count.thumbnails.add(bitmap);
    }

    @Override
    public final void onEnd() {
        LSOGetThumbnailCount.runResultOnUiThread(count);
    }
}
