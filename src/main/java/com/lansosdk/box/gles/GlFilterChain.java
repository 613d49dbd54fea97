/*
 * Keeps one TextureProgram and two fixed quads that together cover the viewport. drawFrame passes
 * both quads, with the caller's texture, mode and matrix, to that program. release frees the
 * program's GL programs and then drops the reference.
 */
package com.lansosdk.box.gles;

import com.lansosdk.box.FBOProgram;
import com.lansosdk.box.GlHelper;

import java.nio.FloatBuffer;

/**
 * Draws a texture over the whole current viewport through one TextureProgram.
 */
public class GlFilterChain {
    /**
     * Clip-space corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right,
     * two floats each.
     */
    private static final FloatBuffer FULL_RECTANGLE_BUF = GlHelper.toFloatBuffer(new float[]{
            -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f});
    /**
     * Texture coordinates for the same four corners, so the full texture maps onto the quad before
     * texMatrix changes it.
     */
    private static final FloatBuffer FULL_RECTANGLE_TEX_BUF = GlHelper.toFloatBuffer(new float[]{
            0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f});

    private TextureProgram program;

    public GlFilterChain(TextureProgram program) {
        this.program = program;
    }

    public TextureProgram getFilter() {
        return program;
    }

    /**
     * Creates an external texture, for a SurfaceTexture to draw into.
     */
    public int createTextureObject() {
        return FBOProgram.createTextureObject();
    }

    public void drawFrame(GlRenderMode mode, int textureId, float[] texMatrix) {
        program.draw(mode, textureId, texMatrix, FULL_RECTANGLE_BUF, FULL_RECTANGLE_TEX_BUF);
    }

    /**
     * After this, getFilter returns null and drawFrame must not be called again.
     */
    public void release() {
        if (program != null) {
            program.release();
            program = null;
        }
    }
}
