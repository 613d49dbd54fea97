package com.lansosdk.box;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * LSOFakeLayer fed through a Surface: whatever the caller draws into getSurface() (a camera, a
 * player) arrives on the SurfaceTexture and is copied into a 2D texture each frame.
 */
final class SurfaceLayer extends LSOFakeLayer {

    private int width;
    private int height;
    private SurfaceTexture surfaceTexture;
    private Surface surface;

    SurfaceLayer(int width, int height) {
        super(10);
        this.width = width;
        this.height = height;
        // The duration is Long.MAX_VALUE, so a layer fed through a Surface never runs out of
        // frames.
        setAssetInfo(null, width, height, Long.MAX_VALUE);
    }

    /**
     * Must run on the render thread: makes the external texture, its SurfaceTexture and Surface,
     * and the buffer the frames are copied into.
     */
    void init() {
        // init() works once: a second call keeps the same texture and Surface, so a producer
        // already holding getSurface() keeps drawing into the right one.
        if (surfaceTexture != null) {
            return;
        }
        surfaceTexture = new SurfaceTexture(createOesTarget(width, height));
        // Producers that do not set their own buffer size get width x height frames.
        surfaceTexture.setDefaultBufferSize(width, height);
        surface = new Surface(surfaceTexture);
    }

    /**
     * Null until init() has run on the render thread.
     */
    Surface getSurface() {
        return surface;
    }

    void updateTexImage() {
        if (surfaceTexture != null) {
            surfaceTexture.updateTexImage();
            // The transform can change with each latched frame, so it is read again after every
            // updateTexImage.
            surfaceTexture.getTransformMatrix(oesMatrix);
        }
    }

    @Override
    protected void updateFrame() {
        drawOesTarget(true);
    }

    @Override
    protected void release() {
        super.release();
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }
}
