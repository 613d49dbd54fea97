package com.lansosdk.box;

import com.lansosdk.VLog.LSOVLogAsset;

/**
 * Told when a clip of a VLog template has been replaced; index is the clip's place.
 */
public interface OnLSOVLogAssetChangedListener {
    void onVLogAssetChanged(int index, LSOVLogAsset asset);
}
