/*
 * When the MediaPlayer reaches the end, the player is paused first and only then is
 * completedListener told, so listeners find it already paused.
 */
package com.lansosdk.box;

import android.media.MediaPlayer;

final class PlayerCompletionListener implements MediaPlayer.OnCompletionListener
{
    private LSOAddAudioPlayer mAudioPlayer;
    
    PlayerCompletionListener(final LSOAddAudioPlayer audioPlayer) {
        this.mAudioPlayer = audioPlayer;
    }
    
    public final void onCompletion(final MediaPlayer mediaPlayer) {
        this.mAudioPlayer.pause();
        if (this.mAudioPlayer.completedListener != null) {
            this.mAudioPlayer.completedListener.onCompleted();
        }
    }
}
