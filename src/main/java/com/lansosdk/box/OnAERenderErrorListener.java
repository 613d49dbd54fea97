/*
 * Callback with one method that is handed an error message string.
 */
package com.lansosdk.box;

public interface OnAERenderErrorListener {
    void onError(String message);
}
