package com.lansosdk.aex.render.layer;

import com.lansosdk.aex.render.AexImageBody;
import com.lansosdk.box.OnCustomFrameOutListener;
import com.lansosdk.box.OnCustomTextureOutListener;

/**
 * One image or text layer of an aex template, in drawing order: its body (per-frame transforms
 * and content) and the listeners that receive its frames.
 */
public class AexLayer {
    public final AexImageBody body;
    /**
     * Taken once here, so later changes to body.imageId do not show in this field.
     */
    public final String imageId;
    /**
     * Both listeners start null until someone sets them.
     */
    public OnCustomFrameOutListener frameOutListener;
    public OnCustomTextureOutListener textureOutListener;

    public AexLayer(AexImageBody body) {
        this.body = body;
        this.imageId = body.imageId;
    }

    @Override
    public String toString() {
        return "AexLayer " + body;
    }
}
