/*
 * Runs a camera drawing pad on its own render thread. The thread opens an EGL context on a display
 * surface and adds the camera preview as a layer. Each pass it draws every layer to the display
 * and, while encoding is on, draws them again into an encoder input surface with computed
 * presentation timestamps. Other threads never touch layers or the encoder directly: they queue
 * changes or set flags under locks, and the loop applies them. Start, stop and segment calls block
 * on a frame lock until the loop or a helper thread signals. Video timestamps follow the mic
 * clock, an extra audio line's wall-clock time, or a frame counter.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Surface;
import android.view.View;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.util.ArrayList;
import java.util.Timer;

public class ExtDrawPadCameraRunnable extends DrawPad implements Runnable {
	public static boolean forceExtMini = false;
	private Object layerLock = new Object();

	/**
	 * Handshake between awaitFrame and signalFrame; frameReady is set under this lock by the
	 * signalling thread and read by the waiter.
	 */
	private final Object frameLock = new Object();
	private Surface displaySurface = null;
	private volatile boolean frameReady = false;

	/**
	 * True only while the finished temp video is muxed with the audio file; awaitFrame stops
	 * waiting while it is set.
	 */
	private boolean savingSegment = false;

	private EglWindowSurface displayEglSurface;

	/**
	 * Applies only when no camera layer was injected; the preview becomes 1920x1080, swapped to
	 * portrait when the pad is taller than wide.
	 */
	public static boolean forceCamera1080P = false;

	/**
	 * Read by runDrawLoop when it builds its own camera layer, so it must be set before
	 * startDrawPad.
	 */
	public void setCameraParam(boolean cameraFacingFront, LanSongFilter cameraFilter) {
		this.cameraFacingFront = cameraFacingFront;
		this.cameraFilter = cameraFilter;
	}

	private VideoEncoder2 yuvEncoder = null;
	/**
	 * Created on each encoder start; converts raw render times into encoded timestamps according
	 * to the current speed.
	 */
	private SpeedController timestampAdjuster = null;
	private float encodeSpeed = 1.0f;

	private Object segmentLock = new Object();
	/**
	 * Set by the segment stop calls and read by the loop under segmentLock; while true,
	 * startYuvEncoder refuses to start a new encoder.
	 */
	private boolean segmentStopRequested = false;

	/**
	 * Once true, the encoder writes straight to encodeOutputPath instead of a temp file, and the
	 * final mux step is skipped.
	 */
	private boolean inSegment = false;
	private EglWindowSurface encoderEglSurface = null;

	private boolean micRecordEnabled = false;
	private float audioVolume = 1.0f;
	private MicLine micLine = null;

	private Object audioLock = new Object();

	private AudioLine audioLine = null;

	private AudioPlayer2 extraMp3Decoder = null;
	private boolean mp3AudioEnabled = false;

	private String musicRecordPath = null;

	/**
	 * Applies to the running adjuster and mic immediately; the stored value is reused by the next
	 * startYuvEncoder.
	 */
	public void adjustEncodeSpeed(float val) {
		if (timestampAdjuster != null)
			timestampAdjuster.setSpeed(val);

		if (micLine != null)
			micLine.setSampleSpeed(val);

		encodeSpeed = val;
	}

	public void setExtCameraLayer(ExtCameraLayer cl) {
		cameraLayer = cl;
	}

	/**
	 * Touch coordinates pass through unchanged; no view-to-pad mapping is done here.
	 */
	public float getTouchX(float x) {
		return x;
	}

	public float getTouchY(float y) {

		return y;
	}

	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}

	private EglCore eglCore;
	private boolean cameraFacingFront = false;
	private LanSongFilter cameraFilter = null;
	private long frameCount6 = 0;
	private boolean running = false;
	private boolean startSuccess = false;

	/**
	 * The view argument is ignored. A surface must be set before startDrawPad, or runDrawLoop
	 * fails at once and startSuccess stays false.
	 */
	public void setDisplaySurface(View zview, Surface surface) {
		displaySurface = surface;

	}

	private String encodeOutputPath = null;
	private String tempOutputPath = null;

	public ExtDrawPadCameraRunnable(Context context, int padWidth, int padHeight) {
		super(context, padWidth, padHeight);
		removedLayers = new ArrayList<Layer>();
		pendingLayers = new ArrayList<Layer>();
		encoderReady = false;
	}

	private ArrayList<Layer> pendingLayers;
	private ArrayList<Layer> removedLayers;
	private boolean removeAllPending;

	/**
	 * Chooses how awaitFrame waits: looping until signalled once the encoder has started, or a
	 * single timed wait before that.
	 */
	private boolean encoderReady = false;
	private DrawPadUpdateMode updateMode = DrawPadUpdateMode.AUTO_FLUSH;
	/**
	 * Single-slot requests drained by processLayerQueues; a second call before the next loop pass
	 * overwrites the first.
	 */
	private Layer bringToBackLayer = null;
	private Layer bringToFrontLayer = null;
	private LayerOperation layerPositionChange = null;

	private boolean isDrawPadThread() {
		if (Thread.currentThread() == drawPadThread) {
			return true;
		}
		return false;
	}

	private int encodeWidth;
	private int encodeHeight;

	private int cameraFrameRate;
	private int encodeFrameRate;

	private ExtCameraLayer cameraLayer;

	private boolean encoderEnabled;

	private long lastDrawTime = 0;

	private Thread drawPadThread;

	/**
	 * Timestamps are in nanoseconds; lastTimestamp starts at -1 so the first encoded frame, even
	 * at time 0, passes the increasing-time check.
	 */
	private long currentTimestamp = 0;

	private long lastTimestamp = -1;

	/**
	 * Audio wall-clock start and pause totals are kept in microseconds (milliseconds times 1000).
	 */
	private long audioStartTime = -1;

	private long audioDelay = 0;

	private long pausedDuration = 0;

	private long pauseStartTime = 0;

	private boolean fullScreen = false;

	/**
	 * Period of the frame timer; integer division gives 33 ms at 30 fps and 40 ms at 25 fps.
	 */
	private long frameIntervalMs = 40;
	private boolean editMode = false;

	/**
	 * Encoding is enabled only when width, height and both frame rates are positive; otherwise the
	 * pad previews without encoding.
	 */
	public void setEncoderEnable(int vwidth, int vheight, int frameRate, int mFrameRate, String path) {
		encodeOutputPath = path;

		encodeWidth = vwidth;
		encodeHeight = vheight;

		cameraFrameRate = frameRate;
		encodeFrameRate = mFrameRate;

		if (encodeWidth > 0 && encodeHeight > 0 && cameraFrameRate > 0 && encodeFrameRate > 0) {
			encoderEnabled = true;
			frameIntervalMs = (1000 / encodeFrameRate);
		} else {
			encoderEnabled = false;
			LSOLog.w("set yuvEncoder enable error. may be some param is error.");
		}
	}

	/**
	 * Spawns the render thread and blocks until runDrawLoop signals, or for up to 5 seconds, since
	 * encoderReady is still false here. The result is whatever startSuccess the loop set. If
	 * already running, no thread is spawned and the last result is returned.
	 */
	@Override
	public boolean startDrawPad() {

		if (running == false) {
			setOutFrameEnabled(true);
			Thread thrd = new Thread(this);
			thrd.start();

			awaitFrame();
		}
		return startSuccess;
	}

	@Override
	public void stopDrawPad() {

		releaseDrawPad();
	}

	@Override
	public void release() {

		releaseDrawPad();
	}

	/**
	 * Order matters: wait for any encoder-start helper so it does not race teardown, clear running
	 * so the loop exits, wait for the cancel helper, pause recording and refresh, then wait for
	 * the loop's final signal before releasing the camera.
	 */
	@Override
	public void releaseDrawPad() {
		awaitEncoderStart();
		mp3AudioEnabled = false;
		if (running == true) {
			running = false;

			setOutFrameEnabled(false);

			awaitEncoderCancel();

			pauseRecordDrawPad();

			pauseRefreshDrawPad();

			awaitFrame();

		}
		padActive = false;
		running = false;
		inSegment = false;
		CameraHelper.releaseCamera();

	}

	/**
	 * Enabling the mic discards any extra audio line, because the two sources are exclusive. A
	 * fresh MicLine is created even when disabling. It is wired to the encoder only in
	 * startYuvEncoder, and only while micRecordEnabled is true.
	 */
	public MicLine setRecordMic(boolean enabled) {
		micRecordEnabled = enabled;
		if (micRecordEnabled) {
			if (audioLine != null) {
				audioLine.release();
				audioLine = null;
			}
		}
		if (micLine != null) {
			micLine.stopIfRunning();
			micLine = null;
		}
		micLine = new MicLine();

		return micLine;
	}

	/**
	 * Turns off mic recording and replaces any previous audio line with a new prepared one. When
	 * disabled, returns null and leaves the current line untouched.
	 */
	public AudioLine setRecordExtraPcm(boolean enabled, int aChannel, int aSampleRate, int aBitRate) {
		if (enabled) {

			synchronized (audioLock) {
				if (micRecordEnabled) {
					micRecordEnabled = false;
					if (micLine != null) {
						micLine.stopIfRunning();
						micLine = null;
					}
				}
				if (audioLine != null) {
					audioLine.release();
					audioLine = null;
				}
				audioLine = new AudioLine(aChannel, aSampleRate, aBitRate);
				audioLine.prepare();
				return audioLine;

			}

		}
		return null;
	}

	public AudioLine setRecordExtraMp3(final String url) {
		return setRecordExtraMp3(url, 0);
	}

	/**
	 * Returns null when the file cannot be probed or has no audio. A decoder is created only when
	 * no audio line exists; otherwise the existing line is returned. A delay of 0 keeps any delay
	 * set earlier. The delay is later added to render time as delayUs*1000 ns.
	 */
	public AudioLine setRecordExtraMp3(final String url, long delayUs) {
		BoxMediaInfo info = new BoxMediaInfo(url);
		if (info.prepare() && info.hasAudio()) {
			synchronized (audioLock) {
				if (micRecordEnabled) {
					micRecordEnabled = false;
					if (micLine != null) {
						micLine.stopIfRunning();
						micLine = null;
					}
				}
				if (audioLine == null) {
					audioLine = new AudioLine(info.aChannels, info.aSampleRate, info.aBitRate);
					audioLine.prepare();
					extraMp3Decoder = new AudioPlayer2(url, audioLine);
					extraMp3Decoder.start();
				}
				if (delayUs != 0) {
					audioDelay = delayUs;
				}
				return audioLine;
			}

		}
		return null;
	}

	@Override
	public void setEditModeVideo(boolean flag) {
		editMode = flag;
	}

	public MicLine getMicLine() {
		return micLine;
	}

	public AudioLine getAudioLine() {
		return audioLine;
	}

	public void setAudioVolume(float val) {
		this.audioVolume = val;
		if (micLine != null) {
			micLine.setVolume(audioVolume);
		}
	}

	/**
	 * A live audio line's output path wins over the path saved when stopSegmentEncoding stopped
	 * the line.
	 */
	public String getMusicRecordPath() {
		if (audioLine != null) {
			return audioLine.getOutputPath();
		}
		return this.musicRecordPath;
	}

	public boolean isRunning() {
		return running;
	}

	@Override
	protected final void onDraw() {

		for (Layer layer2 : layers) {
			layer2.enableTransform();
			layer2.drawContent();
			layer2.disableTransform();
		}
	}

	/**
	 * Called under the layers lock. endFrame true marks layers for the encoder pass; false
	 * requests a redraw for the display pass.
	 */
	private void applyLayerState(boolean endFrame) {
		synchronized (layers) {
			for (Layer layer2 : layers) {
				if (endFrame) {
					layer2.markEnded();
				} else {
					layer2.requestRedraw();
				}
				layer2.drawContent();
			}
		}
	}

	/**
	 * Configures the encoder's video track. With an extra audio line outside a segment, video goes
	 * to a temp file that runDrawLoop later muxes with the audio recording; otherwise it goes to
	 * encodeOutputPath. On failure the encoder is dropped and waiters are woken. Returns false
	 * when there is no encoder.
	 */
	private boolean startCameraPreview(int frameRate) {
		if (editMode) {
			LayerShader.enableAo();
		}

		if (yuvEncoder != null) {
			try {
				if (audioLine != null && inSegment == false) {

					tempOutputPath = FileUtils.createTempFilePath();
					yuvEncoder.configureVideo(encodeWidth, encodeHeight, frameRate, encodeFrameRate, tempOutputPath);
				} else {
					yuvEncoder.configureVideo(encodeWidth, encodeHeight, frameRate, encodeFrameRate, encodeOutputPath);
				}
				return true;
			} catch (Exception e) {
				LSOLog.e("DrawPad Camera Error.", e);
				yuvEncoder = null;
				signalFrame();
				return false;
			}
		}
		return false;
	}

	/**
	 * Configures the encoder and retries at a lower frame rate on failure. It then wraps the
	 * encoder's input surface in an EGL surface, resets the timing state, starts the frame timer,
	 * wires in the audio source and starts the encoder. Every exit path signals the frame lock so
	 * blocked callers wake up.
	 */
	final boolean startYuvEncoder() {

		if (encoderEnabled && yuvEncoder == null && segmentStopRequested == false) {

			timestampAdjuster = new SpeedController();

			yuvEncoder = new VideoEncoder2();

			if (startCameraPreview(cameraFrameRate) == false) {
				yuvEncoder = new VideoEncoder2();
				// The retry uses 75% of the camera rate, truncated: 30 fps becomes 22.
				if (startCameraPreview((int) (cameraFrameRate * 0.75f)) == false) {
					yuvEncoder = null;

					notifyStopped(1201);

					yuvEncoder = null;
					timestampAdjuster = null;
					setRecordPaused(true);
					signalFrame();

					return false;
				}
			}

			encoderEglSurface = new EglWindowSurface(eglCore, yuvEncoder.getInputSurface());
			if (encoderEglSurface.createSurface() == true) {
				setRecordPaused(false);

				// Each new encoding restarts the frame counter and timestamps, so the frame-count
				// clock begins at zero.
				frameCount6 = 0;
				currentTimestamp = 0;
				lastTimestamp = -1;

				timestampAdjuster.reset();
				timestampAdjuster.setSpeed(encodeSpeed);

				// Fires FrameTimerTask2 at once and then every frameIntervalMs.
				frameTimer = new Timer();
				frameTimer.schedule(new FrameTimerTask2(this), 0, frameIntervalMs);
				if (micRecordEnabled == true) {
					if (micLine == null) {
						micLine = new MicLine();
					}
					yuvEncoder.configureAudio();
					micLine.setVolume(audioVolume);
					micLine.setProcessor(yuvEncoder);
					micLine.setSampleSpeed(encodeSpeed);

				} else {
					// Inside a segment, the existing audio line's frame count is restarted so its
					// timing matches the new video file.
					if (audioLine != null && inSegment) {
						audioLine.resetFrameCount();
					}
				}
				if (mp3AudioEnabled == true && extraMp3Decoder != null) {
					extraMp3Decoder.resume();
					// The MP3 clock restarts here in microseconds, and earlier pauses no longer
					// count.
					audioStartTime = System.currentTimeMillis() * 1000;
					pausedDuration = 0;
				}

				try {
					yuvEncoder.start();
					encoderReady = true;
				} catch (Exception e) {
					encoderReady = false;
					notifyStopped(1201);
				}
				signalFrame();
				return true;
			} else {
				LSOLog.e("create yuvEncoder surface error .!!!");
				encoderEglSurface = null;
				notifyStopped(1201);
				signalFrame();
				return false;
			}

		} else {
			LSOLog.w("yuvEncoder startPreview is error, may be param error or yuvEncoder is running");
			notifyStopped(1201);
			signalFrame();
			return false;
		}

	}

	Thread encoderStartThread;
	boolean encoderStartRunning = false;

	/**
	 * Joins the encoder-start helper if one is active; encoderStartRunning itself is not cleared
	 * here.
	 */
	private void awaitEncoderStart() {

		if (encoderStartRunning == true && encoderStartThread != null) {

			try {
				encoderStartThread.join();
				encoderStartThread = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	Thread encoderCancelThread;
	boolean encoderCancelRunning = false;

	private void awaitEncoderCancel() {

		if (encoderCancelRunning == true && encoderCancelThread != null) {

			try {
				encoderCancelThread.join();
				encoderCancelThread = null;
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Locks this and then audioLock. When MP3 audio should continue, its decoder is only paused so
	 * the next segment can resume it; otherwise the audio line is stopped, its file path is kept,
	 * and the decoder is torn down. The encoder is drained fully (-1) before stopping. Clearing
	 * segmentStopRequested at the end lets a later startYuvEncoder proceed.
	 */
	final void stopSegmentEncoding() {
		synchronized (this) {
			synchronized (audioLock) {
				if (micLine != null) {

					micLine.stop();
					micLine.stopIfRunning();
					micLine = null;
				}
				if (mp3AudioEnabled) {

					if (extraMp3Decoder != null) {
						extraMp3Decoder.pause();
					}
				} else {
					if (audioLine != null) {
						musicRecordPath = audioLine.stop();
						audioLine.release();
						audioLine = null;
					}
					if (extraMp3Decoder != null) {
						extraMp3Decoder.stop();
						extraMp3Decoder = null;
					}
				}

			}
			if (frameTimer != null) {
				frameTimer.cancel();
				frameTimer = null;
			}
			try {

				if (yuvEncoder != null) {
					yuvEncoder.drainVideoUntil(-1);
					yuvEncoder.stop();
					yuvEncoder = null;
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
			if (timestampAdjuster != null) {
				timestampAdjuster.release();
				timestampAdjuster = null;
			}

			if (encoderEglSurface != null) {
				encoderEglSurface.release();
				encoderEglSurface = null;
				
			}
			 notifyRecordPath(encodeOutputPath);
			segmentStopRequested = false;
			
		}
		}

	/**
	 * Any exception from the loop wakes blocked callers and reports stop code 1200.
	 */
	@Override
	public void run() {
		try {
			runDrawLoop();
		} catch (Exception e) {
			signalFrame();
			e.printStackTrace();
			notifyStopped(1200);
			LSOLog.e("DrawPad run is error!!!", e);
		}
	}

	private void runDrawLoop() throws Exception {
		// Encode dimensions go through alignTo16 before any encoder is configured.
		encodeHeight = TimeUtil.alignTo16(encodeHeight);
		encodeWidth = TimeUtil.alignTo16(encodeWidth);
		drawPadThread = Thread.currentThread();

		// Without a display surface, startup fails and the waiting startDrawPad is released with
		// false.
		if (displaySurface == null) {
			startSuccess = false;
			signalFrame();
			return;
		}

		eglCore = new EglCore(1);
		displayEglSurface = new EglWindowSurface(eglCore, displaySurface);
		startSuccess = displayEglSurface.createSurface();

		if (startSuccess == false) {

			if (eglCore != null) {
				eglCore.release();
				eglCore = null;
			}
			signalFrame();
			return;
		}

		// A camera layer given through setExtCameraLayer is used as is; otherwise one is built
		// from the pad size or the forced 1080p size.
		if (cameraLayer == null) {
			if (forceCamera1080P == true) {
				int previewWidth = 1920;
				int previewHeight = 1080;
				// For example, a 720x1280 portrait pad gets a 1080x1920 preview.
				if (padWidth < padHeight) {
					previewWidth = 1080;
					previewHeight = 1920;
				}
				LSOLog.w("force cameraLayer Size is " + previewWidth + " x " + previewHeight);
				cameraLayer = new ExtCameraLayer(context, cameraFacingFront, previewWidth, previewHeight,
						cameraFilter, DrawPadUpdateMode.AUTO_FLUSH);
			} else {
				cameraLayer = new ExtCameraLayer(context, cameraFacingFront, padWidth, padHeight, cameraFilter,
						DrawPadUpdateMode.AUTO_FLUSH);
			}
		}

		cameraLayer.setHighResolution(fullScreen);

		frameCount6 = 0;

		displayEglSurface.makeCurrent();
		GlViewport.setViewport(padWidth, padHeight);
		GlViewport.init();

		GlUtils.clearColor(0.0f, 0.0f, 0.0f, 1.0f);

		// A failed prepare or a camera that is not previewing frees the context and the layer,
		// then reports failure to startDrawPad.
		try {
			cameraLayer.prepare();
		} catch (Exception e) {
			if (eglCore != null) {
				eglCore.release();
				eglCore = null;
			}
			if (cameraLayer != null) {
				cameraLayer.release();
				cameraLayer = null;
			}
			startSuccess = false;
			signalFrame();
			return;
		}

		if (cameraLayer.isPreviewing() == false) {
			if (eglCore != null) {
				eglCore.release();
				eglCore = null;
			}

			if (cameraLayer != null) {
				cameraLayer.release();
				cameraLayer = null;
			}
			startSuccess = false;
			signalFrame();
			return;
		}

		addLayer(cameraLayer);

		// running is set before the signal, so startDrawPad returns true with the loop already
		// live.
		running = true;

		signalFrame();

		LayerShader.init();

		while (running) {

			// Each pass applies queued layer changes, hands off any segment stop, draws the
			// display, then encodes if recording.
			updateLayers();

			processLayerQueues();

			synchronized (segmentLock) {
				if (segmentStopRequested) {
					// The cancel helper is spawned at most once while encoderCancelRunning stays
					// true; it ends the segment off the render thread.
					if (encoderCancelRunning == false) {
						encoderCancelRunning = true;

						encoderCancelThread = new Thread(new CancelEncoderTask(this));
						encoderCancelThread.start();
						
					}
				}
			}

			drawEncoderFrame();

			// Encoding happens only while enabled and not record-paused; otherwise a running mic
			// is paused so its clock does not advance.
			if (encoderEnabled && !isRecordPaused()) {
				if (encoderEglSurface == null) {
					// With no encoder surface yet, the encoder is started on a helper thread so
					// the render loop keeps drawing.
					if (encoderStartRunning == false) {
						encoderStartRunning = true;

						encoderStartThread = new Thread(new StartEncoderTask(this));
						encoderStartThread.start();
					}
				}
				synchronized (segmentSyncLock) {

					// pendingSegmentStart works as a one-shot request for an encoded frame; it is
					// cleared once a camera frame has been processed.
					if (pendingSegmentStart && !isRefreshPaused()) {

						if (encoderStartRunning == false) {

							if (cameraLayer != null && cameraLayer.isFrameAvailable()) {

								if (encoderEglSurface != null) {

									long renderTime = 0;
									if (micLine != null) {
										// The first pass after start, or after a resume, encodes
										// at time 0 and resets lastTimestamp so the next frame is
										// accepted.
										if (micLine.isRunning() == false) {
											micLine.start();
											lastTimestamp = -1;
										} else {
											if (micLine.paused == true) {
												micLine.resume();
											} else {

												long elapsedTime = System.nanoTime() - micLine.startTimeUs;

												// timestamp in ns derived from the mic line's sample counter
												renderTime = (long) (2.3219956E7f * micLine.lastPtsUs + elapsedTime);
											}
										}
									} else if (audioLine != null) {
										if (audioLine.isRecording() == false) {
											audioLine.start();
											lastTimestamp = -1;
											audioStartTime = audioLine.startTimeUs;
											pausedDuration = 0;
										} else {
											if (audioStartTime < 0) {
												audioStartTime = audioLine.startTimeUs;
											}
											if (audioStartTime > 0) {
												// Example: start 1,000,000 µs, now 3,500,000 µs,
												// paused 500,000 µs gives 2,000,000 µs, or
												// 2,000,000,000 ns after the ×1000. An audioDelay of
												// 100,000 µs adds 100,000,000 ns.
												renderTime = (System.currentTimeMillis() * 1000 - audioStartTime - pausedDuration) * 1000;
												if (audioDelay != 0) {
													renderTime = renderTime + audioDelay * 1000;
												}
												// When the MP3 decoder has finished, the whole pad
												// stops at the end of this pass.
												if (extraMp3Decoder != null
														&& extraMp3Decoder.isRunning() == false) {
													running = false;
												}
											} else {
												audioStartTime = audioLine.startTimeUs;
												renderTime = 0;
												LSOLog.w("audio play is too slow. drop this frame");
											}

										}
									} else {
										// Example: frame 60 at 30 fps gives 2,000,000 µs, or
										// 2,000,000,000 ns; a rate of 0 or less falls back to 25
										// fps.
										if (encodeFrameRate <= 0) {
											renderTime = frameCount6 * 1000000 / 25;
										} else {
											renderTime = frameCount6 * 1000000 / encodeFrameRate;
										}
										renderTime = renderTime * 1000;
										frameCount6++;
									}

									long timestamp = renderTime;
									if (timestampAdjuster != null) {
										timestamp = timestampAdjuster.adjustTimestamp(renderTime);
									}

									currentTimestamp = timestamp;

									// Encoded timestamps must strictly increase; an equal or older
									// time drops the frame instead of feeding it to the encoder.
									if (currentTimestamp > lastTimestamp) {

										encoderEglSurface.makeCurrent();
										GlViewport.setViewport(encodeWidth, encodeHeight);
										LayerShader.isLayerValid(0.0f, 0.0f, 0.0f, 0.0f, 1);

										// Progress is reported in microseconds.
										notifyThreadProgress(currentTimestamp / 1000);
										notifyProgress(currentTimestamp / 1000);

										applyLayerState(true);
										LayerShader.flushLayers();

										yuvEncoder.getVideoTime();
										lastTimestamp = currentTimestamp;
										encoderEglSurface.setPresentationTime(currentTimestamp);
										encoderEglSurface.swapBuffers();
										// The display surface is made current again so the next
										// pass draws to the screen.
										displayEglSurface.makeCurrent();
										GlViewport.setViewport(padWidth, padHeight);
									} else {
										LSOLog.e("yuvEncoder error; drop this frame!! current TimeStamp (NS):"
												+ currentTimestamp + " last :" + lastTimestamp);
									}
								} else {
									LSOLog.e("yuvEncoder error; drop this frame!! current TimeStamp (NS):"
											+ currentTimestamp + " last :" + lastTimestamp);
								}
								pendingSegmentStart = false;
							}

							// Out-frame time is in microseconds, taken from the last accepted
							// timestamp.
							if (running == true)
								renderOutFrame(currentTimestamp / 1000);
						}

					}
				}
			} else {
				if (encoderEglSurface != null) {
					if (micLine != null) {
						if (micLine.paused == false)
							micLine.pause();
					}
				}
			}

			// Runs the queues again so layers queued during this pass are applied before the short
			// sleep.
			processLayerQueues();

			TimeUtil.sleepMillis(1);
		}

		// Teardown order: shader, encoding, layers, surfaces, then the EGL context. The cancel
		// helper is joined before the output files are used.
		if (yuvEncoder != null) {
			yuvEncoder.getVideoTime();
		}
		LayerShader.shutdown();

		running = false;

		stopSegmentEncoding();

		releaseLayers();

		super.release();

		if (displayEglSurface != null) {
			displayEglSurface.release();
			displayEglSurface = null;
		}

		if (eglCore != null) {
			eglCore.release();
			eglCore = null;
		}

		awaitEncoderCancel();

		// Muxing happens only when video went to a temp file, an audio file was recorded and
		// segment mode never started.
		if (tempOutputPath != null && musicRecordPath != null && inSegment == false) {

			savingSegment = true;

			muxAudioVideo(tempOutputPath, musicRecordPath, encodeOutputPath);
			FileUtils.deleteFile(tempOutputPath);

			savingSegment = false;
		}

		displaySurface = null;
		encoderEnabled = false;
		cameraLayer = null;

		// This final signal releases the awaitFrame in releaseDrawPad.
		signalFrame();

		notifyRecordFinished();
	}

	/**
	 * Draws the display pass unless refresh is paused. If the shader check fails, it reports code
	 * 1204 and skips the swap. Run time is 0 on the first frame or after a reset, which also
	 * records the start; later frames report elapsed µs since that start.
	 */
	private void drawEncoderFrame() {
		if (displayEglSurface != null && !isRefreshPaused()) {

			displayEglSurface.makeCurrent();
			GlViewport.setViewport(padWidth, padHeight);

			if (LayerShader.isLayerValid(0.0f, 0.0f, 0.0f, 0.0f, 1)) {

				synchronized (layers) {

					for (Layer layer2 : layers) {
						layer2.applyAnimations();
					}
				}

				if (lastDrawTime != 0 && !runTimeReset) {
					notifyRunTime((System.currentTimeMillis() - lastDrawTime) * 1000);
				} else {
					notifyRunTime(0);
					lastDrawTime = System.currentTimeMillis();
					runTimeReset = false;
				}

				for (Layer layer2 : layers) {
					// Layers receive the current time in microseconds.
					layer2.setCurrentTimeUs(currentTimestamp / 1000);
				}

				applyLayerState(false);
				LayerShader.flushLayers();
			}else {
				notifyStopped(1204);
				return;
			}

			// The snapshot is taken after drawing and before the swap, so it captures this frame.
			if (isSnapShotPending()) {

				captureSnapShot();
			}

			displayEglSurface.setPresentationTime(currentTimestamp);
			displayEglSurface.swapBuffers();

		}
	}

	/**
	 * Clears running during finalization so a loop still running would exit.
	 */
	@Override
	protected void finalize() throws Throwable {

		super.finalize();
		if (running) {

			running = false;
		}
		running = false;
	}

	/**
	 * Ignored: the update mode stays AUTO_FLUSH for all layers created here.
	 */
	@Override
	public void setUpdateMode(DrawPadUpdateMode updateMode, int fps) {

		LSOLog.e("setUpdateMode is not used");
	}

	/**
	 * Records when the pause began, in µs, so resumeRecordDrawPad can measure it.
	 */
	@Override
	public void pauseRecordDrawPad() {
		super.pauseRecordDrawPad();
		if (extraMp3Decoder != null) {
			extraMp3Decoder.pause();
		}
		pauseStartTime = System.currentTimeMillis() * 1000;
	}

	/**
	 * Adds the pause length to pausedDuration so audio-clock render times skip the gap. Paused at
	 * 5,000,000 µs and resumed at 6,200,000 µs adds 1,200,000.
	 */
	@Override
	public void resumeRecordDrawPad() {
		super.resumeRecordDrawPad();
		if (extraMp3Decoder != null) {
			extraMp3Decoder.resume();
		}
		if (audioLine != null) {
			audioLine.markTimestamp();
		}
		long pauseTime = System.currentTimeMillis() * 1000 - pauseStartTime;
		pausedDuration += pauseTime;
	}

	/**
	 * Waits for the previous segment's cancel, gives each segment a new temp output path, and
	 * clears the old audio path. An encoded frame is requested only when no encoder exists, so the
	 * loop's start helper creates one.
	 */
	public void segmentStart() {
		inSegment = true;

		if (encoderCancelRunning == true && encoderCancelThread != null) {
			LSOLog.w("WARNNING:: warting for yuvEncoder cancel...");
			awaitEncoderCancel();
		}
		encodeOutputPath = FileUtils.createTempFilePath();
		musicRecordPath = null;
		segmentStopRequested = false;

		if (timestampAdjuster != null)
			timestampAdjuster.reset();
		lastTimestamp = -1;
		if (yuvEncoder == null && encoderEglSurface == null) {

			setRecordPaused(false);

			pendingSegmentStart = true;
		}

	}

	/**
	 * Pauses recording so the loop stops encoding, then asks the loop to end the segment and
	 * returns at once. Turning MP3 off makes stopSegmentEncoding tear down the audio line.
	 */
	public void segmentStopAsync() {

		if (encoderStartRunning == true && encoderStartThread != null) {
			LSOLog.w("WARNNING: waiting yuvEncoder started");
			awaitEncoderStart();
		}
		inSegment = true;
		setRecordPaused(true);
		if (yuvEncoder != null && encoderEglSurface != null) {
			synchronized (segmentLock) {
				if (audioLine != null) {

					mp3AudioEnabled = false;
				}
				segmentStopRequested = true;
			}

			synchronized (audioLock) {
				if (micLine != null) {

					micLine.stop();
					micLine.stopIfRunning();
					micLine = null;
				}
			}

		}
		return;
	}

	/**
	 * Same as segmentStopAsync but blocks in awaitFrame before returning the segment path. Returns
	 * null when no encoder was running.
	 */
	public String segmentStop() {
		awaitEncoderStart();
		inSegment = true;
		setRecordPaused(true);
		if (yuvEncoder != null && encoderEglSurface != null) {
			synchronized (segmentLock) {
				if (audioLine != null) {
					mp3AudioEnabled = false;
				}
				segmentStopRequested = true;
			}

			synchronized (audioLock) {
				if (micLine != null) {

					micLine.stop();
					micLine.stopIfRunning();
					micLine = null;
				}
			}

			awaitFrame();

			return encodeOutputPath;
		}
		return null;
	}

	/**
	 * With an audio line, waitForMp3 true keeps its decoder paused instead of stopped so the next
	 * segment can resume it. Returns the path without waiting.
	 */
	public String segmentStop(boolean waitForMp3) {

		awaitEncoderStart();
		setRecordPaused(true);
		inSegment = true;
		if (yuvEncoder != null && encoderEglSurface != null) {

			synchronized (audioLock) {
				if (micLine != null) {

					micLine.stop();
					micLine.stopIfRunning();
					micLine = null;
				}
			}
			synchronized (segmentLock) {
				if (audioLine != null) {

					mp3AudioEnabled = waitForMp3;
				}
				segmentStopRequested = true;
			}

			return encodeOutputPath;
		}
		return null;
	}

	/**
	 * Non-blocking version of segmentStop(boolean); the mic is stopped before the stop flag is
	 * set.
	 */
	public void segmentStopAsync(boolean waitForMp3) {

		awaitEncoderStart();
		setRecordPaused(true);
		inSegment = true;
		if (yuvEncoder != null && encoderEglSurface != null) {

			synchronized (audioLock) {
				if (micLine != null) {

					micLine.stop();
					micLine.stopIfRunning();
					micLine = null;
				}
			}
			synchronized (segmentLock) {
				if (audioLine != null) {

					mp3AudioEnabled = waitForMp3;
				}
				segmentStopRequested = true;
			}

		}

		return;
	}

	public ExtCameraLayer getCameraLayer() {
		return cameraLayer;
	}
	
	/**
	 * On the render thread the layer is prepared and added now; from any other thread it is queued
	 * for the loop's next processLayerQueues. Unlike the GIF, MV, view and canvas variants, there
	 * is no running check.
	 */
	public VideoLayer addVideoLayer(int width, int height, LanSongFilter filter) {

		VideoLayer layer = new VideoLayer(context, null, null, width, height, padWidth, padHeight, filter, this.updateMode);
		if (isDrawPadThread()) {
			layer.prepare();
			addLayer(layer);
		} else {
			synchronized (pendingLayers) {
				pendingLayers.add(layer);
			}
			layer.isReady();
		}
		return layer;
	}

	/**
	 * Always returns true; the layer is prepared either now or on the loop's next pass.
	 */
	public boolean addCustemLayer(Layer layer) {
		if (isDrawPadThread()) {
			layer.prepare();
			addLayer(layer);
		} else {
			synchronized (pendingLayers) {
				pendingLayers.add(layer);
			}
			layer.isReady();
		}
		return true;
	}

	@Override
	public BitmapLayer addBitmapLayer(Bitmap bitmap, LanSongFilter filter) {
		BitmapLayer layer = new BitmapLayer(bitmap, padWidth, padHeight, filter, this.updateMode);
		if (isDrawPadThread()) {
			layer.prepare();
			addLayer(layer);
		} else {
			synchronized (pendingLayers) {
				pendingLayers.add(layer);
			}
			layer.isReady();
		}
		return layer;
	}

	@Override
	public DataLayer addDataLayer(int srcWidth, int srcHeight) {

		DataLayer layer = new DataLayer(srcWidth, srcHeight, padWidth, padHeight, null, updateMode);
		if (isDrawPadThread()) {
			layer.prepare();
			addLayer(layer);
		} else {
			synchronized (pendingLayers) {
				pendingLayers.add(layer);
			}
			layer.isReady();
		}
		return layer;
	}

	/**
	 * Returns null unless the pad is running.
	 */
	public GifLayer addGifLayer(String path) {
		if (running == true) {
			GifLayer layer = new GifLayer(path, padWidth, padHeight);

			if (isDrawPadThread()) {
				layer.prepare();
				addLayer(layer);
			} else {
				synchronized (pendingLayers) {
					pendingLayers.add(layer);
				}
				layer.isReady();
			}
			return layer;
		}
		return null;
	}

	public GifLayer addGifLayer(int id) {
		if (running == true) {
			GifLayer layer = new GifLayer(context, id, padWidth, padHeight);

			if (isDrawPadThread()) {
				layer.prepare();
				addLayer(layer);
			} else {
				synchronized (pendingLayers) {
					pendingLayers.add(layer);
				}
				layer.isReady();
			}
			return layer;
		}
		return null;
	}

	/**
	 * Exceptions from building the layer are caught, logged and turned into a null result.
	 */
	public MVLayer2 addMVLayer(LSOMvAsset2 mvAsset) {
		if (running == true) {
			try {
				MVLayer2 layer = new MVLayer2(mvAsset, padWidth, padHeight, updateMode);

				if (isDrawPadThread()) {
					layer.prepare();
					addLayer(layer);
				} else {
					synchronized (pendingLayers) {
						pendingLayers.add(layer);
					}
					layer.isReady();
				}
				return layer;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		LSOLog.e("add MVLayer error!");
		return null;
	}

	public ViewLayer addViewLayer() {
		if (running == true) {
			ViewLayer layer = new ViewLayer(padWidth, padHeight, null, updateMode);
			if (isDrawPadThread()) {
				layer.prepare();
				addLayer(layer);
			} else {
				synchronized (pendingLayers) {
					pendingLayers.add(layer);
				}
				layer.isReady();
			}
			return layer;
		} else {
			LSOLog.e("DrawPad is not running . add ViewLayer error!");
			return null;
		}

	}

	@Override
	public CanvasLayer addCanvasLayer() {
		if (running == true) {
			CanvasLayer layer = new CanvasLayer(padWidth, padHeight, null, this.updateMode);
			if (isDrawPadThread()) {
				layer.prepare();
				addLayer(layer);
			} else {
				synchronized (pendingLayers) {
					pendingLayers.add(layer);
				}
				layer.isReady();
			}
			return layer;
		}
		return null;
	}

	/**
	 * The layer is only marked here; detach and release happen on the render thread in
	 * processLayerQueues.
	 */
	@Override
	public void removeLayer(Layer layer) {
		if (layer != null) {
			layer.markDeletedFromPad();
			synchronized (removedLayers) {
				removedLayers.add(layer);
			}
		}
	}

	/**
	 * Clear-all runs after the individual removals queued for the same pass.
	 */
	@Override
	public void removeAllLayer() {
		synchronized (removedLayers) {
			removeAllPending = true;
		}
	}

	/**
	 * Order per pass: queued removals, clear-all, queued additions (prepared on this GL thread),
	 * reordering requests, then canDraw and onAttached for every layer.
	 */
	private void processLayerQueues() {
		synchronized (removedLayers) {
			for (int i = removedLayers.size() - 1; i >= 0; --i) {
				Layer layer = removedLayers.get(i);

				detachLayer(layer);
				layer.release();
				removedLayers.remove(i);
			}
			removedLayers.clear();
			if (removeAllPending) {
				clearLayers();
				removeAllPending = false;
			}
		}

		synchronized (pendingLayers) {
			if (pendingLayers.size() > 0) {
				for (int i = 0; i < pendingLayers.size(); i++) {
					Layer layer = pendingLayers.get(i);

					layer.prepare();
					addLayer(layer);
				}
				pendingLayers.clear();
			}

		}

		synchronized (layerLock) {
			if (bringToBackLayer != null) {
				sendLayerToBack(bringToBackLayer);
				bringToBackLayer = null;
			}

			if (bringToFrontLayer != null) {
				bringLayerToFront2(bringToFrontLayer);
				bringToFrontLayer = null;
			}

			if (layerPositionChange != null) {
				moveLayer(layerPositionChange);
				layerPositionChange = null;
			}
		}

		synchronized (layers) {
			for (Layer layer : layers) {

				layer.canDraw();
				layer.onAttached();
			}
		}
	}

	/**
	 * Releases pending, removed and active layers, each list from its end.
	 */
	private void releaseLayers() {

		if (pendingLayers.size() > 0) {
			for (int i = pendingLayers.size() - 1; i >= 0; --i) {
				pendingLayers.get(i).release();
				pendingLayers.remove(i);
			}
			pendingLayers.clear();
		}

		if (removedLayers.size() > 0) {
			for (int i = removedLayers.size() - 1; i >= 0; --i) {
				removedLayers.get(i).release();
				removedLayers.remove(i);
			}
			removedLayers.clear();
		}

		if (layers.size() > 0) {
			for (int i = layers.size() - 1; i >= 0; --i) {
				layers.get(i).release();
				layers.remove(i);
			}
			layers.clear();
		}

	}

	/**
	 * frameReady is reset before waiting. Once the encoder has started, the wait repeats in
	 * 5-second steps until signalFrame sets the flag, or stops early while muxing. Before that, it
	 * waits once for up to 5 seconds.
	 */
	private void awaitFrame() {

		frameReady = false;

		synchronized (frameLock) {

			if (encoderReady == true) {
				while (frameReady == false) {
					try {

						frameLock.wait(5000);

						if (savingSegment)
							break;
					} catch (InterruptedException e) {
						LSOLog.e("DrawPadCamera wait out.", e);
					}
				}
			} else {
				try {

					frameLock.wait(5000);
				} catch (InterruptedException e) {
					LSOLog.e("DrawPadCamera wait out.", e);
				}
			}
		}
	}

	/**
	 * Sets the flag under the lock before notifying, so a waiter that checks the flag after waking
	 * sees it.
	 */
	final void signalFrame() {
		synchronized (frameLock) {
			frameReady = true;
			frameLock.notify();
		}
	}

	/**
	 * One-shot encode request guarded by segmentSyncLock in the loop; set by segmentStart and
	 * cleared after a camera frame is processed.
	 */
	boolean pendingSegmentStart = false;
	Object segmentSyncLock = new Object();
	private Timer frameTimer = null;


	/**
	 * Stores a single pending request that the loop applies on its next pass.
	 */
	public void bringToBack(Layer layer) {
		synchronized (layerLock) {
			bringToBackLayer = layer;
		}
	}

	public void bringToFront(Layer layer) {
		synchronized (layerLock) {
			bringToFrontLayer = layer;
		}
	}

	/**
	 * Shares one slot with swapTwoLayerPosition; whichever is called last before the next pass
	 * wins.
	 */
	public void changeLayerLayPosition(Layer layer, int pos) {
		synchronized (layerLock) {
			layerPositionChange = new LayerOperation(layer, pos);
		}
	}

	public void swapTwoLayerPosition(Layer layer1, Layer layer2) {
		synchronized (layerLock) {
			layerPositionChange = new LayerOperation(layer1, layer2);
		}
	}
	
	

}
