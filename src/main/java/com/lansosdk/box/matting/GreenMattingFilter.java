package com.lansosdk.box.matting;

import android.opengl.GLES20;

import com.lansosdk.LanSongFilter.LanSongFilter;

/**
 * Green-screen key. A pixel's greenness is g - max(r, b); pixels greener than the key threshold
 * become transparent. The level, 0..100, widens the key: the higher, the less green a pixel needs
 * to be to be removed. Pixels whose greenness lies inside the hold range stay opaque.
 */
public class GreenMattingFilter extends LanSongFilter {
    public static final String GREEN_MATTING_FRAGMENT_SHADER = "varying vec2 textureCoordinate;\n" +
            "uniform float keyThreshold;\n" +
            "uniform vec2 holdRange;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    float greenness = color.g - max(color.r, color.b);\n" +
            "    float alpha = 1.0 - smoothstep(keyThreshold, keyThreshold + 0.1, greenness);\n" +
            "    if (greenness >= holdRange.x && greenness <= holdRange.y) {\n" +
            "        alpha = 1.0;\n" +
            "    }\n" +
            "    gl_FragColor = vec4(color.rgb, color.a * alpha);\n" +
            "}";

    private int keyThresholdLocation = -1;
    private int holdRangeLocation = -1;
    private int level = 70;
    private float holdMin = 0.0f;
    private float holdMax = -1.0f;

    public GreenMattingFilter() {
        super(NO_FILTER_VERTEX_SHADER, GREEN_MATTING_FRAGMENT_SHADER);
    }

    @Override
    public void onInit(int programId) {
        super.onInit(programId);
        keyThresholdLocation = GLES20.glGetUniformLocation(programId, "keyThreshold");
        holdRangeLocation = GLES20.glGetUniformLocation(programId, "holdRange");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setLevel(level);
        setFloatVec2(holdRangeLocation, new float[]{holdMin, holdMax});
    }

    public void setLevel(int level) {
        this.level = level;
        float range = Math.max(0.0f, Math.min(100.0f, level)) / 100.0f;
        setFloat(keyThresholdLocation, (1.0f - range) * 0.5f);
    }

    /**
     * Keeps pixels whose greenness, 0..1, is between min and max.
     */
    public void setColorHoldRange(float min, float max) {
        holdMin = min;
        holdMax = max;
        setFloatVec2(holdRangeLocation, new float[]{min, max});
    }
}
