package com.lansosdk.LanSongAe;

/**
 * Replaces texts of the animation as they are drawn; the default keeps each text.
 */
public class LSOTextDelegate {
    /**
     * Override to return the replacement; the input comes back unchanged by default.
     */
    public String getText(String input) {
        return input;
    }
}
