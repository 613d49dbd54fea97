/*
 * Sets BoxPlayer state to 5, which isReady still accepts, then forwards to the user completion
 * listener with BoxPlayer.player if one is set.
 */
package com.lansosdk.box;

import com.lansosdk.videoplayer.LXPlayerCompletionListener;
import com.lansosdk.videoplayer.VideoPlayer;

final class CompletionListener implements LXPlayerCompletionListener {
	private BoxPlayer boxPlayer;
	CompletionListener(BoxPlayer boxPlayer){
		this.boxPlayer=boxPlayer;
	}
	
	@Override
	public void onCompletion(VideoPlayer mp) {
		boxPlayer.state = 5;  // completion
		if (boxPlayer.completionListener != null) {
			boxPlayer.completionListener.onCompletion(boxPlayer.player);
		}
	}
}
