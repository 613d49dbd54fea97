package com.lansosdk.box.matting;

import android.opengl.GLES20;

import com.lansosdk.LanSongFilter.LanSongFilter;

/**
 * Green-screen key. Its program is the hidden one that TimeUtil.loadGlLibrary loads. The level,
 * 0..100, widens the key; pixels whose greenness lies inside the hold range stay opaque.
 */
public class GreenMattingFilter extends LanSongFilter {
    private int keyThresholdLocation = -1;
    private int holdRangeLocation = -1;
    private int level = 70;
    private float holdMin = 0.0f;
    /**
     * Max starts below min, so no greenness in 0..1 falls inside the default hold range.
     */
    private float holdMax = -1.0f;

    @Override
    public void onInit(int programId) {
        super.onInit(programId);
        keyThresholdLocation = GLES20.glGetUniformLocation(programId, "keyThreshold");
        holdRangeLocation = GLES20.glGetUniformLocation(programId, "holdRange");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Values set before init are kept in fields and pushed to the uniforms here, once the
        // locations exist.
        setLevel(level);
        setFloatVec2(holdRangeLocation, new float[]{holdMin, holdMax});
    }

    public void setLevel(int level) {
        this.level = level;
        // Level is clamped to 0..100 and mapped to a threshold from 0.5 down to 0. Level 70 gives
        // (1 - 0.7) * 0.5 = 0.15.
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
