package com.lansosdk.LanSongFilter;

/**
 * Skin beauty with whitening: the smoothed colour is brightened along a log curve. The renderers
 * build its program with createBeautyWhiteProgram.
 */
public class LanSongBeautyWhiteFilter extends LanSongBeautyFilter {

    /**
     * The same fixed 0.6 level as LanSongBeautyFilter, plus the log brightening.
     */
    public static final String BEAUTY_WHITE_FRAGMENT_SHADER = skinSmoothingShader("const float level = 0.6;\n", true);

    public LanSongBeautyWhiteFilter() {
        super(BEAUTY_WHITE_FRAGMENT_SHADER);
    }

    /**
     * Builds the beauty-white program for a 2D input texture (inputType 0) or an external one (1).
     */
    public static int createBeautyWhiteProgram(int inputType) {
        // Any inputType other than 1 builds for a 2D texture.
        return createProgram(inputType, BEAUTY_WHITE_FRAGMENT_SHADER);
    }
}
