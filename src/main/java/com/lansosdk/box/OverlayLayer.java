package com.lansosdk.box;

import java.nio.ByteBuffer;

/**
 * The MV drawn over an AE composition: a colour video with a mask video as its alpha, read at the
 * layer's time. After its last frame the last frame stays.
 */
public final class OverlayLayer extends BaseLayer {

    private final MaskedVideoAsset asset;
    private byte[] pixels;
    private int textureId = -1;

    public OverlayLayer(MaskedVideoAsset asset) {
        super(5);
        this.asset = asset;
        initialize(asset.getColorPath(), asset.width, asset.height, asset.getDurationUs());
        // RGBA, 4 bytes a pixel.
        pixels = new byte[asset.width * asset.height << 2];
    }

    @Override
    protected int prepareRender() {
        super.prepareRender();
        asset.waitForDecoder();
        return 0;
    }

    @Override
    protected void applyEffects() {
        // Time is relative to the layer's start. When no frame is read, the previous texture is
        // drawn again, so the last frame stays.
        if (asset.readFrameAt(currentTime - getStartTime(), pixels)) {
            textureId = GlHelper.loadTextureFromBuffer(ByteBuffer.wrap(pixels), asset.width, asset.height, textureId);
        }
        // This is still -1 until the first frame has been read.
        setFilterIndex(textureId);
        super.applyEffects();
    }

    @Override
    protected void clearTasks() {
        super.clearTasks();
        GlHelper.deleteTexture(textureId);
        // Back to -1, its starting value, after the texture is deleted.
        textureId = -1;
    }
}
