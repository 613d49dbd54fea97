/*
 * Runs on FrameDecoder4's decoder thread: setProgress stores a time, resets frameSync and posts a
 * message; handleMessage maps that time to a cached frame by its share of the source duration,
 * decodes the file into lastBitmap if it exists, and signals frameSync.
 */
package com.lansosdk.box;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class PreviewHandler extends Handler {
	private FrameDecoder4 owner;
	PreviewHandler(FrameDecoder4 owner, Looper looper) {
		super(looper);
		this.owner = owner;
	}

	@Override
	public final void handleMessage(Message msg) {
		float scale = (float) progressUs / (float) owner.source.getDurationUs();
		if (scale > 1.0f) {
			scale = 1.0f;
		}
		// Requires at least one cached frame: 5 s of 10 s with 40 frames gives index 19; full
		// length gives 39; time 0 gives -1, raised to 0.
		int index = (int) (scale * owner.frames.size()) - 1;
		if (index < 0) {
			index = 0;
		}
		CachedFrame cached = owner.frames.get(index);
		if (FileUtils.fileExist(cached.path)) {
			owner.lastBitmap = BitmapFactory.decodeFile(cached.path);
		}
		owner.frameSync.signal();
	}

	private long progressUs;

	final void setProgress(long us) {
		progressUs = us;
		owner.frameSync.reset();
		sendEmptyMessage(0);
	}
}
