package com.lansosdk.LanSongAe.layer.image;

/**
 * Layer kinds, in the order of the json's "ty" values.
 */
public enum LayerType {
    /**
     * Reordering the constants changes their ordinals and so the kind each position stands for.
     */
    PreComp, Solid, Image, Null, Shape, Text, Unknown
}
