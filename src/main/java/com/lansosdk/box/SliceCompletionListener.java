/*
 * Flags SlicePlayer as completed and logs when playback ends. BoxPlayer's internal
 * CompletionListener has already set state 5 before this runs.
 */
package com.lansosdk.box;

import com.lansosdk.videoplayer.LXPlayerCompletionListener;
import com.lansosdk.videoplayer.VideoPlayer;

final class SliceCompletionListener  implements LXPlayerCompletionListener{
	
	private SlicePlayer slicePlayer;
	SliceCompletionListener(SlicePlayer slicePlayer){
		this.slicePlayer=slicePlayer;
	}
	
	@Override
	public void onCompletion(VideoPlayer mp) {
		LSOLog.e("audio slice before seek completion....maybe replay");
		slicePlayer.completed=true;
	}
}
