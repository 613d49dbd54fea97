package com.lansosdk.box;

/**
 * An animation a layer applies from a start time for a duration: each frame in that range it
 * draws the layer's texture into a new one.
 */
public abstract class LSOAnimationOld {
    protected long startTimeUs;
    protected long durationUs;
    protected int ioWidth;
    protected int ioHeight;
    protected int padWidth;
    protected int padHeight;
    private boolean released = false;

    public void setStartTimeUs(long startTimeUs) {
        this.startTimeUs = startTimeUs;
    }

    public long getStartTimeUs() {
        return startTimeUs;
    }

    public long getDurationUs() {
        return durationUs;
    }

    /**
     * The layer's texture size and the DrawPad's size; passed on to setViewport and setFrameInfo.
     */
    public void setIoSize(int ioWidth, int ioHeight, int padWidth, int padHeight) {
        this.ioWidth = ioWidth;
        this.ioHeight = ioHeight;
        this.padWidth = padWidth;
        this.padHeight = padHeight;
        // The viewport covers the whole layer texture from (0,0). setFrameInfo takes the pad size
        // first, then the texture size.
        setViewport(0, 0, ioWidth, ioHeight);
        setFrameInfo(padWidth, padHeight, ioWidth, ioHeight);
    }

    /**
     * These hooks are empty here; subclasses override them to receive the sizes.
     */
    protected void setViewport(int viewX, int viewY, int viewWidth, int viewHeight) {
    }

    protected void setFrameInfo(int frameW, int frameH, int textureW, int textureH) {
    }

    public void prepare() {
    }

    public boolean isInTimeRange(long timeUs) {
        // Both ends are inclusive. A start of 1,000,000 with a duration of 500,000 covers
        // 1,000,000..1,500,000 µs, including 1,500,000.
        return timeUs >= startTimeUs && timeUs <= startTimeUs + durationUs;
    }

    /**
     * @return the texture to draw from now on.
     */
    public abstract int draw(int texId, Layer layer, long timeUs);

    public void release() {
        // The flag makes releaseResources run at most once, however often release is called.
        if (!released) {
            released = true;
            releaseResources();
        }
    }

    public boolean isReleased() {
        return released;
    }

    protected abstract void releaseResources();
}
