/*
 * Sets BoxPlayer state to -1 on any reported error, so isReady fails until release or stop resets
 * state to 0.
 */
package com.lansosdk.box;

import com.lansosdk.videoplayer.OnLSOPlayerErrorListener;
import com.lansosdk.videoplayer.VideoPlayer;

final class ErrorListener implements OnLSOPlayerErrorListener {
	private BoxPlayer boxPlayer;
	ErrorListener(BoxPlayer boxPlayer){
		this.boxPlayer=boxPlayer;
	}
	@Override
	public boolean onError(VideoPlayer mp, int what, int extra) {
		boxPlayer.state = -1;
		return true;
	}
};
