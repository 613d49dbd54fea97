/*
 * Holds a start and end time tied to a sticker render. A new range starts enabled and unfinished,
 * and nothing here checks that start comes before end.
 */
package com.lansosdk.box;

final class StickerTimeRange {
    private LSOStickerPlayerRender render;
    protected boolean enabled;
    protected boolean finished;
    protected long endTime;
    protected long startTime;

    StickerTimeRange(LSOStickerPlayerRender render, long startTime, long endTime) {
        this.render = render;
        this.startTime = startTime;
        this.endTime = endTime;
        this.enabled = true;
        this.finished = false;
    }
}
