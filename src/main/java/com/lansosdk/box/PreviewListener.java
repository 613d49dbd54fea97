/*
 * When a time range is reported, stores start as the seek target and finish as the loop point,
 * sets seekState to 1, then seeks the render to start and resumes playback.
 */
package com.lansosdk.box;

final class PreviewListener implements EdgeHandler {

    private LSOEditPlayerRender render;

    PreviewListener(final LSOEditPlayerRender render) {
        this.render = render;
    }

    @Override
    public final void onTimeRange(long start, long finish) {

        LSOLog.d("animation/effect/transition previewing...." + "startTime:" + start + " toTime: " + finish);

        render.seekTargetUs.set(start);
        render.loopSeekUs.set(finish);
        render.seekState.set(1);

        render.seekToTimeUs(start);
        render.resumePlayback();
    }
}
