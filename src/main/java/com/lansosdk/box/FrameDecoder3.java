/*
 * Decodes the first video track of a file with MediaCodec onto a Surface backed by a
 * SurfaceTexture, so each decoded frame lands in a GL texture instead of in byte buffers. Calls go
 * in this order: prepare, start(time), then drainOutput in a loop; each rendered frame fires
 * onFrameAvailable, which notifies the listener, and the GL thread then calls updateTexture and
 * drawFrame. Output earlier than the seek time is released without rendering, so playback starts
 * at the requested time. release tears down the codec, extractor, surfaces, texture and render
 * state.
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
 * 视频解码器类, 每有新的一帧时通知监听者.
 */
public final class FrameDecoder3 implements SurfaceTexture.OnFrameAvailableListener {

	private MediaExtractor extractor;
	private MediaCodec codec = null;
	
	private AtomicBoolean started = null;
	private AtomicBoolean released = null;
	
	/**
	 * This is in microseconds; start seeks only to times strictly between 0 and this value.
	 */
	private long durationUs = 0;
	
	/**
	 * Becomes true when the decoder reports the end-of-stream flag, or when output stays empty for
	 * more than 20 ms after input has ended.
	 */
	private AtomicBoolean endOfStream = new AtomicBoolean(false);
	
	/**
	 * inputEnded is set once the extractor has no more samples; eosTimeMs records the first empty
	 * output poll after that, with 0 meaning not yet.
	 */
	private boolean  inputEnded = false;
	private long eosTimeMs = 0;
	private long lastPresentationTimeUs = 0;
	
	
	private GlRenderState  effect = null;
	private MediaSource source;
	private String sourcePath;
	private Surface surface;
	private final VertexBuffer vertexBuffer = new VertexBuffer(GlConstants.MATRIX_BOX);
	private LayerRenderer renderer;
	private float[] transformMatrix;
	private SurfaceTexture surfaceTexture;
	private int[] textureIds = new int[1];
	
	/**
	 * Output frames with a presentation time below this are dropped.
	 */
	private long seekTimeUs = 0L;
	private FrameListener listener;
	
	private FrameBuffer3 frameFilter = null;
	private AtomicBoolean frameAvailable = new AtomicBoolean(false);
	private Object frameLock = new Object();
	
	private int frameWaitMs = 40; // about 25fps
	/**
	 * 构造函数该类接收一个视频媒体并解码.
	 * 
	 * @param source	  one of the MediaSource(not audio).
	 * @param fr	      notified when a new frame is available
	 */
	public FrameDecoder3(MediaSource source,FrameListener fr){
		
		// source.filePath is read at once, so a null source throws here.
		this.sourcePath=source.filePath;
		this.listener=fr;
		this.source=source;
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
				// Only the first track whose MIME type starts with "video/" is selected; audio
				// tracks and later video tracks stay unselected.
				if (trackMime.startsWith("video/")) {
					mf = trackFormat;
					mime = trackMime;
					extractor.selectTrack(i);
					durationUs = trackFormat.getLong(MediaFormat.KEY_DURATION);
					break;
				}
			}
		} catch (IOException e1) {
			// The exception is only printed; if it happens before a video track is found, mf stays
			// null and prepare returns false.
			e1.printStackTrace();
		} 
		
		//没有指定选择的视频则退出
		if(mf==null){
			return false;
		}
		
		transformMatrix = new float[16];
		renderer.setScale(1, 1);
		
		// The texture is created first because the SurfaceTexture is bound to its name.
		textureIds[0] = FBOProgram.createTextureObject();
		surfaceTexture = new SurfaceTexture(textureIds[0]);
		surfaceTexture.setOnFrameAvailableListener(this);
		surface = new Surface(surfaceTexture);
		effect = new GlRenderState(); 
		
		try {
			codec = MediaCodec.createDecoderByType(mime);
			// Configuring with the surface makes the codec render to it; releaseOutputBuffer with
			// true is what delivers a frame.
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
		
		// start(3_000_000) on a 10 s track seeks to the sync frame at or before 3 s, while
		// start(0) or start(12_000_000) skips the seek and decodes from the current position.
		if(time<durationUs && time>0){
			seekTimeUs=time;
			extractor.seekTo(time, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
		}
		
		codec.start();
	}
	
	/**
	 * 开始提交数据(输入到Buffer)并解码,把解码后的数据保存到buffer中
	 * @return 本次渲染的帧的时间戳(微秒), 没有帧时返回-1; 已结束时返回最后一帧的时间戳
	 */
	protected final long drainOutput() {

		// Once ended, every call returns the last rendered timestamp instead of -1, so the caller
		// can tell the end apart from "no frame yet".
		if (endOfStream.get()){
			return lastPresentationTimeUs;
		}
		if(started.get()==false){
			return -1;
		}
		
		// feedInputBuffers: 提交数据直到没有可用的输入缓冲区
		if(!endOfStream.get() && started.get()){
			boolean ended = false;
			// Fills input buffers one after another, each with a 100 µs timeout, until none is
			// free.
			while (!ended) {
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
					} else {
						// A size of 0 or less means the extractor is empty, so an empty buffer
						// carrying the end-of-stream flag is queued.
						codec.queueInputBuffer(inputBufferIndex, 0, 0, 0,
								MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						inputEnded = true;
					}
				} else {
					ended = true;
				}
			}
		}
		//获取解码数据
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
			// With seekTimeUs at 3_000_000 and decoding resumed from a sync frame at 2_000_000, a
			// frame at 2_040_000 is released unrendered and -1 is returned, while the frame at
			// 3_000_000 is rendered and returned.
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

	public final long getPresentationTimeUs(){
		return lastPresentationTimeUs;
	}
	
	public final boolean isEnded(){
		return endOfStream.get();
	}

	/**
	 * Must run on the GL thread after onFrameAvailable; it latches the newest image into the
	 * texture and refreshes the transform matrix that drawFrame uses.
	 */
	public final void updateTexture() {
		surfaceTexture.updateTexImage();
		surfaceTexture.getTransformMatrix(transformMatrix);
	}
	   
	public final void drawFrame(){
		// Draws into whatever framebuffer and viewport are current.
		renderer.draw(effect, textureIds[0], transformMatrix);
	}
	
	@Override
	public final void onFrameAvailable(SurfaceTexture texture) {
		synchronized (frameLock) {
			frameAvailable.set(true);
			frameLock.notifyAll();
		}
		// Every frame notifies the listener with null and 0; a null listener is skipped.
		if(listener!=null){
			this.listener.onLayerUpdate(null, 0);
		}
	}
	
	/**
	 * 释放解码器, 数据源, 解码用的Surface和纹理. Must run on the thread that owns the GL context
	 * of the texture.
	 */
	public final void release() {
		if (codec != null) {
			// stop is called only after start, and an IllegalStateException from it is logged so
			// the rest of release still runs.
			if (started.get()) {
				try {
					codec.stop();
				} catch (IllegalStateException e) {
					LSOLog.e("Decoder stop ", e);
				}
				started.set(false);
			}
			codec.release();
			released.set(true);
			codec = null;
		}
		if (extractor != null) {
			extractor.release();
			extractor = null;
		}
		if (surface != null) {
			surface.release();
			surface = null;
		}
		if (surfaceTexture != null) {
			surfaceTexture.release();
			surfaceTexture = null;
		}
		if (textureIds[0] > 0) {
			GlUtils.deleteTextures(1, textureIds);
			textureIds[0] = 0;
		}
		if (effect != null) {
			effect.release();
			effect = null;
		}
	}

	
}
