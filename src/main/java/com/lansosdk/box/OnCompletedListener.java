/*
 * Callback with one method that is handed a path string.
 */
package com.lansosdk.box;

public interface OnCompletedListener {
    void onCompleted(String path);
}
