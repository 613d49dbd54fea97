/*
 * Callback handed a ptsUs time and an integer export percent.
 */
package com.lansosdk.box;

public interface OnLanSongSDKExportProgressListener {
    void onLanSongSDKExportProgress(long ptsUs, int percent);
}
