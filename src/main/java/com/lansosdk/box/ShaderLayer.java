/*
 * Base class for one GL-drawn layer that turns an input texture into the layer's output each
 * frame, using a source size, a viewport and an output size. Setup runs setSource, init and
 * setViewport, and setViewport creates the LayerTransform. Each frame then calls draw for one-time
 * setup, setFilterId, prepareFrame and flushFrame. addFilter only queues filters under the lock,
 * so it can be called from another thread. applyFilters, inside prepareFrame, destroys, activates
 * and draws them, followed by animations and effects. release tears down the GL objects and clears
 * the one-time setup flag.
 */
package com.lansosdk.box;

import android.content.Context;

import com.lansosdk.LanSongFilter.LanSongBlurFilter;
import com.lansosdk.LanSongFilter.LanSongFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ShaderLayer {
    private final Context context;
    /**
     * Source size in pixels; the filter, animation and effect passes all draw at this size.
     */
    private int width;
    private int height;
    /**
     * Viewport size; the LayerTransform is built and resized to it, and its halves give centerX
     * and centerY.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Output size that frameBuffer is kept at by draw and flushFrame.
     */
    private int frameWidth;
    private int frameHeight;
    private long startTimeUs = 0;
    private float centerX;
    private float centerY;
    /**
     * Layer size after scaling, set from the source size, setScaleType or setLayerSize; shown by
     * toString.
     */
    private float layerWidth;
    private float layerHeight;
    /**
     * Size returned by getScaledWidth and getScaledHeight; setSize resets it to the new source
     * size.
     */
    private float scaledWidth;
    private float scaledHeight;
    /**
     * Last scale type chosen. Any type but NONE is applied again whenever prepareFrame rebuilds or
     * resizes the renderer.
     */
    private LSOScaleType scaleType=LSOScaleType.NONE;
    private float fitWidth;
    private float fitHeight;
    private int id;
    private long startTime;
    private long duration;
    private long timeStart = 0;
    private long timeEnd = 0;
    private AtomicBoolean enabled;
    private AtomicBoolean prepared;
    private AtomicBoolean ready;
    private AtomicBoolean stopped;
    /**
     * Set by the first draw and cleared by release, so draw's setup runs once between releases.
     */
    private AtomicBoolean initialized;
    private AtomicBoolean released;
    private AtomicBoolean finishedFlag;
    private float alpha = 0.0f;
    private float progress;
    /**
     * Texture id carried through a frame. setFilterId sets it, each filter pass and then the
     * renderer replace it, and flushFrame draws the result.
     */
    private int filterId;
    private int frameIndex = 0;
    private AtomicInteger renderCount;
    /**
     * Filter lists guarded by lock. addFilter only fills the two pending lists, and filters move
     * into or out of activeFilters only in applyFilters.
     */
    private List<FilterRenderer2> pendingAddFilters;
    private List<FilterRenderer2> pendingRemoveFilters;
    private List<FilterRenderer2> activeFilters;
    private List<LSOAnimation> animations;
    private List<LSOEffect> effects;
    /**
     * Places and draws the layer in the viewport; null until setViewport, and rebuilt by
     * prepareFrame when sizeDirty is set.
     */
    private LayerTransform renderer;
    /**
     * Set when the source size changes after it was first known; the next prepareFrame then
     * replaces the renderer.
     */
    private boolean sizeDirty = false;
    private String tag = null;
    /**
     * Guards the filter lists, animations and effects while they are applied or released.
     */
    private Object lock;
    /**
     * Draws the final texture at the output size.
     */
    private ViewportRenderer frameBuffer;
    private LayerEventListener listener = null;
    private LSOAnimation inAnimation = null;
    private LSOAnimation outAnimation = null;
    private LSOLayerPosition position = LSOLayerPosition.NONE;
    private String sourcePath = null;
    private boolean flipped = false;
    private boolean mirrored = false;
    private PlaybackSource pipeline = null;
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private float translateX = 1.0f;
    private float translateY = 1.0f;
    private float pivotX = 1.0f;
    private float pivotY = 1.0f;
    private float cropX = 1.0f;
    private float opacity = 1.0f;
    private float rotation = 0.0f;


    /**
     * Starts enabled, not prepared, initialized or released, with empty lists and an output buffer
     * that has no size yet; the renderer only appears in setViewport.
     */
    protected ShaderLayer(Context context, int layerId) {
        this.enabled = new AtomicBoolean(true);
        this.released = new AtomicBoolean(false);
        this.stopped = new AtomicBoolean(false);
        this.finishedFlag = new AtomicBoolean(false);
        this.prepared = new AtomicBoolean(false);
        this.initialized = new AtomicBoolean(false);
        this.ready = new AtomicBoolean(false);
        this.renderCount = new AtomicInteger(0);
        this.lock = new Object();
        this.pendingAddFilters = new ArrayList();
        this.pendingRemoveFilters = new ArrayList();
        this.activeFilters = new ArrayList();
        this.effects = new ArrayList();
        this.animations = new ArrayList();
        this.context = context;
        this.id = layerId;
        this.frameBuffer = new ViewportRenderer();
    }

    /**
     * Any source after the first, when width is already nonzero, sets sizeDirty so the next
     * prepareFrame rebuilds the renderer at the new size. The first source needs no rebuild
     * because setViewport builds the renderer from it. The layer size restarts at the source size
     * and progress restarts at 0.
     */
    protected final void setSource(String path, int w, int h, long duration) {
        if (this.width != 0) {
            this.sizeDirty = true;
        }
        this.sourcePath = path;
        this.width = w;
        this.height = h;
        this.duration = duration;
        this.layerWidth = this.width;
        this.layerHeight = this.height;
        this.progress = 0.0f;
        this.startTime = this.duration;
    }

    /**
     * Always marks the size dirty, and the scaled size follows the new size. layerWidth and
     * layerHeight keep their values until a scale type or layer size is set.
     */
    protected final void setSize(int w, int h) {
        this.sizeDirty = true;
        this.width = w;
        this.height = h;
        this.scaledWidth = this.width;
        this.scaledHeight = this.height;
    }

    public final void markFinished() {
        this.finishedFlag.set(true);
    }

    /**
     * The center is half the viewport: 720 x 1280 gives 360, 640. The renderer is built only on
     * the first call. A later viewport size is picked up by prepareFrame, which resizes the
     * renderer when its size no longer matches.
     */
    protected final void setViewport(int viewportWidth, int viewportHeight, int outWidth, int outHeight) {
        this.viewWidth = viewportWidth;
        this.viewHeight = viewportHeight;
        this.centerX = this.viewWidth / 2.0f;
        this.centerY = this.viewHeight / 2.0f;
        this.frameWidth = outWidth;
        this.frameHeight = outHeight;
        if (this.renderer == null) {
            this.renderer = new LayerTransform(this.width, this.height, this.viewWidth, this.viewHeight);
        }
    }

    /**
     * On the first call after construction or release, resets the renderer's effect and sizes the
     * output buffer; later calls do nothing. Both paths return 0. setViewport must come first so
     * that the renderer exists.
     */
    protected int draw() {
        if (this.initialized.get()) {
            return 0;
        }
        this.initialized.set(true);
        this.renderer.resetEffect();
        this.frameBuffer.setSize(this.frameWidth, this.frameHeight);
        return 0;
    }

    /**
     * Marks the layer prepared; called after setSource and before setViewport.
     */
    protected final void init() {
        this.prepared.set(true);
    }

    /**
     * Input texture for the next prepareFrame.
     */
    protected final void setFilterId(int newFilterId) {
        this.filterId = newFilterId;
    }

    /**
     * Runs filters, animations and effects on the input texture, then draws through the renderer.
     * A dirty size releases the old renderer and builds a new one from the source and viewport
     * sizes. Otherwise, a viewport that differs from the renderer's size only resizes it. In both
     * cases a chosen scale type is applied again, so the layer size is recomputed for the new
     * sizes.
     */
    protected void prepareFrame() {
        this.filterId = applyFilters(this.filterId);
        if (this.sizeDirty) {
            if (this.renderer != null) {
                this.renderer.release();
                this.renderer = null;
            }
            this.renderer = new LayerTransform(this.width, this.height, this.viewWidth, this.viewHeight);
            this.renderer.resetEffect();
            if (this.scaleType != LSOScaleType.NONE) {
                setScaleType(this.scaleType);
            }
            this.sizeDirty = false;
        } else if (!(this.viewWidth == this.renderer.getWidth() && this.viewHeight == this.renderer.getHeight())) {
            this.renderer.resize(this.viewWidth, this.viewHeight);
            if (this.scaleType != LSOScaleType.NONE) {
                setScaleType(this.scaleType);
            }
        }
        this.filterId = this.renderer.draw(this.filterId);
        // A result of -1 is only logged; it is still stored and drawn by flushFrame.
        if (this.filterId == -1) {
            LSOLog.e(" last filter id  is -1. error.");
        }
    }

    /**
     * Rebuilds the output buffer whenever the output size has changed since it was sized, such as
     * from 1280 x 720 to 720 x 1280, then draws the frame's final texture into it.
     */
    protected final void flushFrame() {
        if (!(this.frameBuffer.getWidth() == this.frameWidth && this.frameBuffer.getHeight() == this.frameHeight)) {
            this.frameBuffer.release();
            this.frameBuffer = null;
            this.frameBuffer = new ViewportRenderer();
            this.frameBuffer.setSize(this.frameWidth, this.frameHeight);
        }
        this.frameBuffer.drawTexture(this.filterId);
    }

    /**
     * VIDEO_SCALE_TYPE uses TimeUtil.fitInside and CROP_FILL_COMPOSITION uses TimeUtil.fitSize.
     * FILL_COMPOSITION takes the viewport size as is, and any other type keeps the source size.
     * For a 1920 x 1080 source in a 720 x 1280 viewport, FILL_COMPOSITION gives 720 x 1280 and
     * NONE gives 1920 x 1080. The type is remembered even when no renderer exists yet.
     */
    public final void setScaleType(LSOScaleType type) {
        Vector2 size;
        this.scaleType = type;
        if (type == LSOScaleType.VIDEO_SCALE_TYPE) {
            size = TimeUtil.fitInside(this.width, this.height, this.viewWidth, this.viewHeight);
        } else if (type == LSOScaleType.CROP_FILL_COMPOSITION) {
            size = TimeUtil.fitSize(this.width, this.height, this.viewWidth, this.viewHeight);
        } else if (type == LSOScaleType.FILL_COMPOSITION) {
            size = new Vector2(this.viewWidth, this.viewHeight);
        } else {
            size = new Vector2(this.width, this.height);
        }
        this.fitWidth = size.x;
        this.fitHeight = size.y;
        this.layerWidth = this.fitWidth;
        this.layerHeight = this.fitHeight;
        this.scaledWidth = this.fitWidth;
        this.scaledHeight = this.fitHeight;
        if (this.renderer != null) {
            this.renderer.setPosition(size.x, size.y);
        }
    }

    /**
     * Sets an explicit layer size and switches the scale type to NONE, so a later rebuild or
     * resize in prepareFrame does not override it. Without a renderer, only the scale type changes
     * and the size is dropped.
     */
    public final void setLayerSize(float scaleWidth, float scaleHeight) {
        this.scaleType = LSOScaleType.NONE;
        if (this.renderer != null) {
            this.renderer.setPosition(scaleWidth, scaleHeight);
            this.layerWidth = scaleWidth;
            this.layerHeight = scaleHeight;
            this.scaledWidth = scaleWidth;
            this.scaledHeight = scaleHeight;
        }
    }

    public final float getScaledWidth() {
        return this.scaledWidth;
    }

    public final float getScaledHeight() {
        return this.scaledHeight;
    }

    /**
     * Every currently active filter is queued for destruction and the new one is queued for use,
     * both under the lock; the GL work waits for applyFilters. Filters queued earlier but not yet
     * applied stay queued. A blur filter becomes two passes, one per blur body. A null filter
     * queues nothing new, so it only clears the active ones.
     */
    public final void addFilter(LanSongFilter frameFilter) {
        synchronized (this.lock) {
            if (this.activeFilters.size() > 0) {
                this.pendingRemoveFilters.addAll(this.activeFilters);
                this.activeFilters.clear();
            }
            if (frameFilter != null) {
                if (frameFilter instanceof LanSongBlurFilter) {
                    LanSongBlurFilter blurFilterRealBlurFilter = (LanSongBlurFilter) frameFilter;
                    this.pendingAddFilters.add(new FilterRenderer2(this.context, blurFilterRealBlurFilter.getBlurBody1()));
                    this.pendingAddFilters.add(new FilterRenderer2(this.context, blurFilterRealBlurFilter.getBlurBody2()));
                } else {
                    this.pendingAddFilters.add(new FilterRenderer2(this.context, frameFilter));
                }
            }
        }
    }

    /**
     * Destroys queued removals first, then activates queued additions while skipping any already
     * active. It then chains textures so each pass takes the previous pass's output. Filters run
     * first, then animations, then effects, all at the source size. With none of them, the input
     * texture is returned unchanged.
     */
    private int applyFilters(int sourceTexture) {
        synchronized (this.lock) {
            if (this.pendingRemoveFilters.size() > 0) {
                for (FilterRenderer2 filter : this.pendingRemoveFilters) {
                    if (this.activeFilters.contains(filter)) {
                        this.activeFilters.remove(filter);
                    }
                    filter.destroy();
                }
                this.pendingRemoveFilters.clear();
            }
            if (this.pendingAddFilters.size() > 0) {
                for (FilterRenderer2 addFilter : this.pendingAddFilters) {
                    if (!this.activeFilters.contains(addFilter)) {
                        this.activeFilters.add(addFilter);
                    }
                }
                this.pendingAddFilters.clear();
            }
            int nextTexture = sourceTexture;
            if (this.activeFilters.size() > 0) {
                for (FilterRenderer2 filter : this.activeFilters) {
                    nextTexture = filter.drawFrame(this.width, this.height, nextTexture, 0);
                }
            }

            if(animations!=null) {
                if(animations.size()>0) {
                    // Walks backwards, so removing an entry does not skip the next one. Entries
                    // whose isResetPending returns true are released and dropped before anything is
                    // drawn.
                    for (int i = this.animations.size() - 1; i >= 0; i--) {
                        LSOAnimation animation = this.animations.get(i);
                        if (animation.isResetPending()) {
                            animation.releaseResources();
                            this.animations.remove(animation);
                        }
                    }
                    for (LSOAnimation animation : this.animations) {
                        nextTexture = animation.renderFrame(this.width, this.height, nextTexture, 0);
                    }
                }
            }
            if(effects!=null){
                if (this.effects.size() > 0) {
                    for (int i = this.effects.size() - 1; i >= 0; i--) {
                        LSOEffect effect = this.effects.get(i);
                        if (effect.isResetPending()) {
                            effect.releaseResources();
                            this.effects.remove(effect);
                        }
                    }
                    for (LSOEffect effect : this.effects) {
                        nextTexture = effect.renderFrame(this.width, this.height, nextTexture, 0);
                    }
                }
            }

            return nextTexture;
        }
    }

    public String toString() {
        return "Layer Size: " + this.layerWidth + " x " + this.layerHeight + "\n position:" + this.centerX + " x " + this.centerY;
    }

    /**
     * Destroys queued and active filters, and releases animations, effects, the renderer and the
     * output buffer (replaced by a fresh one for the next draw), all under the lock. A later frame
     * needs setViewport or a dirty size to get a renderer again.
     */
    protected void release() {
        synchronized (this.lock) {
            for (FilterRenderer2 filter : this.pendingRemoveFilters) {
                filter.destroy();
            }
            this.pendingRemoveFilters.clear();
            for (FilterRenderer2 filter : this.activeFilters) {
                filter.destroy();
            }
            this.activeFilters.clear();
            if(animations!=null){
                if (this.animations.size() > 0) {
                    for (int i = this.animations.size() - 1; i >= 0; i--) {
                        this.animations.get(i).releaseResources();
                    }
                }
            }
            if(effects!=null){
                if (this.effects.size() > 0) {
                    for (int i2 = this.effects.size() - 1; i2 >= 0; i2--) {
                        this.effects.get(i2).releaseResources();
                    }
                }
            }

            if (this.renderer != null) {
                this.renderer.release();
                this.renderer = null;
            }
            this.frameBuffer.release();
            this.frameBuffer = new ViewportRenderer();
        }
        // Cleared after the lock is released, so the next draw repeats its one-time setup.
        this.initialized.set(false);
    }

}
