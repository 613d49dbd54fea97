/*
 * Callback handed a ptsUs time and an integer percent.
 */
package com.lansosdk.box;

public interface OnAERenderProgressListener {
    void onProgress(long ptsUs, int percent);
}
