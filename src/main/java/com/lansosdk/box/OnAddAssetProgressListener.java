package com.lansosdk.box;

import java.util.List;

/**
 * Reports progress as three integers, then the resulting layers with a success flag.
 */
public interface OnAddAssetProgressListener {
    void onAddAssetProgress(int current, int total, int count);
    void onAddAssetCompleted(List<LSOLayer> layers, boolean success);
}
