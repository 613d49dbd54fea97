package com.lansosdk.box;

/**
 * One cache file: its path, the time of its first frame and that frame's index in the file.
 */
final class CacheSegment {
    final String path;
    final long timestamp;
    final int startIndex;

    CacheSegment(String path, long timestamp, int startIndex) {
        this.path = path;
        this.timestamp = timestamp;
        this.startIndex = startIndex;
    }
}
