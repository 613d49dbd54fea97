/*
 * A callback that receives a list of thumbnail bitmaps in one call.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import java.util.List;

public interface ThumbnailListCallback {
	
	void onThumbnailsReady(List<Bitmap> thumbnails);
}
