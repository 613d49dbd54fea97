/*
 * Plain holder for an image's width, height, channel count and bytes.
 */
package com.lansosdk.box;

public class TLYunImageInfo {

    public int image_width;
    public int image_height;
    public int image_channel;
    public byte[]data;
}
