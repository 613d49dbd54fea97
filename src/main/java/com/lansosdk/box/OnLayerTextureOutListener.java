/*
 * Texture-in, texture-id-out processing hook, plus a call to release GPU resources.
 */
package com.lansosdk.box;

public interface OnLayerTextureOutListener {
    int textureProcessOnGPU(int textureId, int width, int height);
    void onReleaseOnGPU();
}
