/*
 * Encodes a time range of a source into a temporary video file by decoding through a Compositor
 * and drawing each kept frame into a VideoEncoder, reporting progress as it goes; afterwards
 * seekFrame reads frames back from that file through a natively opened handle. The inherited busy
 * flag links the two: compressFrames sets it only after a run that did not fail, seekFrame needs
 * it and the temp path, and a second compressFrames call returns at once while it is set.
 * durationUs starts as endUs and is replaced after encoding by the encoded end time, bounding seek
 * requests.
 */
package com.lansosdk.box;

import android.opengl.GLES20;

import java.util.concurrent.atomic.AtomicBoolean;

public final class HwSliceCompressor extends ProgressReporter {

	private Compositor renderer;
	private AtomicBoolean running = new AtomicBoolean(false);
	/**
	 * Stays -1 until the compositor reports a frame time.
	 */
	private long currentPtsUs = -1;
	private long endUs = Long.MAX_VALUE;
	private long startUs;
	private MediaSource source;
	private int outWidth;
	private int outHeight;
	private String tempPath;
	private long lastPtsUs;
	private FrameTimer tagFilter = new FrameTimer(" ");

	/**
	 * 0 means the temp file is not open yet; seekFrame opens it on first use and release closes
	 * it.
	 */
	private long nativeHandle = 0;
	private volatile boolean cancelled = false;
	private final Object lock = new Object();

	private boolean failed =false;
	/**
	 * 40000 us is one frame at 25 fps; replaced by the source's interval when its frame rate is
	 * known.
	 */
	private long frameIntervalUs =40000;  //每帧间隔时间us.
	private long durationUs =0; //总时长us.

	public HwSliceCompressor(MediaSource source, long startUs, long endUs) {
		this.source = source;
		
		if(source.vFrameRate >0){
            this.frameIntervalUs = this.source.getFrameIntervalUs();
        }
		this.startUs = startUs;
		this.endUs = endUs;
		
		Vector2 out;
		// Sources with a standard aspect ratio keep their size; others get a size from
		// computeEncodeSize.
		if (TimeUtil.isStandardRatio(source.getWidth(), source.getHeight())) {
			out = new Vector2(source.getWidth(), source.getHeight());
		} else {
			out = TimeUtil.computeEncodeSize(source.getWidth(), source.getHeight());
		}
		this.outWidth = (int) out.x;
		this.outHeight = (int) out.y;
		durationUs = endUs;
		
		// Progress is measured over the range length, e.g. 2,000,000 to 5,000,000 us gives
		// 3,000,000 us.
		setDurationUs(endUs - startUs);
	}

	
	public final int getOutputWidth() {
		return this.outWidth;
	}

	public final int getOutputHeight() {
		return this.outHeight;
	}

	public final synchronized boolean seekFrame(byte[] out, long timestampUs) {
		boolean isSeekOK = false;
		long byteOffset = 0;
		// Requests are clamped to [0, durationUs] before reading.
		if(timestampUs >= this.durationUs){
			timestampUs = this.durationUs;
		}
		if (timestampUs < 0) {
			timestampUs = 0;
		}

		if (this.busy.get() && tempPath != null) {
			
			if(nativeHandle==0){
				nativeHandle = LayerShader.fox1(this.tempPath);
			}
			long in = nativeHandle;
			long off = timestampUs;
			byteOffset = off;
			long ret = com.lansosdk.LanSongAe.loader.AexJsonLoader.readFrame(in, off, out);
			int k = 0;
			// After the positioned read, up to 15 sequential reads (offset -1) continue until fox4
			// reports true or a read lands within one frame interval of the target; negative
			// results are skipped.
			for (k = 0; !LayerShader.fox4(in) && k < 15; k++) {
				ret = com.lansosdk.LanSongAe.loader.AexJsonLoader.readFrame(in, -1, out);
				if (ret < 0) {
					continue;
				}
				if (TimeUtil.absLong(ret - byteOffset) < frameIntervalUs) {
					break;
				}
			}

			// A frame counts as found within 2.3 intervals: at 40000 us that is 92000 us, so a
			// target of 1,000,000 accepts 1,080,000 but not 1,100,000.
			if(TimeUtil.absLong(ret -byteOffset)< frameIntervalUs*2.3f){
				isSeekOK= true;
			}else{
				isSeekOK =false;
			}
		}
		
		return isSeekOK;
	}

	public final void compressFrames(EglCore glCore) throws Exception {
		if (this.busy.get()) {
			return;
		}
		VideoEncoder encoder = new VideoEncoder();
		encoder.init();
		tempPath = FileUtils.createTempPath();
		encoder.setup(glCore, this.outWidth, this.outHeight, 0, 25, tempPath);
		encoder.start();
		// The encoder's surface is made current before the compositor and shaders are set up, so
		// the following GL setup and draws target it.
		encoder.makeCurrent();
		this.renderer = new Compositor(source, startUs);
		this.renderer.setCompAndViewSize(this.outWidth, this.outHeight, this.outWidth, this.outHeight);
		this.renderer.initTransform();
		this.renderer.setScaledValue(this.outWidth, this.outHeight);
		running.set(true);
		GlViewport.set(this.outWidth, this.outHeight);
		GlViewport.apply();
		GlUtils.clearColor(0.0f, 0.0f, 0.0f, 0.0f);
		GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
		boolean pre = true, post;//第一帧需要直接编码
		
		LayerShader.init();
		
		
		failed = false;
		// The loop ends when decoding ends, the encoder reports state -2, a layer check fails,
		// reportProgress returns true, or a frame passes endUs.
		while (!renderer.isDecodeEnd() && running.get() && !failed) {
			renderer.isDecodeEnd();

			if (encoder.getEncodeState() == -2) {
				running.set(false);
			}
			
			currentPtsUs = renderer.getCurrentPtsUs();
			
			// With a non-zero start, iterations are skipped while no frame time is known yet.
			if (currentPtsUs == -1 &&  startUs > 0) {
				continue;
			}
			post = renderer.advanceFrame(pre);
			if (post) {
				pre = false;
				// Output times are relative to the range start, e.g. pts 2,040,000 with start
				// 2,000,000 is encoded at 40,000 us.
				long ptsUs = currentPtsUs - startUs;
	            if(tagFilter.shouldRender(currentPtsUs)){
	            	lastPtsUs = -1;
	                renderer.onTimeChanged(ptsUs);
	                
	                boolean lp = LayerShader.isLayerValid(0,0,0,0,2);
	    			if(!lp){
	    				running.set(false);
	    			} else {
		    			this.renderer.setScaledValue(this.outWidth, this.outHeight);
		    			this.renderer.applyTransform();
		                
		                GlViewport.set(this.outWidth, this.outHeight);
		                GlViewport.apply();
		                GlUtils.clearColor(0.0f, 0.0f, 0.0f, 0.0f);
		                GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
		                this.renderer.refreshTexture();
		                
		                
		                LayerShader.flushLayers();
		                encoder.encodeFrame(ptsUs);

		                // Progress is reported for encoded frames with a non-negative output time;
		                // a true result is taken as failure and ends the loop.
		                if (ptsUs > lastPtsUs && ptsUs >= 0) {
		                    failed = reportProgress(ptsUs);
		                    lastPtsUs = ptsUs;
		                }
	    			}
	            }
			}
			// The check follows drawing, so the first frame past endUs is still processed before
			// the loop stops.
			if (currentPtsUs > endUs) {
				break;
			}
			
		}
		
		if (renderer.isDecodeEnd() && !failed) {
			currentPtsUs = renderer.getCurrentPtsUs();
		}
		LayerShader.shutdown();

		// The seek bound becomes the encoder's last time, else the last decoded time, else the
		// source duration.
		long lastDecodePtsUs = encoder.getEndTimeUs();
		if (lastDecodePtsUs > 0) {
			durationUs= lastDecodePtsUs;
		} else {
			durationUs = currentPtsUs;
		}
		
		if(durationUs<=0){
			durationUs=source.getDurationUs();
		}
        
		this.renderer.release();
		encoder.release();
		
		if (!failed) {
			this.busy.set(true);
		} else {
			// On failure the temp file is deleted and busy stays false, so seekFrame returns
			// false.
			FileUtils.deleteFile(tempPath);
		}
		running.set(false);
		LSOLog.d("compress slice hw lastDecodePtsUs:"+durationUs);
	}



	/**
	 * Closes the read handle and hands the temp path to logAsync; with tempPath null, seekFrame
	 * returns false afterwards.
	 */
	@Override
	public final void release() {
		running.set(false);
		if (nativeHandle != 0) {
			LayerShader.fox3(nativeHandle);
			nativeHandle = 0;
		}
		
		if(tempPath!=null){
			TaskExecutor.getInstance().logAsync(tempPath);
			tempPath=null;
		}
		
	}
}
