/*
 * Callback with one method that is handed a new LSOStateType value.
 */
package com.lansosdk.box;

public interface OnLanSongSDKStateChangedListener {
    void onLanSongSDKTimeChanged(LSOStateType state);
}
