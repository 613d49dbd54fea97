package com.lansosdk.box.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.lansosdk.box.GlHelper;
import com.lansosdk.box.LSOLog;

import java.nio.FloatBuffer;

/**
 * A GLSL program that draws one texture, 2D or external, through a texture matrix. The program for
 * each texture kind is built when it is first drawn with.
 */
public class TextureProgram {
    /**
     * vPositionCoord keeps the untransformed quad coordinate, so a subclass can sample a second
     * texture aligned to the quad rather than to the input's transform.
     */
    private static final String VERTEX_SHADER = "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "varying vec2 vPositionCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "    vPositionCoord = aTextureCoord.xy;\n" +
            "}\n";

    /**
     * Prepended to the fragment body because GLSL ES requires the #extension line before any
     * declarations.
     */
    private static final String EXTERNAL_HEADER = "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES sTexture;\n";

    private static final String TEXTURE_2D_HEADER = "precision mediump float;\n" +
            "uniform sampler2D sTexture;\n";

    private static final String FRAGMENT_SHADER = "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    private final ProgramType type;
    /**
     * One program per sampler kind, since each header declares sTexture with a different sampler
     * type. 0 means not built yet.
     */
    private int program2d = 0;
    private int programExternal = 0;

    public TextureProgram(ProgramType type) {
        this.type = type;
    }

    /**
     * The fragment body after the header that declares sTexture; it reads vTextureCoord (the input
     * through the texture matrix) and may read vPositionCoord (the untransformed quad coordinate).
     */
    protected String getFragmentShader() {
        return FRAGMENT_SHADER;
    }

    /**
     * Called after the input is bound and before the draw, with the program in use.
     */
    protected void onDraw(int program) {
    }

    /**
     * Draws the texture over the quad (a triangle strip of four two-component vertices).
     */
    public void draw(GlRenderMode mode, int textureId, float[] texMatrix, FloatBuffer vertexBuffer, FloatBuffer texBuffer) {
        // Only DEFAULT mode on a TEXTURE_EXT program samples externally. Every other combination
        // uses the 2D program.
        boolean external = mode == GlRenderMode.DEFAULT && type == ProgramType.TEXTURE_EXT;
        int program = external ? programExternal : program2d;
        if (program == 0) {
            program = GlHelper.createProgram(VERTEX_SHADER, (external ? EXTERNAL_HEADER : TEXTURE_2D_HEADER) + getFragmentShader());
            // A failed build is not cached, so each later draw tries to build again and draws
            // nothing.
            if (program == 0) {
                LSOLog.e("TextureProgram: could not build the program.");
                return;
            }
            if (external) {
                programExternal = program;
            } else {
                program2d = program;
            }
        }
        int target = external ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        int positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");

        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, textureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        // glVertexAttribPointer reads from the buffer's current position, so both buffers are
        // rewound first.
        vertexBuffer.position(0);
        GLES20.glEnableVertexAttribArray(positionHandle);
        // Stride 8 bytes is two floats per vertex, matching the packed quad buffers.
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        texBuffer.position(0);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, texBuffer);
        // Runs with the program in use and unit 0 active. A subclass binding another unit must
        // switch glActiveTexture itself.
        onDraw(program);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        // Unit 0 is made active again before unbinding, since onDraw may have left another unit
        // active.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * glDeleteProgram needs the GL context the programs were built in to be current. A later draw
     * builds them again.
     */
    public void release() {
        if (program2d != 0) {
            GLES20.glDeleteProgram(program2d);
            program2d = 0;
        }
        if (programExternal != 0) {
            GLES20.glDeleteProgram(programExternal);
            programExternal = 0;
        }
    }
}
