package com.lansosdk.box;

/**
 * Error codes handed to OnAddPathListener.onError.
 */
public final class LSOError {
    /** The frame extractor could not read the video. */
    public static final int LSOEXTRACTOR_ERROR = 1;
}
