package com.lansosdk.box;

/**
 * Thrown when a media file cannot be used (unsupported codec, size or duration).
 */
public class LSOFileNotSupportException extends Exception {

    /**
     * msg is what getMessage returns, so it should name the file and the reason.
     */
    public LSOFileNotSupportException(String msg) {
        super(msg);
    }

}
