/*
 * Callback FrameDecoder4 calls once its decode run ends without being stopped.
 */
package com.lansosdk.box;

/**
 * 帧提取完成后的接口
 * **/
public interface CompletionListener2 {
    void onComplete();
}
