package com.lansosdk.box;

/**
 * Quad selectors for VertexBuffer.
 */
public final class GlConstants {

    /** The centered -0.5..0.5 quad that a layer's matrix scales to its size in pixels. */
    public static final int MATRIX_BOX = 1;

    /** The -1..1 quad that covers the whole viewport. */
    public static final int FULL_SCREEN_BOX = 2;

    /**
     * Constants only; no instances.
     */
    private GlConstants() {
    }
}
