/*
 * Callback handed a Layer together with an integer width and height.
 */
package com.lansosdk.box;

public interface OnLayerAlreadyListener {
    void onLayerAlready(Layer layer, int width, int height);
}
