package com.lansosdk.box;

/**
 * MV视频结束 播放1次后, 需要填充的方式
 * <p>
 * 
 * INVISIBLE:  不可见. 
 * LASTFRAME ： 停留在最后一帧.
 * LOOP: 循环播放.
 *
 */
public enum MVLayerENDMode {
	/**
	 * What an MV pen shows after its video has played through once.
	 */
	INVISIBLE,
    LASTFRAME,
    LOOP,
}
