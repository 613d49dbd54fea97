/*
 * After a seek, pauses again if SlicePlayer is paused. If restartPending was set, it clears that
 * flag and paused and starts playback; otherwise it records seekDone.
 */
package com.lansosdk.box;

import com.lansosdk.videoplayer.OnLSOPlayerSeekCompleteListener;
import com.lansosdk.videoplayer.VideoPlayer;

final class SliceSeekListener implements OnLSOPlayerSeekCompleteListener{
	
	private SlicePlayer slicePlayer;
	SliceSeekListener(SlicePlayer slicePlayer){
		this.slicePlayer=slicePlayer;
	}
	@Override
	public void onSeekComplete(VideoPlayer mp) {
		if(slicePlayer.paused.get()) {
			slicePlayer.player.pause();
		}
		if(slicePlayer.restartPending.get()){
			slicePlayer.restartPending.set(false);
			slicePlayer.paused.set(false);    //本次播放后这里成为false.
			slicePlayer.player.start();
		}else{
			slicePlayer.seekDone=true;
		}
	}
}
