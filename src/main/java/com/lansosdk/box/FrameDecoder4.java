/*
 * Extracts preview frames from a video on the thread that runs it: it sets up an offscreen EGL
 * pbuffer, decodes with FrameDecoder3 and loops a Looper while RenderHandler draws frames, reads
 * them back and queues BitmapSaveTask2 to save them as JPEG files into frames. A timer polls
 * player.drainOutput until output appears. When the loop quits, an uncancelled run starts a
 * HandlerThread whose PreviewHandler maps a requested time to a cached file and decodes it into
 * lastBitmap, which getLastBitmap waits for; a stopped run deletes the cached files instead.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.HandlerThread;
import android.os.Looper;

import com.lansosdk.box.sync.FrameSync;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 该类用于在异步线程中提取视频的帧
 * @hide
 * 
 */
public final class FrameDecoder4 implements Runnable {

	protected MediaSource source;
	private CompletionListener2 listener = null;

	Bitmap lastBitmap = null;
	FrameSync frameSync;
	FrameDecoder3 player;
	PixelReader rgbaReader;
	byte[] pixelBuffer;
	EglCore glSurface;
	int width, height;
	RenderHandler renderHandler;
	/**
	 * Presentation time a frame must reach before RenderHandler saves it; each save moves it 50 ms
	 * past the saved frame.
	 */
	long lastFrameUs = 0;
	AtomicBoolean finished = new AtomicBoolean(false);
	private HandlerThread decoderThread;
	Timer timer = null;
	private PreviewHandler previewHandler;

	/**
	 * Filled by BitmapSaveTask2 on executor threads in save order; PreviewHandler indexes it and
	 * CacheCleanTask deletes its files.
	 */
	List<CachedFrame> frames = new ArrayList<CachedFrame>();
	long endUs;
	private AtomicBoolean cancelled = new AtomicBoolean(false);
	
	/**
	 * @param source 要解码的视频文件
	 * @param stopUs 解码的结束时间us
	 * */
	public FrameDecoder4(MediaSource source, long stopUs) {
		this.source = source;
		this.endUs = stopUs;
	}

	public final long getDurationUs() {
		return source.getDurationUs();
	}

	public final String getFilePath() {
		return source.filePath;
	}

	public final void setListener(CompletionListener2 listener) {
		this.listener = listener;
	}

	/**
	 * Blocks until PreviewHandler has handled the latest requestFrame; frameSync is created only
	 * when an uncancelled run ends, so call this after onComplete.
	 */
	public final Bitmap getLastBitmap() {
		frameSync.await();
		return lastBitmap;
	}


	/**
	 * Does nothing until the decode run has ended and created the preview handler.
	 */
	public final void requestFrame(long us) {
		if(this.previewHandler!=null)
		{
			this.previewHandler.setProgress(us);
		}
	}

	
	/**
	 * Returns only after RenderHandler quits the loop; everything is then released in the finally
	 * block.
	 */
	@Override
	public final void run() {

		try {
			width = TimeUtil.alignTo16(source.getWidth());
			height = TimeUtil.alignTo16(source.getHeight());
			glSurface = new EglCore();
			glSurface.createPbuffer(width, height);
			glSurface.makeCurrent();

			GlViewport.set(width, height);
			GlUtils.clearColor(0.0f, 0.0f, 0.0f, 0.0f);
			GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
			LayerShader.init();

			GlUtils.clearColor(0.0f, 0.0f, 0.0f, 0.0f);
			// The looper is prepared before RenderHandler is built so that handler binds to this
			// thread and receives the render and quit messages.
			Looper.prepare();
			renderHandler = new RenderHandler(this, this);
			player = new FrameDecoder3(source, renderHandler);
			player.prepare();
			player.start(0);
			// Polls the player until it first yields output; later stalls restart polling from
			// RenderHandler.
			startPolling();
			Looper.loop();
		} catch (Exception e) {
			LSOLog.e("convert frame run is error!!!", e);
			e.printStackTrace();
			TimeUtil.sleepMillis(20);
		} finally {
			LayerShader.shutdown();
			renderHandler = null;
			// On a normal end the preview thread starts and time 0 is requested, so the first
			// cached frame is decoded right away.
			if (!cancelled.get()) {
				startDecoderThread();
				previewHandler.setProgress(0);
			}

			if (rgbaReader != null) {
				rgbaReader = null;
			}

			// The polling timer is stopped before the player it drains is released.
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			if (player != null) {
				player.release();
			}

			if (glSurface != null) {
				glSurface.release();
				glSurface = null;
			}
			// A stopped run deletes its cached frames instead of reporting completion.
			if (cancelled.get()) {
				clearCache();
			} else if (listener != null) {
				listener.onComplete();
			}
		}
	}

	final void startPolling() {
		timer = new Timer();
		// Runs the polling task immediately and then every millisecond until it cancels itself.
		timer.schedule(new PollingTimerTask( this), 0, 1);
	}

	private void clearCache() {
		pixelBuffer = null;
		TaskExecutor.getInstance().submit(new CacheCleanTask(this));
		LSOLog.d(this.getClass().getName()+" released ...");
	}

	private void startDecoderThread() {
		decoderThread = new HandlerThread("DecoderThread");
		decoderThread.start();
		previewHandler = new PreviewHandler(this, decoderThread.getLooper());
		frameSync = new FrameSync();
	}
	

	/**
	 * While the render loop runs, stopping only flags the cancel and posts a quit so run's finally
	 * clears the cache; otherwise the cache is cleared here.
	 */
	public final void stop() {
		if (renderHandler != null) {
			cancelled.set(true);
			renderHandler.requestQuit();
		} else {
			clearCache();
		}

		if(decoderThread != null){
			decoderThread.quitSafely();
		}
		decoderThread =null;

	}
}
