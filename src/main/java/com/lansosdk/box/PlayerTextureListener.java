/*
 * On each new texture frame, pauses the MediaPlayer while the player is active and syncs the play
 * state. Then it passes the MediaPlayer position in microseconds to syncPosition; for example,
 * 1,500 ms becomes 1,500,000.
 */
package com.lansosdk.box;

final class PlayerTextureListener implements OnTextureUpdateListener
{
    private LSOAddAudioPlayer mAudioPlayer;
    
    PlayerTextureListener(final LSOAddAudioPlayer audioPlayer) {
        this.mAudioPlayer = audioPlayer;
    }
    
    public final void onTextureUpdate() {
        if (this.mAudioPlayer.mediaPlayer != null && this.mAudioPlayer.active) {
            this.mAudioPlayer.mediaPlayer.pause();
            LSOAddAudioPlayer.syncPlayState(this.mAudioPlayer);
        }
        LSOAddAudioPlayer.syncPosition(this.mAudioPlayer, this.mAudioPlayer.mediaPlayer.getCurrentPosition() * 1000);
    }
}
