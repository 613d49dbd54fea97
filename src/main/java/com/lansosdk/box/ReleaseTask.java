/*
 * Executor task that stops and releases the layer's player, clears the reference and releases its
 * SurfaceTexture if one was attached.
 */
package com.lansosdk.box;

final class ReleaseTask implements Runnable {
    private VideoTextureLayer owner;

    ReleaseTask(VideoTextureLayer owner) {
        this.owner = owner;
    }

    public final void run() {
        // Held under the layer's lock so onFrameAvailable and startRendering see either the live
        // player or null.
        synchronized (this.owner.lock) {
            this.owner.renderer.stop();
            this.owner.renderer.release();
            this.owner.renderer = null;
            if (this.owner.surfaceTexture != null) {
                this.owner.surfaceTexture.release();
                this.owner.surfaceTexture = null;
            }
        }
    }
}
