/*
 * Callback whose single method reports that the SDK has finished preparing.
 */
package com.lansosdk.box;

/**
 * SDK准备完成时的回调.
 */

public interface OnLanSongSDKPrepareListener {  
	public void onLanSongSDKPrepared();
}
