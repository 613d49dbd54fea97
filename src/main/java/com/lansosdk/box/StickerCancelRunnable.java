/*
 * When run, stops the sticker render, calls the render's static access$1200 method, then logs the
 * cancel.
 */
package com.lansosdk.box;

final class StickerCancelRunnable implements Runnable {
    private LSOStickerPlayerRender render;

    StickerCancelRunnable(LSOStickerPlayerRender render) {
        this.render = render;
    }

    @Override
    public final void run() {
        this.render.stopRender();
        LSOStickerPlayerRender.access$1200();
        LSOLog.d("LSOEditPlayerRender canceled ...");
    }
}
