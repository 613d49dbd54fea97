/*
 * Callback with one method that is handed a path string.
 */
package com.lansosdk.box;

public interface OnAERenderCompletedListener {
    void onCompleted(String path);
}
