package com.lansosdk.box;

import com.lansosdk.aex.LSOAexImage;

/**
 * Told when the player reaches another image of the aex template; index is its place.
 */
public interface OnLSOAexImageChangedListener {
    void onAexPlayerAexImageChanged(int index, LSOAexImage image);
}
