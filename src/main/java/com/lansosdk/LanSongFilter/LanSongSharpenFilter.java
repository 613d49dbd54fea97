/*
 * Sharpens with a five-tap kernel. The vertex shader builds the coordinates one texel left, right,
 * above and below, plus centre and edge weights from sharpness; the fragment shader subtracts the
 * weighted neighbours from the weighted centre. The texel step comes from onOutputSizeChanged as
 * 1/width and 1/height. Sharpness comes from setSharpness and is replayed in onInitialized after
 * onInit has looked up the three uniforms. Until an output size arrives, this class does not set
 * the step uniforms.
 */
package com.lansosdk.LanSongFilter;

import android.opengl.GLES20;

/**
 * Sharpens against the four neighbour texels: -4..4, 0 leaves the image.
 */
public class LanSongSharpenFilter extends LanSongFilter {
    // Passed from the vertex to the fragment shader: the centre and its four neighbours.
    private static final String SHARPEN_VARYINGS = "varying vec2 textureCoordinate;\n" +
            "varying vec2 leftTextureCoordinate;\n" +
            "varying vec2 rightTextureCoordinate;\n" +
            "varying vec2 topTextureCoordinate;\n" +
            "varying vec2 bottomTextureCoordinate;\n" +
            "\n" +
            "varying float centerMultiplier;\n" +
            "varying float edgeMultiplier;\n" +
            "\n";

    /**
     * The weights depend only on sharpness, so they are worked out per vertex: centre 1+4s and
     * each neighbour s. They sum to 1, so flat areas keep their colour. s=0 gives 1 and 0, the
     * unchanged image; s=1 gives 5 and 1.
     */
    public static final String SHARPEN_VERTEX_SHADER = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "\n" +
            "uniform float imageWidthFactor;\n" +
            "uniform float imageHeightFactor;\n" +
            "uniform float sharpness;\n" +
            "\n" +
            SHARPEN_VARYINGS +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    vec2 widthStep = vec2(imageWidthFactor, 0.0);\n" +
            "    vec2 heightStep = vec2(0.0, imageHeightFactor);\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "    leftTextureCoordinate = inputTextureCoordinate.xy - widthStep;\n" +
            "    rightTextureCoordinate = inputTextureCoordinate.xy + widthStep;\n" +
            "    topTextureCoordinate = inputTextureCoordinate.xy + heightStep;\n" +
            "    bottomTextureCoordinate = inputTextureCoordinate.xy - heightStep;\n" +
            "    centerMultiplier = 1.0 + 4.0 * sharpness;\n" +
            "    edgeMultiplier = sharpness;\n" +
            "}";

    /**
     * Output alpha is read from the bottom neighbour's sample. Strong edges can push the colour
     * outside 0..1.
     */
    public static final String SHARPEN_FRAGMENT_SHADER = SHARPEN_VARYINGS +
            "void main()\n" +
            "{\n" +
            "    vec3 textureColor = texture2D(inputImageTexture, textureCoordinate).rgb;\n" +
            "    vec3 leftTextureColor = texture2D(inputImageTexture, leftTextureCoordinate).rgb;\n" +
            "    vec3 rightTextureColor = texture2D(inputImageTexture, rightTextureCoordinate).rgb;\n" +
            "    vec3 topTextureColor = texture2D(inputImageTexture, topTextureCoordinate).rgb;\n" +
            "    vec3 bottomTextureColor = texture2D(inputImageTexture, bottomTextureCoordinate).rgb;\n" +
            "\n" +
            "    gl_FragColor = vec4((textureColor * centerMultiplier - (leftTextureColor * edgeMultiplier + rightTextureColor * edgeMultiplier + topTextureColor * edgeMultiplier + bottomTextureColor * edgeMultiplier)), texture2D(inputImageTexture, bottomTextureCoordinate).w);\n" +
            "}";

    /**
     * These limits are only advertised; setSharpness sends any value without clamping.
     */
    public final float minValue = -4.0f;
    public final float maxValue = 4.0f;
    public final float defaultValue = 0.0f;

    private int sharpnessLocation = -1;
    private int imageWidthFactorLocation = -1;
    private int imageHeightFactorLocation = -1;
    private float sharpness = defaultValue;

    public LanSongSharpenFilter() {
        super(SHARPEN_VERTEX_SHADER, SHARPEN_FRAGMENT_SHADER);
    }

    @Override
    public void onInit(int programId) {
        super.onInit(programId);
        sharpnessLocation = GLES20.glGetUniformLocation(programId, "sharpness");
        imageWidthFactorLocation = GLES20.glGetUniformLocation(programId, "imageWidthFactor");
        imageHeightFactorLocation = GLES20.glGetUniformLocation(programId, "imageHeightFactor");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setSharpness(sharpness);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        // Taken before super.onOutputSizeChanged, while the fields still hold the old size.
        boolean changed = width != mOutputWidth || height != mOutputHeight;
        super.onOutputSizeChanged(width, height);
        // The step is one texel: a 720-wide output gives 1/720, about 0.00139, in texture units.
        // Zero or negative sizes are skipped, so nothing is divided by zero.
        if (changed && width > 0 && height > 0) {
            setFloat(imageWidthFactorLocation, 1.0f / width);
            setFloat(imageHeightFactorLocation, 1.0f / height);
        }
    }

    public void setSharpness(float sharpness) {
        this.sharpness = sharpness;
        setFloat(sharpnessLocation, sharpness);
    }
}
