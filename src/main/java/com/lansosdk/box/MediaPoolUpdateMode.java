/*
 * Modes passed to MediaPool.setUpdateMode; MediaPoolPictureExecute ignores them.
 */
package com.lansosdk.box;

public enum MediaPoolUpdateMode {
	    ALL_VIDEO_READY,//所有贴图就绪了
	    FIRST_VIDEO_READY, //第一个贴图就绪了即更新
	    ANYONE_VIDEO_READY, //任意一个贴图就绪了,即更新
	    AUTO_FLUSH
}
