package com.lansosdk.box;

/**
 * Builds the audio clip for the render on the calling thread, then reports the added path.
 */
final class CreateRenderTask implements Runnable
{
    private MediaSource layer;
    private LSOAexPlayerRender render;
    private float scale;
    
    CreateRenderTask(final LSOAexPlayerRender render, final MediaSource layer, final float scale) {
        this.render = render;
        this.layer = layer;
        this.scale = scale;
    }
    
    public final void run() {
        this.render.addAudioPlayer = new AudioClip2(this.layer, this.scale, this.render.audioStartUs, this.render.audioEndUs);
        // When already playing, the new clip is seeked to the current time so audio stays in sync.
        if (this.render.isPlaying()) {
            this.render.addAudioPlayer.seek(this.render.renderTimeUs);
        }
        LSOAexPlayerRender.clearAudioThread(this.render);
        this.render.sendAddPathCompleted();
    }
}
