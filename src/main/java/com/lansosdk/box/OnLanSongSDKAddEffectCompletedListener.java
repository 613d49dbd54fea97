/*
 * Callback with one method that takes no arguments, for a completed effect add.
 */
package com.lansosdk.box;

public interface OnLanSongSDKAddEffectCompletedListener {
    void onAddEffectCompleted();
}
