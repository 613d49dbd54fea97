/*
 * Wraps a color video and a separate mask file for frame access. The constructor probes the color
 * video with MediaSource, requires the mask file to exist, records size, duration and per-frame
 * time, then starts a FrameDecodeCache over both files. Frames are then read by time through
 * readFrameAt, or by index through decodeFrame and isFrameReady. release stops the decoder once,
 * after which every read returns false or null.
 */
package com.lansosdk.box;

import java.util.concurrent.atomic.AtomicBoolean;

public final class MaskedVideoAsset {

	public int width;
	public int height;
	protected String colorPath;
	protected String maskPath;
	private FrameDecodeCache decoder;
	private LSOObject lock = new LSOObject();
	private MediaSource reader;
	private long durationUs;

	
	private long frameDurationUs = 0;
	
	private AtomicBoolean released = new AtomicBoolean(false);

	private String audioTrack;

	public MaskedVideoAsset(String colorPath, String maskPath)
			throws  Exception {
		this.colorPath = colorPath;
		this.maskPath = maskPath;

		reader = new MediaSource(this.colorPath);

		if (!reader.prepare() ||
				!FileUtils.fileExist(maskPath)) {
			throw new Exception(
					"LSOMVAsset  file error.colorPath is : " + colorPath
							+ " maskPath: " + maskPath);
		}
		// 得到视频宽高
		width = reader.getWidth();
		height = reader.getHeight();
		durationUs = reader.getDurationUs();
		// Frame period in microseconds, e.g. 25 fps gives 1000000 / 25 = 40000.
		frameDurationUs = (long) (1000000f / reader.vFrameRate);
		decoder = new FrameDecodeCache(colorPath, maskPath, width, height,
				durationUs);
		decoder.start();
	}

	protected final  boolean hasAudio() {
		return reader.hasAudio();
	}
	
	protected final  String getColorPath() {
		return colorPath;
	}

	protected final long getDurationUs() {
		return reader.getDurationUs();
	}

	protected final long getFrameDurationUs(){
		return this.frameDurationUs;
	}
	
	
	protected final String getAudioPath() {

		// Extracts the audio track once and reuses the result; it stays null when the color video
		// has no audio.
		if (audioTrack == null && reader.hasAudio()) {
			audioTrack = new AudioCommandEditor()
					.executeGetAudioTrack(colorPath);
		}

		return audioTrack;
	}

	protected final void waitForDecoder() {

		// Polls up to 100 times with 10 ms sleeps, about one second, and returns whether or not
		// the decoder became ready.
		for (int i = 0; i < 100 && decoder != null; i++) {
			if (decoder.isPrepared()) {
				break;
			}
			TimeUtil.sleepMillis(10);
		}
	}

	protected synchronized final boolean readFrameAt(long timeUs, byte[] dst) {
		// Times at or past the duration return false without reaching the decoder.
		if (timeUs < durationUs && !released.get()) {

			if (decoder != null) {
				return decoder.getFrame(timeUs, dst);
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	protected final FrameResult decodeFrame(int index, byte[] dst) {
		if (released.get()) {
			return null;
		}

		if (released.get()) {
			return null;
		}

		synchronized (lock) {

			FrameResult frame = new FrameResult();

			if (decoder != null) {
				// success stays false when the decoder is gone; timestamp and index are filled in
				// only on success.
				frame.success = decoder.getFrameByIndex(index, dst);

				if (frame.success) {
					frame.timestamp = decoder.getLastTime();
					frame.index = index;
				}
			}

			return frame;
		}
	}

	protected final boolean isFrameReady(int index) {

		if (released.get()) {
			return false;
		}
		synchronized (lock) {

			if (decoder != null) {
				return decoder.isExhausted(index);
			} else {
				return true;
			}
		}
	}

	public final void release() {
		if (released.get()) {
			return;
		}

		if (decoder != null) {
			decoder.stop();
			decoder = null;
		}
		this.released.set(true);
		LSOLog.d("LSOMVAsset release...");
	}

	@Override
	protected final void finalize() throws Throwable {
		super.finalize();
		release();
	}
}
