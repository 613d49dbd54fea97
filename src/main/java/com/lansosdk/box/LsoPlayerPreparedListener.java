/*
 * Starts the BoxPlayer of a VideoSurfacePlayer at that player's volume as soon as the BoxPlayer
 * reports it is prepared.
 */
package com.lansosdk.box;

import com.lansosdk.videoplayer.PlayerPreparedListener;
import com.lansosdk.videoplayer.VideoPlayer;

final class LsoPlayerPreparedListener implements PlayerPreparedListener {

	private VideoSurfacePlayer player;



	LsoPlayerPreparedListener(VideoSurfacePlayer surfacePlayer) {
		this.player = surfacePlayer;

	}

	@Override
	public final void onPrepared(VideoPlayer videoPlayer) {
		
		// The same volume is applied to both channels before start.
		player.lsoPlayer.setVolume(player.volume,player.volume);
		player.lsoPlayer.start();
	}

}
