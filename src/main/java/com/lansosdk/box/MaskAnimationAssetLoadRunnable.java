/*
 * Loads every frame of an AeDrawable into an LSOMaskAnimationAsset when run, and only on success
 * does the asset take ownership. On an IOException its bitmaps are set to null and an error is
 * logged instead.
 */
package com.lansosdk.box;

import com.lansosdk.LanSongAe.AeDrawable;

import java.io.IOException;

final class MaskAnimationAssetLoadRunnable implements Runnable {
    private LSOMaskAnimationAsset asset;
    private AeDrawable source;

    MaskAnimationAssetLoadRunnable(LSOMaskAnimationAsset asset, AeDrawable src) {
        this.asset = asset;
        this.source = src;
    }

    @Override
    public final void run() {
        try {
            asset.bitmaps = LSOMaskAnimationAsset.loadFrames(source);
            asset.takeOwnership();
        } catch (IOException e) {
            e.printStackTrace();
            asset.bitmaps = null;
            LSOLog.e("LSOMaskAnimation parse json videoPath error.");
        }
    }
}
