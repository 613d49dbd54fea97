package com.lansosdk.box;

import java.nio.ByteBuffer;

/**
 * Camera layer that shows an MV in front of the camera: a colour video with a mask video as its
 * alpha, looping, picked by the layer's current time.
 */
public final class ForegroundVideoLayer extends LSOCamLayer {
    private final LSOMvAsset2 asset;
    private byte[] pixels;
    private int textureId = -1;

    public ForegroundVideoLayer(LSOMvAsset2 asset) {
        super(5);
        this.asset = asset;
        super.setOriginalSource(asset.colorPath, asset.width, asset.height, asset.getDurationUs());
        super.setLooping(true);
        // RGBA, 4 bytes per pixel: 720x1280 gives 3,686,400 bytes.
        pixels = new byte[asset.width * asset.height << 2];
    }

    @Override
    protected final int initLayer() {
        super.initLayer();
        // Called before the scale type is set and before any drawLayer reads frames.
        asset.waitReady();
        // A caller's own scale type is kept; only NONE is replaced by the crop fill.
        if (this.scaleType == LSOScaleType.NONE) {
            this.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
        }
        return 0;
    }

    @Override
    protected final void drawLayer() {
        long durationUs = asset.getDurationUs();
        // Wraps the time to loop: 7 s into a 3 s asset reads at 1 s. A zero duration uses the time
        // as it is.
        long timeUs = durationUs > 0 ? currentTimeUs % durationUs : currentTimeUs;
        if (asset.readFrame(timeUs, pixels)) {
            textureId = GlHelper.loadTextureFromBuffer(ByteBuffer.wrap(pixels), asset.width, asset.height, textureId);
        }
        // Until the first frame is read there is nothing to show.
        if (textureId == -1) {
            return;
        }
        super.prepareFrameBuffers(textureId);
        super.drawLayer();
    }

    @Override
    protected final void onDeactivated() {
        super.onDeactivated();
        // -1 marks no texture, so drawLayer draws nothing until a frame is read again.
        GlHelper.deleteTexture(textureId);
        textureId = -1;
    }
}
