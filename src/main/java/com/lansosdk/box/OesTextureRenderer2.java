/*
 * Draws an external OES texture over the whole viewport with a fixed rotation of 0, 90, 180 or 270
 * degrees. setup() must be called first with a GL context current: it compiles and links the
 * shader pair, looks up attribute locations and creates the external texture. draw() then clears
 * to opaque black and samples that texture through the rotation's coordinate table. Attribute
 * locations are static, so each setup() overwrites the values every instance draws with.
 */
package com.lansosdk.box;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

final class OesTextureRenderer2 {
    /**
     * Clip-space corners in the order bottom-left, bottom-right, top-left, top-right; each
     * TEX_COORDS table lists texture coordinates in the same order.
     */
    private static final float[] VERTEX_COORDS = new float[]{-1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F};
    private int program;
    private FloatBuffer textureBuffer;
    private int textureId = -12345;
    /**
     * The tables differ only in which texture corner lands on each vertex; TEX_COORDS_0 maps
     * corners straight across.
     */
    private static final float[] TEX_COORDS_90 = new float[]{0.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 0.0F};
    private static final float[] TEX_COORDS_270 = new float[]{1.0F, 0.0F, 1.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F};
    private static final float[] TEX_COORDS_0 = new float[]{0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F};
    private static final float[] TEX_COORDS_180 = new float[]{1.0F, 1.0F, 0.0F, 1.0F, 1.0F, 0.0F, 0.0F, 0.0F};
    private static final FloatBuffer VERTEX_BUFFER = GlHelper.toFloatBuffer(VERTEX_COORDS);
    /**
     * Shared by all instances and set by the last successful setup().
     */
    private static int positionHandle = -1;
    private static int texCoordHandle = -1;

    /**
     * Any rotation other than 90, 180 or 270 uses the unrotated table.
     */
    protected OesTextureRenderer2(int rotation) {
        if (rotation == 90) {
            this.textureBuffer = GlHelper.toFloatBuffer(TEX_COORDS_90);
        } else if (rotation == 270) {
            this.textureBuffer = GlHelper.toFloatBuffer(TEX_COORDS_270);
        } else if (rotation == 180) {
            this.textureBuffer = GlHelper.toFloatBuffer(TEX_COORDS_180);
        } else {
            this.textureBuffer = GlHelper.toFloatBuffer(TEX_COORDS_0);
        }

    }

    protected final int getTextureId() {
        return this.textureId;
    }

    /**
     * Requires setup(); uses the program, texture and static attribute locations it set, and
     * unbinds the external texture afterwards.
     */
    protected final void draw() {
        GlUtils.clearColor(0.0F, 0.0F, 0.0F, 1.0F);
        GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
        GlUtils.glUseProgram(this.program);
        GlUtils.activeTexture(GLES20.GL_TEXTURE0);
        // Bound on unit 0 so the samplerExternalOES uniform can keep its default unit.
        GlUtils.bindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.textureId);
        GlUtils.glEnableVertexAttribArray(positionHandle);
        GlUtils.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, VERTEX_BUFFER);
        GlUtils.glEnableVertexAttribArray(texCoordHandle);
        GlUtils.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, this.textureBuffer);
        GlUtils.drawArrays(4);
        GlUtils.bindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    /**
     * A failed compile or link leaves program at 0, logs it, and skips attribute lookup and
     * texture creation, so textureId keeps its initial value.
     */
    protected final void setup() {
        String fragmentShader = "#extension GL_OES_EGL_image_external : require\n varying highp vec2 textureCoordinate;uniform samplerExternalOES inputImageTexture; void main(){    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);}";
        String vertexShaderSource = " attribute vec4 position; attribute vec4 inputTextureCoordinate; varying vec2 textureCoordinate; void main() {     gl_Position = position;     textureCoordinate = inputTextureCoordinate.xy; }";
        int vertexShader;
        int linkedProgram;
        if ((vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource)) == 0) {
            linkedProgram = 0;
        } else {
            int fragShader;
            if ((fragShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader)) == 0) {
                linkedProgram = 0;
            } else {
                int created;
                if ((created = GlUtils.createProgram()) == 0) {
                    LSOLog.e("Could not create program");
                }
                GlUtils.attachShader(created, vertexShader);
                checkGlError("glAttachShader");
                GlUtils.attachShader(created, fragShader);
                checkGlError("glAttachShader");
                GlUtils.linkProgram(created);
                int[] linkStatus = new int[1];
                GlUtils.getProgramStatus(created, linkStatus);
                // Link failure deletes the program so no half-built object remains.
                if (linkStatus[0] != 1) {
                    LSOLog.e(GlUtils.glGetProgramInfoLog(created));
                    GlUtils.glDeleteProgram(created);
                    created = 0;
                }
                linkedProgram = created;
            }
        }

        this.program = linkedProgram;
        if (this.program == 0) {
            LSOLog.e("failed creating program");
        } else {
            positionHandle = GlUtils.getAttribLocation(this.program, "position");
            texCoordHandle = GlUtils.getAttribLocation(this.program, "inputTextureCoordinate");
            int[] textures = new int[1];
            GlUtils.genTextures(1, textures, 0);
            this.textureId = textures[0];
            GlUtils.bindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.textureId);
            checkGlError("glBindTexture cameraTextureId");
            // External textures allow only clamp-to-edge wrapping.
            GlUtils.texParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GlUtils.texParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GlUtils.texParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GlUtils.texParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            checkGlError("glTexParameter");
        }
    }

    /**
     * Returns the compiled shader, or 0 after logging the info log and deleting the shader.
     */
    private static int compileShader(int shaderType, String source) {
        int shader;
        GlUtils.glShaderSource(shader = GlUtils.createShader(shaderType), source);
        GlUtils.compileShader(shader);
        int[] compileStatus = new int[1];
        GlUtils.getShaderStatus(shader, compileStatus);
        if (compileStatus[0] == 0) {
            LSOLog.e(" " + GlUtils.getShaderInfoLog(shader));
            GlUtils.deleteShader(shader);
            shader = 0;
        }

        return shader;
    }

    /**
     * Loops because each glGetError call returns one queued error; draining them keeps old errors
     * from being reported against a later operation.
     */
    private static void checkGlError(String operation) {
        int error;
        while((error = GlUtils.getError()) != GLES20.GL_NO_ERROR) {
            LSOLog.e(operation + ": glError " + error);
        }

    }
}
