package com.lansosdk.LanSongAe.layer.image;

/**
 * Track matte modes, in the order of the json's "tt" values.
 */
public enum MatteType {
    /**
     * Reordering the constants changes their ordinals and so the mode each position stands for.
     */
    NONE, ADD, INVERT, UNKNOWN
}
