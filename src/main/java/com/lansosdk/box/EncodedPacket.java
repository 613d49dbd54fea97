package com.lansosdk.box;

/**
 * One frame in FrameExtractor's queue. keyFrame carries the end-of-stream flag.
 */
final class EncodedPacket {
    /**
     * Frame time as given by the producer; the queue does not check its unit or order.
     */
    final long timestamp;
    final byte[] data;
    final int width;
    final int height;
    final boolean keyFrame;

    EncodedPacket(long timestamp, byte[] data, int width, int height, boolean keyFrame) {
        this.timestamp = timestamp;
        // Stored as given, not copied, so the producer must not write into the array after
        // queueing it.
        this.data = data;
        this.width = width;
        this.height = height;
        this.keyFrame = keyFrame;
    }
}
