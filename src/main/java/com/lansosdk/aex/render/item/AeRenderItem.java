package com.lansosdk.aex.render.item;

import com.lansosdk.VLog.VLogBody;

/**
 * One layer of a VLog template to render, in drawing order.
 */
public class AeRenderItem {
    /**
     * This is the same body object the composition holds; no copy is made.
     */
    public final VLogBody renderer;

    public AeRenderItem(VLogBody renderer) {
        this.renderer = renderer;
    }
}
