package com.lansosdk.box;

/**
 * Result of decoding one frame by index: whether it worked, the index and the frame time.
 */
final class FrameResult {
    /**
     * False until decoding succeeds; index and timestamp mean nothing while it is false.
     */
    boolean success = false;
    int index;
    long timestamp;
}
