package com.lansosdk.box;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Receives the thumbnails picked evenly from a video.
 */
public interface OnGetThumbnailCountListener {
    void onCompleted(List<Bitmap> bitmaps);
}
