package com.lansosdk.box;

/**
 * 内部进度回调.
 */
public interface ProgressCallback {
	/**
	 * 进度回调.
	 * 
	 * @param percent 百分比,最大100
	 * @return 如返回true,表示不继续执行下去
	 */
	boolean onProgress(int percent);
}
