/*
 * Accepts every info event from the player without acting on it and always returns true.
 */
package com.lansosdk.box;

import com.lansosdk.videoplayer.OnLSOPlayerInfoListener;
import com.lansosdk.videoplayer.VideoPlayer;

final class InfoListener implements OnLSOPlayerInfoListener {
	private BoxPlayer boxPlayer;
	InfoListener(BoxPlayer boxPlayer){
		this.boxPlayer=boxPlayer;
	}
	
	@Override
	public boolean onInfo(VideoPlayer mp, int what, int extra) {
		return true;
	}
};
