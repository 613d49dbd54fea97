/*
 * Callback with one method that is handed the new durationUs value.
 */
package com.lansosdk.box;

public interface OnLanSongSDKDurationChangedListener {
    void onDurationChanged(long durationUs);
}
