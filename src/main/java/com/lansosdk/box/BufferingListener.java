/*
 * Stores each buffering percentage the player reports into BoxPlayer.bufferPercent, which
 * openAndPrepare resets to 0 for each new source.
 */
package com.lansosdk.box;

import com.lansosdk.videoplayer.OnLSOPlayerBufferingUpdateListener;
import com.lansosdk.videoplayer.VideoPlayer;

final class BufferingListener implements OnLSOPlayerBufferingUpdateListener{
	private BoxPlayer boxPlayer;
	BufferingListener(BoxPlayer boxPlayer){
		this.boxPlayer=boxPlayer;
	}
	@Override
	public void onBufferingUpdate(VideoPlayer mp, int percent) {
		boxPlayer.bufferPercent = percent;
	}
};
