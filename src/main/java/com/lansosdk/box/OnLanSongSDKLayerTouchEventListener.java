/*
 * Callbacks for touch down, move, scale, rotate and up on a layer. Only up carries no layer.
 */
package com.lansosdk.box;

public interface OnLanSongSDKLayerTouchEventListener {
    void onLayerTouchDown(LSOLayer layer);
    void onLayerTouchMove(LSOLayer layer, float x, float y);
    void onLayerTouchScale(LSOLayer layer, float scaleX, float scaleY);
    void onLayerTouchRotate(LSOLayer layer, float rotation);
    void onLayerTouchUp();
}
