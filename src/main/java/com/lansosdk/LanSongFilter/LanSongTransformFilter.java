/*
 * Draws the frame through a vertex shader that multiplies each position by a rotation matrix and
 * then an orthographic matrix, with the pass-through fragment shader. Both matrices are kept as
 * Java arrays that start as identity. setRotate3dSkewly rebuilds the rotation, and
 * onOutputSizeChanged rebuilds the projection from the aspect. onInitialized uploads both, so
 * values set before the program exists still reach it.
 */
package com.lansosdk.LanSongFilter;

import android.opengl.GLES20;
import android.opengl.Matrix;

/**
 * Rotates the frame in 3D about its centre. The renderers scale the quad's y by height/width for
 * this filter, and the orthographic matrix here maps it back, so the rotation keeps the aspect.
 */
public class LanSongTransformFilter extends LanSongFilter {
    public static final String TRANSFORM_VERTEX_SHADER = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "\n" +
            "uniform mat4 transformMatrix;\n" +
            "uniform mat4 orthographicMatrix;\n" +
            "\n" +
            "varying vec2 textureCoordinate;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = orthographicMatrix * transformMatrix * vec4(position.xyz, 1.0);\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";

    private int transformMatrixLocation = -1;
    private int orthographicMatrixLocation = -1;
    private final float[] transformMatrix = new float[16];
    private final float[] orthographicMatrix = new float[16];

    public LanSongTransformFilter() {
        super(TRANSFORM_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
        // While both are identity, the vertex stage passes positions through unchanged until a
        // size or a rotation is set.
        Matrix.setIdentityM(transformMatrix, 0);
        Matrix.setIdentityM(orthographicMatrix, 0);
    }

    @Override
    public void onInit(int programId) {
        super.onInit(programId);
        transformMatrixLocation = GLES20.glGetUniformLocation(programId, "transformMatrix");
        orthographicMatrixLocation = GLES20.glGetUniformLocation(programId, "orthographicMatrix");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setUniformMatrix4f(transformMatrixLocation, transformMatrix.clone());
        setUniformMatrix4f(orthographicMatrixLocation, orthographicMatrix.clone());
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        // Taken before super.onOutputSizeChanged, while the fields still hold the old size.
        boolean changed = width != mOutputWidth || height != mOutputHeight;
        super.onOutputSizeChanged(width, height);
        if (changed && width > 0 && height > 0) {
            float ratio = (float) height / width;
            // The y range of plus or minus height/width matches the scaled quad: for 1280x720 the
            // ratio is 0.5625, so y from -0.5625 to 0.5625 maps to -1..1. The depth range of plus
            // or minus 10 leaves room for corners turned out of the z=0 plane.
            Matrix.orthoM(orthographicMatrix, 0, -1.0f, 1.0f, -ratio, ratio, -10.0f, 10.0f);
            setUniformMatrix4f(orthographicMatrixLocation, orthographicMatrix.clone());
        }
    }

    /**
     * Rotation in degrees about the x, y and z axes, applied in that order.
     */
    public void setRotate3dSkewly(float x, float y, float z) {
        // Starts from identity on every call, so the angles are absolute and not added to the last
        // rotation. rotateM multiplies on the right, so the matrix is Rx*Ry*Rz and a vertex is
        // turned about z first, then y, then x.
        Matrix.setIdentityM(transformMatrix, 0);
        Matrix.rotateM(transformMatrix, 0, x, 1.0f, 0.0f, 0.0f);
        Matrix.rotateM(transformMatrix, 0, y, 0.0f, 1.0f, 0.0f);
        Matrix.rotateM(transformMatrix, 0, z, 0.0f, 0.0f, 1.0f);
        setUniformMatrix4f(transformMatrixLocation, transformMatrix.clone());
    }
}
