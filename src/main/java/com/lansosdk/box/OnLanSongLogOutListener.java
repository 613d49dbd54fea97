/*
 * Callback handed an integer log level together with the message text.
 */
package com.lansosdk.box;

public interface OnLanSongLogOutListener {
    void onLogOut(int level, String message);
}
