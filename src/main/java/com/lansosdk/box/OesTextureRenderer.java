/*
 * Draws the current frame of an external OES texture onto a full-screen quad with GLES 2. The
 * constructor picks texture coordinates for the given rotation and stretches the quad's longer
 * axis by the host's display aspect ratio. setup needs a current GL context: it compiles and links
 * the shader pair, looks up attribute locations and creates the texture. draw then clears to
 * opaque black and draws with that program, texture and the two coordinate buffers, and
 * getTextureId gives a real texture only after setup succeeds.
 */
package com.lansosdk.box;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

final class OesTextureRenderer {






     private final float[] quadVertices =
            {             -1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F, };


    /**
     * Each renderer has its own copy of this array, scaled in the constructor, so each keeps its
     * own stretched quad.
     */
    private float[] aspectVertices = {-1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F };


    /**
     * The quad's vertex order is bottom-left, bottom-right, top-left, top-right. texCoordsDefault
     * maps each corner to the same texture corner, texCoords180 maps each to the opposite corner,
     * and the 90 and 270 arrays swap the axes in opposite directions.
     */
    private final float[] texCoords90 = { 0.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 0.0F};

    private final float[] texCoords270 = { 1.0F, 0.0F, 1.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F };

    private final float[] texCoordsDefault = { 0.0F, 0.0F,
            1.0F, 0.0F,
            0.0F, 1.0F,
            1.0F, 1.0F};

    private final float[] texCoords180 =  { 1.0F, 1.0F,
            0.0F, 1.0F,
            1.0F, 0.0F,
            0.0F, 0.0F};
    private FloatBuffer vertexBuffer;
    private FloatBuffer texBuffer;
    private FrameSourceHost owner;
    private int positionHandle;
    private int texCoordHandle;
    private int textureId;
    private int programId;

    protected OesTextureRenderer(FrameSourceHost ex, int rotation)
   {
       this.positionHandle = -1;
       this.texCoordHandle = -1;
       // Holds -12345 until setup generates a real texture; setup returns before that point if the
       // program does not link.
       this.textureId = -12345;
        this.owner = ex;

        // Any rotation other than 90, 270 or 180, including 0 and negative values, uses the
        // default coordinates.
        if (rotation == 90)
            texBuffer = GlHelper.toFloatBuffer(this.texCoords90);
        else if (rotation == 270)
            texBuffer = GlHelper.toFloatBuffer(this.texCoords270);
        else if (rotation == 180)
            texBuffer = GlHelper.toFloatBuffer(this.texCoords180);
        else {
            texBuffer = GlHelper.toFloatBuffer(this.texCoordsDefault);
        }
        float ratio=1.0f;

        // Only the longer axis is scaled, which pushes the quad past the viewport edge. A
        // 1920x1080 display gives a ratio of 1.777…, so x runs from -1.777 to 1.777 while y stays
        // at ±1. Equal sides take the else branch with a ratio of 1, which leaves the quad
        // unchanged.
        if (this.owner.getDisplayWidth() > this.owner.getDisplayHeight()) {
            ratio= (float)this.owner.getDisplayWidth() / this.owner.getDisplayHeight();
            this.aspectVertices[0] *= ratio;
            this.aspectVertices[2] *= ratio;
            this.aspectVertices[4] *= ratio;
            this.aspectVertices[6] *= ratio;
        } else {
            ratio=(float)this.owner.getDisplayHeight() / this.owner.getDisplayWidth();
            this.aspectVertices[1] *= ratio;
            this.aspectVertices[3] *= ratio;
            this.aspectVertices[5] *= ratio;
            this.aspectVertices[7] *= ratio;
        }

        this.vertexBuffer = GlHelper.toFloatBuffer(this.aspectVertices);

    }

    protected final int getTextureId() {
        return this.textureId;
    }


    /**
     * Texture unit 0 is activated before binding because the sampler uniform is never set and so
     * keeps its default unit 0. The texture is unbound once the draw is done.
     */
    protected final void draw() {

        GlUtils.clearColor(0.0F, 0.0F, 0.0F, 1.0F);
        GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);

        GlUtils.glUseProgram(this.programId);

        GlUtils.activeTexture(GLES20.GL_TEXTURE0);
        GlUtils.bindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.textureId);

        GlUtils.glEnableVertexAttribArray(this.positionHandle);
        GlUtils.glVertexAttribPointer(this.positionHandle, 2, GLES20.GL_FLOAT, false, 0, this.vertexBuffer);

        GlUtils.glEnableVertexAttribArray(this.texCoordHandle);
        GlUtils.glVertexAttribPointer(this.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, this.texBuffer);

        GlUtils.drawArrays(4);
        GlUtils.bindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    protected final void setup()
    {
        // The fragment shader samples the external texture through samplerExternalOES, which needs
        // the extension directive. The vertex shader passes the position through unchanged and
        // forwards the xy of the texture coordinate.
        String fragmentShader = "#extension GL_OES_EGL_image_external : require\n varying highp vec2 textureCoordinate;uniform samplerExternalOES inputImageTexture; void main(){    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);}";
        String vertexShader = " attribute vec4 position; attribute vec4 inputTextureCoordinate; varying vec2 textureCoordinate; void main() {     gl_Position = position;     textureCoordinate = inputTextureCoordinate.xy; }";

        // i holds the vertex shader id first, then the linked program id, and ends as 0 on any
        // compile or link failure; a failed link deletes the program before i is zeroed.
        int i;
        if ((i = compileShader(GLES20.GL_VERTEX_SHADER, vertexShader)) == 0){
            i = 0;
        }else{
            int j;
            if ((j = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader)) == 0){
                i = 0;
            }else{
                int k;
                if ((k = GlUtils.createProgram()) == 0)
                    LSOLog.e("Could not create program");

                GlUtils.attachShader(k, i);
                checkGlError("glAttachShader");
                GlUtils.attachShader(k, j);
                checkGlError("glAttachShader");
                GlUtils.linkProgram(k);
                int[] link = new int[1];
                GlUtils.getProgramStatus(k, link);

                // 1 is GL_TRUE, the status of a successful link.
                if (link[0] != 1) {
                    String str = GlUtils.glGetProgramInfoLog(k);
                    LSOLog.e(str);
                    GlUtils.glDeleteProgram(k);
                    i = 0;
                }else{
                    i = k;
                }
            }
        }

        this.programId = i;

        if (this.programId == 0) {
            LSOLog.e("failed creating program");
            return;
        }

        this.positionHandle = GlUtils.getAttribLocation(this.programId, "position");

        this.texCoordHandle = GlUtils.getAttribLocation(this.programId, "inputTextureCoordinate");


        int[] values = new int[1];
        GlUtils.genTextures(1, values, 0);
        textureId = values[0];

        GlUtils.bindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.textureId);
        checkGlError("glBindTexture cameraTextureId");

        // External textures accept only clamp-to-edge wrapping. Filtering is nearest when the
        // image shrinks and linear when it is enlarged.
        GlUtils.texParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GlUtils.texParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        GlUtils.texParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GlUtils.texParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        checkGlError("glTexParameter");
    }

    /**
     * Returns the shader id. When compilation fails it logs the compile log, deletes the shader
     * and returns 0 instead.
     */
    private static int compileShader(int shaderType, String shaderStr) {
        int id = GlUtils.createShader(shaderType);
        GlUtils.glShaderSource(id, shaderStr);
        GlUtils.compileShader(id);

        int[] code = new int[1];
        GlUtils.getShaderStatus(id, code);

        if (code[0] == 0) {
            String str = GlUtils.getShaderInfoLog(id);
            LSOLog.e(" " + str);
            GlUtils.deleteShader(id);
            id = 0;
        }

        return id;
    }

    /**
     * getError reports one flag per call, so the loop drains every pending error and logs each one
     * with the operation name.
     */
    private static void checkGlError(String op) {
        int i;
        while ((i = GlUtils.getError()) != GLES20.GL_NO_ERROR)
            LSOLog.e(op + ": glError " + i);
    }
}
