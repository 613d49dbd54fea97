package com.lansosdk.box;

/**
 * The segmentation engine as SegmentDecoder uses it: frames are drawn at the engine's working size
 * (getSurfaceWidth x getSurfaceHeight), read back as RGBA, and rgbaToYuv turns them into a
 * one-channel mask through TenLineManager. getInstance() gives the mask's size to BitmapLayer3,
 * which draws the mask as a luminance texture.
 */
final class TextureInfo {

    /**
     * Working size 256x256, so each frame is 256*256*4 = 262,144 bytes of RGBA.
     */
    private static final int SURFACE_WIDTH = 256;
    private static final int SURFACE_HEIGHT = 256;

    private static TextureInfo instance = null;

    /** The engine's own GL context. */
    private EglCore eglCore;
    private int width = SURFACE_WIDTH;
    private int height = SURFACE_HEIGHT;

    static synchronized TextureInfo create() {
        // Every create replaces the instance that getInstance returns.
        instance = new TextureInfo();
        instance.eglCore = new EglCore();
        // A pbuffer gives the context a surface to be current on without any window.
        instance.eglCore.createPbuffer(SURFACE_WIDTH, SURFACE_HEIGHT);
        return instance;
    }

    /**
     * The last created engine; it keeps its mask size after release.
     */
    static synchronized TextureInfo getInstance() {
        // Without create(), the instance has no GL context: makeCurrent does nothing, and the size
        // stays 256x256.
        if (instance == null) {
            instance = new TextureInfo();
        }
        return instance;
    }

    static int getSurfaceWidth() {
        return SURFACE_WIDTH;
    }

    static int getSurfaceHeight() {
        return SURFACE_HEIGHT;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    void makeCurrent() {
        if (eglCore != null) {
            eglCore.makeCurrent();
        }
    }

    /**
     * @param rgba a frame of the working size, 4 bytes a pixel
     * @return the mask, getWidth() x getHeight() bytes, or null when the engine gives none
     */
    byte[] rgbaToYuv(byte[] rgba) {
        TLYunImageInfo mask = TenLineManager.segment(rgba, SURFACE_WIDTH, SURFACE_HEIGHT);
        if (mask == null) {
            return null;
        }
        // The size follows each mask; before the first mask it is 256x256.
        width = mask.image_width;
        height = mask.image_height;
        return mask.data;
    }

    void release() {
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
    }
}
