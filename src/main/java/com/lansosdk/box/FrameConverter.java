/*
 * Re-encodes a media source into a temporary video file on a background thread, then serves frames
 * from that file by timestamp. run sets up an encoder at the source size or a computed one, then
 * loops while the compositor decodes. Each frame is drawn and encoded, and about once a second a
 * scaled-down copy is grabbed. On normal completion it sets completed; after cancel it deletes the
 * temporary file. readFrameAt works only once completed is set, opening a native reader on first
 * use that release closes.
 */
package com.lansosdk.box;

import android.opengl.GLES20;

import com.lansosdk.LanSongAe.loader.AexJsonLoader;

import java.util.concurrent.atomic.AtomicBoolean;

public final class FrameConverter implements Runnable {

	private final Object lock = new Object();
	private volatile boolean done = false;

	private AtomicBoolean running = new AtomicBoolean(false);
	private boolean ok = false;
	private VideoEncoder recorder;
	private long frameIntervalUs = 40;

	private int outWidth, outHeight;
	private int scaledWidth, scaledHeight;
	private long currentTimeUs;
	BitmapFrameGrabber renderer;

	private AtomicBoolean completed = new AtomicBoolean(false);
	private MediaSource mediaInfo;
	private String tempPath;

	private Compositor compositor;

	/**
	 * 0 means no native reader is open; readFrameAt opens one lazily and release closes it.
	 */
	private long nativeHandle = 0;

	public FrameConverter(MediaSource info) {

		mediaInfo = info;
		if (mediaInfo.vFrameRate > 0) {
			frameIntervalUs = mediaInfo.getFrameIntervalUs();
		}

		Vector2 v2;
		// Keeps the source size when TimeUtil accepts its ratio, otherwise uses the size
		// computeEncodeSize returns.
		if (TimeUtil.isStandardRatio(mediaInfo.getWidth(),
				mediaInfo.getHeight())) {
			v2 = new Vector2(mediaInfo.getWidth(), mediaInfo.getHeight());
		} else {
			v2 = TimeUtil
					.computeEncodeSize(mediaInfo.getWidth(), mediaInfo.getHeight());
		}
		outWidth = (int) v2.x;
		outHeight = (int) v2.y;

		renderer = new BitmapFrameGrabber();
	}

	public final void start() {
		TimeUtil.setAuthorized(true);
		completed.set(false);
		// Conversion runs on its own thread; isReady and readFrameAt return false until it
		// finishes.
		new Thread(this).start();
	}

	public final int getOutWidth() {
		return outWidth;
	}

	public final int getOutHeight() {
		return outHeight;
	}

	public final boolean isReady() {
		if (completed.get() && FileUtils.fileExist(tempPath)) {
			return true;
		} else {
			return false;
		}
	}

	public final long getLastTimestamp() {
		return currentTimeUs;
	}

	private void notifyDone() {
		synchronized (lock) {
			// done stays set once signalled; nothing here resets it.
			done = true;
			lock.notify();// 通知其他的对象继续执行
		}
	}

	public synchronized final boolean readFrameAt(byte[] buffer, long position) {

		// Position is clamped to 0..currentTimeUs: with 5000000 us converted, a request for
		// 7000000 reads at 5000000.
		if (position < 0) {
			position = 0;
		}

		if (position >= currentTimeUs) {// 移动到最后一帧.
			position = currentTimeUs;
		}
		if (completed.get() == true && tempPath != null) {

			if (nativeHandle == 0) {
				nativeHandle = LayerShader.fox1(tempPath);
			}

			long currentUs = AexJsonLoader.readFrame(nativeHandle, position, buffer);
			int MAX_SEEK_TIMES = 15;

			// 继续向后读取, 直到读到的时间接近目标时间.
			for (int i = 0; !LayerShader.fox4(nativeHandle) && i < MAX_SEEK_TIMES; i++) {
				currentUs = AexJsonLoader.readFrame(nativeHandle, -1, buffer);
				if (currentUs >= 0 && TimeUtil.absLong(currentUs - position) < 40000) { // 25帧的时间.
					break;
				}
			}
			// Succeeds when the last frame read is close enough: with a 40000 us interval, within
			// 92000 us.
			if (TimeUtil.absLong(currentUs - position) < this.frameIntervalUs * 2.3f) { // 误差小于2.3个帧间隔.

				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	
	
	@Override
	public final void run() {

		try {
			recorder = new VideoEncoder();
			
			
			recorder.init();
			tempPath = FileUtils.createTempPath();
			
			LayerShader.enableAo();
			
			
			ok = recorder.setup(outWidth, outHeight,0, (int)mediaInfo.vFrameRate, tempPath); // 目的地视频写到这里.

			// A failed encoder setup signals done and skips the loop; the finally block still
			// clears running and ok.
			if (!ok) {
				notifyDone();
			} else {
				recorder.makeCurrent();
				// From here cancel can stop the loop by clearing running.
				running.set(true);
				ok = true;
				notifyDone();

				GlViewport.set(outWidth, outHeight);
				GlUtils.clearColor(0, 0, 0, 0);
				GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
				LayerShader.init();
				
				recorder.start();

				compositor = new Compositor(mediaInfo);


				compositor.setCompAndViewSize(outWidth, outHeight , outWidth,
						outHeight);

				compositor.initTransform();
				compositor.setScaledValue(outWidth, outHeight);
				// true only until the compositor produces its first frame.
				boolean longwait = true;

				renderer.setup();
				Vector2 scaled = TimeUtil.fitSize(outWidth, outHeight, renderer.getWidth(), renderer.getHeight());

				scaledWidth = (int) scaled.x; // 按照压缩比例压缩后的.
				scaledHeight = (int) scaled.y;

				long processUs = 0;
				long nextGrabUs = 0;

				// Ends either when decoding finishes or when cancel clears running.
				while (running.get() && !compositor.isDecodeEnd()) {
					if (compositor.advanceFrame(longwait)) { // 第一次进入为true...

						longwait = false;
						
						GlViewport.set(outWidth, outHeight);
						LayerShader.isLayerValid(0, 0, 0, 0, 6);
						compositor.applyTransform();
						GlViewport.set(outWidth, outHeight);
						GlViewport.apply();

						GlUtils.clearColor(0, 0, 0, 0);
						GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
						compositor.refreshTexture();
						LayerShader.flushLayers();
						
				        // processUs still holds the time read after the previous frame, so the
				        // first frame is encoded at 0.
				        recorder.encodeFrame(processUs);

						long ts=compositor.getCurrentPtsUs();
	                    // A negative pts leaves the previous time in place.
	                    if(ts>=0){
	                    	processUs=ts;
	                    	currentTimeUs =processUs;
	                    }

						// 每隔1秒抓取一次缩小后的画面.
						if(processUs>=nextGrabUs){
							renderer.drawFrame();
							compositor.drawFrame(scaledWidth, scaledHeight);
							renderer.readPixels();
							// Grows by 1000000 per grab, so the first frame is grabbed and then
							// about one per second of source time.
							nextGrabUs  +=1000*1000;
							compositor.endRendering();
						}
						recorder.drainEncoder();

					} else {

						long ts=compositor.getCurrentPtsUs();
	                    if(ts>=0){
	                    	processUs=ts;
	                    	currentTimeUs =processUs;
	                    }
						// No frame ready: keep tracking the pts and poll again after 5 ms.
						TimeUtil.sleepMillis(5);
					}
				}

				// running still true means decoding reached its end rather than being cancelled.
				if (running.get()) { // 如果顺利完成整个过程,则finish.
					compositor.getCurrentPtsUs();
                   
					if (renderer != null) {
						GlUtils.clearColor(0, 0, 0, 0);
						GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
						compositor.applyTransform();

						renderer.drawFrame();
						compositor.beginRendering();
						compositor.refreshTexture();
						renderer.readPixels();
						
					   compositor.endRendering();

					}
					LayerShader.shutdown();
					long duration=recorder.signalEndOfStream();
					

					// A positive final duration from the encoder replaces the last pts as the
					// converted length.
					if(duration>0){
						currentTimeUs=duration;
					}
					compositor.release();
											
					if (renderer != null) {
						renderer.notifyFinished();
						renderer.release();
					}
					
					if (recorder != null) {
						recorder.release();
						recorder = null;
					}
			   
					// Set only after the encoder is released, so readFrameAt never opens the file
					// while it is still being written.
					completed.set(true);

				} else {  //停止
					FileUtils.deleteFile(tempPath);
				}

				running.set(false);
				TimeUtil.setAuthorized(false);
				notifyDone();
			}
		} catch (Exception e) {
			LSOLog.e("convert frame run is error!!!",e);
			e.printStackTrace();
			
			try {
				if (recorder != null) {
					recorder.release();
					recorder = null;
				}
		  } catch (Exception e1) {
				e1.printStackTrace();
		   }
			LayerShader.shutdown();
			FileUtils.deleteFile(tempPath);
			TimeUtil.sleepMillis(20);
		} finally {
			
			// Runs on every path, so ok ends false and done is signalled even after a successful
			// run.
			TimeUtil.setAuthorized(false);
			running.set(false);
			ok = false;
			notifyDone();
		}

	}

	public final void cancel() {
		// Only stops the loop; run itself deletes the partial file when it sees running cleared.
		running.set(false);
	}

	public final void release() {
		// If a conversion is still running, clearing running below makes run delete the file
		// itself once the loop ends.
		if (!running.get()) {
			FileUtils.deleteFile(tempPath);
		}
		
		if (nativeHandle != 0) {
			LayerShader.fox3(nativeHandle);
			nativeHandle = 0;
		}
		
		running.set(false);
	}
}
