/*
 * Forwards the add-effect-completed callback to the sticker render's onEffectAdded, doing no work
 * of its own.
 */
package com.lansosdk.box;

final class StickerAddEffectListener implements OnLanSongSDKAddEffectCompletedListener {
    private LSOStickerPlayerRender render;

    StickerAddEffectListener(LSOStickerPlayerRender render) {
        this.render = render;
    }

    @Override
    public final void onAddEffectCompleted() {
        this.render.onEffectAdded();
    }
}
