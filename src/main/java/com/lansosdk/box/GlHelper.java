/*
 * Static OpenGL ES 2.0 helpers for building shader programs and for creating, updating and
 * deleting 2D textures from bitmaps or RGBA byte buffers. Both texture loaders follow one
 * convention: -1 means no texture yet, so a new one is generated and fully uploaded. Any other id
 * is bound, overwritten in place and returned unchanged.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class GlHelper {

    /**
     * A 4 × 4 identity matrix filled once when the class loads; all callers share the same array.
     */
    public static  final  float[] IDENTITY_MATRIX;
    static{
        IDENTITY_MATRIX = new float[16];
        Matrix.setIdentityM(IDENTITY_MATRIX, 0);
    }

    /**
     * Returns 0 when either shader fails to compile or linking fails, logging GL's info log;
     * otherwise returns the linked program id.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (fragmentShader == 0) {
            return 0;
        }

        int program = GlUtils.createProgram();
        if (program == 0) {
            LSOLog.e("Could not create program");
        }
        GlUtils.attachShader(program, vertexShader);
        GlUtils.attachShader(program, fragmentShader);
        GlUtils.linkProgram(program);
        int[] linkStatus = new int[1];
        GlUtils.getProgramStatus(program, linkStatus);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            LSOLog.e("Could not link program: ");
            LSOLog.e(GlUtils.glGetProgramInfoLog(program));
            GlUtils.glDeleteProgram(program);
            program = 0;
        }
        return program;
    }

    /**
     * Returns the shader id, or 0 after deleting a shader that failed to compile.
     */
    private static int compileShader(final int shaderType, final String source) {
        int shader = GlUtils.createShader(shaderType);
        GlUtils.glShaderSource(shader, source);
        GlUtils.compileShader(shader);
        int[] compileStatus = new int[1];
        GlUtils.getShaderStatus(shader, compileStatus);
        if (compileStatus[0] == 0) {
            LSOLog.e("Could not compile shader " + shaderType + ":");
            LSOLog.e(" " + GlUtils.getShaderInfoLog(shader));
            GlUtils.deleteShader(shader);
            shader = 0;
        }
        return shader;
    }
    /**
     * 加载图片获取纹理id
     */
    public static int loadTexture(Bitmap bitmap, int textureId, boolean autoRelease) {
        int[] textures = new int[1];
        // A null or recycled bitmap leaves the texture alone, and the id passed in is returned.
        if (bitmap != null && !bitmap.isRecycled()) {
            // New textures use linear filtering and clamp-to-edge wrapping; the bitmap's size
            // becomes the texture's size.
            if (textureId == -1) {
                GlUtils.genTextures(1, textures, 0);
                GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
                GlUtils.texParameterf(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GlUtils.texParameterf(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GlUtils.texParameterf(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GlUtils.texParameterf(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            } else {
                // For an existing texture the bitmap is written at the origin, so it must not be
                // larger than the texture it replaces.
                GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, textureId);
                GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
                textures[0] = textureId;
            }
            // With autoRelease the bitmap is recycled after upload, so the caller must not use it
            // again.
            if (autoRelease) {
                bitmap.recycle();
            }
        } else {
            return textureId;
        }
        return textures[0];
    }
    /**
     * 释放纹理资源
     */
    public static void deleteTexture(int textureId) {
        // -1 stands for no texture and is ignored.
        if (textureId != -1) {
            int[] textures = new int[1];
            textures[0] = textureId;
            GlUtils.deleteTextures(1, textures);
        }
    }
    public static void releaseTexture(int textureId) {
        deleteTexture(textureId);
    }
    /**
     * 加载字节数组获取纹理id
     */
    public static int loadTextureFromBuffer(final Buffer byteBuffer,final int width,final int height,final int textureId) {
        int[] textures = new int[1];
        // Same scheme as loadTexture, but for RGBA bytes: byteBuffer must hold width × height × 4
        // bytes, for example 921,600 for 640 × 360.
        if (textureId == -1) {
            GlUtils.genTextures(1, textures, 0);
            GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            GlUtils.texParameterf(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GlUtils.texParameterf(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GlUtils.texParameterf(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GlUtils.texParameterf(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GlUtils.texImage2D(GLES20.GL_RGBA, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, byteBuffer);
        } else {
            GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GlUtils.texSubImage2D(width, height, GLES20.GL_UNSIGNED_BYTE, byteBuffer);
            textures[0] = textureId;
        }
        return textures[0];
    }

    public static FloatBuffer toFloatBuffer(final float[] array){
        // GL needs a direct buffer in native byte order for client-side arrays, at 4 bytes per
        // float. Resetting the position to 0 makes GL read from the first element.
        final ByteBuffer buffer = ByteBuffer.allocateDirect(array.length * 4);
        buffer.order(ByteOrder.nativeOrder());
        final FloatBuffer frontPosBuffer = buffer.asFloatBuffer();
        frontPosBuffer.put(array);
        frontPosBuffer.position(0);
        return frontPosBuffer;
    }
}
