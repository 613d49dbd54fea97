/*
 * Finishes an AudioLoadTask once the audio is prepared. It appends the audio to the player's
 * audioList, which AudioMixTask later mixes, then reports success with that audio.
 */
package com.lansosdk.box;

import com.lansosdk.videoplayer.PlayerPreparedListener;
import com.lansosdk.videoplayer.VideoPlayer;

final class AudioLoadedListener implements PlayerPreparedListener
{
    private AudioLoadTask task;
    
    AudioLoadedListener(final AudioLoadTask audioLoadTask) {
        this.task = audioLoadTask;
    }
    
    public final void onPrepared(final VideoPlayer videoPlayer) {
        this.task.player.audioList.add(this.task.player.audio);
        LSOAddAudioPlayer.notifyAudioLoaded(this.task.player, this.task.player.audio, true);
    }
}
