package com.lansosdk.box;

import android.graphics.SurfaceTexture;

/**
 * Pen whose content is painted with an Android Canvas: each frame the added CanvasRunnables draw
 * into a CanvasSprite, which the pen draws into the pad.
 */
public class CanvasPen extends Pen {

    private final CanvasSprite sprite;

    public CanvasPen(int width, int height, DrawPadUpdateMode mode) {
        super(width, height, mode);
        sprite = new CanvasSprite(width, height);
    }

    @Override
    public int init() {
        return sprite.init();
    }

    @Override
    public void waitInit() {
        sprite.waitInit();
    }

    @Override
    public void release() {
        sprite.release();
    }

    @Override
    public void setPosition(float x, float y) {
        sprite.setPosition(x, y);
    }

    @Override
    public void setScale(float scale) {
        sprite.setScale((int) (scale * 100));
    }

    @Override
    public void setRotate(float angle) {
        sprite.setRotate(angle);
    }

    public void addCanvasRunnable(CanvasRunnable runnable) {
        sprite.addCanvasRunnable(runnable);
    }

    public void removeCanvasRunnable(CanvasRunnable runnable) {
        sprite.removeCanvasRunnable(runnable);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    /**
     * Latches the last painted frame; call before draw().
     */
    @Override
    public void updateTexImage() {
        sprite.updateTexImage();
    }

    @Override
    public boolean getFrameAvailable() {
        return true;
    }

    @Override
    public boolean awaitFrameAvailable() {
        return true;
    }

    @Override
    public SurfaceTexture getVideoTexture() {
        return sprite.getVideoTexture();
    }

    /**
     * Nothing to do: the sprite draws straight into the pad.
     */
    @Override
    public void drawFBO() {
    }

    @Override
    public void draw() {
        if (willRelease || state != 0) {
            return;
        }
        sprite.draw();
    }
}
