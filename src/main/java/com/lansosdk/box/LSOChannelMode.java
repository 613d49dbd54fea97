package com.lansosdk.box;

/**
 * 通道(图层)的显示模式
 */
public enum LSOChannelMode {
	/**
	 * Default mode with no channel layout.
	 */
	NONE, 
	/**
	 * 左右通道
	 */
	LEFT_RIGHT,

	/**
	 * 上下通道
	 */
	TOP_BOTTOM,

	/**
	 * 前后模式
	 */
	BACK_FRONT,

	/**
	 * 只显示通道1(channel1)
	 */
	ONLY_CHANNEL1,

	/**
	 * 只显示通道2(channel2)
	 */
	ONLY_CHANNEL2,
};
