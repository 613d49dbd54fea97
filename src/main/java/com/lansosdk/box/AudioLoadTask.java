/*
 * Runnable that creates an LSOAudio for the path and starts preparing it. AudioLoadedListener
 * reports success later; a prepare call that returns false reports failure at once with a null
 * audio.
 */
package com.lansosdk.box;

final class AudioLoadTask implements Runnable 
{
    final LSOAddAudioPlayer player;
    private String path;

    AudioLoadTask(final LSOAddAudioPlayer player, final String path) {
        this.player = player;
        this.path = path;
    }
    
    public final void run() {
        // Stored on the player before prepare, because AudioLoadedListener reads the audio back
        // from this field.
        this.player.audio = new LSOAudio(this.player.context, this.path);
        if (!this.player.audio.prepare(new AudioLoadedListener(this))) {
            LSOAddAudioPlayer.notifyAudioLoaded(this.player, null, false);
        }
    }
}
