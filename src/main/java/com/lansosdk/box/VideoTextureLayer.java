/*
 * Plays a video with BoxPlayer into a SurfaceTexture bound to a caller's GL texture. attachTexture
 * starts a muted preparation, and PlayerPreparedHandler applies the volume and starts play once
 * prepared. Until startRendering sets attached, each frame-available callback pauses the player,
 * so it holds near its first frame; startRendering then starts it once, guarded by pending.
 * updateTexture, on the GL thread, latches the frame and marks the layer ready. lock orders these
 * state changes against release, which clears the player on an executor thread through
 * ReleaseTask.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VideoTextureLayer extends LSOObject implements SurfaceTexture.OnFrameAvailableListener {
    SurfaceTexture surfaceTexture;
    private AtomicBoolean frameAvailable ;
    private boolean attached;
    private long timestampNs = 0;
    private AtomicBoolean pending ;
    private boolean ready;
    final Object lock;
    float scale = 1.0f;
    BoxPlayer renderer;

    /**
     * A failing setDataSource is only printed; the player is still kept.
     */
    public VideoTextureLayer(Context context, String uri) {
        this.frameAvailable = new AtomicBoolean(false);
        this.ready = false;
        this.attached = false;
        this.pending = new AtomicBoolean(false);
        this.lock = new Object();
        this.renderer = new BoxPlayer(context);
        try {
            this.renderer.setDataSource(uri);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }


    protected final void attachTexture(int texture) {
        this.surfaceTexture = new SurfaceTexture(texture);
        this.surfaceTexture.setOnFrameAvailableListener(this);
        this.renderer.setSurface(new Surface(this.surfaceTexture));
        this.pending.set(false);
        // Muted while preparing; the volume is applied when preparation completes.
        this.renderer.setVolume(0.0f, 0.0f);
        this.renderer.setOnPreparedListener(new PlayerPreparedHandler(this));
        this.renderer.openAndPrepare();
    }

    protected final BoxPlayer getPlayer() {
        return this.renderer;
    }

    /**
     * Must run on the thread whose GL context owns the texture; stMatrix receives the frame's
     * texture transform.
     */
    protected final void updateTexture(float[] stMatrix) {
        if (this.surfaceTexture != null) {
            this.surfaceTexture.updateTexImage();
            this.surfaceTexture.getTransformMatrix(stMatrix);
            this.frameAvailable.set(false);
            this.ready = true;
        }
    }

    public final boolean isReady() {
        return this.ready;
    }

    /**
     * Rewinds and restarts playback but clears attached, so the next frame pauses the player again
     * until startRendering.
     */
    protected final void reset() {
        synchronized (this.lock) {
            this.renderer.pause();
            this.renderer.seekTo(0);
            this.renderer.setVolume(this.scale, this.scale);
            this.renderer.start();
            this.frameAvailable.set(false);
            this.ready = false;
            this.attached = false;
            this.pending.set(false);
        }
    }

    /**
     * While not attached the volume is only stored; startRendering and reset apply it.
     */
    public final void setScale(float volume) {
        this.scale = volume;
        if (this.renderer != null && this.attached) {
            this.renderer.setVolume(volume, volume);
        }
    }


    /**
     * pending makes repeated calls start the player only once until a frame callback or reset
     * clears it.
     */
    protected final void startRendering() {
        synchronized (this.lock) {
            if (!this.pending.get() && this.renderer != null) {
                this.renderer.setVolume(this.scale, this.scale);
                this.renderer.start();
                this.pending.set(true);
                this.attached = true;
            }
        }
    }

    protected final long getTimestamp() {
        return this.timestampNs;
    }

    /**
     * Called by SurfaceTexture, possibly on another thread; the position is read under lock so it
     * cannot race with ReleaseTask clearing the player.
     */
    public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
        this.frameAvailable.set(true);
        synchronized (this.lock) {
            if (this.renderer != null) {
                this.timestampNs = this.renderer.getCurrentPosition();
                if (!this.attached) {
                    this.renderer.pause();
                    this.pending.set(false);
                }
            }
        }
    }

    /**
     * Release is deferred to the executor, where ReleaseTask clears renderer under lock.
     */
    @Override
    public final void release() {
        if (this.renderer != null) {
            TaskExecutor.getInstance().submit(new ReleaseTask(this));
        }
    }
}
