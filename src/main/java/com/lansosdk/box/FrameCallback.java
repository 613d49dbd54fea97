package com.lansosdk.box;

/**
 * 相应的帧处理,都要继承此接口. 
 *
 */
public interface FrameCallback {

	/**
	 * 当处理此帧时,触发继承此接口的回调方法.时间戳是us单位, 1s=1000*1000us.
	 * @param timeStampUs 当前时间戳
	 */
	public void onFrame(long timeStampUs);
	
}
