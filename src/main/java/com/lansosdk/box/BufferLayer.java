/*
 * Shows a masked video asset as a layer, with its audio played in step when it has any. Each frame
 * is read into one reusable RGBA byte array, uploaded into a GL texture and passed to the layer's
 * render state. If the asset has audio, the constructor extracts it to PCM and starts a
 * PcmAudioPlayer. applyTransform seeks and resumes that player at the layer's local time whenever
 * it is not playing, unless the layer is paused through setForceRender or suspended through
 * onAttach. drawFilters and releaseResources pause the audio, and releaseResources also frees the
 * source and the player.
 */
package com.lansosdk.box;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BufferLayer extends LSOLayer {

	/**
	 * Frames come from this asset. It is set to null once releaseResources has released it.
	 */
	private MaskedVideoAsset source;
	/**
	 * readFrameAt writes each frame into this one array, and the same array is wrapped for every
	 * texture upload.
	 */
	private byte[] pixelBuffer;

	/**
	 * Starts at -1, meaning no texture yet. Each upload passes the current id back to
	 * loadTextureFromBuffer and stores the id it returns.
	 */
	private int frameTextureId=-1;

	private long lastTime=-1;
	/**
	 * Counts consecutive applyTransform calls at a repeated nonzero time, and goes back to 0 as
	 * soon as the time differs.
	 */
	private int staticFrames=0;

	private PcmAudioPlayer audio;
	private String path;
	/**
	 * Set to true by onAttach and to false by onDetach. While it is true, applyTransform does not
	 * resume audio.
	 */
	private AtomicBoolean suspended=new AtomicBoolean(false);//是挂起
	/**
	 * Mirrors the flag passed to setForceRender. While it is true, applyTransform does not resume
	 * audio.
	 */
	private AtomicBoolean paused=new AtomicBoolean(false);//是暂停状态
	/**
	 * Kept separately so getAudioVolume still answers when the asset has no audio and the player
	 * is null.
	 */
	private float audioVolume=1.0f;

	public BufferLayer(MaskedVideoAsset m, Context appctx) {
		super(5, appctx);
		this.source = m;
		this.setOriginalSource(m.getColorPath(), m.width, m.height, m.getDurationUs());
		
		this.pixelBuffer = new byte[m.width * m.height * 4];//x4.each point 4 byte
		
		if(m.hasAudio()){
			AudioCommandEditor bgEditor=new AudioCommandEditor();
			// The extracted PCM path is also what getSourcePathInternal returns, so
			// LayerGroup.applyClipSettings hands this file to the mix pad. Without audio it stays
			// null.
			path=bgEditor.extractPcm(m.colorPath);
			// The player receives the layer's original duration and is started right away, before
			// any frame has been rendered.
			audio=new PcmAudioPlayer(path,this.originalDurationUs);
			audio.start();
		}else{
			audio=null;
		}
	}

	protected final int initTransform() {
		super.initTransform();
		// Runs before the first readFrameAt. LayerGroup's render paths call initTransform just
		// before adding the layer to the live list.
		source.waitForDecoder();
		setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
		return 0;
	}


	protected final void applyTransform() {
		// Time 0 is excluded, so the first frame is always read even if the time repeats at the
		// start.
		if (lastTime == currentTimeUs && currentTimeUs!=0) {
			if (staticFrames++ > 5) {
				//相同帧的次数(相同时间点)大于5次,则不解码它,直接提交上次的纹理
				frameTextureId=GlHelper.loadTextureFromBuffer(ByteBuffer.wrap(pixelBuffer),originalWidth, originalHeight,frameTextureId);
				updateRenderState(frameTextureId);
				return;
			}
		} else {
			staticFrames = 0;
		}

		// pts is the time inside the layer, and the loop wraps it into the clip length. For a
		// 3,000,000 µs clip, pts 7,500,000 becomes 4,500,000 and then 1,500,000. A pts exactly
		// equal to the duration is kept as it is, and a negative pts is left unchanged.
		long pts = currentTimeUs - getStartTimeOfComp();
		if (pts > originalDurationUs) {
			while (pts > originalDurationUs) {
				pts -= originalDurationUs;
			}
		}
		//如果没有手动的暂停,并且没挂起,则同步播放音频
		if(!paused.get()  && ! suspended.get()){
			// Seeking before resuming makes the restarted audio begin at the same pts as the frame
			// about to be read. A player that is already playing is left alone.
			if(audio!=null && audio.isPlaying()==false){
				audio.seek(pts);
				audio.resume();
			}
		}
		// Order matters here: read into the buffer, upload it, publish the texture, and only then
		// run the base transform.
		source.readFrameAt(pts, pixelBuffer);
		frameTextureId=GlHelper.loadTextureFromBuffer(ByteBuffer.wrap(pixelBuffer),originalWidth, originalHeight,frameTextureId);
		updateRenderState(frameTextureId);
		super.applyTransform();
	}
	public final void setAudioVolume(float volume) {
		// The value is stored even without a player, so getAudioVolume and
		// LayerGroup.applyClipSettings see the same number.
		audioVolume=volume;
		if(audio!=null){
			audio.setVolume(volume);	
		}
	}
	
	public final float getAudioVolume() {
		return audioVolume;	
	}
	
	protected final void setForceRender(boolean render) {
		super.setForceRender(render);
		// LayerGroup.updateLayersViewport calls this on every layer, so a forced render also
		// counts as a manual pause for the audio.
		paused.set(render);
	}
	
	protected final void onAttach() {
		// LayerGroup.setLayersPaused(true) reaches this method, which suspends resuming and pauses
		// any playing audio.
		suspended.set(true);
		if(audio!=null){
			audio.pause();
		}
	}

	//显示时长为无限时返回true
	protected final boolean needsRefresh() {
		// LayerGroup.applyClipSettings passes this result as the looping flag of this layer's
		// audio segment.
		if (this.displayDurationUs == Long.MAX_VALUE) {
			return true;
		}
		return false;
	}
	
	protected final void onDetach() {
		// Clearing the flag lets the next applyTransform seek and resume the audio.
		suspended.set(false);
	}
	
	protected final String getSourcePathInternal(){
		return path;
	}
	
    protected final void drawFilters(){
    	super.drawFilters();
    	// releaseResources calls this method too, so audio is paused before the player is
    	// released.
    	if(audio!=null){
    		audio.pause();	
    	}
    }
	// 此图层不支持获取缩略图
	public final void getThumbnailAsync(final OnLanSongSDKThumbnailBitmapListener listener)
	{
		// Always reports failure through the listener, so a null listener throws here.
		LSOLog.e("getThumbnailAsync error. LXMVLayer not support.");
		listener.onCompleted(false);
	}
	
	
	protected final void releaseResources(){
		// After the base release, the audio is paused, then the source and the player are released
		// and set to null, so a second call skips both.
		super.releaseResources();
		drawFilters();
		if(source!=null){
			source.release();
			source=null;
		}
		if(audio!=null){
			audio.release();
			audio=null;
		}
	}
}
