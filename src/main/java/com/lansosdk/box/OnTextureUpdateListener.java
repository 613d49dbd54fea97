/*
 * Callback with one method that takes no arguments, for a texture update.
 */
package com.lansosdk.box;

public interface OnTextureUpdateListener {
    void onTextureUpdate();
}
