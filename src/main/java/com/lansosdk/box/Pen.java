package com.lansosdk.box;

import android.graphics.SurfaceTexture;

/**
 * A drawing source of the pen-based DrawPads (MVPenDrawPadExecute, DrawPadVideoFilterExecute):
 * a video, a view, a canvas, a bitmap or raw data drawn into the pad. init(), the texture updates
 * and the draws run on the pad's GL thread; waitInit() blocks other threads until init() is done.
 */
public abstract class Pen {

    /** Size of the pen's output, normally the pad size. */
    protected int penWidth;
    protected int penHeight;
    /** Size the content is drawn at inside the pen. */
    protected int viewWidth;
    protected int viewHeight;

    protected LayerRenderer renderer;
    protected GlRenderState program;

    /** Only state 0 draws. */
    protected int state = 0;
    /** Set when the pen is removed: it draws nothing and never holds up the pad. */
    protected volatile boolean willRelease = false;
    protected DrawPadUpdateMode updateMode;
    protected String logId = null;

    /**
     * The content size starts equal to the pen size.
     */
    protected Pen(int width, int height, DrawPadUpdateMode mode) {
        penWidth = width;
        penHeight = height;
        viewWidth = width;
        viewHeight = height;
        updateMode = mode;
    }

    public abstract int init();

    public abstract void waitInit();

    public abstract void release();

    public abstract void setPosition(float x, float y);

    public abstract void setScale(float scale);

    /**
     * renderer is not set by this class; a subclass must set it before this is called.
     */
    public void setRotate(float angle) {
        renderer.setRotation(angle);
    }

    public abstract boolean isAvailable();

    public abstract void updateTexImage();

    public abstract boolean getFrameAvailable();

    public abstract boolean awaitFrameAvailable();

    public abstract SurfaceTexture getVideoTexture();

    /** Draws the content into the pen's frame buffer. */
    public abstract void drawFBO();

    /** Draws the frame buffer into the pad. */
    public abstract void draw();

    /**
     * volatile, so a flag set on another thread is seen by the GL thread's next check.
     */
    public void setWillRelease() {
        willRelease = true;
    }

    public boolean isWillRelease() {
        return willRelease;
    }

    public void setLogID(String id) {
        logId = id;
    }
}
