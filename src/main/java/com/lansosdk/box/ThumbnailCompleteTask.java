/*
 * Runnable that takes thumbnailCount bitmaps from the collected thumbnails with
 * sampleFramesUniform and passes them to the listener; with no listener set it does nothing.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import java.util.List;

final class ThumbnailCompleteTask implements Runnable {
	
	private LSOGetThumbnailCount count;
	
	ThumbnailCompleteTask(LSOGetThumbnailCount thumbnailCount) {
		this.count = thumbnailCount;
	}

	@Override
	public final void run() {
		if (count.listener != null) {

			List<Bitmap> sampled = TimeUtil.sampleFramesUniform(count.thumbnails, count.thumbnailCount);
			count.listener.onCompleted(sampled);
		}
	}
}
