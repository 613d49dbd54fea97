package com.lansosdk.LanSongFilter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.lansosdk.box.GlHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A filter with a second input texture (inputImageTexture2, sampled on texture unit 6 at
 * textureCoordinate2). The second texture is either uploaded by this filter from a bitmap or an
 * RGBA buffer on the GL thread, or handed in by id with setSecondTextureId (and may then be
 * refreshed from a luminance buffer).
 */
public class LanSongTwoInputFilter extends LanSongFilter {

    public static final String VERTEX_SHADER = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "attribute vec4 inputTextureCoordinate2;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 textureCoordinate2;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
            "}";

    /**
     * The second texture; -1 until one is uploaded or handed in.
     */
    public int inputTexture2 = -1;
    /**
     * Read by the upload task when it runs, not when it is set. The buffer must keep its contents
     * until the queue has run.
     */
    public ByteBuffer inputBuffer2;

    /**
     * True while inputTexture2 was handed in by setSecondTextureId, so this filter does not delete
     * it.
     */
    private boolean externalTexture2 = false;
    private int coordinate2Location = -1;
    private int texture2Location = -1;
    private FloatBuffer texture2CoordinatesBuffer;

    public LanSongTwoInputFilter(String fragmentShader) {
        this(VERTEX_SHADER, fragmentShader);
    }

    public LanSongTwoInputFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
        // The second input starts unrotated: corners (0,0), (1,0), (0,1), (1,1).
        setRotation(Rotation.NORMAL, false, false);
    }

    @Override
    public void onInit(int programId) {
        super.onInit(programId);
        coordinate2Location = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate2");
        texture2Location = GLES20.glGetUniformLocation(programId, "inputImageTexture2");
    }

    @Override
    public void onDrawArraysPre() {
        super.onDrawArraysPre();
        // glGetAttribLocation gives -1 when the program has no active inputTextureCoordinate2. The
        // attribute is then left alone.
        if (coordinate2Location >= 0) {
            GLES20.glEnableVertexAttribArray(coordinate2Location);
            // Rewound because glVertexAttribPointer reads from the buffer's current position.
            texture2CoordinatesBuffer.position(0);
            GLES20.glVertexAttribPointer(coordinate2Location, 2, GLES20.GL_FLOAT, false, 0, texture2CoordinatesBuffer);
        }
        if (inputTexture2 != -1) {
            // Unit 0 is made active again so later binds do not replace the second texture on unit
            // 6.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture2);
            GLES20.glUniform1i(texture2Location, 6);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
    }

    @Override
    public void onDrawArraysAfter() {
        super.onDrawArraysAfter();
        if (coordinate2Location >= 0) {
            GLES20.glDisableVertexAttribArray(coordinate2Location);
        }
    }

    /**
     * Uploads the bitmap as the second texture on the GL thread, recycling it afterwards when
     * recycle is true.
     */
    public void setBitmapOnGPU(final Bitmap bitmap, final boolean recycle) {
        if (bitmap == null) {
            return;
        }
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Runs in queue order on the GL thread, so a handed-in id is cleared before it
                // reaches loadTexture.
                dropExternalTexture();
                // Made active first, so any bind done by the upload lands on unit 6, where the
                // texture is sampled.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
                inputTexture2 = GlHelper.loadTexture(bitmap, inputTexture2, recycle);
            }
        });
    }

    /**
     * Uploads an RGBA buffer of width x height as the second texture on the GL thread. The buffer
     * is read when the upload runs, not now.
     */
    public void setBitmapBufferOnGPU(ByteBuffer buffer, int width, int height) {
        inputBuffer2 = buffer;
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                dropExternalTexture();
            }
        });
        // Queued after the drop, so the refresh never sees a handed-in id.
        runOnDraw(new TextureRefreshTask(this, width, height));
    }

    /**
     * An upload makes a texture of the filter's own rather than writing into one handed in.
     */
    private void dropExternalTexture() {
        if (externalTexture2) {
            inputTexture2 = -1;
            externalTexture2 = false;
        }
    }

    /**
     * Updates the second texture, a GL_LUMINANCE texture of width x height, from the buffer on the
     * GL thread.
     */
    public void setLuminanceByteBuffer(ByteBuffer buffer, int width, int height) {
        inputBuffer2 = buffer;
        // Unlike setBitmapBufferOnGPU, this does not drop a handed-in texture id first.
        runOnDraw(new TextureUploadTask(this, width, height));
    }

    /**
     * Samples an existing texture as the second input; -1 means none.
     */
    public void setSecondTextureId(int textureId) {
        // Takes effect at once rather than being queued. An upload still in the queue will replace
        // it when it runs.
        inputTexture2 = textureId;
        externalTexture2 = textureId != -1;
    }

    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        // For example, ROTATION_90 maps (1,0) to (0,0) and (0,0) to (0,1).
        float[] coords = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
        for (int i = 0; i < coords.length; i += 2) {
            float s = coords[i];
            float t = coords[i + 1];
            switch (rotation) {
                case ROTATION_90:
                    coords[i] = t;
                    coords[i + 1] = 1f - s;
                    break;
                case ROTATION_180:
                    coords[i] = 1f - s;
                    coords[i + 1] = 1f - t;
                    break;
                case ROTATION_270:
                    coords[i] = 1f - t;
                    coords[i + 1] = s;
                    break;
                default:
                    break;
            }
            // Flips apply to the already rotated coordinates.
            if (flipHorizontal) {
                coords[i] = 1f - coords[i];
            }
            if (flipVertical) {
                coords[i + 1] = 1f - coords[i + 1];
            }
        }
        // GLES20.glVertexAttribPointer reads client arrays from a direct buffer in native byte
        // order, at 4 bytes per float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(coords).position(0);
        texture2CoordinatesBuffer = buffer;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A handed-in texture belongs to the caller and is not deleted here.
        if (inputTexture2 != -1 && !externalTexture2) {
            GLES20.glDeleteTextures(1, new int[]{inputTexture2}, 0);
        }
        // Reset even for a handed-in id, so onDrawArraysPre stops binding it.
        inputTexture2 = -1;
    }
}
