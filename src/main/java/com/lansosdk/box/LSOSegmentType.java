package com.lansosdk.box;

/**
 * 抠像类型
 */

public enum LSOSegmentType {
    /**
     * No segmentation; frames are used as-is.
     */
    NONE,           /////即当前不用抠像
    GREEN_MATTING,    /////绿幕视频抠像
    BODY_SEGMENT,  //人像分离
}
