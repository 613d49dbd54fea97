/*
 * Starts the player's play thread, unpaused, once the AudioLine it is registered with reports that
 * it has started.
 */
package com.lansosdk.box;

final class AudioStartListener implements onAudioLineStartedListener {

	private AudioPlayer2 player;
	
	AudioStartListener(AudioPlayer2 pl) {
		this.player=pl;
	}

	@Override
	public final void onStarted(AudioLine line) {
		player.paused=false;
		player.playThread.start();		
	}

}
