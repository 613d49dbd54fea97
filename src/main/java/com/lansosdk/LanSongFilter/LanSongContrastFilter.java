/*
 * A contrast filter: its fragment shader moves each colour channel away from or towards 0.5 by a
 * uniform factor and keeps alpha. The factor is kept in a field and queued again once init has
 * found the uniform location.
 */
package com.lansosdk.LanSongFilter;

import android.opengl.GLES20;

/**
 * Scales each colour channel away from or towards mid grey: 0 is flat grey, 1 leaves the image,
 * 4 is the strongest contrast.
 */
public class LanSongContrastFilter extends LanSongFilter {
    /**
     * With contrast 2, 0.75 maps to 1.0 and 0.25 to 0.0; with contrast 0, every channel maps to
     * 0.5.
     */
    public static final String CONTRAST_FRAGMENT_SHADER = "varying vec2 textureCoordinate;\n" +
            "uniform lowp float contrast;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    gl_FragColor = vec4(((textureColor.rgb - vec3(0.5)) * contrast + vec3(0.5)), textureColor.w);\n" +
            "}";

    /**
     * Bounds for callers only; setContrast stores and queues any value as given.
     */
    public final float minValue = 0.0f;
    public final float maxValue = 4.0f;
    public final float defaultValue = 1.0f;

    private int contrastLocation = -1;
    private float contrast = defaultValue;

    public LanSongContrastFilter() {
        super(NO_FILTER_VERTEX_SHADER, CONTRAST_FRAGMENT_SHADER);
    }

    @Override
    public void onInit(int programId) {
        super.onInit(programId);
        contrastLocation = GLES20.glGetUniformLocation(programId, "contrast");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Re-sends the stored factor now that the real uniform location is known.
        setContrast(contrast);
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
        setFloat(contrastLocation, contrast);
    }
}
