/*
 * Callback handed the selected LSOLayer, or told of a cancel.
 */
package com.lansosdk.box;

public interface OnLanSongSDKUserSelectedLayerListener {
    void onSelected(LSOLayer layer);
    void onCancel();
}
