/*
 * Callback handed a ptsUs play time and an integer percent.
 */
package com.lansosdk.box;

public interface OnPlayProgressListener {
    void onPlayProgress(long ptsUs, int percent);
}
