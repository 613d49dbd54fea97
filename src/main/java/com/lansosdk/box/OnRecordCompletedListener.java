/*
 * Callback with one method that is handed the completed recording's path.
 */
package com.lansosdk.box;

public interface OnRecordCompletedListener {
    void onRecordCompleted(String path);
}
