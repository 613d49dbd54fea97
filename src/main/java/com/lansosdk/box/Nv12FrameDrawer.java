package com.lansosdk.box;

import android.opengl.GLES20;

/**
 * Draws NV12 frames of the source size into the current outWidth x outHeight surface: each frame becomes a
 * texture, which is drawn turned by the rotation given at construction, at the scaled size around the position
 * (GL coordinates, origin at the bottom left).
 */
final class Nv12FrameDrawer {
    private final int srcWidth;
    private final int srcHeight;
    private final int rotation;
    private final int outWidth;
    private final int outHeight;
    private final float[] projection = new float[16];
    private YuvRenderTarget frameTarget;
    private LayerRenderer transform;
    private ShaderLayerRenderer shader;

    Nv12FrameDrawer(int srcWidth, int srcHeight, int rotation, int outWidth, int outHeight) {
        this.srcWidth = srcWidth;
        this.srcHeight = srcHeight;
        this.rotation = rotation;
        this.outWidth = outWidth;
        this.outHeight = outHeight;
    }

    /**
     * Must run before setScaledValue, setPosition, update or draw, which all use the objects made
     * here.
     */
    void init() {
        frameTarget = new YuvRenderTarget(srcWidth, srcHeight, srcWidth, srcHeight, false);
        shader = new ShaderLayerRenderer();
        transform = new LayerRenderer(new VertexBuffer(GlConstants.MATRIX_BOX));
        transform.setRotation(rotation);
        // By default the frame covers the whole output, centred.
        transform.setSize(outWidth, outHeight);
        transform.setPosition(outWidth / 2f, outHeight / 2f);
        // Projection in output pixels, so sizes and positions are in pixels with the origin at the
        // bottom left.
        MatrixUtils.setOrthographic(projection, 0.0f, outWidth, 0.0f, outHeight);
    }

    /**
     * The size the frame covers once turned; at 90 or 270 degrees the quad is sized before the turn, so the
     * two are swapped.
     */
    void setScaledValue(float width, float height) {
        // A frame turned 90 degrees that should cover 720x1280 gets a 1280x720 quad.
        if (rotation == 90 || rotation == 270) {
            transform.setSize(height, width);
        } else {
            transform.setSize(width, height);
        }
    }

    void setPosition(float x, float y) {
        transform.setPosition(x, y);
    }

    /**
     * The frame's own rotation is already part of the rotation given at construction.
     */
    void update(byte[] nv12, int frameRotation) {
        frameTarget.feedFrame(nv12, false, false);
    }

    void draw() {
        // The fed frame goes into the texture first; the viewport is then set to the output size
        // for the draw.
        frameTarget.render();
        GlViewport.set(outWidth, outHeight);
        GlViewport.apply();
        transform.draw(shader, projection, frameTarget.getTextureId());
    }

    void finish() {
        // Blocks until all queued GL commands have completed.
        GLES20.glFinish();
    }

    void release() {
        // Each field is nulled after release, so a second call does nothing.
        if (frameTarget != null) {
            frameTarget.release();
            frameTarget = null;
        }
        if (shader != null) {
            shader.release();
            shader = null;
        }
    }
}
