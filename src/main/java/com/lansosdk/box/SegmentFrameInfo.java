package com.lansosdk.box;

/**
 * One captured frame of a SegmentDecoder: its time and the saved jpeg and yuv files.
 */
final class SegmentFrameInfo {
    final long timeUs;
    final String jpegPath;
    final String yuvPath;

    /**
     * owner is not kept; the info holds only the time and the two paths.
     */
    SegmentFrameInfo(SegmentDecoder owner, long timeUs, String jpegPath, String yuvPath) {
        this.timeUs = timeUs;
        this.jpegPath = jpegPath;
        this.yuvPath = yuvPath;
    }
}
