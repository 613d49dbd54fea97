/*
 * Runs on the executor: saves a frame bitmap as JPEG and appends a CachedFrame with the player's
 * current time to the decoder's frames.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

final class BitmapSaveTask2 implements Runnable {

	private FrameDecoder4 owner;
	private Bitmap bitmap;
	BitmapSaveTask2(FrameDecoder4 owner, Bitmap bitmap) {
		this.owner = owner;
		this.bitmap = bitmap;
	}
	
	public final void run()
	{
		String tag = TimeUtil.saveBitmapAsJpeg(bitmap, "");
		// The time is read when this task runs, not when the frame was captured.
		CachedFrame t = new CachedFrame(owner, owner.player.getPresentationTimeUs(), tag);
		owner.frames.add(t);
	}
}
