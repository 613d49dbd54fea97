/*
 * Callback handed a texture's width and height on update.
 */
package com.lansosdk.box;

public interface OnTextureAvailableListener {
    void onTextureUpdate(int width, int height);
}
