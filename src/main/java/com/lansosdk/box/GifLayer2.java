/*
 * Loops an animated GIF as a camera layer. Each draw asks the decoder for the frame at the time
 * since the layer's start, uploads those bytes into a texture whose id is carried across frames,
 * and hands it to the base class. isRenderDisabled() blocks until initLayer() has run. The texture
 * is deleted on deactivation and on release.
 */
package com.lansosdk.box;

import java.nio.ByteBuffer;

/**
 * Animated layer that loops.
 */
public final class GifLayer2 extends LSOCamLayer {

	private int textureId = -1;
	private GifDecoder gifDecoder;
	private Object lock = new Object();
	private volatile boolean frameReady = false;

	private byte[] frameBuffer = null;

	public GifLayer2(GifDecoder gifDecoder) {
		super(6);
		this.gifDecoder = gifDecoder;
		// The buffer holds four bytes per pixel, so 320x240 needs 307200 bytes.
		frameBuffer = new byte[(gifDecoder.getWidth() * gifDecoder.getHeight()) << 2];
		setOriginalSource(gifDecoder.path, gifDecoder.getWidth(), gifDecoder.getHeight(), gifDecoder.getDurationUs());
		setLooping(true);
	}

	@Override
	protected final int initLayer() {
		super.initLayer();

		setScaleType(LSOScaleType.ORIGINAL);

		synchronized (lock) {
			frameReady = true;
			lock.notify();
		}
		return 0;
	}

	@Override
	protected final boolean isRenderDisabled() {

		synchronized (lock) {
			// The wait has no timeout and interrupts are swallowed, so the caller blocks until
			// initLayer() runs.
			while (!frameReady) {
				try {
					lock.wait();
				} catch (final InterruptedException e) {
					
				}
			}
		}
		return frameReady;
	}

	@Override
	protected final void drawLayer() {
		final long time = currentTimeUs - getStartTimeOfComp();

		// A failed read is only logged, and the buffer is still uploaded.
		if (!gifDecoder.readFrame(time, frameBuffer)) {
			LSOLog.e("gif layer get frame error . want pts: " + time);
		}

		// The previous id is passed in and the returned id is kept; it is -1 on the first frame.
		textureId = GlHelper.loadTextureFromBuffer(ByteBuffer.wrap(frameBuffer), originalWidth, originalHeight, textureId);

		prepareFrameBuffers(textureId);
		super.drawLayer();
	}

	@Override
	protected final void onDeactivated() {
		super.onDeactivated();

		GlHelper.deleteTexture(textureId);
		textureId = -1;
	}

	@Override
	protected final void releaseResources() {
		super.releaseResources();
		onDeactivated();

		if (gifDecoder != null) {
			gifDecoder.release();
			gifDecoder = null;
		}
	}
}
