/*
 * Starts the owner's MediaPlayer as soon as it is prepared, looping and at the owner's current
 * volume.
 */
package com.lansosdk.box;

import android.media.MediaPlayer;

final class PlayerPreparedListener4 implements MediaPlayer.OnPreparedListener{

	private MediaPlayerSource owner=null;
	
	
	PlayerPreparedListener4(MediaPlayerSource src){
		
		owner=src;
	}
	
	@Override
	public final void onPrepared(MediaPlayer mediaPlayer) {

		owner.mediaPlayer.setLooping(true);
		owner.mediaPlayer.setVolume(owner.volume, owner.volume);
		owner.mediaPlayer.start();
	}

}
