/*
 * Reads frames of one media file on the thread that calls run, stores them in a FrameCache2 for
 * lookup by timestamp, and hands a sparser subset to a FrameRenderThread. The constructor sizes
 * the cache and a width*height*3/2 buffer from the source and marks the task running. run loops
 * until the LayerShader.fox4 check on the handle from fox1 is true or stop/release clears running,
 * while pause makes the loop idle. How the loop ended decides whether the cache is kept or
 * cleared.
 */
package com.lansosdk.box;

import com.lansosdk.LanSongAe.loader.AexJsonLoader;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class SliceDecodeTask implements Runnable {

	private long sliceIntervalUs = 40000L;
	private long lastDecodePtsUs = -1;
	private AtomicBoolean running = new AtomicBoolean(false);

	/**
	 * Shared by all tasks; run's finally lowers it through decrementActiveCount, which never lets
	 * it go below zero.
	 */
	public static AtomicInteger activeCount = new AtomicInteger(0);

	private AtomicBoolean finished = new AtomicBoolean(false);

	private static void decrementActiveCount() {
		int tmpcount = activeCount.get();
		tmpcount--;
		if (tmpcount < 0) {
			tmpcount = 0;
		}
		activeCount.set(tmpcount);

	}

	// path of the source media file
	private String filePath;
	private byte[] buffer = null;
	private FrameCache2 writer;
	private FrameRenderThread encoder;
	private Callback listener;
	private AtomicBoolean paused = new AtomicBoolean(false);

	private long nextPtsUs = -1;
	/**
	 * One second, in microseconds, between frames handed to the render thread.
	 */
	private long frameStepUs = 1000L * 1000 / 1;

	public SliceDecodeTask(MediaSource info) {
		int width = info.vWidth;
		int height = info.vHeight;

		this.filePath = info.filePath;
		writer = new FrameCache2(width, height);
		buffer = TimeUtil.allocBytes(width * height * 3 / 2);

		int videoRotation = (int) info.vRotateAngle;
		running.set(true);
		encoder = new FrameRenderThread(width, height, videoRotation);
	}

	/**
	 * Fills the buffer with the cached frame at the timestamp; callers read frames through it.
	 *
	 * @param yuvData
	 * @param ptsUs
	 * @return false if the cache has been released or did not accept the call
	 */
	public final synchronized boolean writeFrame(final byte[] yuvData, long ptsUs) {
		if (writer == null) {
			return false;
		}
		return writer.readFrame(yuvData, ptsUs);
	}

	/**
	 * Sets the frame callback of the render thread.
	 *
	 * @param callback
	 */
	public final void setFrameSink(FrameListener4 callback) {
		if (encoder != null) {
			encoder.setFrameCallback(callback);
		}
	}

	public final void setListener(Callback callback) {
		listener = callback;
	}

	public final void pause() {
		paused.set(true);
	}

	public final void resume() {
		paused.set(false);
	}

	@Override
	public final void run() {
		try {

			encoder.start();

			long handle = LayerShader
					.fox1(filePath);

			// Clears any pause requested before run began.
			paused.set(false);
			while (true) {
				if (LayerShader.fox4(handle)
						|| !running.get()) {
					break;
				}
				if (paused.get()) {
					TimeUtil.sleepMillis(10);
				} else {
					long ptsUs = AexJsonLoader.readFrame(
							handle, -1, buffer);
					if (ptsUs >= 0) {
						// lastDecodePtsUs starts at -1, so the first decoded frame is always
						// written; slices are written at least 40000 us apart, so at most 25 per
						// second.
						if (lastDecodePtsUs == -1
								|| ptsUs >= (lastDecodePtsUs + sliceIntervalUs)) {
							writer.writeFrame(buffer, ptsUs);
							lastDecodePtsUs = ptsUs;
						}
						// Throttles the render thread: nextPtsUs starts at -1, so the first frame
						// passes and sets it to 999999; frames are then skipped until one reaches
						// it, and each passing frame moves it on by one second rather than to its
						// own time.
						if (nextPtsUs != -1 && ptsUs < nextPtsUs) {
							continue;
						}
						encoder.enqueueFrame(buffer);
						nextPtsUs = nextPtsUs + frameStepUs;
					}
				}
			}
			LayerShader.fox3(handle);
			LSOLog.d("save slice f28 lastDecodePtsUs:" + lastDecodePtsUs);

			// A stop or release during the loop drops the cache and render thread and leaves
			// isFinished false; a natural end closes the cache for later writeFrame lookups and
			// marks the task finished.
			if (!running.get()) {
				writer.clearCache();
				encoder.release();
				this.writer = null;
				this.encoder = null;
				this.buffer = null;
				finished.set(false);
			} else {
				writer.close();
				encoder.deleteFiles();
				finished.set(true);
			}
			if (listener != null) {
				listener.onCompleted();
			}
			running.set(false);
		} catch (Exception ex) {
			LSOLog.e(getClass().getName() + " run is error!!!", ex);
		} finally {
			decrementActiveCount();
			TimeUtil.sleepMillis(10);
			LayerShader.shutdown();
		}
	}

	public final boolean isFinished() {
		return finished.get();
	}

	public final long getLastDecodePtsUs() {
		return lastDecodePtsUs;
	}

	public final void stop() {
		running.set(false);
	}

	public final void release() {
		// While run is active only the flag is cleared, and run's own stopped branch frees the
		// cache and render thread; otherwise they are freed here.
		if (!running.get()) {
			if (writer != null) {
				writer.clearCache();
				writer = null;
			}
			if (encoder != null) {
				encoder.release();
				encoder = null;
			}
			buffer = null;
		} else {
			running.set(false);
		}
	}

}
