package com.lansosdk.box;

/**
 * Lays segments one after another on a concat timeline, each overlapping the previous one.
 */
final class TimeCounter {
    private long durationUs = 0;

    /**
     * Adds a segment that starts overlapUs before the current end (not before 0) and returns its
     * start.
     */
    public synchronized long appendSegment(long segmentUs, long overlapUs) {
        // Example: with 10 000 000 us laid and overlapUs 2 000 000, the segment starts at 8 000
        // 000; a negative overlap counts as 0.
        long start = Math.max(0, durationUs - Math.max(0, overlapUs));
        durationUs = start + segmentUs;
        return start;
    }

    public synchronized long getDurationUs() {
        return durationUs;
    }
}
