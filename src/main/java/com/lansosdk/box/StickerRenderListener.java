/*
 * Passes each layer event to the sticker render through its static access$600 method, with the
 * render as argument.
 */
package com.lansosdk.box;

final class StickerRenderListener implements LayerEventListener {
    private LSOStickerPlayerRender render;

    StickerRenderListener(LSOStickerPlayerRender render) {
        this.render = render;
    }

    @Override
    public final void onLayerEvent() {
        LSOStickerPlayerRender.access$600(this.render);
    }
}
