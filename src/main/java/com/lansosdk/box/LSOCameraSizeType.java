package com.lansosdk.box;

/**
 * Camera preview size.
 */
public enum LSOCameraSizeType {
    /**
     * Listed from largest to smallest preview size.
     */
    TYPE_1080P,
    TYPE_720P,
    TYPE_640P
}
