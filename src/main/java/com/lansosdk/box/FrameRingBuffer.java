/*
 * Keeps a fixed set of preallocated frame slots that one side fills and the other drains, each
 * side moving its own index around the ring. A write goes into the slot at writeIndex only while
 * that slot is not ready; it then marks the slot ready and advances the index. A reader gets the
 * ready slot at readIndex from peekReadSlot, uses it, and calls releaseSlot to clear the flag and
 * advance. So the ready flag alone tells a full slot from a free one, and the writer is refused
 * once it catches up with a slot not yet released. After release() every method returns false or
 * null.
 */
package com.lansosdk.box;

import java.util.ArrayList;
import java.util.List;

public final class FrameRingBuffer {

    /**
     * Slots sit in index order, and a slot whose allocation returns null is never added.
     */
    private List<FrameSlot> slots = new ArrayList<FrameSlot>();

    /**
     * Both indices wrap to 0 on reaching capacity, so each always stays within 0 to capacity - 1.
     */
    private int writeIndex = 0;
    private int readIndex = 0;
    private int capacity;

    /**
     * Only input of exactly this length is copied into a slot.
     */
    private int frameSize;

    /**
     * Instantiates a new frame ring buffer.
     *
     * @param frameSize the frame size
     * @param capacity  the capacity
     */
    public FrameRingBuffer(int frameSize, int capacity) {
        super();
        this.capacity = capacity;
        this.frameSize = frameSize;

        FrameSlot slot;
        byte[] data;
        for (int i = 0; i < capacity; i++) {
            // Each slot gets its own buffer of frameSize bytes in primaryData, which
            // writeFrameWithFlags fills.
            if ((data = TimeUtil.allocBytes(frameSize)) != null) {
                slot = new FrameSlot(i, data);
                slots.add(slot);
            }
        }
    }

    /**
     * 新增一个任意的FrameRingBuffer类。
     *
     * @param frameSize
     */
    public FrameRingBuffer(int frameSize) {
        super();
        // With the default of 5 slots, five writes with no release fill the ring, and the sixth is
        // refused.
        capacity = 5;
        this.frameSize = frameSize;

        FrameSlot slot;
        byte[] data;
        for (int i = 0; i < capacity; i++) {
            if ((data = TimeUtil.allocBytes(frameSize)) != null) {
                // The extra byte argument puts the buffer in secondaryData, the field that
                // writeFrame copies into.
                slot = new FrameSlot(i, data, (byte) 0);
                slots.add(slot);
            }

        }
    }

    /**
     * 判断是否可以写入.
     *
     * @return true, if successful
     */
    public final boolean canWrite() {
        if (writeIndex >= capacity || slots == null) {
            return false;
        }

        if (slots.get(writeIndex).ready.get()) {
            return false;
        }

        return true;
    }

    /**
     * 判断是否可以读取.
     *
     * @return true, if successful
     */
    public final synchronized boolean canRead() {
        if (readIndex >= capacity || slots == null) {
            return false;
        }

        FrameSlot slot = slots.get(readIndex);
        if (slot.ready.get()) {
            return true;
        }
        return false;

    }

    /**
     * 写入数据,含数据的flags.
     *
     * @param data      the data
     * @param timestamp the timestamp
     * @param flags     the flags
     * @return true, if successful
     */
    public final synchronized boolean writeFrameWithFlags(byte[] data, long timestamp, int flags) {
        if (writeIndex >= capacity || slots == null) {
            return false;
        }

        FrameSlot slot = slots.get(writeIndex);

        if (slot.ready.get()) {
            return false;
        }

        // Null or wrong-length input still publishes the slot with its timestamp and flags, but
        // marks it empty and leaves the old bytes in place.
        if (data != null && data.length == frameSize) {
            TimeUtil.safeArrayCopy(data, 0, slot.primaryData, 0, frameSize);
            slot.empty = false;
        } else {
            slot.empty = true;
        }
        slot.timestamp = timestamp;
        slot.timeKey = String.valueOf(timestamp);
        slot.flags = flags;
        // The slot is marked ready only after all its fields are set, so a reader that sees it
        // ready sees a whole frame.
        slot.setReady(true);

        // With capacity 5, a write at index 4 moves the index to 5, which wraps to 0.
        writeIndex++;
        if (writeIndex == capacity) {
            writeIndex = 0;
        }
        return true;

    }

    /**
     * 写入一个byte[]数据frameSize长度.
     * <p>
     * 写入一个新的数据,data的长度应该为frameSize的长度.
     *
     * @param data      the data
     * @param timestamp the timestamp
     * @return true, if successful
     */
    public final synchronized boolean writeFrame(byte[] data, long timestamp) {
        if (writeIndex >= capacity || slots == null) {
            return false;
        }

        FrameSlot slot = slots.get(writeIndex);

        if (slot.ready.get()) {
            return false;
        }

        if (data != null && data.length == frameSize) {
            // This variant copies into secondaryData and resets flags to 0.
            TimeUtil.safeArrayCopy(data, 0, slot.secondaryData, 0, frameSize);
            slot.empty = false;
        } else {
            slot.empty = true;
        }
        slot.timestamp = timestamp;
        slot.timeKey = String.valueOf(timestamp);
        slot.flags = 0;
        slot.setReady(true);

        writeIndex++;
        if (writeIndex == capacity) {
            writeIndex = 0;
        }
        return true;
    }

    /**
     * 从缓冲区读取一帧 FrameSlot
     *
     * @return the frame slot
     */
    public final synchronized FrameSlot peekReadSlot() {
        if (readIndex >= capacity || slots == null) {
            return null;
        }

        // Peeking does not advance: until releaseSlot is called, the same slot comes back every
        // time, and the writer stalls when it wraps round to it.
        FrameSlot slot = slots.get(readIndex);
        if (slot.ready.get()) {
            return slot;
        }
        return null;
    }

    /**
     * Release slot.
     */
    public final synchronized void releaseSlot() {
        if (readIndex >= capacity || slots == null) {
            return;
        }

        FrameSlot slot = slots.get(readIndex);
        if (slot.ready.get()) {
            // Clearing ready gives the slot back to the writer, and only then does the read index
            // move on.
            slot.setReady(false);

            readIndex++;
            if (readIndex >= capacity) {
                readIndex = 0;
            }
        }
    }

    public final void release() {
        if (slots != null) {
            // Once the list is null, every write, peek and release check fails at its first test.
            slots.clear();
            slots = null;
        }
    }
}
