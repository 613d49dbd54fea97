package com.lansosdk.box;

/**
 * Called from VideoYuvTask.processFrames on the encoding thread with the timestamp of each encoded
 * frame.
 */
public interface FrameListener5 {
	
	/**
	 * 每编码完一帧时回调.
	 * @param timeStampUs 当前时间戳
	 */
	public void onFrame(long timeStampUs);

}
