/*
 * Presents a video file as a layer, decoding through a PreviewRenderer for preview or through a
 * VideoFrameSource after drawFrame(true). initialize prepares the preview decoder and sets ready.
 * Any drawFrame call releases the preview decoder, so after it only the sequence path yields new
 * textures. renderFrame asks the active decoder for the frame at currentTimeUs and passes the
 * texture id to the base layer. releaseResources frees both decoders and deletes the sequence
 * source's files.
 */
package com.lansosdk.box;

import android.content.Context;

/**
 * 对一个普通的sd卡上的视频文件进行解码出来的图层
 */
public final class FileVideoLayer  extends LSOVLogLayer {

	private PreviewRenderer decoder; // 直接读取文件用来显示
	private VideoFrameSource sequenceDecoder;
	private boolean useSequence=false;
	
	private int textureId;
	private long lastTimeUs; 
	private boolean released = false;
	
	private boolean paused = false;
	private MediaSource source;
	private Object frameLock = new Object();
    private volatile boolean ready = false;

	/**
	 * 使用一个输入的sd卡视频文件 来构造
	 * @param ctx 上下文
	 * @param ms  输入的视频媒体源
	 */
	public FileVideoLayer(Context ctx,MediaSource ms) {
		super(7);
		this.textureId = -1;
        this.lastTimeUs = -1;
        
        this.useSequence = false;
        this.paused = false;
        
        int fw=ms.getWidth();
        int fh=ms.getHeight();
        
        this.source = ms;
        decoder = new PreviewRenderer(ctx,ms);
        
        super.setSourceInfo(ms.filePath, fw, fh, ms.getDurationUs());
        this.displayDurationUs = ms.getDurationUs();
	}

	@Override
	protected int initialize() {
		super.initialize();
		this.setScaleType(LSOScaleType.VIDEO_SCALE_TYPE);
		
		decoder.init();
		
		synchronized (frameLock) {
          this.ready = true;
          frameLock.notify();
        }
		return 0;
	}

	@Override
	protected void drawFrame(boolean isFirst) {
		// With false, the preview decoder is still released below, so renderFrame keeps passing
		// its last texture id.
		useSequence=isFirst;
		if (decoder != null) {
		    decoder.release();
		    decoder = null;
	      }
	}

	@Override
	protected void onInitialize() {
		this.paused = true;
	}
	
	@Override
	protected void onStart() {
		this.paused = false;
	}
	
	@Override
	protected void renderFrame() {
		
		this.lastTimeUs = this.currentTimeUs;
		
		if(useSequence){
			// The sequence source is created lazily on the first render after switching, from the
			// same MediaSource.
			if(this.sequenceDecoder==null){
		        this.sequenceDecoder=new VideoFrameSource(this.source);
			}
		}
		
		if(useSequence){
			textureId=sequenceDecoder.getFrameAtTime(currentTimeUs);
		}else{
	    	if(decoder!=null){
	            textureId = decoder.renderFrame(currentTimeUs);
	        }
		}
		this.setTextureId(textureId);
		super.renderFrame();
	}

	@Override
	protected void releaseResources() {
		super.releaseResources();
		if(decoder!=null){
			decoder.release();
			decoder=null;
		}
		if (this.sequenceDecoder != null) {
			this.sequenceDecoder.deleteFiles();
			this.sequenceDecoder = null;
		}
	}
}
