package com.lansosdk.box;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Delivers ExtractVideoFrame's completed and error messages on the given looper's thread. The
 * extractor is held weakly, so queued messages do not keep it alive; the first argument is the
 * same extractor.
 */
final class ExtractHandler extends Handler {
	private final WeakReference<ExtractVideoFrame> frameRef;

	/**
	 * parent is not stored; only callbackTarget is kept, and only weakly.
	 */
	public ExtractHandler(ExtractVideoFrame parent, ExtractVideoFrame callbackTarget, Looper looper) {
		super(looper);
		frameRef = new WeakReference<ExtractVideoFrame>(callbackTarget);
	}

	public void handleMessage(Message msg) {
		ExtractVideoFrame frame = this.frameRef.get();
		// The extractor was collected before the message arrived, so the message is dropped with a
		// log line.
		if (frame == null) {
			LSOLog.e("ExtractVideoFrame went away with unhandled events");
			return;
		}
		// Any other what code is ignored.
		switch (msg.what) {
		case 3:
			ExtractVideoFrame.notifyCompleted(frame);
			break;
		case 4:
			ExtractVideoFrame.notifyError(frame);
			break;
		}
	}
}
