/*
 * Extracts thumbnails from a media source's file and forwards each one to a listener on the given
 * handler's thread. start() creates the extractor, registers itself for frames and sets the active
 * flag before starting the extractor, so early frames are not dropped. Frames and the end signal
 * are posted only while the flag is set and a handler exists.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ThumbnailGenerator implements FrameListener4 {

	private AtomicBoolean active = new AtomicBoolean(false);

	private ThumbnailExtractor frameExtractor;

	private MediaSource source;

	private Handler handler;

	OnLanSongSDKThumbnailBitmapListener listener;

	public ThumbnailGenerator(Handler handler, MediaSource source) {
		this.handler = handler;
		this.source = source;
	}

	public final void setListener(OnLanSongSDKThumbnailBitmapListener listener) {
		this.listener = listener;
	}

	public final void start() {
		frameExtractor = new ThumbnailExtractor(source.filePath);
		frameExtractor.setFrameListener(this);
		active.set(true);
		frameExtractor.start();
	}

	@Override
	public final void onFrame(Bitmap bitmap, long position) {
		if (handler != null && active.get()) {
			handler.post(new ThumbnailCallback2(this, bitmap));
		}
	}

	@Override
	public final void onEnd() {
		if (handler != null && active.get()) {
			handler.post(new CompletionTask(this));
		}
	}
}
