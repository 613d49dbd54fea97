/*
 * Copies the player's current width, height and sample aspect ratio into BoxPlayer fields. The
 * values are read from the player, not from the callback arguments, and PreparedListener also
 * writes width and height on prepare.
 */
package com.lansosdk.box;

import com.lansosdk.videoplayer.OnLSOPlayerVideoSizeChangedListener;
import com.lansosdk.videoplayer.VideoPlayer;

final class VideoSizeListener implements OnLSOPlayerVideoSizeChangedListener {
	private BoxPlayer boxPlayer;
	VideoSizeListener(BoxPlayer boxPlayer){
		this.boxPlayer=boxPlayer;
	}
	
	@Override
	public void onVideoSizeChanged(VideoPlayer mp, int width,
			int height, int sarNum, int sarDen) {
		boxPlayer.videoWidth = mp.getVideoWidth();
		boxPlayer.videoHeight = mp.getVideoHeight();
		boxPlayer.sarNum = mp.getVideoSarNum();
		boxPlayer.sarDen = mp.getVideoSarDen();
		if (boxPlayer.videoWidth != 0 && boxPlayer.videoHeight != 0) {
			/* TODO: notify video size */
		}
	}
}
