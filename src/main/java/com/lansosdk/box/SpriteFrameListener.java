package com.lansosdk.box;

/**
 * Told on the SurfaceTexture's callback thread that a sprite's video has a new frame.
 */
public interface SpriteFrameListener {
    void onFrameAvailable(FilterSprite sprite);
}
