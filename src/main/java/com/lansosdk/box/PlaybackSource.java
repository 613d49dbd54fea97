/*
 * Gates a TimedFilterRenderer over a stream of textures. start gives it a MaskAnimation and a
 * start time, and pushFrame either draws through it or passes the input texture back unchanged. An
 * AtomicBoolean holds the active flag, which deleteFiles clears.
 */
package com.lansosdk.box;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 从指定时间开始叠加显示MaskAnimation.
 *
 */
public final class PlaybackSource extends LSOObject{

	private AtomicBoolean active=new AtomicBoolean(false);

	private TimedFilterRenderer sink;
	private long startTimeUs;
	
	public PlaybackSource() {
		active.set(false);
		
		sink=new TimedFilterRenderer();
	}

	
	//使用atomic标记启用和不启用.
	protected void deleteFiles() {
		active.set(false);
	}

	
	protected  boolean isActive(){
		return active.get();
	}
	
	
	/**
	 * 从指定的时间开始显示.
	 */
	public void start(MaskAnimation dispalyer,long startUs){
		startTimeUs=startUs;
		
		sink.setTimestamp(startUs);  //使用传入的时间戳.
		sink.setSource(dispalyer);
		// A start time of 0 or less leaves the source inactive, so start(anim, 0) shows nothing;
		// only a positive start enables drawing.
		active.set(startUs>0?true:false);
	}

	/**
	 * 快进到指定的位置;
	 * @param us
	 */
	public void seekTo(long us){
		if(us>=0 && sink!=null){
			sink.setTimestamp(us);
		}
	}
	
	public   int pushFrame(int sourceTextureId, int width, int height,long timeUs){
		
		boolean ret=active.get();
		if(ret==false){
			// While inactive, each frame frees the renderer's buffers and returns the source
			// texture id as it came in.
			sink.releaseBuffers();
			return sourceTextureId;
		}else{
			return sink.drawFrame(sourceTextureId, width, height, timeUs);
		}
	}
	
	@Override
	public void release() {
		if(sink!=null){
			sink.release();
			sink=null;
		}
	}
}
