package com.lansosdk.box;

/**
 * One recorded segment: the file and its duration.
 */
public class LSORecordFile {
    public String path;
    public long durationUs;

    /**
     * Leaves path null and durationUs 0.
     */
    public LSORecordFile() {
    }

    public LSORecordFile(long durationUs, String path) {
        this.durationUs = durationUs;
        this.path = path;
    }
}
