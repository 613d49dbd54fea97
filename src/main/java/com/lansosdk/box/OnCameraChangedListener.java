/*
 * Callback with one method that takes no arguments, for a camera change.
 */
package com.lansosdk.box;

public interface OnCameraChangedListener {
    void onChanged();
}
