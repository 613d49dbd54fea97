package com.lansosdk.box;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Delivers a MediaPool's progress (303) and completion (304) on the thread that made it; messages
 * for a pool already collected are dropped.
 */
final class MediaPoolHandler extends Handler {

	/**
	 * Held weakly so queued messages don't keep the pool alive; messages arriving after it is
	 * collected are dropped.
	 */
	private final WeakReference<MediaPool> poolRef;
	private MediaPool mOwner;

	public MediaPoolHandler(MediaPool owner, MediaPool pool, Looper looper) {
		super(looper);
		mOwner = owner;
		poolRef = new WeakReference<MediaPool>(pool);
	}

	@Override
	public final void handleMessage(Message inputMessage) {
		MediaPool pool = poolRef.get();
		if (pool == null) {
			return;
		}
		switch (inputMessage.what) {
		case 303:
			// High word in arg1; the mask stops the low word's sign extension.
			long timeUs = ((long) (inputMessage.arg1) << 32) | (inputMessage.arg2 & 0xffffffffL);
			pool.doOnProgressListener(timeUs);
			break;
		case 304:
			pool.doOnCompletedListener();
			break;
		// Any other message code is ignored.
		default:
			break;
		}
	}
}
