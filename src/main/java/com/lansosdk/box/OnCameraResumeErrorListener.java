/*
 * Callback with one method that takes no arguments, for a camera resume error.
 */
package com.lansosdk.box;

public interface OnCameraResumeErrorListener {
    void onCameraError();
}
