package com.lansosdk.LanSongFilter;

/**
 * Rotation of the second input's texture coordinates, clockwise.
 */
public enum Rotation {
    /**
     * Only quarter turns exist; no other angle can be expressed.
     */
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}
