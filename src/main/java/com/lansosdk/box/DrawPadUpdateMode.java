package com.lansosdk.box;

/**
 * How a DrawPad decides when to draw the next frame.
 */
public enum DrawPadUpdateMode {
    /** Draw only when every video source has a new frame. */
    ALL_VIDEO_READY,
    /** Draw on every tick. */
    AUTO_FLUSH
}
