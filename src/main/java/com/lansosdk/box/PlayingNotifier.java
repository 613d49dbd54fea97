/*
 * Runnable that tells the player's stateChangedListener the state is now PLAYING; nothing is sent
 * if no listener is set when it runs.
 */
package com.lansosdk.box;

final class PlayingNotifier implements Runnable
{
    private LSOAddAudioPlayer mAudioPlayer;
    
    PlayingNotifier(final LSOAddAudioPlayer audioPlayer) {
        this.mAudioPlayer = audioPlayer;
    }
    
    public final void run() {
        if (this.mAudioPlayer.stateChangedListener != null) {
            this.mAudioPlayer.stateChangedListener.onLanSongSDKTimeChanged(LSOStateType.PLAYING);
        }
    }
}
