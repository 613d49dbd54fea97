package com.lansosdk.box;

/**
 * Cuts the added audio for the render off the render thread, then reports the path as added.
 */
final class AudioConvertRunnable implements Runnable {

    private LSOAexSegmentPlayerRender render;
    private MediaSource source;
    private float volume;

    AudioConvertRunnable(LSOAexSegmentPlayerRender render, MediaSource source, float volume) {
        this.render = render;
        this.source = source;
        this.volume = volume;
    }

    @Override
    public void run() {
        render.addAudioPlayer = new AudioClip2(source, volume, render.audioStartUs, render.audioEndUs);
        // When already playing, the new clip is seeked to the current time so audio stays in sync.
        if (render.isPlaying()) {
            render.addAudioPlayer.seek(render.playTimeUs);
        }
        render.sendAddPathCompleted();
        render.audioConvertThread = null;
    }
}
