/*
 * Receives a list of thumbnails and keeps only the first bitmap, storing it in the given
 * LSOSegmentBitmap. A null or empty list leaves the stored bitmap unchanged.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import java.util.List;

final class BitmapSegmentCallback implements ThumbnailListCallback {
    private LSOSegmentBitmap segmentBitmap;


    BitmapSegmentCallback(LSOSegmentBitmap segmentBitmap) {
        this.segmentBitmap = segmentBitmap;
    }

    @Override
    public final void onThumbnailsReady(List<Bitmap> bitmaps) {
        if(bitmaps!=null && bitmaps.size()>0){
            Bitmap bitmap=bitmaps.get(0);
            segmentBitmap.bitmap=bitmap;
        }
    }
}
