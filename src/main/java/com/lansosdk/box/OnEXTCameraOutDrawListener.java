package com.lansosdk.box;

/**
 * Gets each frame of the external camera as a texture on the GL thread.
 */
public interface OnEXTCameraOutDrawListener {
    void onCameraOutDraw(int textureId, int width, int height);
}
