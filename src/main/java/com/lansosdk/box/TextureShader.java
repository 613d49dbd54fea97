package com.lansosdk.box;

import java.nio.FloatBuffer;

/**
 * A shader program that LayerRenderer draws a textured quad with.
 */
public interface TextureShader {

    /**
     * Draws textureId over vertexCount vertices. The GL context must be current on the calling
     * thread.
     */
    void draw(float[] mvpMatrix, FloatBuffer vertexBuffer, int vertexCount, int coordsPerVertex, int vertexStride,
              float[] texMatrix, FloatBuffer texBuffer, int textureId, int texStride);
}
