/*
 * Holds a start and end time with enabled and finished flags; the constructor marks the range
 * enabled and not finished and keeps the render it was created for.
 */
package com.lansosdk.box;

/**
 * 开始和结束时间.
 */
final class TimeRange {
    private LSOEditPlayerRender render;
    protected long startTimeUs;
    protected long endTimeUs;
    protected boolean enabled;
    protected boolean finished;

    TimeRange(LSOEditPlayerRender previewRender, long sTime, long eTime) {
        this.startTimeUs = sTime;
        this.endTimeUs = eTime;
        this.enabled = true;
        this.finished = false;
        this.render = previewRender;
    }
}
