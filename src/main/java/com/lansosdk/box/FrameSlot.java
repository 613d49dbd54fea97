/*
 * One slot of the ring buffer: a frame's bytes in one of two arrays, its timestamp, a decimal
 * string form of it, flags, an empty marker, and an atomic ready flag that passes the slot between
 * writer and reader.
 */
package com.lansosdk.box;

import java.util.concurrent.atomic.AtomicBoolean;

public final class FrameSlot {

    public byte[] primaryData;
    public byte[] secondaryData;

    public String timeKey;
    public long timestamp;

    public boolean empty;

    public int flags = 0;

    private boolean secondary;

    private int index;

    /**
     * True means a written frame waits to be read; releasing the slot sets it back to false.
     */
    public AtomicBoolean ready = new AtomicBoolean(false);

    /**
     * Instantiates a new frame slot.
     *
     * @param index the index
     * @param data  the data
     */
    public FrameSlot(int index, byte[] data) {
        super();
        this.primaryData = data;
        this.index = index;

    }

    public FrameSlot(int index, byte[] data, byte other) {
        super();
        this.secondaryData = data;
        this.index = index;
        this.secondary = true;
    }

    public final void setReady(boolean r) {
        ready.set(r);
    }

}
