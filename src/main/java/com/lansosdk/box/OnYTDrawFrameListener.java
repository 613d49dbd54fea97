package com.lansosdk.box;

/**
 * Gets each new camera frame as a texture on the GL thread, before it is shown and recorded.
 */
public interface OnYTDrawFrameListener {
    /**
     * @return the texture to show and record instead, or -1 to keep the camera frame
     */
    int onDrawFrame(int textureId, int width, int height, long timeUs);
}
