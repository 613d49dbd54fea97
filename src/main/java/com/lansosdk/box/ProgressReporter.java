/*
 * Base class that turns a presentation time into a percentage of the configured duration and
 * passes it to a ProgressCallback, whose true return tells the caller to stop.
 */
package com.lansosdk.box;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 带进度回调的任务基类.
 * <p>
 * 根据设置的总时长,把当前时间戳换算成百分比回调出去.
 */
public class ProgressReporter extends LSOObject {
	
	private ProgressCallback progressListener=null;
	private long durationUs;
	protected AtomicBoolean busy = new AtomicBoolean(false);//是否运行
	
	
	/**
	 * 设置总时长,用于计算进度.
	 * @param timeUs 总时长,单位微秒
	 */
	public final void setDurationUs(long timeUs){
		this.durationUs=timeUs;
	}
	
	/**
	 * 设置进度回调.
	 * @param progressCallback
	 */
	public final void setProgressListener(ProgressCallback progressCallback){
		this.progressListener=progressCallback;
	}

	/**
	 * 回调进度.
	 * @return 回调返回true表示需要停止
	 */
	protected final boolean reportProgress(long lastPresentationTimeUs) {
		 
			if(progressListener!=null){
				// The product is taken in long before dividing: 2,500,000 µs of 10,000,000 µs
				// gives 25, and times past the duration are capped at 100. durationUs must be
				// non-zero.
				int progress=(int)(100*lastPresentationTimeUs/durationUs);
				if(progress>=100) progress=100;
				  
				return progressListener.onProgress(progress);
			}else{
				return false;
			}
		 
	}
	
}
