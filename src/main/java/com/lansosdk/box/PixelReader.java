package com.lansosdk.box;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads width x height RGBA pixels back from the framebuffer bound on the calling GL thread.
 */
public final class PixelReader {

    private final int width;
    private final int height;
    private final int stride;
    private final ByteBuffer readBuffer;

    public PixelReader(int width, int height) {
        this.width = width;
        this.height = height;
        // Example: width 150 rounds up to 152 pixels, a stride of 608 bytes.
        this.stride = alignStride(width);
        this.readBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
    }

    /** Bytes per RGBA row, rounded up to a multiple of 16 (4 pixels). */
    public static int alignStride(int width) {
        return ((width + 3) & ~3) * 4;
    }

    /** Bytes per row in the arrays filled by readPixels. */
    public int getStride() {
        return stride;
    }

    /**
     * A new buffer with the tightly packed pixels (width * 4 bytes a row), positioned at 0. It
     * can be handed to another thread.
     */
    public ByteBuffer mapBuffer() {
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        // GL reads rows bottom first, so row 0 is the bottom of the image.
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        buffer.rewind();
        return buffer;
    }

    /** Copies the pixels into out, getStride() bytes a row; false when out is too small. */
    public boolean readPixels(byte[] out) {
        // The last row needs only width * 4 bytes: 150 x 100 needs 608 * 99 + 600 = 60792.
        if (out == null || out.length < stride * (height - 1) + width * 4) {
            LSOLog.e("PixelReader: buffer too small for " + width + "x" + height);
            return false;
        }
        readBuffer.clear();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, readBuffer);
        readBuffer.rewind();
        int rowBytes = width * 4;
        // A width that is a multiple of 4 has no row padding, so one bulk copy does.
        if (rowBytes == stride) {
            readBuffer.get(out, 0, rowBytes * height);
        } else {
            for (int row = 0; row < height; row++) {
                // The padding bytes at the end of each row in out are left as they were.
                readBuffer.position(row * rowBytes);
                readBuffer.get(out, row * stride, rowBytes);
            }
        }
        return true;
    }
}
