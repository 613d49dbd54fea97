package com.lansosdk.box;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One int-pixel slot of FrameQueue; filled marks it as written and not yet consumed.
 */
final class FrameSlot2 {
    final int[] buffer;
    /**
     * Atomic, so the flag can be set and read across threads without a lock.
     */
    final AtomicBoolean filled = new AtomicBoolean(false);
    /**
     * A plain field, so it needs the same thread or outside locking, unlike filled.
     */
    boolean skipped = false;
    long timeUs;
    String tag;

    FrameSlot2(int[] buffer) {
        this.buffer = buffer;
    }

    void setFilled(boolean value) {
        filled.set(value);
    }
}
