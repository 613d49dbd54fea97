package com.lansosdk.stubs;

import com.lansosdk.box.LayerShader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine's plain work behind LayerShader.gxo7 (16-bit mono PCM to stereo, each sample
 * written twice), LayerShader.fox5 (TimeUtil.readFile: bytes of a file at an offset) and LayerShader.fox520
 * (RawVideoWriter: bytes written into a file at an offset), with plain file I/O.
 * Listed in robolectric.properties, so it is in force as the program runs; every other LayerShader native keeps
 * answering 0, false or null. No licence or feature check goes through here.
 */
@Implements(LayerShader.class)
public class ShadowLayerShaderPlain {

    /** Writes the length bytes of mono samples as stereo into stereo: the bytes written. */
    @Implementation
    protected static int gxo7(byte[] stereo, byte[] mono, int length) {
        for (int i = 0; i + 1 < length; i += 2) {
            stereo[2 * i] = stereo[2 * i + 2] = mono[i];
            stereo[2 * i + 1] = stereo[2 * i + 3] = mono[i + 1];
        }
        return length * 2;
    }

    /** Reads up to length bytes of the file from offset into data: the count read, or -1 when nothing can be read. */
    @Implementation
    protected static int fox5(String path, byte[] data, int length, int offset) {
        try {
            java.io.RandomAccessFile file = new java.io.RandomAccessFile(path, "r");
            try {
                file.seek(offset);
                int n = 0;
                while (n < length) {
                    int r = file.read(data, n, length - n);
                    if (r < 0) {
                        break;
                    }
                    n += r;
                }
                return n > 0 ? n : -1;
            } finally {
                file.close();
            }
        } catch (java.io.IOException e) {
            return -1;
        }
    }

    /** Writes length bytes of data into the file at offset: the count written, or -1 when it cannot be written. */
    @Implementation
    protected static int fox520(String path, byte[] data, int length, int offset) {
        try {
            java.io.RandomAccessFile file = new java.io.RandomAccessFile(path, "rw");
            try {
                file.seek(offset);
                file.write(data, 0, length);
                return length;
            } finally {
                file.close();
            }
        } catch (java.io.IOException e) {
            return -1;
        }
    }
}
