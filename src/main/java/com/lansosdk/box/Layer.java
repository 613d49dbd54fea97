/*
 * Base type for a drawable layer on a DrawPad: it holds the layer's geometry, color percentages,
 * visibility rules and a chain of GPU filter passes, and turns an incoming texture id into a
 * processed one. Settings made before the layer is prepared go into pending fields, and
 * applyPendingSettings replays them once the subclass has a transform and sizes. The public
 * setters for filter switches, green matting and masks only queue the change, and updateFilters
 * applies it. drawFrame then runs beauty, the filter chain, the green matting passes and timed
 * animations in that order, and each stage feeds the next. Separate locks guard visibility and
 * time ranges, old-style animations, timed animations, pending filter switches and the mask.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Looper;

import com.lansosdk.LanSongFilter.LanSongMaskBlendFilter;
import com.lansosdk.LanSongFilter.LanSongBeautyAdvanceFilter;
import com.lansosdk.LanSongFilter.LanSongBlurFilter;
import com.lansosdk.LanSongFilter.LanSongFilter;
import com.lansosdk.LanSongFilter.LanSongGaussianBlurFilter;
import com.lansosdk.box.matting.BitmapFilter;
import com.lansosdk.box.matting.GreenMattingFilter;
import com.lansosdk.box.matting.PassThroughFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 图层基类, 类似Android中的View基类.
 * <p>
 * 图层可以设置缩放, 位置, 旋转, 颜色百分比, 滤镜, 绿幕抠像, 美颜和遮罩等.
 * 在图层初始化之前设置的缩放, 位置, 旋转和颜色值会先暂存, 初始化后再生效.
 */
public abstract class Layer {

    /**
     * 图层可见;
     */
    public static final int VISIBLE = 0;

    /**
     * 图层不可见
     */
    public static final int INVISIBLE = 4;

    /**
     * 只在预览时可见
     */
    public static final int VISIBLE_ONLY_PREVIEW = 5;
    /**
     * 只在编码时可见
     */
    public static final int VISIBLE_ONLY_ENCODE = 6;

    /**
     * 默认缩放百分比;
     */
    public static final int DEFAULT_ZOOM_PERCENT = 0;

    /**
     * 默认旋转角度;
     */
    public static final float DEFAULT_ROTATE_PERCENT = 0.0f;
    protected int reservedIntC;
    protected int reservedIntD;
    protected int padWidth = 0;
    protected int padHeight = 0;
    protected int layerWidth = 0;
    protected int layerHeight = 0;
    protected String tag = null;
    /**
     * Renderer that holds the layer's on-pad size, position, rotation and mirroring. While it is
     * null, the scale setters keep their values pending and the size and position getters return
     * -1 or 0.
     */
    protected LayerRenderer transform = null;
    /**
     * Created by prepare. Until it exists, the color setters store pending values and the
     * visible-shape setters do nothing.
     */
    protected ImageShapeShader colorAdjuster;
    protected LayerHandler handler;
    public int mID = 0;
    protected boolean released = false;
    protected DrawPadUpdateMode updateMode = DrawPadUpdateMode.ALL_VIDEO_READY;
    protected long currentTimeUs = 0;
    /**
     * Offscreen passes that drawFrame runs in list order. User filters come first, and when a mask
     * exists its renderer maskChain is kept as the last entry.
     */
    private ArrayList<OffscreenFilterRenderer> filterChain = new ArrayList<>();
    private int textureId;
    private onMVLayerEndListener endListener = null;
    private int visibility = Layer.VISIBLE;
    private Object visibilityLock = new Object();
    /**
     * Filters passed to the constructor. They become renderers in filterChain only when
     * onPadSizeChanged or setIoSize runs.
     */
    private ArrayList<LanSongFilter> filters = null;
    private Object animationLock = new Object();
    private ArrayList<Animation> animations = new ArrayList<>();
    /**
     * Animations placed at a start time and drawn in list order by drawFrame. This list is also
     * the lock object for itself and for removedAnimations.
     */
    private ArrayList<LSOAnimationOld> timedAnimations = new ArrayList<>();
    /**
     * Animations queued for removal. drawFrame releases them and drops them from timedAnimations
     * before drawing, so the list is never changed while it is being drawn.
     */
    private ArrayList<LSOAnimationOld> removedAnimations = new ArrayList<>();
    private AtomicBoolean removeAllAnimations = new AtomicBoolean(false);
    private AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * When non-empty, these ranges alone decide isShownNow, apart from INVISIBLE. Guarded by
     * visibilityLock.
     */
    private ArrayList<LSOTimeRange> displayTimeRanges = new ArrayList<>();
    private boolean redrawRequested = false;
    private boolean frameEnded = false;
    private Object switchLock = new Object();
    /**
     * 0 means no switch is queued, 1 means pendingFilter is queued and 2 means pendingFilterList
     * is queued. Set under switchLock and consumed by updateFilters.
     */
    private int pendingSwitchType = 0;
    private List<LanSongFilter> pendingFilterList = null;
    private LanSongFilter pendingFilter = null;
    /**
     * 图层在DrawPad队列中的位置.
     */
    private int indexInDrawPad = 0;
    onLayerAvailableListener availableListener = null;
    /**
     * 本图层,是否作镜像处理;
     * 这个和setLayerMirror不等同; <br>
     * 确定后,setPosition方法中,针对Y坐标进行相反处理.
     */
    protected boolean mirrored = false;
    /**
     * 图层是否绿幕
     */
    private AtomicBoolean greenMatting = new AtomicBoolean(false);
    /**
     * Three passes that updateFilters builds while green matting is on. drawFrame runs them after
     * filterChain.
     */
    private ArrayList<OffscreenFilterRenderer> greenMattingFilters = new ArrayList<>();
    /**
     * 是否已经初始化
     */
    private AtomicBoolean prepared = new AtomicBoolean(false);
    /**
     * 该图层是否已经从Pad删除了.. 及是否有效.
     */
    private AtomicBoolean deletedFromPad = new AtomicBoolean(false);
    private OffscreenFilterRenderer beautyChain = null;
    private LanSongBeautyAdvanceFilter beautyFilter;
    private float beautyLevel = 0.0f;
    private AtomicBoolean beautyEnabled = new AtomicBoolean(false);
    /**
     * 角度
     */
    private float rotation = 0.0f;
    /**
     * @hide position是否被翻转过
     */
    private boolean positionFlipped = false;
    /**
     * Pending values use -1 as unset. applyPendingSettings replays a position only when at least
     * one coordinate is >= 0, a scale when it is > 0, and a color when it is >= 0.
     */
    private float pendingPositionX = -1.0f;
    private float pendingPositionY = -1.0f;
    private LSOLayerPosition pendingPosition = LSOLayerPosition.NONE;
    private float pendingScaleX = -1.0f;
    private float pendingScaleY = -1.0f;
    private float pendingScaledWidth = -1.0f;
    private float pendingScaledHeight = -1.0f;
    private boolean scaleToPad = false;
    private float pendingRotate = 0.0f;
    private float pendingRedPercent = -1.0f;
    private float pendingGreenPercent = -1.0f;
    private float pendingBluePercent = -1.0f;
    private float pendingAlphaPercent = -1.0f;
    /**
     * Mask blend pass, built and swapped in updateFilters. releaseFilterChain does not release it,
     * so setFilter and setFilterList can append it again.
     */
    private OffscreenFilterRenderer maskChain = null;
    private OffscreenFilterRenderer extraChain = null;
    private Object maskLock = new Object();
    private Bitmap maskBitmap = null;
    private boolean maskPending = false;
    private boolean maskRecycle = false;

    /**
     * 图层的构造函数, 图层包括绿幕,滤镜等功能
     *
     * @param width  画布宽度
     * @param height 画布高度
     * @param filter 滤镜
     * @param mode   模式
     */
    protected Layer(final int width, final int height, LanSongFilter filter, DrawPadUpdateMode mode) {
        padWidth = width;
        padHeight = height;
        updateMode = mode;
        if (filter != null) {
            filters = new ArrayList<LanSongFilter>();
            filters.add(filter);
        }
        // Listener messages go to a LayerHandler on the calling thread's Looper, or on the main
        // Looper if the caller has none. With no Looper at all, handler stays null and
        // notifyLayerAvailable sends nothing.
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            handler = new LayerHandler(this, this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            handler = new LayerHandler(this, this, looper);
        } else {
            handler = null;
            LSOLog.e("Unable to obtain the thread Looper, may not be able to send listener;");
        }
    }

    protected Layer() {
        // This form leaves the pad size at 0 and filters null, so the geometry setters stay
        // pending until onPadSizeChanged supplies a size.
        updateMode = DrawPadUpdateMode.AUTO_FLUSH;
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            handler = new LayerHandler(this, this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            handler = new LayerHandler(this, this, looper);
        } else {
            handler = null;
            LSOLog.e("Unable to obtain the thread Looper, may not be able to send listener;");
        }
    }

    /**
     * @hide pad Size改变时,图层的操作;
     */
    protected final void onPadSizeChanged(int width, int height) {
        padWidth = width;
        padHeight = height;
        // The io size follows the pad only when it was never set. For example, a 720x1280 pad with
        // io 0x0 gives io 720x1280, while an io size that is already set is kept.
        if (ioWidth == 0
                || ioHeight == 0) {
            ioWidth = padWidth;
            ioHeight = padHeight;
        }
        // Existing passes keep running but render at the new output size.
        if (filterChain != null
                && filterChain.size() > 0) {
            for (OffscreenFilterRenderer f : filterChain) {
                f.setOutputSize(width, height);
            }
        }

        // Renderers for the constructor filters are built only once the layer size is known. Each
        // blur filter expands to two passes.
        if (filters != null
                && layerWidth != 0
                && layerHeight != 0) {
            for (LanSongFilter filter : filters) {
                if (filter instanceof LanSongGaussianBlurFilter)//简单模糊
                {
                    addGaussianBlurFilter((LanSongGaussianBlurFilter) filter);
                } else if (filter instanceof LanSongBlurFilter)//高斯模糊
                {
                    addBlurFilter((LanSongBlurFilter) filter);
                } else {
                    ensureIoSize();
                    OffscreenFilterRenderer f = new OffscreenFilterRenderer(ioWidth, ioHeight, padWidth, padHeight);
                    f.setFilter(filter);
                    filterChain.add(f);
                }
            }
        }
    }

    protected int prepare() {
        // The color adjuster is created only once. This base form always returns 0.
        if (colorAdjuster == null) {
            colorAdjuster = new ImageShapeShader();
        }
        return 0;
    }

    protected final void applyPendingSettings() {
        // The color adjuster's frame size follows the layer's own pixel size.
        if (colorAdjuster != null) {
            colorAdjuster.setFrameSize(layerWidth, layerHeight);
        }
        // must set true, so we can take effect
        prepared.set(true);
        // prepared is already true here, so each setter below passes its deferral check and
        // reaches the transform. Precedence is scale, then scaled size, then scale-to-pad. For
        // example, a pending scale of 0.5 on a 720x1280 pad gives 360x640 even if a scaled size
        // was also stored. Only scaleToPad is reset afterwards.
        if (pendingScaleX > 0 || pendingScaleY > 0) {
            setScale(pendingScaleX, pendingScaleY);
        } else if (pendingScaledWidth > 0 || pendingScaledHeight > 0) {
            setScaledValue(pendingScaledWidth, pendingScaledHeight);
        } else if (scaleToPad) {
            setScaledValue(padWidth, padHeight);
        }
        scaleToPad = false;
        if (pendingPositionY >= 0 || pendingPositionX >= 0) {
            setPosition(pendingPositionX, pendingPositionY);
        } else if (pendingPosition != LSOLayerPosition.NONE) {
            setPosition(pendingPosition);
        }

        // A pending rotation of 0 is not replayed.
        if (pendingRotate > 0) {
            setRotate(pendingRotate);
        }
        // A color percentage of 0 is replayed, because only -1 marks unset.
        if (pendingRedPercent >= 0) {
            setRedPercent(pendingRedPercent);
        }
        if (pendingGreenPercent >= 0) {
            setGreenPercent(pendingGreenPercent);
        }
        if (pendingBluePercent >= 0) {
            setBluePercent(pendingBluePercent);
        }
        if (pendingAlphaPercent >= 0) {
            setAlphaPercent(pendingAlphaPercent);
        }
    }

    protected int ioWidth, ioHeight;

    protected final void setIoSize(int width, int height) {
        this.ioWidth = width;
        this.ioHeight = height;
        // Builds renderers for the constructor filters with the new io size and appends them to
        // filterChain.
        if (filters != null) {
            ensureIoSize();

            for (LanSongFilter filter : filters) {
                if (filter instanceof LanSongGaussianBlurFilter)//简单模糊
                {
                    addGaussianBlurFilter((LanSongGaussianBlurFilter) filter);

                } else if (filter instanceof LanSongBlurFilter)//高斯模糊
                {
                    addBlurFilter((LanSongBlurFilter) filter);
                } else {
                    OffscreenFilterRenderer f = new OffscreenFilterRenderer(ioWidth, ioHeight, padWidth, padHeight);
                    f.setFilter(filter);

                    filterChain.add(f);
                }
            }
        }
    }

    public int getVisibility() {
        synchronized (visibilityLock) {
            return visibility;
        }
    }

    public void setBeautyLevel(float beautyLevel) {
        // Any non-zero level turns beauty on, and processBeauty pushes the level into the filter
        // on the next frame. A level of 0 turns the pass off but keeps its renderer.
        this.beautyLevel = beautyLevel;
        if (beautyLevel == 0) {
            beautyEnabled.set(false);
        } else {
            beautyEnabled.set(true);
        }
    }

    public float getBeautyLevel() {
        return beautyLevel;
    }


    public boolean isDeleteFromPad() {
        return deletedFromPad.get();
    }

    public void setVisibility(int visibility) {
        synchronized (visibilityLock) {
            // Only the listed modes are stored. Any other value is stored as VISIBLE.
            if (visibility == VISIBLE
                    || visibility == INVISIBLE
                    || visibility == VISIBLE_ONLY_PREVIEW) {

                this.visibility = visibility;

            } else {
                this.visibility = Layer.VISIBLE;
            }
        }
    }

    public void setVisibility(boolean enable) {
        if (enable) {
            setVisibility(Layer.VISIBLE);
        } else {
            setVisibility(Layer.INVISIBLE);
        }
    }

    protected final boolean isShownNow() {
        synchronized (visibilityLock) {
            // INVISIBLE hides the layer even when display time ranges are set.
            if (visibility == Layer.INVISIBLE) {
                return false;
            }

            // Ranges are inclusive at both ends. With ranges 0–1000000 and 3000000–4000000, time
            // 1000000 is shown and time 2000000 is not.
            if (displayTimeRanges != null
                    && displayTimeRanges.size() > 0) {
                boolean inRange = false;
                for (LSOTimeRange mt : displayTimeRanges) {
                    if (currentTimeUs >= mt.startUs
                            && currentTimeUs <= mt.endUs) {
                        inRange = true;
                    }
                }
                return inRange;

            } else {
                // With no ranges, the layer shows only in VISIBLE or VISIBLE_ONLY_PREVIEW mode and
                // only while not released.
                if (!released) {

                    return (visibility == Layer.VISIBLE || visibility == Layer.VISIBLE_ONLY_PREVIEW);

                } else {
                    return false;
                }
            }
        }
    }

    protected final boolean isVisibleInPreview() {
        synchronized (visibilityLock) {
            if (!released) {
                // Preview shows the layer in VISIBLE and VISIBLE_ONLY_PREVIEW modes, encoding in
                // VISIBLE and VISIBLE_ONLY_ENCODE modes. Both return false after
                // markDeletedFromPad.
                return (visibility == Layer.VISIBLE_ONLY_PREVIEW || visibility == Layer.VISIBLE);

            } else {
                return false;
            }
        }
    }

    protected final boolean isVisibleInEncode() {
        synchronized (visibilityLock) {
            if (!released) {
                return (visibility == Layer.VISIBLE_ONLY_ENCODE || visibility == Layer.VISIBLE);

            } else {
                return false;
            }
        }
    }

    protected final void requestRedraw() {
        // One-shot flag. consumeRedrawRequest returns it once and clears it, so a second call
        // without a new request returns false.
        redrawRequested = true;
    }

    protected final boolean consumeRedrawRequest() {
        final boolean r = redrawRequested;
        redrawRequested = false;
        return r;
    }

    protected final void markEnded() {
        frameEnded = true;
    }

    public String getTAG() {
        return tag;
    }

    public void setTAG(String tAG) {
        tag = tAG;
    }

    public int getId() {
        return mID;
    }

    public void setId(int id) {
        this.mID = id;
    }

    public int getPadHeight() {
        return padHeight;
    }

    public int getPadWidth() {
        return padWidth;
    }

    public int getLayerWidth() {
        return layerWidth;
    }

    public int getLayerHeight() {
        return layerHeight;
    }

    protected abstract boolean isReady();

    protected void release() {
        // Runs only once, because the destroyed flag makes every later call return at once.
        if (destroyed.get()) {
            return;
        } else {
            if (beautyChain != null) {
                beautyChain.release();
                beautyChain = null;
            }
            destroyed.set(true);
            if (animations != null) {
                animations.clear();
                animations = null;
            }
            if (displayTimeRanges != null) {
                displayTimeRanges.clear();
                displayTimeRanges = null;
            }
            if (colorAdjuster != null) {
                colorAdjuster.release();
                colorAdjuster = null;
            }
            if (filterChain != null
                    && filterChain.size() > 0) {
                for (OffscreenFilterRenderer f : filterChain) {
                    f.release();
                }
                filterChain.clear();
            }
            for (OffscreenFilterRenderer f : greenMattingFilters) {
                f.release();
            }
            greenMattingFilters.clear();
            if (extraChain != null) {
                extraChain.release();
                extraChain = null;
            }
            // Timed animations are released under their list lock because drawFrame iterates them
            // under the same lock.
            synchronized (timedAnimations) {
                for (LSOAnimationOld an : timedAnimations) {
                    an.release();
                }
                timedAnimations.clear();
                removedAnimations.clear();
            }
        }

    }

    /**
     * 修改缩放比例
     *
     * @param scale
     */
    public void setScale(float scale) {
        // The scale is relative to the pad, not the layer: a 720x1280 pad with scale 0.5 gives a
        // 360x640 layer. Before the pad size is known or the layer is prepared, the value is
        // stored for applyPendingSettings, and any pending scale-to-pad is cancelled.
        if ((isSizeUnset() || !prepared.get())) {

            pendingScaleX = scale;
            pendingScaleY = scale;
            scaleToPad = false;
            return;
        }
        if (transform != null) {
            float tempw = padWidth * scale;
            float temph = padHeight * scale;
            transform.setSize(tempw, temph);
        } else {

            pendingScaleX = scale;
            pendingScaleY = scale;
            scaleToPad = false;
        }
    }

    /**
     * 修改缩放比例;
     *
     * @param scalex
     * @param scaley
     */
    public void setScale(float scalex, float scaley) {
        // Each axis uses its own factor against the pad. For example, 0.5 and 1.0 on a 720x1280
        // pad give 360x1280.
        if ((isSizeUnset() || !prepared.get())) {

            pendingScaleX = scalex;
            pendingScaleY = scaley;
            scaleToPad = false;
            return;
        }
        if (transform != null) {
            float tempw = padWidth * scalex;
            float temph = padHeight * scaley;
            transform.setSize(tempw, temph);
        } else {
            pendingScaleX = scalex;
            pendingScaleY = scaley;
            scaleToPad = false;
        }
    }

    /**
     * 缩放类型/模式; 如果图层和DrawPad的比例不相等,进行何种缩放
     * <p>
     * 对照android中的ImageView.ScaleType
     *
     * @param scaletype
     */
    public void setScaleType(LSOScaleType scaletype) {
        Vector2 f = null;

        // layerWidth and layerHeight are read at call time. The result goes through
        // setScaledValue, so it is deferred the same way before preparation. FILL_COMPOSITION
        // stretches the layer to the pad, and any type not listed keeps the layer's own pixel
        // size.
        if (scaletype == LSOScaleType.VIDEO_SCALE_TYPE) {
            f = TimeUtil.fitInside(layerWidth, layerHeight, padWidth, padHeight);
        } else if (scaletype == LSOScaleType.CROP_FILL_COMPOSITION) {
            f = TimeUtil.fitSize(layerWidth, layerHeight, padWidth, padHeight);
        } else if (scaletype == LSOScaleType.FILL_COMPOSITION) {
            f = new Vector2(padWidth, padHeight);
        } else {
            f = new Vector2(layerWidth, layerHeight);
        }
        setScaledValue(f.x, f.y);
    }

    /**
     * 设置图层最终显示的大小.
     *
     * @param sw
     * @param sh
     */
    public void setScaledValue(float sw, float sh) {
        // Sizes are in pad pixels and go straight to the transform. Storing them cancels a pending
        // scale-to-pad.
        if ((isSizeUnset() || !prepared.get())) {
            pendingScaledWidth = sw;
            pendingScaledHeight = sh;
            scaleToPad = false;
            return;
        }
        if (transform != null) {
            transform.setSize(sw, sh);
        } else {
            pendingScaledWidth = sw;
            pendingScaledHeight = sh;
            scaleToPad = false;
            LSOLog.w(" set Scaled Value error. layer is not init ed");
        }
    }

    /**
     * 将图层调整到Pad大小;
     */
    public void setScaledToPadSize() {
        // Before preparation this only sets a flag. applyPendingSettings honors the flag only when
        // no scale or scaled size is pending.
        if ((isSizeUnset() || !prepared.get())) {

            scaleToPad = true;
            return;
        }
        if (transform != null) {
            transform.setSize(padWidth, padHeight);
        } else {
            scaleToPad = true;
            LSOLog.w(" set Scaled Value error. layer is not init ed");
        }
    }

    /**
     * 获取图层X坐标上的缩放比例, 即大小;
     *
     * @return
     */
    public float getScaleX() {
        // Returns the scaled width in pixels, the same value as getScaleWidth, not a ratio.
        // Returns -1 while no transform exists.
        if (transform != null) {
            return transform.getScaledWidth();
        } else {
            return -1;
        }
    }

    /**
     * 获得Y坐标的缩放比例; 即大小;
     *
     * @return
     */
    public float getScaleY() {
        // Returns the scaled height in pixels, not a ratio, or -1 while no transform exists.
        if (transform != null) {
            return transform.getScaledHeight();
        } else {
            return -1;
        }
    }

    /**
     * 获取缩放后的图层的宽度
     *
     * @return
     */
    public float getScaleWidth() {
        if (transform != null) {
            return transform.getScaledWidth();
        } else {
            return -1;
        }
    }

    /**
     * 获取缩放后的图层的高度
     *
     * @return
     */
    public float getScaleHeight() {
        if (transform != null) {
            return transform.getScaledHeight();
        } else {
            return -1;
        }
    }

    /**
     * 释放所有滤镜对应的资源.
     */
    private void releaseFilterChain() {
        if (filterChain != null
                && filterChain.size() > 0) {
            for (OffscreenFilterRenderer f : filterChain) {
                // The mask pass is left alive so that setFilter and setFilterList can append it
                // again after the new filters.
                if ((maskChain == f)) //① 取消release, 留到父类release中;  (或者保存标记, 传入后就清空)
                {
                } else {
                    f.release();
                }

            }
            filterChain.clear();
        }

    }

    /**
     * 设置滤镜;
     *
     * @param filter
     * @return true 设置成功 false 设置失败
     */
    protected final boolean setFilter(LanSongFilter filter) {
        // Rebuilds the chain from scratch. Old passes are released, the new filter is added (blur
        // types as two passes, null as none), and the mask pass goes back at the end so it always
        // applies after the user filters. Always returns true.
        ensureIoSize();
        //清除以前的再说....或者就新替换了.
        releaseFilterChain();

        if (filter != null) {
            if (filter instanceof LanSongGaussianBlurFilter)//简单模糊
            {
                addGaussianBlurFilter((LanSongGaussianBlurFilter) filter);
            } else if (filter instanceof LanSongBlurFilter)//高斯模糊
            {
                addBlurFilter((LanSongBlurFilter) filter);
            } else {
                OffscreenFilterRenderer f = new OffscreenFilterRenderer(ioWidth, ioHeight, padWidth, padHeight);
                f.setFilter(filter);

                filterChain.add(f);
            }
        }


        if (maskChain != null) {
            filterChain.add(maskChain);
        }

        return true;
    }

    /**
     * 设置滤镜列表;
     *
     * @param filters
     * @return true 设置成功 false 设置失败
     */
    protected final boolean setFilterList(List<LanSongFilter> filters) {
        // Same rebuild as setFilter, with the filters added in list order. A null or empty list
        // leaves only the mask pass, if one exists.
        ensureIoSize();
        //清除以前的再说.
        releaseFilterChain();

        if (filters != null && filters.size() > 0) {
            for (int i = 0; i < filters.size(); i++) {
                LanSongFilter filter = filters.get(i);
                if (filter instanceof LanSongGaussianBlurFilter)//简单模糊
                {
                    addGaussianBlurFilter((LanSongGaussianBlurFilter) filter);

                } else if (filter instanceof LanSongBlurFilter)//高斯模糊
                {
                    addBlurFilter((LanSongBlurFilter) filter);
                } else {
                    OffscreenFilterRenderer f = new OffscreenFilterRenderer(ioWidth, ioHeight, padWidth, padHeight);
                    f.setFilter(filter);

                    filterChain.add(f);
                }
            }
        }
        if (maskChain != null) {
            filterChain.add(maskChain);
        }

        return true;
    }

    protected final void drawFrame(final int textureId) {
        // -1 means there is no input texture, and the previous result stays in textureId.
        if (textureId == -1) {
            return;
        }
        this.textureId = textureId;
        // Stage order is beauty, filterChain (user filters then mask), green matting, then timed
        // animations. Each stage takes the previous texture id and hands on its own output id.
        this.textureId = processBeauty(this.textureId);

        if (filterChain != null
                && filterChain.size() > 0) {
            for (int i = 0; i < filterChain.size(); i++) {
                OffscreenFilterRenderer f = filterChain.get(i);
                f.drawFrame(this.textureId);
                this.textureId = f.getTextureId();
            }

        }
        if (!greenMattingFilters.isEmpty()) {
            for (int i = 0; i < greenMattingFilters.size(); i++) {
                OffscreenFilterRenderer f = greenMattingFilters.get(i);
                f.drawFrame(this.textureId);
                this.textureId = f.getTextureId();
            }
        }

        // Removals queued by removeAnimation are applied first under the same lock, so an
        // animation is never drawn after it has been released here.
        synchronized (timedAnimations) {
            for (LSOAnimationOld an : removedAnimations) {
                an.release();
                if (timedAnimations.contains(an)) {
                    timedAnimations.remove(an);
                }
            }
            removedAnimations.clear();

            for (LSOAnimationOld an : timedAnimations) {
                this.textureId = an.draw(this.textureId, this, currentTimeUs);
            }
        }
    }

    public void setGreenMatting() {
        // Only sets the flag. updateFilters builds or releases the matting passes on its next
        // call.
        greenMatting.set(true);
    }

    public void cancelGreenMatting() {
        greenMatting.set(false);
    }

    public boolean isGreenMatting() {
        return greenMatting.get();
    }

    /**
     * 切换滤镜Filter
     *
     * @param nf
     */
    public void switchFilterTo(LanSongFilter nf) {
        synchronized (switchLock) {
            // The switch is queued, not applied. updateFilters swaps the filter on its next call,
            // and a later switchFilterTo or switchFilterList before then replaces this request. A
            // null filter clears the user filters.
            pendingFilter = nf;
            pendingSwitchType = 1;
        }
    }

    /**
     * 切换滤镜列表;
     *
     * @param fs
     */
    public void switchFilterList(List<LanSongFilter> fs) {
        synchronized (switchLock) {
            // The list replaces the whole user chain on the next updateFilters. A null or empty
            // list leaves no user filters.
            pendingFilterList = fs;
            pendingSwitchType = 2;
        }
    }

    protected final int getTextureId() {
        // Output of the last drawFrame call that received a texture.
        return textureId;
    }

    /**
     * 返回当前图层位于当前DrawPad队列中的第几个, 默认为0
     *
     * @return
     */
    public int getIndexLayerInDrawPad() {
        synchronized (this) {
            return indexInDrawPad;
        }
    }

    protected final void setIndexLayerInDrawPad(int indexInPad) {
        synchronized (this) {
            this.indexInDrawPad = indexInPad;
        }
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        // Stores the raw angle, then setRotate folds it for the transform. getRotation returns the
        // raw value, so 450 stays 450.
        this.rotation = rotation;
        setRotate(rotation);
    }

    /**
     * 设置图层的旋转角度.
     *
     * @param angle
     */
    public void setRotate(float angle) {
        this.rotation = angle;
        // rotation keeps the caller's angle, and only the local copy is folded into the range 0 to
        // under 360. For example, -90 becomes 270 and 725 becomes 5.
        if (angle < 360 && angle >= 0) {

        } else {
            while (angle >= 360) {
                angle = angle - 360;
            }
            while (angle < 0) {
                angle = angle + 360;
            }
        }
        // Before preparation the folded angle is stored for applyPendingSettings. If a transform
        // already exists, the angle is still applied below.
        if (!prepared.get()) {
            pendingRotate = angle;
        }
        if (transform != null) {
            if (mirrored == false)           //是否需要进行镜像调整.
            {
                // Unmirrored layers pass 360 minus the angle to the transform, so 90 becomes 270
                // and 0 becomes 360.
                angle = (360 - angle);
            }
            transform.setRotation(angle);

        }
    }

    protected void enableTransform() {
        if (transform != null) {
            transform.enable();
        }
    }

    protected void disableTransform() {
        if (transform != null) {
            transform.reset();
        }
    }

    /**
     * 复位坐标.将坐标复位,使图层显示正常;
     */
    public void resetLayerCoord() {
        if (transform != null) {
            transform.reset();
        }
    }

    /**
     * 取消镜像设置.
     */
    public void cancelLayerMirror() {
        if (transform != null) {
            transform.reset();
        }
    }

    /**
     * 设置镜像,
     *
     * @param mirrorX
     * @param mirrorY
     */
    public void setLayerMirror(boolean mirrorX, boolean mirrorY) {
        if (transform != null) {
            transform.setMirror(mirrorX, mirrorY);
        }
    }

    /**
     * 设置图层的显示位置.
     *
     * @param posiX
     * @param posiY
     */
    public void setPosition(float posiX, float posiY) {
        // Coordinates are the layer's center in pad pixels, with Y counted from the top for an
        // unmirrored layer. Before a pad size exists or the layer is prepared, they are stored.
        if (padWidth == 0 || padHeight == 0 || !prepared.get())//如果未初始化的话
        {
            pendingPositionX = posiX;
            pendingPositionY = posiY;
            return;
        }

        if (transform != null) {

            float y = posiY;

            // The transform counts Y from the other edge, so Y is flipped unless the layer is
            // mirrored: on a 1280-high pad, 100 becomes 1180. positionFlipped forces the flip for
            // mirrored layers while setPosition(LSOLayerPosition) runs.
            if (mirrored == false || positionFlipped) {
                y = padHeight - posiY;
            }
            transform.setPosition(posiX, y);
        } else {
            // Once the layer is prepared, a missing transform means the position is dropped, not
            // stored.
            LSOLog.w(" set Position error. layer is not inited");
        }
    }

    /**
     * 设置图层在drawpad上的位置
     *
     * @param posit
     */
    public void setPosition(LSOLayerPosition posit) {
        if (isSizeUnset() || !prepared.get())  //在没有初始化前,先暂存...
        {
            pendingPosition = posit;
            return;
        }

        // halfPadHeight holds the full pad height. Each placement puts the center half the scaled
        // size in from the chosen edges. NONE and unlisted values change nothing.
        float halfPadHeight = padHeight;
        if (mirrored == true)        //如果图层已经是翻转的, 则上下位置对调
        {
            // For mirrored layers, top and bottom Y values are swapped here and positionFlipped
            // makes the inner call flip them again. So LEFT_TOP with scaled height 100 on a 1280
            // pad reaches the transform as Y 50.
            positionFlipped = true;
            if (posit == LSOLayerPosition.LEFT_TOP) {
                setPosition((getScaleWidth()) / 2f, (halfPadHeight - getScaleHeight() / 2f));
            } else if (posit == LSOLayerPosition.LEFT_BOTTOM) {
                setPosition((getScaleWidth()) / 2f, (getScaleHeight() / 2f));
            } else if (posit == LSOLayerPosition.RIGHT_TOP) {
                setPosition(getPadWidth() - getScaleWidth() / 2f, (halfPadHeight - getScaleHeight() / 2f));
            } else if (posit == LSOLayerPosition.RIGHT_BOTTOM) {
                setPosition(getPadWidth() - getScaleWidth() / 2f, (getScaleHeight() / 2f));
            } else if (posit == LSOLayerPosition.LEFT) {
                // LEFT, RIGHT, TOP and BOTTOM keep the other coordinate as read back from
                // getPositionY or getPositionX.
                setPosition((getScaleWidth()) / 2f, getPositionY());
            } else if (posit == LSOLayerPosition.RIGHT) {
                setPosition(getPadWidth() - getScaleWidth() / 2f, getPositionY());
            } else if (posit == LSOLayerPosition.TOP) {
                setPosition(getPositionX(), (halfPadHeight - getScaleHeight() / 2f));
            } else if (posit == LSOLayerPosition.BOTTOM) {
                setPosition(getPositionX(), (getScaleHeight() / 2f));
            }
            positionFlipped = false;
        } else {
            if (posit == LSOLayerPosition.LEFT_TOP) {
                // Unmirrored LEFT_TOP with a 200x100 scaled layer calls setPosition(100, 50),
                // which the transform receives as (100, 1230) on a 1280-high pad.
                setPosition((getScaleWidth()) / 2f, (getScaleHeight()) / 2f);
            } else if (posit == LSOLayerPosition.LEFT_BOTTOM) {
                setPosition((getScaleWidth()) / 2f, (halfPadHeight - getScaleHeight() / 2f));
            } else if (posit == LSOLayerPosition.RIGHT_TOP) {
                setPosition((getPadWidth() - getScaleWidth() / 2f), (getScaleHeight() / 2f));
            } else if (posit == LSOLayerPosition.RIGHT_BOTTOM) {
                setPosition((getPadWidth() - getScaleWidth() / 2f), (halfPadHeight - getScaleHeight() / 2f));
            } else if (posit == LSOLayerPosition.LEFT) {
                setPosition((getScaleWidth()) / 2f, getPositionY());
            } else if (posit == LSOLayerPosition.RIGHT) {
                setPosition(getPadWidth() - getScaleWidth() / 2f, getPositionY());
            } else if (posit == LSOLayerPosition.TOP) {
                setPosition(getPositionX(), (getScaleHeight() / 2f));
            } else if (posit == LSOLayerPosition.BOTTOM) {
                setPosition(getPositionX(), halfPadHeight - getScaleHeight() / 2f);
            }
        }

    }

    private boolean isSizeUnset() {
        return (padWidth == 0 || padHeight == 0);
    }

    /**
     * 返回图层的position的X坐标.
     *
     * @return
     */
    public float getPositionX() {
        // Before preparation this returns the pending value, which is -1 if none was set.
        if (isSizeUnset() || !prepared.get())  //在没有初始化前,返回暂存值
        {

            return pendingPositionX;
        }
        if (transform != null) {
            return transform.getPositionX();
        } else {
            return 0;
        }
    }

    /**
     * 返回图层的position的Y坐标.
     *
     * @return
     */
    public float getPositionY() {
        if (isSizeUnset() || !prepared.get())  //在没有初始化前,返回暂存值
        {

            return pendingPositionY;
        }

        if (transform != null) {
            // Undoes the flip in setPosition, so an unmirrored setPosition(x, 100) reads back 100
            // whatever the pad height.
            return padHeight - transform.getPositionY();
        } else {
            return 0;
        }
    }

    /**
     * 设置 R百分比等;
     *
     * @param percent
     */
    public void setRedPercent(float percent) {

        // The value is stored until prepare creates the adjuster, and applyPendingSettings then
        // replays it.
        if (colorAdjuster != null) {
            colorAdjuster.setRed(percent);
        } else {
            pendingRedPercent = percent;
        }
    }

    /**
     * 设置 Green百分比
     *
     * @param percent
     */
    public void setGreenPercent(float percent) {
        if (colorAdjuster != null) {
            colorAdjuster.setGreen(percent);
        } else {
            pendingGreenPercent = percent;
        }
    }

    /**
     * 设置蓝色通道百分比
     *
     * @param percent
     */
    public void setBluePercent(float percent) {
        if (colorAdjuster != null) {
            colorAdjuster.setBlue(percent);
        } else {
            pendingBluePercent = percent;
        }
    }

    public void setAlphaPercent(float percent) {
        if (colorAdjuster != null) {
            colorAdjuster.setAlpha(percent);
        } else {
            pendingAlphaPercent = percent;
        }
    }

    public void setRGBAPercent(float percent) {
        // Sets all four channels to one value, or stores all four as pending.
        if (colorAdjuster != null) {
            colorAdjuster.setRed(percent);
            colorAdjuster.setGreen(percent);
            colorAdjuster.setBlue(percent);
            colorAdjuster.setAlpha(percent);
        } else {
            pendingRedPercent = percent;
            pendingGreenPercent = percent;
            pendingBluePercent = percent;
            pendingAlphaPercent = percent;

        }
    }

    public void setVisibleCircle(float radius, PointF center) {
        // Shape and border settings are not stored. Before prepare creates the adjuster they are
        // dropped.
        if (colorAdjuster != null) {
            colorAdjuster.setCircleImage(radius, center);
        }
    }

    public void setVisibleCircleBorder(float innerRadius, float outRadius, float borderR, float borderG, float borderB) {
        if (colorAdjuster != null) {
            colorAdjuster.setChromaKeyParams(innerRadius, outRadius, borderR, borderG, borderB);
        }
    }

    public void setVisibleRect(float cx, float cy, float width, float height) {
        if (colorAdjuster != null) {
            colorAdjuster.setRectImage(cx, cy, width, height);
        }
    }

    public void setVisibleRectBorder(float cx, float cy, float width, float height, float radius) {
        if (colorAdjuster != null) {
            colorAdjuster.setBlurParams(cx, cy, width, height, radius);
        }
    }

    /**
     * 更新滤镜: 切换滤镜, 绿幕抠像和遮罩.
     */
    protected void updateFilters() {
        //① filter
        synchronized (switchLock) {
            // A queued switch is applied once and the queue is cleared under switchLock. A switch
            // requested while this block runs waits for the lock and takes effect on the next
            // call.
            if (pendingSwitchType > 0) {
                if (pendingSwitchType == 1) {
                    this.setFilter(pendingFilter);
                } else {
                    this.setFilterList(pendingFilterList);
                }
                pendingSwitchType = 0;
                pendingFilterList = null;
                pendingFilter = null;
            }
        }

        //② greenMatting
        ensureIoSize();
        // Turning matting off releases its passes, and turning it on again rebuilds them from
        // scratch.
        if (!greenMatting.get() && !greenMattingFilters.isEmpty())//关闭了
        {

            for (OffscreenFilterRenderer f1 : greenMattingFilters) {
                f1.release();
            }
            greenMattingFilters.clear();
        }
        if (greenMatting.get() && greenMattingFilters.isEmpty())//如果没初始化的话,会在这里初始化.
        {

            // Three passes in order: green matting, pass-through, and a bitmap pass given a black
            // bitmap uploaded with recycle set to true.
            OffscreenFilterRenderer f1 = new OffscreenFilterRenderer(ioWidth, ioHeight, padWidth, padHeight);
            GreenMattingFilter gr = new GreenMattingFilter();
            f1.setFilter(gr);
            greenMattingFilters.add(f1);

            OffscreenFilterRenderer f2 = new OffscreenFilterRenderer(ioWidth, ioHeight, padWidth, padHeight);
            PassThroughFilter pt = new PassThroughFilter();
            f2.setFilter(pt);
            greenMattingFilters.add(f2);

            OffscreenFilterRenderer f3 = new OffscreenFilterRenderer(ioWidth, ioHeight, padWidth, padHeight);

            BitmapFilter bm = new BitmapFilter();
            bm.setBitmapOnGPU(TimeUtil.createBlackBitmap(), true);
            f3.setFilter(bm);
            greenMattingFilters.add(f3);
        }
        //③ 遮罩
        synchronized (maskLock) {
            // Mask swap: the old mask pass is removed from the chain and released, and a new one
            // built from maskBitmap is appended last. maskBitmap is then set to null, so the layer
            // no longer holds the bitmap.
            if (maskPending) {//需要改变;  删除旧 filterChain 添加新filterChain
                maskPending = false;
                final LanSongMaskBlendFilter gf;

                //先移除旧的.
                if (this.filterChain != null && this.maskChain != null) {
                    if (filterChain.contains(maskChain)) {
                        filterChain.remove(maskChain);
                    }
                }
                if (this.maskChain != null) //清除以前的
                {
                    maskChain.release();
                    maskChain = null;
                }
                if (maskBitmap != null) {
                    gf = new LanSongMaskBlendFilter();
                    // maskRecycle is handed to the filter together with the bitmap.
                    gf.setBitmapOnGPU(maskBitmap, maskRecycle);

                    if (this.filterChain != null && this.maskChain == null) {
                        this.maskChain = new OffscreenFilterRenderer(ioWidth, ioHeight, padWidth, padHeight);
                        this.maskChain.setFilter(gf);
                        this.filterChain.add(maskChain);
                    }
                    this.maskBitmap = null;
                }
            }
        }
    }

    /**
     * @param f
     * @hide 设置子类在draw时使用的额外滤镜;
     */
    protected final void setExtraFilter(LanSongFilter f) {
        // Uses the io and pad sizes current at this call. release frees the renderer.
        extraChain = new OffscreenFilterRenderer(ioWidth, ioHeight, padWidth, padHeight);
        extraChain.setFilter(f);
    }

    /**
     * @hide 调用extraFilter 返回id;
     */
    protected final int processExtraFilter(int id) {
        // setExtraFilter must have run first, because extraChain is used without a null check.
        extraChain.drawFrame(id);
        return extraChain.getTextureId();
    }

    protected void onAttached() {

    }

    /**
     * @hide Called by the layer queue when the preview pauses, resumes or starts again from 0;
     * layers that play their own sound override them.
     */
    protected void pauseLayer() {
    }

    protected void resumeLayer() {
    }

    protected void resetLayer() {
    }

    // override by subclass
    protected boolean canDraw() {
        return true;
    }

    /**
     * @param time The current time in US
     * @hide 更新时间;
     */
    protected final void setCurrentTimeUs(long time) {
        // This time is read by isShownNow, applyAnimations and the timed animations in drawFrame.
        currentTimeUs = time;
    }

    /**
     * 增加动画
     *
     * @param at
     */
    public void addAnimationOLD(Animation at) {
        synchronized (animationLock) {
            // An animation already in the list is not added twice. applyAnimations runs the
            // animations in list order.
            if (!animations.contains(at)) {
                animations.add(at);
            }
        }
    }

    /**
     * 删除动画
     *
     * @param at
     */
    public void removeAnimationOLD(Animation at) {
        synchronized (animationLock) {
            if (animations.contains(at)) {
                animations.remove(at);
            }
        }
    }

    /**
     * 删除所有动画
     */
    public void removeAllAnimationOLD() {
        synchronized (animationLock) {
            animations.clear();
        }
    }

    public void addAnimationAtTimeUs(LSOAnimationOld at, long timeUs) {
        // Null or released animations are ignored. The animation gets its start time and the io
        // and pad sizes current at this call before prepare runs. No duplicate check is made.
        if (at == null || at.isReleased()) {
            return;
        }

        synchronized (timedAnimations) {
            at.setStartTimeUs(timeUs);
            at.setIoSize(ioWidth, ioHeight, padWidth, padHeight);
            at.prepare();
            timedAnimations.add(at);
        }
    }

    public void removeAnimation(LSOAnimationOld at) {
        if (at == null) {
            return;
        }
        synchronized (timedAnimations) {
            // Only queues the removal, and only for an animation currently in the list. The next
            // drawFrame releases it and removes it.
            if (timedAnimations.contains(at)) {
                removedAnimations.add(at);
            }
        }

    }
    public void removeAllAnimation() {
        removeAllAnimations.set(true);
    }


    public void addDisplayTimeRange(LSOTimeRange range) {
        synchronized (visibilityLock) {
            // A range the list already contains, as judged by contains, is skipped.
            if (!displayTimeRanges.contains(range)) {
                displayTimeRanges.add(range);
            }
        }
    }

    public void addDisplayTimeRange(long start_us, long end_us) {
        synchronized (visibilityLock) {
            // Ranges with end <= start are ignored without a log, and no duplicate check is made.
            if (end_us > start_us) {
                LSOTimeRange range = new LSOTimeRange(start_us, end_us);
                displayTimeRanges.add(range);
            }
        }
    }

    public void setDisplayTimeRange(long start_us, long end_us) {
        synchronized (visibilityLock) {
            // Replaces all ranges with one. An invalid range logs an error and leaves the existing
            // ranges untouched.
            if (end_us > start_us) {
                LSOTimeRange range = new LSOTimeRange(start_us, end_us);
                displayTimeRanges.clear();
                displayTimeRanges.add(range);

            } else {
                LSOLog.e("setDisplayTimeRange error .  endUs <= startUs. " + "==>" + " startUs:" + start_us + " endUs: " + end_us);
            }
        }
    }

    public void removeDisplayTimeRange(LSOTimeRange range) {
        synchronized (visibilityLock) {
            if (displayTimeRanges.contains(range)) {
                displayTimeRanges.remove(range);
            }
        }
    }

    public void removeAllDisplayTimeRange() {
        synchronized (visibilityLock) {
            // With no ranges left, isShownNow goes back to the visibility mode alone.
            displayTimeRanges.clear();
        }
    }

    protected void applyAnimations() {
        synchronized (animationLock) {
            // Each old-style animation runs with the layer and the current time, under
            // animationLock so it cannot be added or removed meanwhile.
            for (Animation am : animations) {
                am.run(this, currentTimeUs);
            }
        }
    }

    protected abstract void drawContent();

    // override by subclass
    protected boolean shouldDrawFrame() {
        return true;
    }                                          //是否绘图;


    protected void markDeletedFromPad() {
        // Marks the layer as removed and released. The preview and encode visibility checks then
        // return false.
        deletedFromPad.set(true);
        synchronized (this) {
            released = true;
        }
    }

    protected boolean isReleased() {
        return released;
    }

    /**
     * @param layer
     * @param presentationTimeUs
     * @hide 刷新时, 图层layer的回调
     */
    protected void onLayerUpdate(Layer layer, long presentationTimeUs) {

    }

    /**
     * 图层就绪监听器,在图层可用时回调.
     */
    public void setOnLayerAvailableListener(onLayerAvailableListener listener) {
        availableListener = listener;
    }

    protected final void notifyLayerAvailable() {
        // A message is posted only when both a handler and a listener exist. It is handled later
        // on the handler's Looper thread, not during this call.
        if (handler != null && availableListener != null) {
            // 805: 图层可用的消息
            handler.sendMessage(handler.obtainMessage(805));
        }
    }

    private void ensureIoSize() {
        // A zero io size falls back to the pad size. If the pad is also 0x0, this only logs and
        // the callers go on with zero sizes.
        if (ioWidth == 0
                || ioHeight == 0) {
            this.ioWidth = padWidth;
            this.ioHeight = padHeight;
        }

        if (ioWidth == 0
                || ioHeight == 0) {
            LSOLog.e("checkFilterIOSize error");
        }
    }

    private void addGaussianBlurFilter(LanSongGaussianBlurFilter filter) {
        // Splits the filter into two consecutive passes, first body then second body, so the
        // second reads the first's output. A null filter adds nothing.
        if (filterChain != null && filter != null) {
            ensureIoSize();
            OffscreenFilterRenderer f = new OffscreenFilterRenderer(ioWidth, ioHeight, padWidth, padHeight);
            f.setFilter(filter.getBlurBody1());

            OffscreenFilterRenderer f2 = new OffscreenFilterRenderer(ioWidth, ioHeight, padWidth, padHeight);
            f2.setFilter(filter.getBlurBody2());

            filterChain.add(f);
            filterChain.add(f2);
        }
    }

    private void addBlurFilter(LanSongBlurFilter filter) {
        // Same two-pass split as addGaussianBlurFilter, using this filter's two bodies.
        if (filterChain != null && filter != null) {
            ensureIoSize();
            OffscreenFilterRenderer f = new OffscreenFilterRenderer(ioWidth, ioHeight, padWidth, padHeight);
            f.setFilter(filter.getBlurBody1());

            OffscreenFilterRenderer f2 = new OffscreenFilterRenderer(ioWidth, ioHeight, padWidth, padHeight);
            f2.setFilter(filter.getBlurBody2());

            filterChain.add(f);
            filterChain.add(f2);
        }
    }


    /**
     * @param bitmap
     * @param recycle
     * @hide 对图层设置Bitmap的遮罩;
     */
    public void setMaskBitmapWithRecycle(Bitmap bitmap, boolean recycle) {

        // Null bitmaps are ignored. The mask takes effect on the next updateFilters, and a later
        // call before then replaces this bitmap.
        if (bitmap != null) {
            synchronized (maskLock) {
                this.maskBitmap = bitmap;
                this.maskPending = true;
                this.maskRecycle = recycle;
            }
        }
    }

    private int processBeauty(int textureId) {
        ensureIoSize();
        // With beauty off, the input id is returned unchanged. The renderer and filter are created
        // on first use and kept, and the level is pushed only when it differs from the filter's
        // current level.
        int procID = textureId;
        if (beautyEnabled.get()) {
            if (beautyChain == null) {
                beautyChain = new OffscreenFilterRenderer(ioWidth, ioHeight, padWidth, padHeight);
                beautyFilter = new LanSongBeautyAdvanceFilter();
                beautyChain.setFilter(beautyFilter);
            }

            if (beautyFilter != null) {
                if (beautyLevel != beautyFilter.getBeautyLevel()) {
                    beautyFilter.setBeautyLevel(beautyLevel);
                }
            }

            beautyChain.drawFrame(textureId);
            procID = beautyChain.getTextureId();
        }
        return procID;
    }


}
