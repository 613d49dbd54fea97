/*
 * Once preparation finishes, starts the owner's player looping at the owner's stored volume,
 * without waiting for startPlayback.
 */
package com.lansosdk.box;

import android.media.MediaPlayer;

final class PlayerPreparedListener2 implements MediaPlayer.OnPreparedListener {
			private VideoPlayer2 owner;

			PlayerPreparedListener2(VideoPlayer2 _owner) {
				owner = _owner;
			}

			@Override
			public final void onPrepared(MediaPlayer mp) {
				owner.player.setLooping(true);
				owner.player.setVolume(owner.volume, owner.volume);
				owner.player.start();
			}
}
