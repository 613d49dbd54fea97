/*
 * Plays a video source as a composition layer through a MediaClip, with cutting and an optional
 * crop. Each applyTransform seeks the clip to the layer's time, draws the frame through an
 * offscreen crop renderer when one is set, and passes the result to the base layer. setCropRect
 * clears the dirty flag, so a crop becomes a renderer only after setCropDirty(true) has been
 * called. initTransform prepares the clip and raises ready under the lock.
 */
package com.lansosdk.box;

/**
 * 视频图层. 是一个绘制GPU视频帧的图层. 继承自LSOLayer.<br>
 */
public final class VideoLayer3 extends LSOLayer {

    public VideoMeta source;

    private Object lock = new Object();
    private volatile boolean ready = false;

    /**
     * frameIndex is what the base layer receives; sourceFrame is the clip's last seeked frame,
     * reused when a seek returns -1.
     */
    private int frameIndex = -1;
    private long lastTimeUs = -1;

    private boolean lastValid = false;

    private int cropX, cropY;
    private int cropWidth, cropHeight;
    /**
     * Must be true for applyTransform to build the crop renderer; setCropRect resets it to false.
     */
    private boolean cropDirty = false;

    private MediaClip schedule;

    private TransformRenderer offscreenRenderer = null;
    private int sourceFrame = -1;



    /**
     * 构造函数.
     */
    public VideoLayer3(VideoMeta holder) {
        super(7, null);
        source = holder;

        int width = source.getWidth();
        int height = source.getHeight();

        schedule = new MediaClip(holder);
        setOriginalSource(source.getPath(), width, height, source.getDurationUs());
        // Display duration starts as the full source length and is recomputed by setCutDurationUs.
        displayDurationUs = source.getDurationUs();

        cropWidth = width;
        cropHeight = height;
    }

    @Override
    protected final int initTransform() {
        super.initTransform();

        // 视频图层: 默认缩放类型是VIDEO_SCALE_TYPE.
        setScaleType(LSOScaleType.VIDEO_SCALE_TYPE);

        schedule.prepare();

        synchronized (lock) {
            ready = true;
            lock.notify();
        }
        return 0;
    }

    @Override
    public final void setCutDurationUs(long startTimeUs, long endTimeUs) {

        long endUs = endTimeUs;
        // Only end greater than start is checked, e.g. 2 s to 15 s on a 10 s video becomes 2 s to
        // 10 s, a display duration of 8 s.
        if (endTimeUs > originalDurationUs)
            endUs = originalDurationUs;

        if (endUs > startTimeUs) {
            if (schedule != null) {
                super.setCutDurationUs(startTimeUs, endUs);
                schedule.setRange(startTimeUs, endUs);
                displayDurationUs = schedule.getEndUs() - schedule.getStartUs();
                notifyDurationChanged();
            }
        } else {
            LSOLog.e("setCutDurationUs  error  start us: " + startTimeUs + " end us:" + endTimeUs);
        }
    }

    @Override
    protected final boolean onTimeChanged(long timeUs) {
        return super.onTimeChanged(timeUs);
    }

    /**
     * 设置tag,此tag是识别各个图层之用.<br>
     * 同一个图层可以设置不同的tag,以便于你自己来区分不同的图层.<br>
     */
    @Override
    public final void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    protected final void onAttach() {
        if (schedule != null) {
            schedule.suspend();
        }
    }

    @Override
    protected final void onDetach() {
        if (schedule != null) {
            schedule.resume();
        }
    }

    @Override
    public final void setCropRect(LSORect rect) {
        // The base layer receives the rectangle as given, before it is clipped; the fields below
        // keep the clipped one.
        super.setCropRect(rect);
        int width = (int) rect.width;
        int height = (int) rect.height;
        int x = (int) rect.x;
        int y = (int) rect.y;

        // The size is clipped at the source edge, e.g. y 900 and height 400 on 1080-high video
        // give 180; a rectangle with no size left leaves the previous crop unchanged.
        width = x + width < source.getWidth() ? width : source.getWidth() - x;
        height = y + height < source.getHeight() ? height : source.getHeight() - y;

        // Because the flag is cleared here, the crop takes effect in applyTransform only after
        // setCropDirty(true).
        cropDirty = false;
        if (width > 0 && height > 0) {
            cropX = x;
            cropY = y;
            cropWidth = width;
            cropHeight = height;
        }
    }

    @Override
    public final void setCropRectToOriginal() {
        // Resets the fields only; applyTransform picks them up on its next size mismatch.
        cropX = 0;
        cropY = 0;
        cropWidth = source.getWidth();
        cropHeight = source.getHeight();
    }

    public final void setCropDirty(boolean dirty) {
        cropDirty = dirty;
    }

    @Override
    public final LSORect getCropRect() {
        return new LSORect(cropX, cropY, cropWidth, cropHeight);
    }

    @Override
    protected final void applyTransform() {
        if (schedule != null) {

            // Seeks when the time has moved or before the first pass has completed.
            if (lastTimeUs != currentTimeUs || !lastValid) {
                long currentTime = currentTimeUs - getStartTimeOfComp();
                int index = schedule.seekFrame(currentTime);

                if (index != -1) {
                    sourceFrame = index;
                }

            }
            lastTimeUs = currentTimeUs;

            // Reconfigures only when the crop size differs from the asset size, and the old
            // renderer is released first.
            if (assetWidth != cropWidth || assetHeight != cropHeight) {

                if (offscreenRenderer != null) {
                    offscreenRenderer.release();
                    offscreenRenderer = null;
                }
                int sourceWidth = source.getWidth();
                int sourceHeight = source.getHeight();

                if ((cropX != 0 || cropY != 0 || cropWidth != sourceWidth || cropHeight != sourceHeight)) {

                    // Without the dirty flag no renderer is made and the recorded source size is
                    // left unchanged.
                    if (cropDirty) {
                        // apply scale and crop
                        offscreenRenderer = new TransformRenderer(cropWidth, cropHeight, cropWidth, cropHeight);
                        offscreenRenderer.setPosition(sourceWidth, sourceHeight);
                        // The centre is half the source size minus the crop origin, e.g. a
                        // 1920x1080 source cropped at 100, 50 gives 860, 490.
                        offscreenRenderer.setCenter(sourceWidth / 2.0f - cropX, sourceHeight / 2.0f - cropY);
                        setOriginalSource(originalPath, cropWidth, cropHeight, originalDurationUs);
                    }
                } else {
                    // A full-frame crop only resets the recorded source size to the crop size.
                    setOriginalSource(originalPath, cropWidth, cropHeight, originalDurationUs);
                }
            }

            if (offscreenRenderer != null) {
                frameIndex = offscreenRenderer.drawFrame(sourceFrame);
            } else {
                frameIndex = sourceFrame;
            }
            updateRenderState(frameIndex);
            super.applyTransform();

            // Set after every pass, even when no frame has been found yet, so later calls seek
            // only when the time changes.
            lastValid = true;
        }
    }

    @Override
    public final void setPosition(float x, float y) {
        // Position places the layer on the canvas; the crop view keeps the centre its crop gives.
        super.setPosition(x, y);
    }

    @Override
    protected final void releaseResources() {
        super.releaseResources();

        if (offscreenRenderer != null) {
            offscreenRenderer.release();
            offscreenRenderer = null;
        }

        // The clip and source are released and cleared; methods that check schedule then skip clip
        // work.
        if (schedule != null) {
            schedule.release();
            schedule = null;
        }

        if (source != null) {
            source.release();
            source = null;
        }
    }
}
