/*
 * Base state for a timed, positioned layer in a composition. It holds source size, output surface
 * size, time range, transform and a chain of per-frame effects. initialize sets size and length
 * and creates the FrameRenderer. setDimensions and setOffset feed prepareRender, which applies
 * them once per running cycle. Each frame, checkTimeReady records the time, shouldRender decides
 * whether the layer is inside its range, applyEffects runs the effect chain and FrameRenderer, and
 * applyFilter draws the resulting texture. The three effect lists are only touched under lock.
 */
package com.lansosdk.box;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseLayer
{
    private String sourcePath;
    protected int width;
    protected int height;
    /**
     * Set by the constructor; types 1 and 2 refuse looping in enableLooping.
     */
    private int layerType;
    private long initTime;
    /**
     * 0 means active and 4 inactive; checkTimeReady and shouldRender read it.
     */
    private AtomicInteger stateFlag;
    private long startTime;
    protected long currentTime;
    private long pauseTime;
    private FrameRenderer filterGroup;
    private float scaleX;
    private float scaleY;
    protected long totalLength;
    private float posScaleX;
    private int textureId;
    private float posScaleY;
    private float rotation;
    private float positionX;
    private float positionY;
    /**
     * Set by setDimensions; shouldRender clamps currentTime to it.
     */
    private long durationUs;
    private boolean positionLocked;
    private float outWidth;
    private float outHeight;
    /**
     * Output surface width; positions and layer-position presets are measured against it.
     */
    protected int renderWidth;
    private long lastTime;
    private LSOLayerPosition layerPosition;
    private ViewportRenderer renderHolder;
    /**
     * True only while setLayerPosition is calling setPosition, so that a direct setPosition resets
     * layerPosition to NONE.
     */
    private boolean positionSet;
    private float opacity;
    /**
     * Cleared by start; while set, setOpacity is ignored.
     */
    private AtomicBoolean preparedFlag;
    protected int renderHeight;
    private int offsetX;
    private int offsetY;
    /**
     * Guards pendingAdd, pendingRemove and activeEffects.
     */
    private Object lock;
    private List<FilterRenderer2> pendingAdd;
    private List<FilterRenderer2> pendingRemove;
    /**
     * Set by prepareRender and cleared by clearTasks, so prepareRender does its work only once per
     * cycle.
     */
    private AtomicBoolean runningFlag;
    protected boolean muted;
    /**
     * Applied in list order each frame; each effect takes the previous effect's output texture.
     */
    private List<FilterRenderer2> activeEffects;
    /**
     * When set, shouldRender skips the end-of-range test.
     */
    private AtomicBoolean loopEnabled;
    private AtomicBoolean releasedFlag;
    /**
     * When false, applyEffects and applyFilter skip the layer.
     */
    private boolean enabledState;
    /**
     * Used in shouldRender as a length after startTime, not as an absolute time; initialize sets
     * it to totalLength.
     */
    protected long endTime;
    private AtomicBoolean loopFlag;
    private AtomicBoolean enabledFlag;
    /**
     * Remembers whether the last checked frame was in range, so onRangeExit fires once per exit.
     */
    private AtomicBoolean inRangeFlag;
    private String sourceName;
    
    /**
     * Sets only fields that need non-default starting values, plus the shared objects; source
     * size, length and the FrameRenderer come from initialize.
     */
    protected BaseLayer(final int n) {
        this.sourcePath = null;
        this.sourceName = null;
        this.stateFlag = new AtomicInteger(0);
        this.startTime = 0L;
        this.currentTime = 0L;
        this.pauseTime = 0L;
        this.positionLocked = false;
        this.layerPosition = LSOLayerPosition.NONE;
        this.positionSet = false;
        this.offsetX = 0;
        this.offsetY = 0;
        this.runningFlag = new AtomicBoolean(false);
        this.loopFlag = new AtomicBoolean(false);
        this.enabledFlag = new AtomicBoolean(true);
        this.loopEnabled = new AtomicBoolean(false);
        this.preparedFlag = new AtomicBoolean(false);
        this.inRangeFlag = new AtomicBoolean(false);
        this.endTime = Long.MAX_VALUE;
        this.initTime = 0L;
        this.lastTime = 0L;
        this.opacity = 1.0f;
        this.lock = new Object();
        this.pendingAdd = new ArrayList<FilterRenderer2>();
        this.pendingRemove = new ArrayList<FilterRenderer2>();
        this.activeEffects = new ArrayList<FilterRenderer2>();
        this.releasedFlag = new AtomicBoolean(false);
        this.enabledState = true;
        this.layerType = n;
        this.muted = false;
        this.renderHolder = new ViewportRenderer();
    }
    
    /**
     * Scale starts at the source size, so the layer draws 1:1 until setScale or setScaleType is
     * called. The FrameRenderer is created only on the first call, so a later call keeps the
     * renderer built with the first width and height.
     */
    protected final void initialize(final String sourcePath, final int width, final int height, final long totalLength) {
        this.sourcePath = sourcePath;
        this.width = width;
        this.totalLength = totalLength;
        this.height = height;
        this.initTime = totalLength;
        this.scaleX = width;
        this.scaleY = height;
        this.rotation = 0.0f;
        this.endTime = totalLength;
        if (this.filterGroup == null) {
            this.filterGroup = new FrameRenderer(width, height);
        }
    }
    
    public final long getStartTime() {
        return this.startTime;
    }

    public final String getSourcePath() {
        return this.sourcePath;
    }

    public final float getScaleX() {
        return this.scaleX;
    }

    public final float getScaleY() {
        return this.scaleY;
    }

    public final float getRotation() {
        return this.rotation;
    }

    public final LSOPoint getPosition() {
        return new LSOPoint(this.positionX, this.positionY);
    }

    /**
     * The scaled size centred on the position, in pad coordinates.
     */
    public final LSORect getRect() {
        return new LSORect(this.positionX - this.scaleX / 2.0f, this.positionY - this.scaleY / 2.0f, this.scaleX, this.scaleY);
    }

    /**
     * True from prepareRender until clearTasks.
     */
    public final boolean isAlive() {
        return this.runningFlag.get();
    }
    
    /**
     * Types 1 and 2 are concat layers per the warning; they only log and leave loopEnabled
     * unchanged.
     */
    public final void enableLooping() {
        if (this.layerType != 1 && this.layerType != 2) {
            this.loopEnabled.set(true);
        }
        else {
            LSOLog.w("concat layer not support looping. (\u62fc\u63a5\u56fe\u5c42\u4e0d\u652f\u6301\u5faa\u73af)");
        }
    }
    
    /**
     * Also moves the position to the surface centre; for example, 1280x720 gives (640, 360),
     * overwriting any earlier setPosition.
     */
    protected final void setDimensions(final int renderWidth, final int renderHeight, final long durationUs) {
        this.renderWidth = renderWidth;
        this.renderHeight = renderHeight;
        this.positionX = renderWidth / 2.0f;
        this.positionY = renderHeight / 2.0f;
        this.durationUs = durationUs;
    }
    
    protected final void setOffset(final int offsetX, final int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
    
    /**
     * Clears preparedFlag so setOpacity works again, and passes !muted to the FrameRenderer.
     */
    public final void start() {
        this.preparedFlag.set(false);
        if (this.filterGroup != null) {
            this.filterGroup.setEffectEnabled(false, !this.muted);
        }
    }
    
    /**
     * Returns 0 on both paths; a repeat call while running changes nothing until clearTasks.
     */
    protected int prepareRender() {
        if (this.runningFlag.get()) {
            return 0;
        }
        this.runningFlag.set(true);
        this.filterGroup.setSurfaceSize(this.renderWidth, this.renderHeight);
        this.renderHolder.setSize(this.offsetX, this.offsetY);
        return 0;
    }
    
    protected final void updateFilterSize(final int n, final int n2) {
        this.renderHolder.updateSize(n, n2);
    }
    
    /**
     * Records the time even when inactive, so shouldRender sees the latest frame time; returns
     * true only in state 0.
     */
    protected final boolean checkTimeReady(final long currentTime) {
        this.currentTime = currentTime;
        if (this.stateFlag.get() == 0) {
            return true;
        }
        return false;
    }
    
    protected void onStart() {
    }
    
    protected final void setFilterIndex(final int textureId) {
        this.textureId = textureId;
    }
    
    /**
     * Runs pending effect changes and the effect chain, then the FrameRenderer, and stores the
     * final texture in textureId; applyFilter draws whatever textureId holds, so it must follow
     * this step.
     */
    protected void applyEffects() {
        if (this.enabledState) {
            this.textureId = this.runPendingTasks(this.textureId);
            this.textureId = this.filterGroup.renderFrame(this.textureId);
        }
    }
    
    protected void applyFilter() {
        if (this.enabledState) {
            this.renderHolder.drawTexture(this.textureId);
        }
    }
    
    protected void onDraw() {
    }
    
    /**
     * Negative values are ignored, keeping the previous start time.
     */
    public final void setStartTime(final long startTime) {
        if (startTime >= 0L) {
            this.startTime = startTime;
        }
    }
    
    // only 0 (active) and 4 (inactive) are kept; anything else means active
    private void setState(final int initialValue) {
        if (initialValue == 0) {
            this.stateFlag.set(initialValue);
        }
        else if (initialValue == 4) {
            this.stateFlag.set(initialValue);
        }
        else {
            this.stateFlag.set(0);
        }
    }
    
    public final void setActive(final boolean b) {
        if (b) {
            this.setState(0);
        }
        else {
            this.setState(4);
        }
    }
    
    protected boolean shouldRender() {
        if (this.stateFlag.get() == 4) {
            return false;
        }
        if (this.currentTime > this.durationUs) {
            this.currentTime = this.durationUs;
        }
        // outside the layer's time range, with a 5000 us tolerance
        if ((this.currentTime < this.startTime && this.startTime - this.currentTime >= 5000L) || (!this.loopEnabled.get() && this.currentTime > this.startTime + this.endTime + 5000L)) {
            // Example: with startTime 1,000,000 and endTime 3,000,000, time 996,000 still renders
            // and 995,000 does not; 4,005,000 renders, but 4,005,001 does not unless looping.
            // onRangeExit fires only on the in-to-out change.
            if (this.inRangeFlag.get()) {
                this.onRangeExit();
                this.inRangeFlag.set(false);
            }
            return false;
        }
        // Set on every in-range frame, so the next out-of-range frame triggers onRangeExit exactly
        // once.
        this.inRangeFlag.set(true);
        return true;
    }
    
    protected void onRangeExit() {
    }
    
    /**
     * Each type picks an output size for setScale. FILL_COMPOSITION stretches to the surface size;
     * any other value, including null, keeps the source size. outWidth and outHeight keep the
     * chosen size.
     */
    public final void setScaleType(final LSOScaleType lsoScaleType) {
        Vector2 sizef;
        if (lsoScaleType == LSOScaleType.VIDEO_SCALE_TYPE) {
            sizef = TimeUtil.fitInside(this.width, this.height, this.renderWidth, this.renderHeight);
        }
        else if (lsoScaleType == LSOScaleType.CROP_FILL_COMPOSITION) {
            sizef = TimeUtil.fitSize(this.width, this.height, this.renderWidth, this.renderHeight);
        }
        else if (lsoScaleType == LSOScaleType.FILL_COMPOSITION) {
            sizef = new Vector2(this.renderWidth, this.renderHeight);
        }
        else {
            sizef = new Vector2(this.width, this.height);
        }
        this.outWidth = sizef.x;
        this.outHeight = sizef.y;
        this.setScale(sizef.x, sizef.y);
    }
    
    /**
     * Does nothing before initialize creates the FrameRenderer. Otherwise the scale fields follow
     * the given size, which getRect and setLayerPosition use.
     */
    public final void setScale(final float n, final float n2) {
        if (this.filterGroup != null) {
            this.filterGroup.moveBy(n, n2);
            this.scaleX = n;
            this.scaleY = n2;
            this.posScaleX = n;
            this.posScaleY = n2;
        }
    }
    
    /**
     * The renderer gets the angle wrapped into [0, 360): -90 becomes 270 and 725 becomes 5.
     * getRotation returns the value as passed.
     */
    public final void setRotation(final float rotation) {
        float n = rotation;
        while (n >= 360.0f) {
            n -= 360.0f;
        }
        while (n < 0.0f) {
            n += 360.0f;
        }
        if (this.filterGroup != null) {
            this.rotation = rotation;
            this.filterGroup.setRotation(n);
        }
    }
    
    public final void setPosition(final float offsetX, final float offsetY) {
        this.positionX = offsetX;
        this.positionY = offsetY;
        // positionSet is true only during a call from setLayerPosition; a direct call resets
        // layerPosition to NONE, and the flag is cleared either way.
        if (!this.positionSet) {
            this.layerPosition = LSOLayerPosition.NONE;
        }
        this.positionSet = false;
        // y is flipped to a bottom-left origin for rendering
        final float n = this.renderHeight - offsetY;
        this.filterGroup.setOffset(offsetX, n);
    }
    
    /**
     * Places the layer's centre so its scaled edges touch the named side, using the current scale;
     * for example, RIGHT_BOTTOM on 1280x720 with scale 200x100 puts the centre at (1180, 670). Any
     * other value only records the position type and leaves the position unchanged.
     */
    public final void setLayerPosition(final LSOLayerPosition layerPosition) {
        final int renderHeight = this.renderHeight;
        this.layerPosition = layerPosition;
        this.positionSet = true;
        if (layerPosition == LSOLayerPosition.LEFT_TOP) {
            this.setPosition(this.scaleX / 2.0f, this.scaleY / 2.0f);
        }
        else if (layerPosition == LSOLayerPosition.LEFT_BOTTOM) {
            this.setPosition(this.scaleX / 2.0f, renderHeight - this.scaleY / 2.0f);
        }
        else if (layerPosition == LSOLayerPosition.RIGHT_TOP) {
            this.setPosition(this.renderWidth - this.scaleX / 2.0f, this.scaleY / 2.0f);
        }
        else if (layerPosition == LSOLayerPosition.RIGHT_BOTTOM) {
            this.setPosition(this.renderWidth - this.scaleX / 2.0f, renderHeight - this.scaleY / 2.0f);
        }
        else if (layerPosition == LSOLayerPosition.LEFT) {
            this.setPosition(this.scaleX / 2.0f, this.renderHeight / 2.0f);
        }
        else if (layerPosition == LSOLayerPosition.RIGHT) {
            this.setPosition(this.renderWidth - this.scaleX / 2.0f, this.renderHeight / 2.0f);
        }
        else if (layerPosition == LSOLayerPosition.TOP) {
            this.setPosition(this.renderWidth / 2.0f, this.scaleY / 2.0f);
        }
        else if (layerPosition == LSOLayerPosition.BOTTOM) {
            this.setPosition(this.renderWidth / 2.0f, renderHeight - this.scaleY / 2.0f);
        }
        else if (layerPosition == LSOLayerPosition.CENTER) {
            this.setPosition(this.renderWidth / 2.0f, this.renderHeight / 2.0f);
        }
    }
    
    /**
     * Ignored before initialize or while preparedFlag is set; otherwise the value goes to four
     * effect setters on the renderer.
     */
    public final void setOpacity(final float n) {
        if (this.filterGroup != null && !this.preparedFlag.get()) {
            this.opacity = n;
            this.filterGroup.setEffectRadius(n);
            this.filterGroup.setEffectOffset(n);
            this.filterGroup.setEffectAngle(n);
            this.filterGroup.setEffectStrength(n);
        }
    }
    
    /**
     * Under lock, removals are destroyed and dropped before additions are merged, and an effect
     * already active is not added twice. Each effect gets the time since the layer's start (n2)
     * and the previous texture. With no effects, the input texture is returned unchanged.
     */
    private int runPendingTasks(final int n) {
        final long n2 = this.currentTime - this.startTime;
        synchronized (this.lock) {
            if (this.pendingRemove.size() > 0) {
                for (final FilterRenderer2 filterRenderer2 : this.pendingRemove) {
                    if (this.activeEffects.contains(filterRenderer2)) {
                        this.activeEffects.remove(filterRenderer2);
                    }
                    filterRenderer2.destroy();
                }
                this.pendingRemove.clear();
            }
            if (this.pendingAdd.size() > 0) {
                for (final FilterRenderer2 filterRenderer3 : this.pendingAdd) {
                    if (!this.activeEffects.contains(filterRenderer3)) {
                        this.activeEffects.add(filterRenderer3);
                    }
                }
                this.pendingAdd.clear();
            }
            int drawFrame = n;
            if (this.activeEffects.size() > 0) {
                final Iterator<FilterRenderer2> iterator = this.activeEffects.iterator();
                while (iterator.hasNext()) {
                    drawFrame = iterator.next().drawFrame(this.width, this.height, drawFrame, n2);
                }
            }
            return drawFrame;
        }
    }
    
    protected void onPrepare() {
    }
    
    @Override
    public String toString() {
        return "Layer Size: " + this.scaleX + " x " + this.scaleY + "\n position:" + this.positionX + " x " + this.positionY;
    }
    
    /**
     * Destroys queued removals and active effects. pendingAdd entries are neither destroyed nor
     * cleared, so the next runPendingTasks activates them. Clearing runningFlag lets prepareRender
     * run again.
     */
    protected void clearTasks() {
        synchronized (this.lock) {
            for (final FilterRenderer2 filterRenderer2 : this.pendingRemove) {
                filterRenderer2.destroy();
            }
            this.pendingRemove.clear();
            for (final FilterRenderer2 filterRenderer3 : this.activeEffects) {
                filterRenderer3.destroy();
            }
            this.activeEffects.clear();
        }
        this.runningFlag.set(false);
    }
}
