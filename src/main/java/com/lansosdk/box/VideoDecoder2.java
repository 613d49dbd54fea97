/*
 * Decodes the first video track of a file with MediaCodec into a SurfaceTexture-backed texture,
 * then redraws each frame into an offscreen FrameBuffer3 of fixed width x height and returns that
 * buffer's texture id. The calling loop is prepare, start(time), then drainOutput, awaitFrame and
 * drawFrame on the GL thread. onFrameAvailable only sets frameAvailable and wakes frameLock, the
 * pair awaitFrame waits on, so updateTexImage always runs on the caller's thread. Each drainOutput
 * feeds at most one input buffer. release frees the texture, the framebuffer, the codec and the
 * extractor.
 */
package com.lansosdk.box;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 视频解码器类, 解码后的画面绘制到width和height大小的缓冲区内.
 */
public final class VideoDecoder2 implements SurfaceTexture.OnFrameAvailableListener {

	private MediaExtractor extractor;
	private MediaCodec codec = null;
	
	private AtomicBoolean started = null;
	private AtomicBoolean released = null;
	
	private long durationUs = 0;
	
	private AtomicBoolean endOfStream = new AtomicBoolean(false);
	
	private boolean  inputEnded = false;
	private long eosTimeMs = 0;
	private long lastPresentationTimeUs = 0;
	
	
	/**
	 * Created in prepare with the constructor's size; drawFrame renders into it.
	 */
	private FrameBuffer3 filter = null;
	private GlRenderState  effect = null;
	/**
	 * width and height size both the framebuffer and the viewport set in drawFrame.
	 */
	private int width;
	private int height;
	
	private String sourcePath;
	private Surface surface;
	private final VertexBuffer vertexBuffer = new VertexBuffer(GlConstants.MATRIX_BOX);
	private LayerRenderer renderer;
	private float[] transformMatrix;
	private Object frameLock = new Object();
	private AtomicBoolean frameAvailable = new AtomicBoolean(false);
	
	private SurfaceTexture surfaceTexture;
	private int[] textureIds = new int[1];
	
	private long seekTimeUs = 0L;
	
	/**
	 * awaitFrame waits at most this many milliseconds for a frame callback.
	 */
	private int frameWaitMs = 40; // about 25fps
	/**
	 * 构造函数该类接收一个视频媒体 ,并解码后输入到width和height大小的缓冲区内.
	 * 
	 * @param source	  one of the MediaSource(not audio).
	 * @param width	      the layer framebuffer width
	 * @param height	  the layer framebuffer height
	 */
	public VideoDecoder2(MediaSource source,int width,int height){
		
		this.sourcePath=source.filePath;
		this.width = width;
		this.height = height;
		started=new AtomicBoolean(false);
		released=new AtomicBoolean(false);
		
		renderer = new LayerRenderer(vertexBuffer);
	}
	
	  /**
	   * init MediaExtractor ,MediaCodec 
	   */
	public final boolean prepare(){
		
		MediaFormat mf=null;
		String mime=null;
		extractor = new MediaExtractor();
		try {
			extractor.setDataSource(sourcePath);
			for (int i = 0; i < extractor.getTrackCount(); i++) {
				MediaFormat trackFormat = extractor.getTrackFormat(i);
				String trackMime = trackFormat.getString(MediaFormat.KEY_MIME);
				if (trackMime.startsWith("video/")) {
					mf = trackFormat;
					mime = trackMime;
					extractor.selectTrack(i);
					durationUs = trackFormat.getLong(MediaFormat.KEY_DURATION);
					break;
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		} 
		
		
		//没有指定选择的视频则退出
		if(mf==null){
			return false;
		}
		
		transformMatrix = new float[16];
		renderer.setScale(1, 1);
		
		textureIds[0] = FBOProgram.createTextureObject();
		surfaceTexture = new SurfaceTexture(textureIds[0]);
		surfaceTexture.setOnFrameAvailableListener(this);
		surface = new Surface(surfaceTexture);
		effect = new GlRenderState(); 
		filter = new FrameBuffer3(width, height);
		
		try {
			codec = MediaCodec.createDecoderByType(mime);
			codec.configure(mf, surface, null, 0);
		} catch (IOException e) {
			LSOLog.e("Decoder ", e);
			return false;
		}
		return true;
	}

	
	/**
	 * 开始解码,提交数据(即把解码后的数据输入到Buffer)
	 * @param time		the start time in microseconds
	 */
	public final void start(long time){
		if (started.get()) {
			return;
		}
		started.set(true);
		
		inputEnded=false;
		eosTimeMs=0;
		
		if(time<durationUs && time>0){
			seekTimeUs=time;
			extractor.seekTo(time, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
		}
		codec.start();
	}
	
	//向解码器提交一个输入数据, 提交了一帧数据时返回true
	private boolean feedInputBuffers(){
		
		// Queues at most one buffer per call and returns true only for a real sample; it returns
		// false when the stream has ended, when start has not run, when no buffer frees up within
		// 100 µs, or when the end-of-stream marker is queued.
		synchronized (this) {
			if (endOfStream.get()){
				return false; 
			}
			if(started.get()==false){
				return false;
			}
			boolean queued = false;
			ByteBuffer[] inputBuffers = codec.getInputBuffers();
			int inputBufferIndex = codec.dequeueInputBuffer(100);
			if (inputBufferIndex >= 0) {
				ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
				inputBuffer.clear();
				int sampleSize = extractor.readSampleData(inputBuffer, 0);
				long presentationTimeUs = extractor.getSampleTime();
				if (sampleSize > 0) {
					codec.queueInputBuffer(inputBufferIndex, 0, sampleSize,
							presentationTimeUs, 0);
					extractor.advance();
					queued = true;
				} else {
					codec.queueInputBuffer(inputBufferIndex, 0, 0, 0,
							MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					inputEnded = true;
				}
			}
			return queued;
		}
	}

	/**
	 * 解码并提交数据
	 * 提交数据,把解码后的数据保存到buffer中 
	 * @return 本次渲染的帧的时间戳(微秒), 没有帧时返回-1; 已结束时返回最后一帧的时间戳
	 */
	protected final long drainOutput() {

		if (endOfStream.get()){
			return lastPresentationTimeUs;
		}
		if(started.get()==false){
			return -1;
		}
		// The result is ignored; output is polled on every call whether or not input was queued.
		feedInputBuffers();

		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		int index = codec.dequeueOutputBuffer(info, 100);
		if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {//-1
			if (inputEnded) {
				if (eosTimeMs == 0) {
					eosTimeMs = System.currentTimeMillis();
				} else if (System.currentTimeMillis() - eosTimeMs > 20) {//20毫秒后认定 已经完成解码
					endOfStream.set(true);
				}
			}
		} else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			// ignore this
		} else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			// ignore this
			codec.getOutputFormat();
		} else if (index < 0) {
			LSOLog.e("unexpected result dequeueOutputBuffer: " + index);
		} else {
			// With seekTimeUs at 3_000_000, a frame at 2_040_000 decoded after the seek is
			// released without rendering and -1 is returned; a frame at 3_000_000 is rendered and
			// its time returned.
			boolean doRender = (info.size != 0)&&(info.presentationTimeUs >= seekTimeUs);
			codec.releaseOutputBuffer(index, doRender);
			if((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0){
				endOfStream.set(true);
			}
			if (doRender) {
				lastPresentationTimeUs = info.presentationTimeUs;
				return lastPresentationTimeUs;
			}
		} 
		return -1;
	}

	
	public final boolean isEnded(){
		return endOfStream.get();
	}

	  
	/**
	 * 渲染到画面上
	 * @return 绘制结果的纹理ID
	 */
	public final int drawFrame(){
		
		// The viewport is sized to the buffer so the frame fills all of it; binding framebuffer 0
		// afterwards sends later drawing to the screen, but the viewport is left at width x
		// height.
		GlViewport.set(width, height);
		filter.bind();
		renderer.draw(effect, textureIds[0], transformMatrix);
		GlUtils.bindFramebuffer(0);
		// The id belongs to filter and stays valid until release.
		return filter.getTextureId();
	}
	
	
	
	/**
	 * updateTexImage needs the GL context, so it runs here, on the caller's thread, rather than in
	 * the frame callback.
	 */
	private void updateTexture() {
		surfaceTexture.updateTexImage();
		surfaceTexture.getTransformMatrix(transformMatrix);
		frameAvailable.set(false);
	}
	
	
	/**
	 * 等待一帧, 等待之前先看看是否已有可用的帧.
	 */
	protected final boolean awaitFrame(boolean must){
		
		// Fast path: a frame is already signalled or the stream has ended; after the end, the last
		// image is latched without waiting.
		if (frameAvailable.get() || endOfStream.get()) {
			updateTexture();
			frameAvailable.set(false);
			return true;
		}
		
		synchronized (frameLock) {
			// The flag is checked again under the lock, so a frame that arrives before this point
			// skips the wait and no wake-up is lost.
			if(!frameAvailable.get()){
				try {
					// Returns on notifyAll from onFrameAvailable or after frameWaitMs, which is 40
					// ms.
					frameLock.wait(frameWaitMs);
				} catch (InterruptedException e) {
					LSOLog.w("wait timed  "+e);
				}
			}
		}
		
		// With must=true, a timeout returns false and leaves the texture alone; with must=false
		// the texture is latched anyway and true is returned, so drawFrame may show the previous
		// image again.
		if(must==true && frameAvailable.get()==false){
			return false;
		}
		updateTexture();
		frameAvailable.set(false);
		return true;
	}
	
	// SurfaceTexture callback
	@Override
	public final void onFrameAvailable(SurfaceTexture texture) {
		// The flag is set and the waiter woken under the same lock that awaitFrame waits on.
		synchronized (frameLock) {
			frameAvailable.set(true);
			frameLock.notifyAll();
		}
	}
	

	
	
	 
	/**
	 * 释放所有数据,包括帧缓存,渲染器 ,解码器等.
	 */
	public final void release() {
		
		// Deleting the texture and releasing filter are GL calls, so this must run with the
		// context current.
		if (textureIds[0] > 0) {
			GlUtils.deleteTextures(1, textureIds);
			textureIds[0] = 0;
		}
		if (filter != null) {
			filter.release();
			filter=null; 
		}		
		if (codec != null) {
			// The started and released flags keep stop and release from running twice, and an
			// IllegalStateException from stop is only logged.
			if(started.get() && !released.get()){
				try{
					codec.stop();
				}catch(IllegalStateException ev){
					LSOLog.e("running:"+started.get() +"released:"+ released.get());
				}
				started.set(false);
			}
			if(!released.get()){
				codec.release();
				released.set(true);
			}
			codec = null;
		}
		if(extractor!=null){ 
			extractor.release();
			extractor=null;
		}
	}

}
