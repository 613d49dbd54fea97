/*
 * Presents a video file as a layer. The constructor builds a VideoFrameSource2 for the source, and
 * initTransform starts it at the stored offset. advanceFrame decodes the next frame,
 * applyTransform draws it and keeps its texture id, and refreshTexture or drawFrame put that
 * texture on screen. releaseResources frees the source and renderer and nulls them; after that,
 * getCurrentPtsUs returns 0 and advanceFrame and isDecodeEnd return false.
 */
package com.lansosdk.box;

/**
 * 视频图层.
 * <p>
 * renders a video frame to texture
 */
public final class Compositor extends LSOLayer {

	private MediaSource videoInfo;

	private long startOffsetUs;

	private Object frameLock = new Object();
	private volatile boolean frameReady = false;

	private VideoFrameSource2 videoSource;

	private int textureId;

	private ViewportRenderer frameRenderer = null;

	/**
	 * Constructor
	 * 
	 * @param info 视频文件信息
	 */
	public Compositor(MediaSource info) {
		this(info, 0);
	}

	public Compositor(MediaSource info, long startUs) {
		super(7, null);

		this.videoInfo = info;
		int width = info.getWidth();
		int height = this.videoInfo.getHeight();
		// Only initTransform reads this offset, which it passes to videoSource.initialize.
		this.startOffsetUs = startUs;

		setOriginalSource(info.filePath, width, height, videoInfo.getDurationUs());

		displayDurationUs = videoInfo.getDurationUs();

		this.videoSource = new VideoFrameSource2(this.videoInfo, width, height);
	}

	@Override
	protected final int initTransform() {
		super.initTransform();

		setScaleType(LSOScaleType.FILL_COMPOSITION);
		videoSource.initialize(this.startOffsetUs);
		videoSource.setScale(videoInfo.getWidth(), videoInfo.getHeight());

		// Setting frameReady under the lock and notifying wakes a thread blocked in
		// canProcessOnGpu.
		synchronized (frameLock) {
			frameReady = true;
			frameLock.notify();
		}

		return 0;
	}

	@Override
	public final void setTag(String tag) {
		super.tag = tag;
	}

	@Override
	protected final boolean canProcessOnGpu() {
		// Clears frameReady, then waits in 500 ms slices until initTransform sets it again.
		// Interrupts are ignored and the wait resumes, so the method returns true only after such
		// a signal.
		synchronized (frameLock) {
			// Reset not-ready flag.
			frameReady = false;

			// Wait for Image/video to be ready.
			while (!frameReady) {
				try {
					frameLock.wait(500);
				} catch (InterruptedException e) {
				}
			}
		}

		return frameReady;
	}

	@Override
	protected final void onPrepare() {
		super.onPrepare();

	}

	/**
	 * 当前解码帧的时间戳.
	 * 
	 * @return
	 */
	public final long getCurrentPtsUs() {
		if (videoSource != null) {
			return videoSource.getTimestampUs();
		}
		return 0;
	}

	public final boolean advanceFrame(boolean forceRefresh) {
		// Ensure next frame is ready
		if (videoSource != null && videoSource.decodeFrame(forceRefresh)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 是否已解码到结尾.
	 * 
	 * @return
	 */
	protected final boolean isDecodeEnd() {
		if (videoSource != null && videoSource.readFrame()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取当前帧的纹理.
	 */
	@Override
	protected final void applyTransform() {
		if (videoSource != null) {
			// refreshTexture and drawFrame draw the id stored here, so applyTransform must run
			// before them for each new frame.
			textureId = videoSource.drawFrame();
		}
	}

	protected final void beginRendering() {
		textureIO.start();
	}

	protected final void endRendering() {
		textureIO.stop();
	}

	@Override
	protected final void refreshTexture() {
		if(textureIO!=null){
			textureIO.drawTexture(textureId);
		}
	}

	protected final void drawFrame(int width, int height) {
		// The renderer is built once at 192 by 192 and reused; each call draws the current texture
		// at the width and height it is given.
		if (frameRenderer == null) {
			frameRenderer = new ViewportRenderer();
			frameRenderer.setSize(192, 192);
		}
		frameRenderer.start();
		frameRenderer.drawTextureSized(textureId, width, height);
	}

	/**
	 * Release resources.
	 */
	@Override
	protected final void releaseResources() {
		super.releaseResources();

		if (videoSource != null) {
			videoSource.release();
			videoSource = null;
		}

		if (frameRenderer != null) {
			frameRenderer.release();
			frameRenderer = null;
		}

	}

}
