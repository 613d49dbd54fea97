/*
 * Defines a single callback, onFrame, that takes a FrameData2.
 */
package com.lansosdk.box;

public interface FrameCallback2 {
    void onFrame(FrameData2 frame);
}
