/*
 * Receives thumbnail frames for a ThumbnailVideoLayer, counting them, cropping the last one to the
 * layer's fractional width and adding each delivered width to accumulatedWidth before posting it.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

final class ThumbnailListener implements FrameListener4{

    private ThumbnailVideoLayer videoLayer;

    ThumbnailListener(ThumbnailVideoLayer layer) {
        this.videoLayer = layer;
    }

    @Override
    public final void onFrame(Bitmap bitmap, long time) {
        videoLayer.thumbCounter++;

        Bitmap bmp = bitmap;
        // thumbCount and thumbFraction come from getThumbnailAsync; e.g. 10.5 s gives 11 frames,
        // the eleventh cut to half its width.
        if (videoLayer.thumbCounter == videoLayer.thumbCount && videoLayer.thumbFraction > 0) {
            bmp = TimeUtil.cropBitmap(bitmap, (int) (bitmap.getWidth() * videoLayer.thumbFraction), bitmap.getHeight());
            videoLayer.accumulatedWidth += bmp.getWidth();
        } else {
            videoLayer.accumulatedWidth += bitmap.getWidth();
        }

        videoLayer.postThumbnailBitmap(bmp);
    }

    @Override
    public final void onEnd() {
        LSOLog.d("video layer call  get thumbnailAsync ..completed..");
        videoLayer.postThumbnailCompleted();
        // The expected width is 192 per displayed second, e.g. 10.5 s gives 2016; a gap of 9.6 or
        // more is logged as an error.
        int expectThumbWidth = (int) ((videoLayer.displayDurationUs / 1e6f) * 192);
        boolean result = Math.abs(expectThumbWidth - videoLayer.accumulatedWidth) < 9.6f;
        if (!result) {
            LSOLog.e("thumbnail error:" + expectThumbWidth + " real Width:" + videoLayer.accumulatedWidth + " Failed!");
        }
    }
}
