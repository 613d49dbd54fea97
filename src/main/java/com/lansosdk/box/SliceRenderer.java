/*
 * Stores rendered frames as slice files on its own thread and answers which file covers a
 * timestamp. A producer calls offerFrame, which waits only while running is set and the
 * FrameRingBuffer is full. processFrames takes each slot, writes its data through
 * TimeUtil.writeYuvToFile and appends a path/timestamp entry under lock, which getSliceAt reads.
 * requestFinish lets the worker drain the ring and exit, while stop ends it at the next check.
 */
package com.lansosdk.box;

import com.lansosdk.LanSongAe.loader.AexJsonLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Takes rendered frames from a ring buffer on a worker thread and stores each
 * one as a slice file, indexed by its timestamp.
 */
public final class SliceRenderer implements Runnable {

	private int sliceCount = 0;
	private Object lock = new Object();
	List<FrameData> slices = new ArrayList<FrameData>();
	private byte[] yBuffer = null;
	private byte[] chromaBuffer = null;
	private byte[] yuvBuffer = null;

	private FrameRingBuffer frameQueue;

	private int width;

	private int height;
	private int stride;
	private boolean fastMode;

	private int readCount = 0;
	private int framesWritten = 0;
	private long lastPtsUs = 0;

	private AtomicBoolean running = new AtomicBoolean(false);
	private final Object doneLock = new Object();
	private volatile boolean done = false;

	private AtomicBoolean finishRequested = new AtomicBoolean(false);

	private long latestPtsUs = 0;

	public SliceRenderer(int outputWidth, int outputHeight, int bufferStride) {
		this.width = outputWidth;
		this.height = outputHeight;
		this.stride = bufferStride;

		// One ring slot holds a full stride*height frame, but the three YUV buffers are sized from
		// width alone; for example, 1280x720 gives 921600 luma, 460800 chroma and 1382400 combined
		// bytes.
		frameQueue = new FrameRingBuffer(bufferStride * outputHeight);
		yBuffer = new byte[outputWidth * outputHeight];
		chromaBuffer = new byte[outputWidth * outputHeight / 2];
		yuvBuffer = new byte[outputWidth * outputHeight * 3 / 2];
	}

	protected final void setFastMode(boolean enabled) {
		fastMode = enabled;
	}

	public final synchronized String getSliceAt(long ptsUs) {

		// Timestamps past the newest stored slice return null, so readFrame sees the frame as not
		// rendered yet. For example, slices at 0, 40000 and 80000 with ptsUs 50000 give index 2
		// and return the 40000 slice.
		if (ptsUs <= latestPtsUs) {
			synchronized (lock) {
				int index = 0;
				for (int i = 0; i < slices.size(); i++) {
					FrameData sr = slices.get(i);
					if (sr.startTimeUs <= ptsUs) {
						index++;
					} else {
						break;
					}
				}
				// The slice returned is the last one starting at or before ptsUs, the one covering
				// it; a timestamp before the first slice gets the first one.
				if (slices.size() > 0) {
					FrameData retSlice = slices.get(Math.max(index - 1, 0));
					lastPtsUs = retSlice.startTimeUs;
					this.readCount++;
					return retSlice.path;
				}
			}
		}
		return null;
	}

	public final void start() {
		if (!running.get()) {
			running.set(true);
			new Thread(this).start();
		}
	}

	public final void offerFrame(byte[] frameData, long ptsUs) {
		if (frameQueue != null) {
			// If running is cleared while the ring is still full, the frame is dropped rather than
			// written.
			while (!frameQueue.canWrite() && running.get()) {
				TimeUtil.sleepMillis(10);
			}
			if (frameQueue.canWrite()) {
				frameQueue.writeFrame(frameData, ptsUs);
			}
		}
	}

	@Override
	public final void run() {
		try {
			this.processFrames();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void processFrames() throws Exception {

		while (running.get()) {

			if (frameQueue.canRead()) {

				FrameSlot frameSlot = frameQueue.peekReadSlot();

				if (!fastMode) {

					// Convert the RGBA frame to YUV and store both planes in one buffer
					AexJsonLoader.rgbaToYuv(frameSlot.secondaryData,
							width << 2, width, height, yBuffer, chromaBuffer);

					long slotPtsUs = frameSlot.timestamp;
					// The slot is released right after conversion, before the file write, so the
					// producer can reuse it sooner; fast mode holds its slot until the raw data is
					// written.
					frameQueue.releaseSlot();

					TimeUtil.safeArrayCopy(yBuffer, 0, yuvBuffer, 0, width
							* height);
					TimeUtil.safeArrayCopy(chromaBuffer, 0, yuvBuffer, width
							* height, width * height / 2);
					String path = TimeUtil
							.writeYuvToFile(yuvBuffer);
					synchronized (lock) {
						latestPtsUs = slotPtsUs;
						slices.add(new FrameData(path, slotPtsUs));
					}
				} else {

					String path = TimeUtil
							.writeYuvToFile(frameSlot.secondaryData);
					long slotPtsUs = frameSlot.timestamp;
					frameQueue.releaseSlot();

					synchronized (lock) {
						latestPtsUs = slotPtsUs;
						slices.add(new FrameData(path, slotPtsUs));
					}
				}
				continue;

			} else if (finishRequested.get() && !frameQueue.canRead()) {
				// Asked again: a frame offered between the first look and the request is stored.
				break;
			}
			TimeUtil.sleepMillis(1);
		}

		if (frameQueue != null) {
			frameQueue.release();
			frameQueue = null;
		}
		// A stop (running cleared) submits a DeleteFilesTask and reports zero slices; a drained
		// finish keeps the list and records its size.
		if (!running.get()) {
			sliceCount = 0;
			saveSlices();
		} else {
			sliceCount = slices.size();
		}

		// Wakes any thread waiting on doneLock now that the worker has exited.
		synchronized (doneLock) {
			done = true;
			doneLock.notify();
		}
	}

	private void saveSlices() {
		TaskExecutor.getInstance().submit(new DeleteFilesTask(this));
	}

	public final void requestFinish() {
		finishRequested.set(true);
		LSOLog.d("Ae slice render image finish...");
	}

	public final void stop() {
		if (running.get()) {
			running.set(false);
		} else {
			saveSlices();
		}
	}

}
