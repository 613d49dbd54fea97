package com.lansosdk.box;

/**
 * Told once a player's first frame is ready, so the render thread can draw.
 */
public interface FrameListener2 {
    /**
     * Takes no arguments: it only signals that a draw is due.
     */
    void requestRender();
}
