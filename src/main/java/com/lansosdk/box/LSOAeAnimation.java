/*
 * Loads an AE drawable from the given path and records its frame count. Its draw always returns
 * texture 0, and releaseResources does nothing, so the remaining fields keep their initial values.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import com.lansosdk.LanSongAe.AeDrawable;

import java.util.ArrayList;

/**
 * AE动画, draw目前不做处理.
 */
public class LSOAeAnimation extends LSOAnimationOld {

    private AeDrawable composition;
    private BitmapAsset textureHolder = null;
    private boolean ready = false;
    private ArrayList<Bitmap> bitmaps = new ArrayList<>();
    private int frameIndex = 0;
    private int frameCount;

    private long lastFrameTime = -1;
    private int loopCount = 0;
    private boolean ended = false;

    public LSOAeAnimation(final String bitmapSequencePath) throws Exception {

        composition = AeDrawable.loadFromPath(bitmapSequencePath);
        frameCount = composition.getFrameCount();
    }

    @Override
    public int draw(int tex, Layer layer, long timeUs) {
        return 0;
    }


    @Override
    protected final void releaseResources() {
    }
}
