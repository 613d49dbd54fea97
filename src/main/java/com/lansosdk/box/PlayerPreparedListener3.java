/*
 * On MediaPlayer prepare, copies the duration and video size onto the player; for example, 8,000
 * ms becomes 8,000,000 us. It replaces the player when the video is too large, sizes the player
 * asynchronously with the create listener, then starts playback muted.
 */
package com.lansosdk.box;

import android.media.MediaPlayer;

final class PlayerPreparedListener3 implements MediaPlayer.OnPreparedListener
{
    private OnCreateListener listener;
    private LSOAddAudioPlayer mAudioPlayer;
    
    PlayerPreparedListener3(final LSOAddAudioPlayer audioPlayer, final OnCreateListener listener) {
        this.mAudioPlayer = audioPlayer;
        this.listener = listener;
    }
    
    public final void onPrepared(final MediaPlayer mediaPlayer) {
        this.mAudioPlayer.durationUs = this.mAudioPlayer.mediaPlayer.getDuration() * 1000;
        this.mAudioPlayer.thumbWidth = this.mAudioPlayer.mediaPlayer.getVideoWidth();
        this.mAudioPlayer.thumbHeight = this.mAudioPlayer.mediaPlayer.getVideoHeight();
        // larger than 1920x1088: the player is rebuilt at a reduced size
        if (this.mAudioPlayer.thumbWidth * this.mAudioPlayer.thumbHeight > 1920 * 1088) {
            LSOLog.e(
                    "too bigger divide by 2 :" + this.mAudioPlayer.thumbWidth + " x " + this.mAudioPlayer.thumbHeight);
            LSOAddAudioPlayer.releaseOversizedPlayer(this.mAudioPlayer);
            LSOAddAudioPlayer.recreatePlayer(this.mAudioPlayer);
        }
        // The create listener is handed on here, so setPlayerSizeAsync is what eventually answers
        // it.
        this.mAudioPlayer.setPlayerSizeAsync(this.mAudioPlayer.thumbWidth, this.mAudioPlayer.thumbHeight, this.listener);
        // Both channels are muted before start, so playback makes no sound.
        this.mAudioPlayer.mediaPlayer.setVolume(0.0F, 0.0F);
        this.mAudioPlayer.mediaPlayer.start();
    }
}
