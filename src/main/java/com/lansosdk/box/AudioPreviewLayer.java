/*
 * Wraps an AudioPlayer that starts playing from zero as soon as the layer is built with a non-null
 * source. Volume, mute, looping, tag and release calls are forwarded to that player, and each
 * forward is skipped while the player is null, as after release or a null source. A start and end
 * time form a half-open window that isInTimeRange tests.
 */
package com.lansosdk.box;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 用于实时预览音频的层;
 */
public class AudioPreviewLayer extends LSOObject {
	private long sourceId;

	private AudioPlayer previewEngine;

	private long startTime=0;
	/**
	 * Long.MAX_VALUE leaves the window open at the end until setTimeRange narrows it.
	 */
	private long endTime=Long.MAX_VALUE;

    private long position=0;
	/**
	 * 是否循环
	 */
    private boolean looping=false;

    private float volume=1;
    private Object  volumeLock=new Object();

	private AtomicBoolean released = new AtomicBoolean(false);

	public AudioPreviewLayer(MediaSource  source, long duration, long startTime) {
		if(source!=null){

	    	this.sourceId=duration;
	    	this.previewEngine=new AudioPlayer(source);
	    	previewEngine.seekTo(0);
			previewEngine.play();
		}else{
			LSOLog.w("AudioPreviewLayer input source is null.");
		}
	}

	@Override
	public void setTag(Object tag) {
		super.setTag(tag);
		if(previewEngine!=null)
			previewEngine.setTag(tag);
	}

	/**
	 * 设置音量的大小;默认是1.0;
	 */
	public void setVolume(float vol) {
		// Setting the current volume again does nothing, and a negative value is ignored, so the
		// stored volume stays at zero or above.
		if(vol!=volume){
			if(vol>=0){
				synchronized (volumeLock){
					this.volume=vol;

					if(previewEngine!=null)
						previewEngine.setVolume(volume);
				}
			}
		}
	}

	public void setDisable(boolean bl) {
		if(previewEngine!=null)
			previewEngine.setMute(bl);
	}

	public void setMute(boolean bl) {
		if(previewEngine!=null)
			previewEngine.setMute(bl);
	}

	public void setLooping(boolean state){
	    this.looping =state;
	    if(previewEngine!=null)
	        previewEngine.setLooping(looping);
	}
	
	
	public void resetValue(){
		
		if(previewEngine!=null)
			previewEngine.seekTo(0);
	}

	/**
	 * 设置在合成时间线上的播放区间, 区间外静音.
	 */
	public void setTimeRange(long startUs, long endUs) {
		this.startTime=startUs;
		this.endTime=endUs;
	}

	final boolean isInTimeRange(long timeUs) {
		// The start is included and the end is not: with a range of 1000 to 2000, 1000 is inside
		// and 2000 is outside.
		return timeUs >= startTime && timeUs < endTime;
	}

	@Override
	public void release() {
		super.release();
		if(previewEngine!=null){
			previewEngine.release();
			previewEngine =null;
		}
	}
}
