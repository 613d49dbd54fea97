/*
 * Callback with one method that is handed an integer error code.
 */
package com.lansosdk.box;

public interface OnLanSongSDKErrorListener {
    void onLanSongSDKError(int errorCode);
}
