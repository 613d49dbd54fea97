/*
 * Runnable that carries one audio-load result to the player's addAudioListener. The audio and flag
 * are captured at construction; nothing is delivered if no listener is set when it runs.
 */
package com.lansosdk.box;

final class AudioSuccessNotifier implements Runnable
{
    private LSOAudio audio;
    private LSOAddAudioPlayer mAudioPlayer;
    private boolean success;
    
    AudioSuccessNotifier(final LSOAddAudioPlayer audioPlayer, final LSOAudio audio, final boolean success) {
        this.mAudioPlayer = audioPlayer;
        this.audio = audio;
        this.success = success;
    }
    
    public final void run() {
        if (this.mAudioPlayer.addAudioListener != null) {
            this.mAudioPlayer.addAudioListener.onSuccess(this.audio, this.success);
        }
    }
}
