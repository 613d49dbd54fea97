/*
 * Draws an external OES texture as a full-screen quad onto the current surface, turning the image
 * by 90, 180 or 270 degrees through the texture coordinates chosen in the constructor. initProgram
 * must run on a thread with a current GL context before draw. It compiles and links the shaders,
 * looks up the attribute locations and creates the OES texture whose id getTextureId returns. draw
 * then clears to opaque black, binds that texture and the coordinate buffers, and issues the draw
 * call. Shader and link failures are logged rather than thrown and leave programId at 0.
 */
package com.lansosdk.box;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * 将OES纹理上面的像素绘制到当前surface上的类.
 * 片元着色器通过samplerExternalOES对OES纹理进行采样.
 */

final class OesTextureDrawer {

    /** The OpenGL ES program id */
    private int programId;
    // Handles to the GL program and various components of it.

    private static final float VERTEX_COORDS[] = {
            // X, Y
            -1.0f, -1.0f, //
            1.0f, -1.0f, //
            -1.0f, 1.0f, //
            1.0f, 1.0f };


    /**
     * Each array holds one (s,t) pair per vertex, in VERTEX_COORDS order: bottom-left,
     * bottom-right, top-left, top-right. Here bottom-left samples (0,1) and top-right samples
     * (1,0), which gives a quarter turn.
     */
    private static final float TEXCOORD_90[]     = { 0.0f,1.0f, 0.0f,0.0f, 1.0f,1.0f, 1.0f,0.0f};

    /**
     * The quarter turn opposite to TEXCOORD_90: bottom-left samples (1,0) and top-right samples
     * (0,1).
     */
    private static final float TEXCOORD_270[]   = { 1.0f,0.0f, 1.0f,1.0f, 0.0f,0.0f, 0.0f,1.0f };

    /**
     * Identity mapping, where each vertex samples the texture corner at the same position; used
     * for 0 and any unlisted angle.
     */
    private static final float TEXCOORD_0[]      = { 0.0f,0.0f, 1.0f,0.0f, 0.0f,1.0f, 1.0f,1.0f };

    /**
     * Both axes flipped: bottom-left samples (1,1) and top-right samples (0,0).
     */
    private static final float TEXCOORD_180[]    = { 1.0f,1.0f, 0.0f,1.0f, 1.0f,0.0f, 0.0f,0.0f };

    /**
     * Shared by all instances because the quad is fixed; only the texture coordinates differ per
     * rotation.
     */
    private static final FloatBuffer VERTEX_BUFFER = GlHelper.toFloatBuffer(VERTEX_COORDS);

    /**
     * Any rotate value other than 90, 270 or 180, such as 45 or -90, gets the unrotated
     * coordinates.
     */
    protected OesTextureDrawer(int rotate) {
    	if (rotate == 90) {
            TEXCOORD_BUFFER = GlHelper.toFloatBuffer(TEXCOORD_90);
        } else if (rotate == 270) {
        	TEXCOORD_BUFFER = GlHelper.toFloatBuffer(TEXCOORD_270);
        } else if (rotate == 180) {
        	TEXCOORD_BUFFER = GlHelper.toFloatBuffer(TEXCOORD_180);
        } else {
        	TEXCOORD_BUFFER = GlHelper.toFloatBuffer(TEXCOORD_0);
        }
	}

    /** Store the attribute locations in vars for future use */
    private static int positionHandle=-1;
    /**
     * Static, so these locations are shared by all drawers; each initProgram call overwrites them
     * with its own program's locations.
     */
    private static int texCoordHandle=-1;
    
    private FloatBuffer TEXCOORD_BUFFER ;//按旋转角度选择的纹理坐标

    private int textureId=-12345;

    protected final int getTextureId() {
        return textureId;
    }

    /**
     * Requires initProgram to have run on the same GL context; before that, programId is 0 and
     * both attribute handles are -1.
     */
    protected final void draw() {
        GlUtils.clearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);

        /** Tell OpenGL to use this program when rendering */
        GlUtils.glUseProgram(programId);

        /** Tell OpenGL to use texture unit 0 */
        GlUtils.activeTexture(GLES20.GL_TEXTURE0);
        GlUtils.bindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

        /** Attach the position attribute of this program to a vertex buffer, which will be used for rendering later */
        GlUtils.glEnableVertexAttribArray(positionHandle);
        // Two floats per vertex with stride 0 reads the buffer as packed (x,y) pairs; GL fills z=0
        // and w=1 for the shader's vec4 position.
        GlUtils.glVertexAttribPointer(positionHandle, 2,GLES20.GL_FLOAT, false, 0, VERTEX_BUFFER);

        /** And the Texture coordinates */
        GlUtils.glEnableVertexAttribArray(texCoordHandle);
        // The coordinate buffer chosen for this instance's rotation decides which texture corner
        // each quad vertex samples.
        GlUtils.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT,false, 0, this.TEXCOORD_BUFFER);

        GlUtils.drawArrays(4);

        // Unbind the texture after rendering
        GlUtils.bindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    /**
     * Passes positions through unchanged and forwards the xy of the texture coordinate to the
     * fragment stage.
     */
    private static final String VERTEX_SHADER = " attribute vec4 position;" +
                                                " attribute vec4 inputTextureCoordinate;" +
                                                " varying vec2 textureCoordinate;" +
                                                " void main() {" +
                                                "     gl_Position = position;" +
                                                "     textureCoordinate = inputTextureCoordinate.xy;" +
                                                " }";

    // The external texture needs the #extension at the beginning
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n" +
                                                  " varying highp vec2 textureCoordinate;" +
                                                  "uniform samplerExternalOES inputImageTexture;" +
                                                  " void main(){" +
                                                  "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);" +
                                                  "}";

    /** 
     * Build the program which draws the textures on our quad
     */
    protected final void initProgram()
    {
       // A vertex shader that fails to compile returns early with programId 0 and no texture
       // created, so getTextureId keeps its initial value.
       int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);

        if (vertexShader == 0) {
            this.programId = 0;
            LSOLog.e( "failed creating program");
            return;
        }
        // Compile the FRAGMENT_SHADER
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);

        if (fragmentShader == 0) {
            this.programId = 0;
            LSOLog.e( "failed creating program");
            return;
        }

       this.programId = GlUtils.createProgram();
        if (this.programId == 0) {
            LSOLog.e( "Could not create program");
        }

        GlUtils.attachShader(this.programId, vertexShader);
        checkGlError("glAttachShader");
       GlUtils.attachShader(this.programId, fragmentShader);
        checkGlError("glAttachShader");

        // glLinkProgram reports nothing directly, so the link status is read back. On failure the
        // info log is printed and the program deleted.
        GlUtils.linkProgram(this.programId);
        int[] linkStatus = new int[1];
       GlUtils.getProgramStatus(this.programId,linkStatus);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            LSOLog.e( GlUtils.glGetProgramInfoLog(this.programId));
            GlUtils.glDeleteProgram(this.programId);
            this.programId = 0;
        }
        if (this.programId == 0) {
            LSOLog.e( "failed creating program");
            return;
        }

        // These names must match the VERTEX_SHADER declarations exactly; a name that is not an
        // active attribute yields -1.
        positionHandle = GlUtils.getAttribLocation(this.programId, "position");
        texCoordHandle = GlUtils.getAttribLocation(this.programId, "inputTextureCoordinate");
        // TEXTURE
        int[] textures = new int[1];
       // Like every GL call here, creating the texture needs a current GL context on the calling
       // thread.
       GlUtils.genTextures(1, textures, 0);
        textureId = textures[0];
       GlUtils.bindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        checkGlError("glBindTexture cameraTextureId");

       // External OES textures allow only NEAREST or LINEAR filtering without mipmaps and
       // CLAMP_TO_EDGE wrapping, which is what these four settings use.
       GlUtils.texParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_NEAREST);
       GlUtils.texParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
       GlUtils.texParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
       GlUtils.texParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
        checkGlError("glTexParameter");
    }
     
    
    /**
     * Returns 0 on a failed compile, after logging the info log and deleting the shader;
     * initProgram tests for that 0 to abort.
     */
    private static int compileShader(final int type, final String shaderCode) {
        int shaderId =GlUtils.createShader(type);

       GlUtils.glShaderSource(shaderId, shaderCode);
       GlUtils.compileShader(shaderId);

        final int[] compileStatus = new int[1];
        GlUtils.getShaderStatus(shaderId, compileStatus);

        if (compileStatus[0] == 0) {// If the compilation failed, delete the shader.
            LSOLog.e(" " + GlUtils.getShaderInfoLog(shaderId));
            GlUtils.deleteShader(shaderId);
            shaderId = 0;
        }
        return shaderId;
    }

    private static void checkGlError(String op) {
        int error;
        // GL can hold several error flags and each getError call clears one, so the loop drains
        // them all before returning.
        while ((error = GlUtils.getError()) != GLES20.GL_NO_ERROR) {
            LSOLog.e(op + ": glError " + error);
        }
    }
    
}
