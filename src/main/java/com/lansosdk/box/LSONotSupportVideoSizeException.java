/*
 * Checked exception, with a message, thrown when a video's width or height is not supported.
 */
package com.lansosdk.box;

/**
 * 当提供给本sdk的视频宽高不被支持时,便会抛出这个异常;
 */
public class LSONotSupportVideoSizeException extends Exception {
    public LSONotSupportVideoSizeException(String msg) {
        super(msg);
    }
}
