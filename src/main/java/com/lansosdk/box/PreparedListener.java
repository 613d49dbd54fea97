/*
 * Marks BoxPlayer as prepared (state 2, ready true) and records the video size. It then replays a
 * pending seek, attaches a cached Surface and calls the user's prepared listener.
 */
package com.lansosdk.box;

import com.lansosdk.videoplayer.PlayerPreparedListener;
import com.lansosdk.videoplayer.VideoPlayer;

final class PreparedListener implements PlayerPreparedListener {

	private BoxPlayer boxPlayer;
	PreparedListener(BoxPlayer boxPlayer){
		this.boxPlayer=boxPlayer;
	}
	@Override
	public void onPrepared(VideoPlayer mp) {
		boxPlayer.state = 2;   // prepared
		boxPlayer.videoWidth = mp.getVideoWidth();
		boxPlayer.videoHeight = mp.getVideoHeight();
		boxPlayer.ready = true;
		// Runs after state 2 is set, so seekTo seeks at once instead of storing the position
		// again.
		if (boxPlayer.pendingSeekPosition != 0) {
			boxPlayer.seekTo(boxPlayer.pendingSeekPosition);
		}
		if (boxPlayer.surface != null) {
			mp.setSurface(boxPlayer.surface);
		}

		if (boxPlayer.preparedListener != null) {
			boxPlayer.preparedListener.onPrepared(boxPlayer.player);
		}
	}
};
