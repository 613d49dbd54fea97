package com.lansosdk.box;

import com.lansosdk.aex.LSOAexImage;

/**
 * Told when a touch selects an image of an aex template, or selects none.
 */
public interface OnAexImageSelectedListener {
    void onSelected(LSOAexImage image);

    void onCancel();
}
