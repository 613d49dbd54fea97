package com.lansosdk.box;

import com.lansosdk.aex.AexComposition;

/**
 * Told when an aex json has loaded; composition is null when it failed.
 */
public interface OnAexJsonLoadListener {
    void onLoadCompleted(boolean isSuccess, AexComposition composition);
}
