/*
 * Records rendered GL frames and audio into a new video file. start builds an encoder on a fresh
 * output path, wraps the encoder's input surface in an EGL window surface, and starts the audio
 * recorder feeding the encoder. drawFrame flushes the layer drawing to that surface, stamped with
 * elapsed wall-clock time. stop shuts the audio, drains and stops the encoder and returns the
 * path. pause and resume shift the start time so the paused span is left out of the timestamps.
 */
package com.lansosdk.box;

final class CameraRecorder {

	private MediaEncoder encoder = null;
	private EglWindowSurface muxer = null;
	private int width, height;

	private long frameDurationMs;
	private String outputPath = null;
	private AudioRecorder filter = null;
	private boolean mirrored = false;

	private boolean started = false;

	private long startTimeUs = -1;    //第一帧时间戳
	private long durationUs = -1;     //录制时间戳
	private boolean paused = false;
	private long pauseStartUs = 0;
	
	public CameraRecorder(int w, int h, boolean isMirrored) {
		width = w;
		height = h;
		mirrored = isMirrored;
		frameDurationMs = 40; // 40ms, 即25帧/秒
	}

	/**
	 * 开始录制摄像头数据.
	 * 
	 * @return
	 */
	public final boolean start(EglCore glCore) {
		// Only the first call builds the pipeline; later calls just make the surface current again
		// and set started.
		if (encoder == null) {
			try {
				startTimeUs = -1;
				durationUs =-1;
				
				outputPath = FileUtils.createVideoPath();
				int bitRate = TimeUtil.maxBitrate(width * height, 0);// 获得最大的比特率

				encoder = new MediaEncoder();
				encoder.configureVideo(width, height, bitRate, 30, outputPath);
				muxer = new EglWindowSurface(glCore, encoder.getInputSurface());
				if (muxer.isValid()) {  //surface有效时才开始录制.

					filter = new AudioRecorder();
					encoder.configureAudio();
					filter.setDataSink(encoder);
					filter.setVolume(mirrored ? 0.0f : 1.0f);
					filter.start();
					encoder.start();
				}
			} catch (Exception e) {
				LSOLog.e("camera setup recorder error.", e);
				if (encoder != null) {
					try {
						encoder.stop();
					} catch (Exception e1) {
						e1.printStackTrace();
						encoder = null;
					}
					encoder = null;
				}
				if (muxer != null) {
					muxer.release();
					muxer = null;
				}
			}
		}
		// Each start makes the encoder surface current and sizes the viewport to the recording
		// size.
		muxer.makeCurrent();
		GlViewport.set(width, height);
		
		LayerShader.isLayerValid(0, 0, 0, 0, 1);
		started = true;
		return true;
	}

	
	public final long drawFrame() {
		if (started == false || muxer == null) {
			return -1;
		}
		// Timestamps come from the wall clock: 1000 ms after the first frame gives durationUs
		// 1000000 and a presentation time of 1000000000 ns.
		long currentUs = TimeUtil.nowMillis() * 1000;
		if (startTimeUs == -1) {
			startTimeUs = currentUs;
		}

		LayerShader.flushLayers();

		encoder.drainVideo();
		// When the clock has not moved past the last written frame, started is cleared, and
		// drawFrame returns -1 until start is called again.
		if (currentUs - startTimeUs > durationUs) {// durationUs初始为-1, 所以第一帧一定会写入.
			durationUs = currentUs - startTimeUs;
			muxer.setPresentationTime(durationUs * 1000); // in nanoseconds
			muxer.swapBuffers();
			return durationUs;
		} else {
			started = false;
			return -1;
		}
	}

	/**
	 * 返回录制的时长.单位是:us
	 * @return
	 */
	public final long getDuration() {
		return durationUs;
	}

   /**
    * 注意, 这里直接停止, 回收.<br>
    * @return 录制的文件路径
    */
	public final String stop() {
		// Audio stops first so it no longer feeds the encoder, then video is drained before the
		// encoder stops.
		if (filter != null) {
			filter.stop();
			filter.release();
			filter = null;
		}
        if(encoder!=null){
        	 encoder.drainVideo();
             try{
                 encoder.stop();
              }catch (Exception e){
                 e.printStackTrace();
                 encoder = null;
              }
              encoder = null;
        }
    
		if (muxer != null) {
			muxer.release();
			muxer = null;
		}
		// null only if start never assigned a path; the path stays set after stop.
		return outputPath;
	}

	/**
	 * Frames are not recorded while paused; resume takes the paused time out of the clock.
	 */
	public final void pause() {
		if (!paused) {
			paused = true;
			pauseStartUs = TimeUtil.nowMillis() * 1000;
		}
	}

	public final void resume() {
		if (paused) {
			paused = false;
			if (startTimeUs != -1) {
				// Adds the pause length to the start time: a 2000 ms pause adds 2000000 us, so the
				// next timestamp continues from where recording left off.
				startTimeUs += TimeUtil.nowMillis() * 1000 - pauseStartUs;
			}
		}
	}

	public final boolean isPaused() {
		return paused;
	}

	/**
	 * Stops and deletes the recorded file.
	 */
	public final void cancel() {
		FileUtils.deleteFile(stop());
	}
}
