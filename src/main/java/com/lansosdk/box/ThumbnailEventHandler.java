/*
 * Delivers LSOThumbnailExtract events on the given Looper. Code 2 hands the Bitmap in obj to
 * notifyThumbnailBitmap, code 3 signals completion, and code 4 forwards the error code in arg1.
 * The extractor is held weakly, and events after it has been collected are logged and dropped.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

final class ThumbnailEventHandler extends Handler {
	private final WeakReference<LSOThumbnailExtract> extractRef;
	private LSOThumbnailExtract extract;

	public ThumbnailEventHandler(LSOThumbnailExtract parent, LSOThumbnailExtract callbackTarget, Looper looper) {
		super(looper);
		this.extract = parent;
		extractRef = new WeakReference<LSOThumbnailExtract>(callbackTarget);
	}

	public void handleMessage(Message eventMsg) {
		LSOThumbnailExtract extract = this.extractRef.get();
		if (extract == null) {
			LSOLog.e("VideoExtractBitmap went away with unhandled events");
			return;
		}
		
		int what = eventMsg.what;
		switch (what) {
		case 2:
			int width = eventMsg.arg1;
			int height = eventMsg.arg2;
			Bitmap currentFrame =(Bitmap)eventMsg.obj;
			LSOThumbnailExtract.notifyThumbnailBitmap(extract, currentFrame);
			break;

		case 3:
			LSOThumbnailExtract.notifyCompleted(extract);
			break;

		case 4:
			extract.doOnErrorListener(eventMsg.arg1);
			break;
		}
	}

}
