package com.lansosdk.box;

import com.lansosdk.videoplayer.PlayerPreparedListener;
import com.lansosdk.videoplayer.VideoPlayer;

/**
 * On successful prepare, trims the audio, adds it to the mix list and reports success.
 */
final class CutAudioLoadedListener implements PlayerPreparedListener
{
    private CutAudioLoadTask task;
    
    CutAudioLoadedListener(final CutAudioLoadTask cutAudioLoadTask) {
        this.task = cutAudioLoadTask;
    }
    
    public final void onPrepared(final VideoPlayer videoPlayer) {
        // Set here: LSOAudio ignores a cut before prepare, and its onPrepared resets the cut to the whole file.
        this.task.player.audio.setCutDurationUs(this.task.startUs, this.task.endUs);
        // Uses the shared player.audio field, so overlapping loads can register the wrong
        // instance.
        this.task.player.audioList.add(this.task.player.audio);
        LSOAddAudioPlayer.notifyAudioLoaded(this.task.player, this.task.player.audio, true);
    }
}
