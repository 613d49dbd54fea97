package com.lansosdk.box;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * A frame sent to a listener's thread in a message: its size, its time and its pixels, held as
 * RGBA in a ByteBuffer or an IntBuffer, or as NV12 bytes.
 */
final class EventPayload {
    public int width;
    public int height;
    public long frameTime;
    public ByteBuffer byteBuffer;
    public IntBuffer intBuffer;
    public byte[] data;
    /**
     * None of these constructors sets it; it stays null unless a caller assigns it.
     */
    public String path;

    /**
     * RGBA frame in a ByteBuffer; intBuffer and data stay null.
     */
    EventPayload(int width, int height, ByteBuffer buffer, long frameTime) {
        this.width = width;
        this.height = height;
        this.byteBuffer = buffer;
        this.frameTime = frameTime;
    }

    EventPayload(int width, int height, IntBuffer buffer, long frameTime) {
        this.width = width;
        this.height = height;
        this.intBuffer = buffer;
        this.frameTime = frameTime;
    }

    /**
     * NV12 frames carry no time, so frameTime stays 0 and both buffers stay null.
     */
    EventPayload(int width, int height, byte[] nv12) {
        this.width = width;
        this.height = height;
        this.data = nv12;
    }
}
