package com.lansosdk.box;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Draws an external (OES) texture, such as a decoder's output, over the whole current surface
 * through a fragment shader given as full source. The shader reads the varying textureCoordinate.
 * setCrop draws only a part of the texture: edges as fractions 0..1 of its width and height, top
 * and bottom counted from the top.
 */
final class GlFilterProgram {
    private static final String VERTEX_SHADER = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "  gl_Position = position;\n" +
            "  textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}\n";

    /**
     * Triangle strip order: bottom-left, bottom-right, top-left, top-right.
     */
    private static final float[] VERTICES = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};

    private final FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private int program = 0;
    private int positionHandle = -1;
    private int texCoordHandle = -1;
    private int textureId = -1;

    /**
     * Needs a current GL context on this thread, since it creates the texture.
     */
    GlFilterProgram() {
        vertexBuffer = GlHelper.toFloatBuffer(VERTICES);
        // The whole texture by default.
        setCrop(0.0f, 1.0f, 0.0f, 1.0f);

        textureId = FBOProgram.createTextureObject();
        // Leaves no external texture bound after creation.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    /**
     * Builds the program from the shader, replacing the previous one.
     */
    void setFragmentShader(String fragmentShader) {
        // The old program is deleted first so rebuilding does not leak it.
        if (program != 0) {
            GLES20.glDeleteProgram(program);
        }
        program = GlHelper.createProgram(VERTEX_SHADER, fragmentShader);
        // program is 0 after a failed build.
        if (program == 0) {
            LSOLog.e("GlFilterProgram: could not build the program.");
            return;
        }
        positionHandle = GLES20.glGetAttribLocation(program, "position");
        texCoordHandle = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
    }

    void setCrop(float left, float right, float top, float bottom) {
        // The lower screen corners take bottom and the upper ones take top; with the defaults, v=1
        // is drawn at the screen's bottom.
        texCoordBuffer = GlHelper.toFloatBuffer(new float[]{left, bottom, right, bottom, left, top, right, top});
    }

    /**
     * The external texture the decoder draws into.
     */
    int getTextureId() {
        return textureId;
    }

    void beginDraw() {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glEnableVertexAttribArray(positionHandle);
        // Two floats per vertex, so the stride is 8 bytes.
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
        // The draw happens here, so any uniform must be set before beginDraw; endDraw only undoes
        // the bindings.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    void endDraw() {
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
    }

    void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        // The -1 and 0 checks make a second release do nothing.
        if (textureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -1;
        }
    }
}
