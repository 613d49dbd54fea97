/*
 * A Runnable posted to a handler that passes one thumbnail bitmap to the generator's listener, if
 * a listener is set when it runs.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

final class ThumbnailCallback2 implements Runnable {
	private ThumbnailGenerator owner;
	private Bitmap bitmap;

	ThumbnailCallback2(ThumbnailGenerator generator, Bitmap output) {
		owner = generator;
		bitmap = output;
	}

	@Override
	public final void run() {
		if (owner.listener != null) {
			owner.listener.onThumbnailBitmap(bitmap);
		}
	}
}
