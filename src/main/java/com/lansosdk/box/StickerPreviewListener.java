/*
 * Starts a preview of a time range on the sticker render. It stores the start and end times and
 * sets previewState to 1, then seeks to the start and starts the preview. The range and state are
 * written before the seek and start calls, so those calls already see them.
 */
package com.lansosdk.box;

final class StickerPreviewListener implements EdgeHandler {
    private LSOStickerPlayerRender render;

    StickerPreviewListener(LSOStickerPlayerRender render
    ) {
        this.render = render;
    }

    public final void onTimeRange(long startTime, long endTime) {
        LSOLog.d(new StringBuilder("animation/effect/transition previewing....startTime:").append(startTime).append(" toTime: ").append(endTime).toString());
        this.render.previewStartUs.set(startTime);
        this.render.previewEndUs.set(endTime);
        this.render.previewState.set(1);
        this.render.seekToTimeUs(startTime);
        this.render.startPreview();
    }
}
