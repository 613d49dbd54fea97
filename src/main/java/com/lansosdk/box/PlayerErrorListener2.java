/*
 * On a MediaPlayer error, switches the VideoSurfacePlayer to a BoxPlayer; initLsoPlayer stops and
 * releases the failed MediaPlayer first.
 */
package com.lansosdk.box;

import android.content.Context;
import android.media.MediaPlayer;

final class PlayerErrorListener2 implements MediaPlayer.OnErrorListener {

	private VideoSurfacePlayer player;
	private Context context;


	PlayerErrorListener2(VideoSurfacePlayer surfacePlayer,Context context) {
		this.player = surfacePlayer;
		this.context=context;

	}

	public final boolean onError(MediaPlayer mp2, int what, int extra) {
		 player.initLsoPlayer(this.context); 
		 
		// Returning false lets MediaPlayer go on to call its completion listener for this error.
		return false;
	}

}
