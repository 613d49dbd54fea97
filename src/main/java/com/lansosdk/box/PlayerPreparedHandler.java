/*
 * Prepared callback for VideoTextureLayer's player: once prepared, it applies the layer's volume
 * to both channels and starts playback.
 */
package com.lansosdk.box;

import com.lansosdk.videoplayer.PlayerPreparedListener;
import com.lansosdk.videoplayer.VideoPlayer;

final class PlayerPreparedHandler implements PlayerPreparedListener {

	private VideoTextureLayer owner;

	PlayerPreparedHandler(VideoTextureLayer owner) {
		this.owner = owner;
	}

	@Override
	public final void onPrepared(VideoPlayer player) {
		owner.renderer.setVolume(owner.scale, owner.scale);
		owner.renderer.start();
	}
}
