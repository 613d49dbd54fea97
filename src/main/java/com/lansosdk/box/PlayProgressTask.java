/*
 * Reports the player's current time and its integer percent of the duration to progressListener;
 * for example, 3,000,000 of 12,000,000 us gives 25. Without a listener, nothing is called.
 */
package com.lansosdk.box;

final class PlayProgressTask implements Runnable
{
    private LSOAddAudioPlayer mAudioPlayer;
    
    PlayProgressTask(final LSOAddAudioPlayer audioPlayer) {
        this.mAudioPlayer = audioPlayer;
    }
    
    public final void run() {
        if (this.mAudioPlayer.progressListener != null) {
            this.mAudioPlayer.progressListener.onPlayProgress(this.mAudioPlayer.currentTimeUs,
                    (int)(100L * this.mAudioPlayer.currentTimeUs / this.mAudioPlayer.durationUs));
        }
    }
}
