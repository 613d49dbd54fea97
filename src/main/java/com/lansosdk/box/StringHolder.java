package com.lansosdk.box;

/**
 * Checks that frame times keep increasing; a time not past the last accepted one is refused,
 * so its frame is dropped. The tag names the owner in the log.
 */
public class StringHolder {
    private final String tag;
    private long lastPtsUs = Long.MIN_VALUE;

    public StringHolder(String tag) {
        this.tag = tag;
    }

    public boolean checkPts(long ptsUs) {
        if (ptsUs <= lastPtsUs) {
            LSOLog.w(tag + " pts not increasing: " + ptsUs + " after " + lastPtsUs);
            return false;
        }
        lastPtsUs = ptsUs;
        return true;
    }
}
