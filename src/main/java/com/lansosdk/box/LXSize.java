/*
 * A mutable pair of integer width and height.
 */
package com.lansosdk.box;

/**
 *比如画布的大小, 视频AVFile的大小;
 */
public class LXSize {
    public int width;
    public int height;


    /**
     * The casts truncate toward zero, so 719.9f by 1280.5f gives 719 by 1280.
     */
    public LXSize(float w, float h) {
        this.width = (int) w;
        this.height = (int) h;
    }
    public LXSize(int w, int h) {
        this.width = w;
        this.height = h;
    }
}
