package com.lansosdk.VLog;

import com.lansosdk.aex.render.item.AeRenderItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed VLog template: its size and rate, the clips (assets) a user replaces, and every
 * body (clips and texts) with its per-frame transforms, in drawing order.
 */
public class VLogComposition {
    private final int width;
    private final int height;
    private final float frameRate;
    private final int frameCount;
    private final List<LSOVLogAsset> assets = new ArrayList<>();
    private final ArrayList<VLogBody> bodies = new ArrayList<>();
    private final List<AeRenderItem> renderItems = new ArrayList<>();

    public VLogComposition(int width, int height, float frameRate, int frameCount) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.frameCount = frameCount;
    }

    /**
     * Adds a body in drawing order; a body without a text spec is also a replaceable clip.
     */
    public void addBody(VLogBody body) {
        bodies.add(body);
        renderItems.add(new AeRenderItem(body));
        // Only bodies without sourceInfo become assets. Their indices run 0..n-1 in add order,
        // skipping the other bodies.
        if (body.sourceInfo == null) {
            assets.add(new LSOVLogAsset(assets.size(), body.imageWidth, body.imageHeight, body.imageId, body.startUs,
                    body.durationUs, body));
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getFrameRate() {
        return frameRate;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public long getDurationUs() {
        // For example, 90 frames at 30 fps give 3,000,000 µs. A rate of zero or below gives 0
        // instead of dividing.
        return frameRate > 0 ? (long) (frameCount * 1000000f / frameRate) : 0;
    }

    public List<LSOVLogAsset> getAssetList() {
        // This returns the live list, so changes made through it change the composition.
        return assets;
    }

    public ArrayList<VLogBody> getBodies() {
        return bodies;
    }

    public List<AeRenderItem> getRenderItems() {
        return renderItems;
    }

    @Override
    public String toString() {
        return "VLogComposition " + width + "x" + height + " @" + frameRate + " frames:" + frameCount + " assets:"
                + assets.size() + " bodies:" + bodies.size();
    }
}
