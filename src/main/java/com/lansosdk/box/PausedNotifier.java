/*
 * Runnable that tells the player's stateChangedListener the state is now PAUSE; nothing is sent if
 * no listener is set when it runs.
 */
package com.lansosdk.box;

final class PausedNotifier implements Runnable
{
    private LSOAddAudioPlayer mAudioPlayer;
    
    PausedNotifier(final LSOAddAudioPlayer audioPlayer) {
        this.mAudioPlayer = audioPlayer;
    }
    
    public final void run() {
        if (this.mAudioPlayer.stateChangedListener != null) {
            this.mAudioPlayer.stateChangedListener.onLanSongSDKTimeChanged(LSOStateType.PAUSE);
        }
    }
}
