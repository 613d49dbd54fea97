/*
 * Finishes the asynchronous MediaPlayer preparation begun by VideoSurfacePlayer: marks it prepared
 * and starts playback at its volume.
 */
package com.lansosdk.box;

import android.media.MediaPlayer;

final class MediaPlayerPreparedListener implements MediaPlayer.OnPreparedListener {

	private VideoSurfacePlayer player;


	MediaPlayerPreparedListener(VideoSurfacePlayer _player) {
		this.player = _player;
	}

	public final void onPrepared(MediaPlayer mp) {
		// deleteFiles checks this flag before restarting the MediaPlayer.
		player.prepared=true;
		
		player.mediaPlayer.setVolume(player.volume,player.volume);
		player.mediaPlayer.start();
	}

}
