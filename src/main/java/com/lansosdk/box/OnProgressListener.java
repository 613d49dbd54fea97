/*
 * Callback handed a timeUs time and an integer percent.
 */
package com.lansosdk.box;

public interface OnProgressListener {
    void onProgress(long timeUs, int percent);
}
