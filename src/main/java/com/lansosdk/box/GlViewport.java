package com.lansosdk.box;

import android.opengl.GLES20;

/**
 * The viewport of the calling GL thread: set() keeps the size and applies it at (0,0), apply()
 * applies the kept size again after other code changed the viewport or the target.
 */
public final class GlViewport {

    /**
     * Each GL thread keeps its own size. Until set() runs on a thread, apply() there sets a 0x0
     * viewport.
     */
    private static final ThreadLocal<int[]> SIZE = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return new int[2];
        }
    };

    private GlViewport() {
    }

    public static void set(int width, int height) {
        int[] size = SIZE.get();
        size[0] = width;
        size[1] = height;
        GLES20.glViewport(0, 0, width, height);
    }

    public static void apply() {
        int[] size = SIZE.get();
        GLES20.glViewport(0, 0, size[0], size[1]);
    }
}
