/*
 * When preparation finishes, starts playback unless SlicePlayer was paused in the meantime. In
 * that case it calls pause, which acts only if playing, and keeps paused true.
 */
package com.lansosdk.box;

import com.lansosdk.videoplayer.PlayerPreparedListener;
import com.lansosdk.videoplayer.VideoPlayer;

final class SlicePreparedListener implements PlayerPreparedListener{
	
	private SlicePlayer slicePlayer;
	SlicePreparedListener(SlicePlayer slicePlayer){
		this.slicePlayer=slicePlayer;
	}
	
	@Override
	public void onPrepared(VideoPlayer mp) {
		if(!slicePlayer.paused.get()){
			slicePlayer.player.start();
		}else{
			slicePlayer.player.pause();
			slicePlayer.paused.set(true);
		}
	}
};
