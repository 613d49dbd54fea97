/*
 * An exposure filter: its fragment shader multiplies red, green and blue by 2 raised to a uniform
 * value and keeps alpha. The value is kept in a field and queued again once init supplies the
 * uniform location.
 */
package com.lansosdk.LanSongFilter;

import android.opengl.GLES20;

/**
 * Multiplies the colour by 2 to the power of the exposure: -10..10, 0 leaves the image.
 */
public class LanSongExposureFilter extends LanSongFilter {
    /**
     * With exposure 1, a channel of 0.3 doubles to 0.6; with exposure -1, it halves to 0.15.
     */
    public static final String EXPOSURE_FRAGMENT_SHADER = "varying vec2 textureCoordinate;\n" +
            "uniform mediump float exposure;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    mediump vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    gl_FragColor = vec4(textureColor.rgb * pow(2.0, exposure), textureColor.w);\n" +
            "}";

    /**
     * The range is advisory; setExposure stores and queues any value as given.
     */
    public final float minValue = -10.0f;
    public final float maxValue = 10.0f;
    public final float defaultValue = 0.0f;

    private int exposureLocation = -1;
    private float exposure = defaultValue;

    public LanSongExposureFilter() {
        super(NO_FILTER_VERTEX_SHADER, EXPOSURE_FRAGMENT_SHADER);
    }

    @Override
    public void onInit(int programId) {
        super.onInit(programId);
        exposureLocation = GLES20.glGetUniformLocation(programId, "exposure");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Re-sends the stored exposure for the location just looked up.
        setExposure(exposure);
    }

    public void setExposure(float exposure) {
        this.exposure = exposure;
        setFloat(exposureLocation, exposure);
    }
}
