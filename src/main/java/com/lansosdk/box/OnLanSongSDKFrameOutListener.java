package com.lansosdk.box;

/**
 * Gets each decoded frame before upload; returns the frame to use, or null to keep the original.
 */
public interface OnLanSongSDKFrameOutListener {
    byte[] onVideoFrameOut(byte[] data, int width, int height, int rotation);
}
