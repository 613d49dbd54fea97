/*
 * Callback handed the renderUs time before a frame is rendered.
 */
package com.lansosdk.box;

public interface OnLanSongSDKBeforeRenderFrameListener {
    void onBeforeRenderFrame(long renderUs);
}
