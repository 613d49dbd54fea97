/*
 * Callback handed the currentUs and totalUs recording times.
 */
package com.lansosdk.box;

public interface OnRecordProgressListener {
    void onRecordProgress(long currentUs, long totalUs);
}
