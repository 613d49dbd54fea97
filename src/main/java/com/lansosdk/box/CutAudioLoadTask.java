package com.lansosdk.box;

/**
 * Background job like AudioLoadTask, except the audio is trimmed to the startUs to endUs range
 * once prepared (CutAudioLoadedListener).
 */
final class CutAudioLoadTask implements Runnable 
{
    final LSOAddAudioPlayer player;
    private String path;
    long startUs;
    long endUs;
    
    CutAudioLoadTask(final LSOAddAudioPlayer player, final String path, final long startUs, final long endUs) {
        this.player = player;
        this.path = path;
        this.startUs = startUs;
        this.endUs = endUs;
    }
    
    public final void run() {
        this.player.audio = new LSOAudio(this.player.context, this.path);
        if (!this.player.audio.prepare(new CutAudioLoadedListener(this))) {
            LSOAddAudioPlayer.notifyAudioLoaded(this.player, null, false);
        }
    }
}
