package com.lansosdk.box;

/**
 * Texture out of one AE image layer, by image id; processed as OnLayerTextureOutListener.
 */
public interface OnCustomTextureOutListener extends OnLayerTextureOutListener {
}
