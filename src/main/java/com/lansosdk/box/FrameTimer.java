package com.lansosdk.box;

/**
 * Keeps frame times strictly increasing: a frame whose time is not after the last accepted one
 * is dropped.
 */
final class FrameTimer {
    private final String tag;
    /**
     * -1, so a first frame at time 0 is accepted.
     */
    private long lastUs = -1;
    private long lastNs = -1;

    public FrameTimer() {
        this("FrameTimer");
    }

    public FrameTimer(String tag) {
        this.tag = tag;
    }

    /**
     * Clears both clocks, so a restarted stream may begin again at 0.
     */
    public void start() {
        lastUs = -1;
        lastNs = -1;
    }

    /**
     * True when ptsUs is after the last accepted time, which it then becomes.
     */
    public boolean shouldRender(long ptsUs) {
        if (ptsUs <= lastUs) {
            LSOLog.w(tag + " drop frame, pts " + ptsUs + " not after " + lastUs);
            return false;
        }
        lastUs = ptsUs;
        return true;
    }

    /**
     * Returns timeNs when it is after the last accepted time, or -1 to drop the frame.
     */
    public long adjustTimestamp(long timeNs) {
        // Equal times are dropped too: 1000 followed by 1000 gives -1.
        if (timeNs <= lastNs) {
            return -1;
        }
        lastNs = timeNs;
        return timeNs;
    }
}
