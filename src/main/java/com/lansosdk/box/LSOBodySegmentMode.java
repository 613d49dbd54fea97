package com.lansosdk.box;

/**
 * 形象抠图的质量模式
 */
public enum LSOBodySegmentMode {
    /** 速度优先 */
    FAST,

    /** 质量优先 */
    GOOD,
}
