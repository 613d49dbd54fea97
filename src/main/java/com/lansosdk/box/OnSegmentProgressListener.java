/*
 * Callback with one method that is handed a ptsUs time as segmenting progresses.
 */
package com.lansosdk.box;

public interface OnSegmentProgressListener {
    void onProgress(long ptsUs);
}
