package com.lansosdk.box;

import java.nio.ByteBuffer;

/**
 * RGBA frame out of one video layer: the listener may fill the mask buffer and returns 101 to blend it as a mask,
 * 102 to draw it as the frame, any other value to keep the decoded frame.
 */
public interface OnCustomFrameOutListener {
    int onCustomFrameOut(ByteBuffer rgb, ByteBuffer mask, int width, int height);
}
