/*
 * Callback with one method that is handed the exported destination video path.
 */
package com.lansosdk.box;

public interface OnLanSongSDKExportCompletedListener {
    void onLanSongSDKExportCompleted(String dstVideo);
}
