package com.lansosdk.LanSongFilter;

import android.opengl.GLES20;

/**
 * Skin smoothing: each pixel is mixed with an edge-preserving average of its neighbours (pixels
 * of a very different colour weigh nothing). The level, 0..1, is the share of the smoothed colour;
 * 0 leaves the image.
 */
public class LanSongBeautyAdvanceFilter extends LanSongFilter {
    /**
     * level is a uniform here, so it can change while running, unlike the fixed 0.6 of
     * LanSongBeautyFilter.
     */
    public static final String BEAUTY_FRAGMENT_SHADER = LanSongBeautyFilter.skinSmoothingShader("uniform float level;\n", false);

    private int levelLocation = -1;
    private int singleStepOffsetLocation = -1;
    /**
     * Kept so a level set before the program exists is sent again in onInitialized.
     */
    private float beautyLevel = 0.0f;

    public LanSongBeautyAdvanceFilter() {
        super(NO_FILTER_VERTEX_SHADER, BEAUTY_FRAGMENT_SHADER);
    }

    @Override
    public void onInit(int programId) {
        super.onInit(programId);
        levelLocation = GLES20.glGetUniformLocation(programId, "level");
        singleStepOffsetLocation = GLES20.glGetUniformLocation(programId, "singleStepOffset");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setBeautyLevel(beautyLevel);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        // The comparison must come before super stores the new size.
        boolean changed = width != mOutputWidth || height != mOutputHeight;
        super.onOutputSizeChanged(width, height);
        // One step is one texel: 720 wide gives about 0.00139. A size of zero would make the step
        // infinite.
        if (changed && width > 0 && height > 0) {
            setFloatVec2(singleStepOffsetLocation, new float[]{1.0f / width, 1.0f / height});
        }
    }

    public void setBeautyLevel(float level) {
        this.beautyLevel = level;
        setFloat(levelLocation, level);
    }

    public float getBeautyLevel() {
        return beautyLevel;
    }
}
