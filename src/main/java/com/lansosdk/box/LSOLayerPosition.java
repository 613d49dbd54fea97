package com.lansosdk.box;

/**
 * Named positions of a layer in its composition; NONE means no named position.
 */
public enum LSOLayerPosition {
    /**
     * The nine named positions form a 3x3 grid of left, centre and right by top, middle and
     * bottom.
     */
    NONE,
    LEFT_TOP,
    LEFT,
    LEFT_BOTTOM,
    TOP,
    CENTER,
    BOTTOM,
    RIGHT_TOP,
    RIGHT,
    RIGHT_BOTTOM
}
