package com.lansosdk.box;

/**
 * LSOFakeLayer showing one picture: a channel's picture asset, or the logo and text overlays of
 * LSOChannelRender.
 */
final class FakeImageLayer extends LSOFakeLayer {

    private BitmapAsset asset;
    private int textureId = -1;

    FakeImageLayer(BitmapAsset asset) {
        super(3);
        this.asset = asset;
        setAssetInfo(asset.getPath(), asset.getWidth(), asset.getHeight(), Long.MAX_VALUE);
    }

    /**
     * The picture is uploaded on the first frame, on the render thread.
     */
    @Override
    protected void updateTransform() {
        // -1 means not uploaded yet, so the picture is loaded once, on the render thread.
        if (textureId == -1 && asset != null) {
            textureId = GlHelper.loadTexture(asset.getBitmap(), -1, false);
        }
        setTextureId(textureId);
        super.updateTransform();
    }

    @Override
    protected void release() {
        super.release();
        GlHelper.deleteTexture(textureId);
        // Reset to -1 so a later updateTransform would upload the picture again.
        textureId = -1;
    }
}
