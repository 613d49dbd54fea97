/*
 * Once the player is prepared, sets it to loop, applies the owner's current volume to both
 * channels, and starts playback.
 */
package com.lansosdk.box;

import com.lansosdk.videoplayer.PlayerPreparedListener;
import com.lansosdk.videoplayer.VideoPlayer;

final class VideoPreparedListener implements PlayerPreparedListener{
	private VideoTextureObject owner;
	

	VideoPreparedListener(VideoTextureObject out) {
		owner = out;
	}

	@Override
	public final void onPrepared(VideoPlayer mp) {
		owner.player.setLooping(true);
		owner.player.setVolume(owner.volume, owner.volume);
		owner.player.start();

	}

}
