/*
 * Changes saturation by mixing each pixel between its luminance grey and its own colour with a
 * single factor. setSaturation stores the factor and sends it to the shader; onInitialized replays
 * it after onInit has found the uniform, so a value set before the program exists is kept.
 */
package com.lansosdk.LanSongFilter;

import android.opengl.GLES20;

/**
 * Mixes each pixel with its grey luminance: 0 is grey, 1 leaves the image, 2 doubles the
 * saturation.
 */
public class LanSongSaturationFilter extends LanSongFilter {
    /**
     * mix goes beyond the colour for factors above 1: with luminance 0.5 and red 0.7, factor 2
     * gives 0.5 + (0.7 - 0.5) * 2 = 0.9.
     */
    public static final String SATURATION_FRAGMENT_SHADER = "varying vec2 textureCoordinate;\n" +
            "uniform lowp float saturation;\n" +
            "const mediump vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp float luminance = dot(textureColor.rgb, luminanceWeighting);\n" +
            "    lowp vec3 greyScaleColor = vec3(luminance);\n" +
            "    gl_FragColor = vec4(mix(greyScaleColor, textureColor.rgb, saturation), textureColor.w);\n" +
            "}";

    /**
     * These limits are only advertised; setSaturation passes any value straight through without
     * clamping.
     */
    public final float minValue = 0.0f;
    public final float maxValue = 2.0f;
    public final float defaultValue = 1.0f;

    private int saturationLocation = -1;
    private float saturation = defaultValue;

    public LanSongSaturationFilter() {
        super(NO_FILTER_VERTEX_SHADER, SATURATION_FRAGMENT_SHADER);
    }

    @Override
    public void onInit(int programId) {
        super.onInit(programId);
        saturationLocation = GLES20.glGetUniformLocation(programId, "saturation");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setSaturation(saturation);
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
        setFloat(saturationLocation, saturation);
    }
}
