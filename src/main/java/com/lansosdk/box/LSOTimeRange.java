package com.lansosdk.box;

/**
 * A time range in microseconds, with a loop count for repeated ranges. A freeze range is turned
 * inactive once playback has passed it.
 */
public class LSOTimeRange {
    public long startUs;
    public long endUs;
    public int loopCnt;
    public boolean active = true;

    public LSOTimeRange(long startUs, long endUs) {
        // The two-argument form plays the range once, with loopCnt 1.
        this(startUs, endUs, 1);
    }

    public LSOTimeRange(long startUs, long endUs, int loopCnt) {
        this.startUs = startUs;
        this.endUs = endUs;
        this.loopCnt = loopCnt;
    }
}
