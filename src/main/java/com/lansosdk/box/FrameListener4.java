/*
 * Receives each frame as a bitmap with a millisecond timestamp, then an end call.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

public interface FrameListener4 {
	void onFrame(Bitmap bmp, long ptsMs);

	void onEnd();
}
