/*
 * Maps every MediaPlayer error to the single code 1200 for the player's errorListener, dropping
 * both platform codes. Returning true marks the error as handled, so the platform does not then
 * call the completion listener.
 */
package com.lansosdk.box;

import android.media.MediaPlayer;

final class PlayerErrorListener implements MediaPlayer.OnErrorListener
{
    private LSOAddAudioPlayer mAudioPlayer;
    
    PlayerErrorListener(final LSOAddAudioPlayer audioPlayer) {
        this.mAudioPlayer = audioPlayer;
    }
    
    public final boolean onError(final MediaPlayer mediaPlayer, final int n, final int n2) {
        if (this.mAudioPlayer.errorListener != null) {
            this.mAudioPlayer.errorListener.onErrorCode(1200);
        }
        return true;
    }
}
