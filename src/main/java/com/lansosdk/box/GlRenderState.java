/*
 * Compiles one vertex shader, with a position matrix and a texture-coordinate matrix, together
 * with a fragment shader for external textures, for 2D textures, or supplied by the caller. The
 * program and its attribute and uniform locations are built and cached the first time
 * getProgramHandle runs. Each draw binds the texture to unit 0, loads both matrices and the colour
 * scale, points the attributes at the caller's buffers, runs the filter hooks around glDrawArrays,
 * then unbinds everything. release deletes only the program, so the next draw rebuilds it from the
 * current fragment shader.
 */
package com.lansosdk.box;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.lansosdk.LanSongFilter.LanSongFilter;
import com.lansosdk.box.gles.ProgramType;

import java.nio.FloatBuffer;

/**
 * The GLSL program that draws one texture for LayerRenderer: an external (SurfaceTexture)
 * texture by default, a 2D texture, or a given fragment shader that reads textureCoordinate and
 * inputImageTexture. Built on first draw, on the GL thread.
 */
public final class GlRenderState implements TextureShader {

    /**
     * Texture coordinates pass through uTexMatrix, so a SurfaceTexture's transform matrix or an
     * identity matrix can be supplied per draw.
     */
    private static final String VERTEX_SHADER = "uniform mat4 uMVPMatrix;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = uMVPMatrix * position;\n"
            + "    textureCoordinate = (uTexMatrix * inputTextureCoordinate).xy;\n"
            + "}\n";

    /**
     * colorScale multiplies each sampled channel; for example, setAlpha(0.5f) turns a sampled (1,
     * 0.8, 0.6, 1) into (1, 0.8, 0.6, 0.5).
     */
    private static final String FRAGMENT_SHADER_EXT = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform samplerExternalOES inputImageTexture;\n"
            + "uniform vec4 colorScale;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate) * colorScale;\n"
            + "}\n";

    private static final String FRAGMENT_SHADER_2D = "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform vec4 colorScale;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate) * colorScale;\n"
            + "}\n";

    /**
     * Fixed at construction; switchShader keeps it, so a replacement shader must use the same
     * sampler type.
     */
    private final int textureTarget;
    private String fragmentShader;
    private int programHandle = 0;
    private int mvpMatrixLoc;
    private int texMatrixLoc;
    private int textureLoc;
    private int colorScaleLoc;
    /**
     * Persists across draws and is not reset by release or switchShader.
     */
    private final float[] colorScale = {1.0f, 1.0f, 1.0f, 1.0f};
    private int positionLoc;
    private int texCoordLoc;
    private LanSongFilter filter;

    public GlRenderState() {
        this(ProgramType.TEXTURE_EXT);
    }

    public GlRenderState(ProgramType type) {
        if (type == ProgramType.TEXTURE_2D) {
            textureTarget = GLES20.GL_TEXTURE_2D;
            fragmentShader = FRAGMENT_SHADER_2D;
        } else {
            textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
            fragmentShader = FRAGMENT_SHADER_EXT;
        }
    }

    /** Samples an external texture with the given fragment shader. */
    public GlRenderState(String fragmentShader) {
        // The target comes from a text search: any shader lacking the word samplerExternalOES is
        // bound as GL_TEXTURE_2D.
        this.textureTarget = fragmentShader.contains("samplerExternalOES")
                ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        this.fragmentShader = fragmentShader;
    }

    /** Builds the program if needed; 0 when it cannot be built. */
    public int getProgramHandle() {
        // A handle of 0 means not yet built; a failed build leaves it at 0, so every later call
        // tries again and logs again.
        if (programHandle == 0) {
            programHandle = GlHelper.createProgram(VERTEX_SHADER, fragmentShader);
            if (programHandle == 0) {
                LSOLog.e("GlRenderState: could not build the program.");
                return 0;
            }
            // Names the program lacks come back as -1 and are cached like the others.
            positionLoc = GLES20.glGetAttribLocation(programHandle, "position");
            texCoordLoc = GLES20.glGetAttribLocation(programHandle, "inputTextureCoordinate");
            mvpMatrixLoc = GLES20.glGetUniformLocation(programHandle, "uMVPMatrix");
            texMatrixLoc = GLES20.glGetUniformLocation(programHandle, "uTexMatrix");
            textureLoc = GLES20.glGetUniformLocation(programHandle, "inputImageTexture");
            colorScaleLoc = GLES20.glGetUniformLocation(programHandle, "colorScale");
        }
        return programHandle;
    }

    /** Replaces the fragment shader; the program is built again. */
    public void switchShader(String fragmentShader) {
        // Deletes the old program first, so this must run on the GL thread; if the new shader
        // fails, draw silently draws nothing.
        release();
        this.fragmentShader = fragmentShader;
        getProgramHandle();
    }

    /** Scales the red channel (0..1); a given fragment shader without colorScale ignores it. */
    public void setRed(float red) {
        colorScale[0] = red;
    }

    public void setGreen(float green) {
        colorScale[1] = green;
    }

    public void setBlue(float blue) {
        colorScale[2] = blue;
    }

    public void setAlpha(float alpha) {
        colorScale[3] = alpha;
    }

    /** A filter whose draw tasks and hooks run around each draw, or null. */
    void setFilter(LanSongFilter filter) {
        this.filter = filter;
    }

    @Override
    public void draw(float[] mvpMatrix, FloatBuffer vertexBuffer, int vertexCount, int coordsPerVertex,
                     int vertexStride, float[] texMatrix, FloatBuffer texBuffer, int textureId, int texStride) {
        // Without a program, no GL state is touched.
        if (getProgramHandle() == 0) {
            return;
        }
        GLES20.glUseProgram(programHandle);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, textureId);
        // Unit 0 matches the glActiveTexture call above.
        GLES20.glUniform1i(textureLoc, 0);
        GLES20.glUniformMatrix4fv(mvpMatrixLoc, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, texMatrix, 0);
        // The location is -1 when a custom shader has no colorScale uniform, so the upload is
        // skipped.
        if (colorScaleLoc >= 0) {
            GLES20.glUniform4fv(colorScaleLoc, 1, colorScale, 0);
        }

        // GL reads from the buffer's current position, so both buffers are rewound before use.
        vertexBuffer.position(0);
        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glVertexAttribPointer(positionLoc, coordsPerVertex, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
        texBuffer.position(0);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, texStride, texBuffer);

        // Filter tasks run while this program is in use, so the filter can set its own uniforms
        // just before the draw.
        if (filter != null) {
            filter.runDrawTasks();
            filter.onDrawArraysPre();
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        if (filter != null) {
            filter.onDrawArraysAfter();
        }

        // Unbinding afterwards leaves the next draw starting from a neutral state.
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);
        GLES20.glBindTexture(textureTarget, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Only the program is deleted; the texture passed to draw stays the caller's to delete.
     */
    public void release() {
        if (programHandle != 0) {
            GLES20.glDeleteProgram(programHandle);
            programHandle = 0;
        }
    }
}
