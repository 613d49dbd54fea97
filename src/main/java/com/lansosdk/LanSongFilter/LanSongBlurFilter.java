package com.lansosdk.LanSongFilter;

import com.lansosdk.box.BlurFilter;

/**
 * Blur made of two passes, horizontal then vertical. The layers and renderers never draw this
 * filter itself: they draw getBlurBody1() and then getBlurBody2() into their own renderers.
 */
public class LanSongBlurFilter extends LanSongFilter {

    private final BlurFilter blurBody1;
    private final BlurFilter blurBody2;

    public LanSongBlurFilter() {
        blurBody1 = new BlurFilter(false);
        blurBody2 = new BlurFilter(true);
    }

    /**
     * The horizontal pass.
     */
    public LanSongFilter getBlurBody1() {
        return blurBody1;
    }

    /**
     * The vertical pass.
     */
    public LanSongFilter getBlurBody2() {
        return blurBody2;
    }

    /**
     * Sets the blur level of both passes; 0 leaves the image almost unchanged, larger is
     * blurrier.
     */
    public void setBlurFactor(float factor) {
        // Both passes get the same level; setting only one would blur along one axis.
        blurBody1.setLevel(factor);
        blurBody2.setLevel(factor);
    }
}
