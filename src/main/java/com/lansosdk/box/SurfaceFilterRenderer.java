package com.lansosdk.box;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the frames a producer (a video decoder) writes into getInputSurface() through a filter
 * onto the current EGL surface, at width x height. The filter's fragment source samples the
 * external texture as inputImageTexture. Used on one GL thread.
 */
final class SurfaceFilterRenderer {
    /**
     * Goes first, since GLSL ES wants the #extension line before any code; the filter source must
     * not declare inputImageTexture again.
     */
    private static final String EXTERNAL_HEADER = "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES inputImageTexture;\n";

    /**
     * A full-screen quad as a triangle strip: bottom-left, bottom-right, top-left, top-right.
     */
    private static final float[] VERTICES = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};
    private static final float[] TEX_COORDS = {0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};

    private final int width;
    private final int height;
    private final FloatBuffer vertexBuffer;
    private final FloatBuffer texCoordBuffer;
    private final float[] texMatrix = new float[16];
    private int textureId;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private LanSongFilter filter;
    private int program = -1;
    private int positionHandle;
    private int texCoordHandle;

    /**
     * @param width     drawn size (the output surface)
     * @param height    drawn size
     * @param outWidth  size of the frames written into the input surface
     * @param outHeight size of the frames written into the input surface
     */
    SurfaceFilterRenderer(int width, int height, int outWidth, int outHeight) {
        this.width = width;
        this.height = height;
        vertexBuffer = GlHelper.toFloatBuffer(VERTICES);
        // Refilled each frame from TEX_COORDS and the frame's matrix.
        texCoordBuffer = ByteBuffer.allocateDirect(TEX_COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        Matrix.setIdentityM(texMatrix, 0);

        // Makes GL objects, so the constructor runs with the GL context current.
        textureId = FBOProgram.createTextureObject();
        surfaceTexture = new SurfaceTexture(textureId);
        // Frames arrive at outWidth x outHeight and are scaled to width x height by the viewport.
        surfaceTexture.setDefaultBufferSize(outWidth, outHeight);
        surface = new Surface(surfaceTexture);
    }

    /**
     * The program is built from the filter on the next drawFrame.
     */
    void setFilter(LanSongFilter filter) {
        releaseProgram();
        this.filter = filter;
    }

    Surface getInputSurface() {
        return surface;
    }

    /**
     * Latches the newest frame written into the input surface.
     */
    void updateTexImage() {
        // Must run on the thread owning the GL context, before drawFrame.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
    }

    void drawFrame() {
        if (filter == null) {
            filter = new LanSongFilter();
        }
        // Built lazily with the GL context current, on the first draw after construction or
        // setFilter.
        if (program == -1) {
            program = GlHelper.createProgram(filter.getVertexShader(), EXTERNAL_HEADER + filter.getFragmentShader());
            filter.init(program);
            filter.onOutputSizeChanged(width, height);
            positionHandle = GLES20.glGetAttribLocation(program, "position");
            texCoordHandle = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        }

        // The frame's own transform is applied to the texture coordinates here, since the filter's
        // vertex shader knows no texture matrix.
        float[] in = new float[4];
        float[] out = new float[4];
        texCoordBuffer.position(0);
        for (int i = 0; i < TEX_COORDS.length; i += 2) {
            in[0] = TEX_COORDS[i];
            in[1] = TEX_COORDS[i + 1];
            in[2] = 0.0f;
            in[3] = 1.0f;
            // With the identity the coordinates pass unchanged; a vertical flip maps (0, 0) to (0,
            // 1).
            Matrix.multiplyMV(out, 0, texMatrix, 0, in, 0);
            texCoordBuffer.put(out[0]).put(out[1]);
        }
        texCoordBuffer.position(0);

        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(program);
        filter.runDrawTasks();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glEnableVertexAttribArray(positionHandle);
        // Stride 8: two floats of 4 bytes per vertex.
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
        filter.onDrawArraysPre();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        filter.onDrawArraysAfter();
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
    }

    private void releaseProgram() {
        if (program != -1) {
            GLES20.glDeleteProgram(program);
            program = -1;
        }
        if (filter != null) {
            filter.onDestroy();
        }
    }

    void release() {
        releaseProgram();
        // Cleared so a second release does not destroy the filter again.
        filter = null;
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        // -1 marks it deleted, so a second release deletes nothing.
        if (textureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -1;
        }
    }
}
