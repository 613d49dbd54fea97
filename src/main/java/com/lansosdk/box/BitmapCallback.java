/*
 * Receives the Bitmap rendered by BitmapRenderTask, which may be null.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

/**
 * bitmap滤镜时, 结果回调;
 *
 */
public interface BitmapCallback {
	
	public abstract void onResult(Bitmap bmp);
}
