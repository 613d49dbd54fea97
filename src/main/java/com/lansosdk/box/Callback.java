package com.lansosdk.box;

/**
 * 完成回调.
 */
public interface Callback {
	/**
	 * 执行完成.
	 */
	void onCompleted();
}
