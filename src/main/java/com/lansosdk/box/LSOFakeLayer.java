/*
 * Holds the base state and per-frame GPU pipeline for one layer of a composition. That state
 * covers the asset path, size and duration, a centre and size in view coordinates that some
 * getters convert to canvas coordinates, timing, visibility, and touch and selection flags. On the
 * render thread, prepareFrame does its setup once until release clears its flag. Each frame, a
 * subclass hands a texture to setTextureId, possibly through the external-texture copy.
 * updateTransform then applies colour adjustments and the user filter chain, draws through a
 * TransformRenderer and runs any green-matting stages, and updateFilterChain draws the result at
 * canvas size. Filter edits are queued under filterLock and take effect inside the next
 * applyFilters.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.lansosdk.LanSongFilter.LanSongBlurFilter;
import com.lansosdk.LanSongFilter.LanSongFilter;
import com.lansosdk.LanSongFilter.LanSongGaussianBlurFilter;
import com.lansosdk.box.matting.BitmapFilter;
import com.lansosdk.box.matting.GreenMattingFilter;
import com.lansosdk.box.matting.PassThroughFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 图层基类.
 */
public abstract class LSOFakeLayer {
    /**
     * Type codes as the checks below read them: 1 counts as both concat and video, 2 is concat
     * bitmap, 3 bitmap, 5 MV and 7 video.
     */
    private int layerType;
    private LSOScaleType scaleType = LSOScaleType.NONE;
    private String tag = "";
    private String originalPath = null;
    private int assetWidth;
    private int assetHeight;
    /**
     * Set when a later asset replaces an earlier one, or when prepareFrame has to recreate the
     * renderer; updateTransform then builds a new renderer and replays stored settings onto it.
     */
    private boolean pendingRebuild = false;
    /**
     * Positions and layer sizes are measured in view units; canvasWidth/canvasHeight is the size
     * the ViewportRenderer draws at, and the InView getters scale by canvas/view.
     */
    protected int viewWidth;
    protected int viewHeight;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * 0 means visible; setVisibility only ever stores 0 or 4.
     */
    private AtomicInteger visibility = new AtomicInteger(0);
    private long currentTimeUs = 0L;
    protected int originalWidth = 0;
    protected int originalHeight = 0;
    private TransformRenderer renderer;
    protected float layerWidth;
    protected float layerHeight;
    private float rotation;
    private float positionX;
    private float positionY;
    /**
     * The size that setScaleFactor multiplies; set by setScaleType, or taken from the asset size
     * on the first setScaleFactor while still zero.
     */
    private float baseScaleWidth;
    private float baseScaleHeight;
    private long startTimeOfComp = 0L;
    private long endTimeOfComp = 0L;
    private long displayDurationUs;
    private long originalDurationUs;
    private long thumbnailDurationUs;
    private int frameCount = 0;
    private long cutEndTimeUs = 0L;
    private long cutStartTimeUs = 0L;
    private ViewportRenderer filterPipeline = null;
    private AtomicBoolean frameUpdated = new AtomicBoolean(false);
    protected float touchRotateAngle = 0.0f;
    private boolean mirrorX;
    private boolean mirrorY;
    private LSOLayerPosition layerPosition = LSOLayerPosition.NONE;
    /**
     * True only from setPosition(LSOLayerPosition) until the setPosition(x, y) call it makes, so
     * that call keeps layerPosition instead of resetting it to NONE.
     */
    private boolean positionByEnum = false;
    private boolean positionLocked = false;

    /**
     * The TransformRenderer is not made here because it needs asset and view sizes; initSize or
     * prepareFrame creates it.
     */
    protected LSOFakeLayer(int inLayerType) {
        layerType = inLayerType;
        filterPipeline = new ViewportRenderer();
    }

    //------------------------------------------------------------
    //内部调用,设置资源路径/宽度/高度/总时长.
    //------------------------------------------------------------
    protected final void setAssetInfo(String videoPath, int video_width, int video_height,
                                   long total_time_us) {
        // The first call with a nonzero size fixes the original size; later calls keep it.
        // Example: 1920x1080, then 1280x720, leaves originalWidth at 1920, sets assetWidth to 1280
        // and turns pendingRebuild on.
        if (originalWidth == 0 || originalHeight == 0) {//如果没有设置.
            originalWidth = video_width;
            originalHeight = video_height;
        }

        // A nonzero assetWidth means an asset was already set, so the renderer sized for it must
        // be replaced on the next updateTransform.
        if (assetWidth != 0) {//资源已经有，设置了新资源
            pendingRebuild = true;
        }
        originalPath = videoPath;
        assetWidth = video_width;
        assetHeight = video_height;

        // Every call resets duration, thumbnail duration, cut end, layer size, rotation and
        // display duration to the new asset's values, dropping earlier edits to them.
        originalDurationUs = total_time_us;
        thumbnailDurationUs = total_time_us; //缩略图时长和视频时长一致.
        cutEndTimeUs = total_time_us; //结束时间和视频总时长一致.

        layerWidth = assetWidth;
        layerHeight = assetHeight;

        LSOLog.d(" asset size is :" + video_width + " x " + video_height
                + " duration:" + originalDurationUs);

        rotation = 0;
        displayDurationUs = total_time_us;//比如2秒的图层, 也默认显示(只要在合成时长范围内)2秒;
    }

    /**
     * Must run before setPosition(x, y), which uses renderer without a null check. The renderer is
     * only created when absent, so a later call with a new view size just changes
     * viewWidth/viewHeight and updateTransform resizes the renderer.
     */
    protected final void initSize(int width, int height, int canvasW, int canvasH) {
        viewWidth = width;
        viewHeight = height;
        positionX = viewWidth / 2f;
        positionY = viewHeight / 2f;
        canvasWidth = canvasW;
        canvasHeight = canvasH;

        if (renderer == null) {
            renderer = new TransformRenderer(assetWidth, assetHeight, viewWidth, viewHeight);
        }
    }

    public int getLayerType() {
        return layerType;
    }

    public boolean isConcatVideoLayer() {
        if (layerType == 1) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isConcatBitmapLayer() {
        if (layerType == 2) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isConcatLayer() {
        return layerType == 2 || layerType == 1;
    }

    public boolean isMVLayer() {
        if (layerType == 5) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isBitmapLayer() {
        if (layerType == 3) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isVideoLayer() {
        // Type 1 passes here and in isConcatLayer, so a concat video layer is treated as both.
        if (layerType == 7 || layerType == 1) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * 内部调用,是否循环播放
     */
    private AtomicBoolean looping = new AtomicBoolean(false);

    public String getOriginalPath() {
        return originalPath;
    }

    public long getOriginalDurationUs() {
        return originalDurationUs;
    }

    public int getOriginalWidth() {
        return originalWidth;
    }

    public int getOriginalHeight() {
        return originalHeight;
    }

    public void setUserObject(Object obj) {
        userObject = obj;
    }

    public Object getUserObject() {
        return userObject;
    }

    public int getLayerIndex() {
       return 0;
    }

    private Object userObject = null;

    public long getDisplayDurationUs() {
        return displayDurationUs;
    }

    public long getThumbnailDurationUs() {
        return thumbnailDurationUs;
    }


    /**
     * Rejected for types 1 and 7, as the log says. Fixing a duration also turns looping off, so
     * the layer shows once for that length.
     */
    public void setDisplayDurationUs(long durationUs) {
        if (layerType == 1 || layerType == 7) {
            LSOLog.e("video not support setLayerDurationUs. 视频不支持设置图层时长, 请用setCutStartTimeUs或 setCutEndTimeUs");
            return;
        }
        looping.set(false);//如果是设置了图层的时长;则不再循环,这样就从时间轴中裁剪一段.
        displayDurationUs = durationUs;
    }

    public long getStartTimeOfComp() {
        return startTimeOfComp;
    }

    public long getCutStartTimeUs() {
        return 0;
    }

    public long getCutEndTimeUs() {
        return cutEndTimeUs;
    }

    /**
     * For types 1 and 7 the base method does nothing and subclasses supply the crop; other types
     * only log.
     */
    public void setCropRect(LSORect rect) {
        if (layerType == 7 || layerType == 1) {
           //子类实现.
        } else {
            LSOLog.e("setCropRect error. only video layer support.");
        }
    }

    public void setCropRectPercent(float left, float top, float right, float bototom) {
        if (layerType == 7 || layerType == 1) {
            //子类实现.
        } else {
            LSOLog.e("setCropRect error. only video layer support.");
        }
    }

    public void setCropRectToOriginal() {
        LSOLog.e("setCropRectToOriginal error. call parent method .");
    }

    /**
     * The base version answers with the whole original frame, from 0,0 to originalWidth x
     * originalHeight.
     */
    public LSORect getCropRect() {
        LSOLog.e("crop rect error. call parent method .");
        return new LSORect(0, 0, originalWidth, originalHeight);
    }

    public void setLooping(boolean b) {

        // Concat layers keep looping at its current value.
        if (isConcatLayer()) {
            LSOLog.w("concat layer not support looping. (拼接图层不支持循环)");
        } else {
            looping.set(b);
        }
    }


    /**
     * Converts the centre from view units to canvas units. Example: view 540x960, canvas
     * 1080x1920, centre (270, 480) gives (540, 960). Float division, so a zero view size yields
     * infinity or NaN rather than an exception.
     */
    public LSOPoint getCenterPositionInView() {
        float scaleX = positionX * canvasWidth / viewWidth;
        float scaleY = positionY * canvasHeight / viewHeight;

        return new LSOPoint(scaleX, scaleY);
    }

    public void setCenterPositionInView(float x, float y) {
        // Inverse of getCenterPositionInView: with the sizes above, (540, 960) becomes (270, 480);
        // it goes through setPosition, so layerPosition resets to NONE.
        float scalex = x * viewWidth / canvasWidth;
        float scaley = y * viewHeight / canvasHeight;
        setPosition(scalex, scaley);
    }


    public LSORect getCurrentRectInComp() {
        float tmpX, tmpY;
        // View-space rect with a top-left origin: centre 270 with width 200 gives left 170.
        tmpX = positionX - (layerWidth / 2f); //左上角为原点;
        tmpY = positionY - (layerHeight / 2f);

        return new LSORect(tmpX, tmpY, layerWidth, layerHeight);
    }

    public LSORect getCurrentRectInView() {
        float scaleW, scaleH;
        float tmpX, tmpY;
        // Cast before dividing so the ratio is not truncated: in int math 540/1080 would give 0.
        scaleW = (float) canvasWidth / viewWidth;
        scaleH = (float) canvasHeight / viewHeight;

        tmpX = positionX - (layerWidth / 2f);
        tmpY = positionY - (layerHeight / 2f);

        // Corner and size are both scaled, so the rect is wholly in canvas units.
        tmpX = (tmpX * scaleW);
        tmpY = (tmpY * scaleH);
        float widthAfterScale = layerWidth * scaleW;
        float hegihtAfterScale = layerHeight * scaleH;


        return new LSORect(tmpX, tmpY, widthAfterScale, hegihtAfterScale);
    }

    /**
     * 内部调用,是否已经被选中的图层.
     */
    private AtomicBoolean selected = new AtomicBoolean(false);

    /**
     * The flag is kept even with no renderer; a rebuilt renderer gets the selection frame back
     * from it in updateTransform.
     */
    public void setSelected(boolean value) {
        selected.set(value);
        if (renderer != null) {
            renderer.setSelectFrameVisible(value);
        }
    }

    /**
     * 设置选择框的颜色.  如 Color.YELLOW;(黄色)
     */
    public void setSelectedColor(int color) {
        if (renderer != null) {
            // Converts 0-255 channels to 0-1: Color.YELLOW gives 1, 1, 0.
            renderer.setSelectFrameColor((float) Color.red(color) / 255f, (float) Color.green(color) / 255f, (float) Color.blue(color) / 255f);
        }
    }

    /**
     * 设置剪裁框.
     * <p>
     * 剪裁参数是相对于图层的, 占图层大小的百分比.
     *
     * @param left   裁剪框在图层 x轴的百分比.
     * @param top    裁剪框在图层 y轴的百分比.
     * @param right  裁剪框的宽度, 占图层宽度的百分比.
     * @param bottom 裁剪框的高度, 占图层高度的百分比.
     */
    public void setVisibleRect(float left, float top, float right, float bottom) {
        if (renderer != null) {
            renderer.setVisibleRect(left, top, right, bottom);
        }
    }


    public boolean isSelected() {
        return selected.get();
    }


    /**
     * 内部调用,是否可以触摸.
     */
    private AtomicBoolean touchEnabled = new AtomicBoolean(true);

    public void setTouchEnable(boolean value) {
        touchEnabled.set(value);
        // Only the frame is hidden; the selected flag keeps its value.
        if (!value && renderer != null) //不可以点击以后,直接把选择框取消掉.
        {
            renderer.setSelectFrameVisible(false);
        }
    }

    public boolean getTouchEnable() {
        return touchEnabled.get();
    }

    /**
     * 内部调用,是否正在被触摸.
     */
    private AtomicBoolean touching = new AtomicBoolean(false); //当手势直接操作某个Layer时候会设置该值为true;

    public void setTouching(boolean value) {
        touching.set(value);
    }

    public boolean isTouching() {
        return touching.get();
    }

    /**
     * 初始化渲染器和滤镜管线, 只做一次.
     */
    protected int prepareFrame() {
        // Always returns 0 here; the work runs once until release clears initialized.
        int textureIO = 0;

        // The flag is set before the work, so a second call returns at once.
        if (initialized.get()) {//判断是否初始化过.
            return textureIO;
        } else {
            initialized.set(true);
        }
        // After release() the renderer and pipeline are gone: they are made again, and the next
        // updateTransform rebuilds the renderer with the layer's settings, as after a new asset.
        if (renderer == null) {
            // Raising pendingRebuild also makes the next updateTransform replace this renderer and
            // replay stored position, rotation, scale, mirror, selection and opacity.
            renderer = new TransformRenderer(assetWidth, assetHeight, viewWidth, viewHeight);
            pendingRebuild = true;
        }
        if (filterPipeline == null) {
            filterPipeline = new ViewportRenderer();
        }
        renderer.init();//如果初始化没有,则需要把PROGRAM再装入一次.
        // The pipeline is sized to the canvas; updateFilterChain remakes it if the canvas size
        // changes later.
        filterPipeline.setSize(canvasWidth, canvasHeight);

        return textureIO;
    }

    /**
     * Per-frame pull of a new source frame (video, camera), before updateTransform.
     */
    protected void updateFrame() {
    }

    // External (OES) texture of a video, camera or surface source, copied into a 2D buffer.
    private int[] oesTextureIds = new int[1];
    /**
     * Passed unchanged to the copy draw in drawOesTarget; its contents are whatever the subclass
     * wrote into it.
     */
    protected final float[] oesMatrix = new float[16];
    private FrameBuffer3 oesTarget;
    private GlRenderState oesShader;
    private LayerRenderer oesDrawer;

    /**
     * Render thread: makes the external texture and the buffer it is copied into; returns the texture.
     */
    protected final int createOesTarget(int width, int height) {
        // Makes the external texture, a shader state, a drawer covering width x height centred at
        // (width/2, height/2) with scale 1, and a framebuffer of the same size. The returned id is
        // the texture the subclass feeds its source into.
        oesTextureIds[0] = FBOProgram.createTextureObject();
        oesShader = new GlRenderState();
        oesDrawer = new LayerRenderer(new VertexBuffer(GlConstants.MATRIX_BOX));
        oesDrawer.setScale(1, 1);
        oesDrawer.setPosition(width / 2.0f, height / 2.0f);
        oesDrawer.setSize(width, height);
        oesTarget = new FrameBuffer3(width, height);
        return oesTextureIds[0];
    }

    /**
     * From updateFrame: copies the new frame (if any) and makes the buffer this frame's texture.
     */
    protected final void drawOesTarget(boolean newFrame) {
        if (oesTarget == null) {
            return;
        }
        // Without a new frame the buffer keeps the last copy, so the layer still has something to
        // draw.
        if (newFrame) {
            oesTarget.bind();
            oesDrawer.draw(oesShader, oesTextureIds[0], oesMatrix);
            oesTarget.unbind();
        }
        // Reset every call, even without a new frame, because updateTransform overwrites textureId
        // each frame with its processed output.
        setTextureId(oesTarget.getTextureId());
    }

    protected final boolean hasOesTarget() {
        return oesTarget != null;
    }

    /**
     * Each part is nulled or zeroed after release and the texture is deleted only when its id is
     * above 0, so a second call does nothing.
     */
    private void releaseOesTarget() {
        if (oesTarget != null) {
            oesTarget.release();
            oesTarget = null;
        }
        if (oesShader != null) {
            oesShader.release();
            oesShader = null;
        }
        if (oesTextureIds[0] > 0) {
            GlUtils.deleteTextures(1, oesTextureIds);
            oesTextureIds[0] = 0;
        }
    }

    private int textureId;
    private AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * 是否是绿幕图层;
     */
    private AtomicBoolean greenMatting = new AtomicBoolean(false);
    private ArrayList<OffscreenFilterRenderer> postProcessors = new ArrayList<>();

    /**
     * Besides storing the id, syncs the matting stages with the greenMatting flag, so a flag
     * change takes effect here on the next frame.
     */
    protected final void setTextureId(int inID) {
        textureId = inID;

        //viewWidth是由于上边的变换,导致了很多的滤镜宽度和高度,跟viewWidth和viewHeight一至,而不是canvasWidth和canvasHeight.
        if (!greenMatting.get() && !postProcessors.isEmpty()) {
            for (OffscreenFilterRenderer bof : postProcessors) {
                bof.release();
            }
            postProcessors.clear();
        }

        // Matting on with no stages: builds three view-sized stages that run in order,
        // GreenMattingFilter, then pass-through, then a BitmapFilter with a black bitmap uploaded
        // via setBitmapOnGPU.
        if (greenMatting.get() && postProcessors.isEmpty()) {
            OffscreenFilterRenderer bo1 = new OffscreenFilterRenderer(viewWidth, viewHeight, viewWidth, viewHeight);
            bo1.setFilter(new GreenMattingFilter());
            postProcessors.add(bo1);

            OffscreenFilterRenderer bo2 = new OffscreenFilterRenderer(viewWidth, viewHeight, viewWidth, viewHeight);
            bo2.setFilter(new PassThroughFilter());
            postProcessors.add(bo2);


            BitmapFilter mmf = new BitmapFilter();
            mmf.setBitmapOnGPU(TimeUtil.createBlackBitmap(),true); //获取mask 图片.
            OffscreenFilterRenderer bo3 = new OffscreenFilterRenderer(viewWidth, viewHeight, viewWidth, viewHeight);
            bo3.setFilter(mmf);
            postProcessors.add(bo3);
        }
    }

    /**
     * Only sets the flag; the stages are built or freed in the next setTextureId.
     */
    public void setGreenMattingEnable(boolean value) {
        greenMatting.set(value);
    }

    public boolean isGreenMatting() {
        return greenMatting.get();
    }


    protected void updateTransform() {
        // Filters run first, at the asset size, on the raw frame, before the renderer scales,
        // rotates and positions it.
        if (enabled) {
            //滤镜效果要先做.

            textureId = applyFilters(textureId);

            if (pendingRebuild) //在设置资源后,有重新更新资源的意识,直接换就可以了.
            {
                // The old renderer is released before the new one is made and initialised. The
                // replay below re-derives the size from a non-NONE scale type, re-normalises
                // rotation, re-flips Y against the current view height, and restores mirror,
                // selection and opacity.
                if (renderer != null) {
                    renderer.release();
                    renderer = null;
                }
                renderer = new TransformRenderer(assetWidth, assetHeight, viewWidth, viewHeight);
                renderer.init();

                if (scaleType != LSOScaleType.NONE) {
                    setScaleType(scaleType);
                }
                setRotation(rotation);
                setPosition(positionX, positionY);
                renderer.setMirror(mirrorX, mirrorY);
                renderer.setSelectFrameVisible(selected.get());
                setOpacityPercent(opacityPercent);

                pendingRebuild = false;
            } else {
                // This branch relies on prepareFrame having created the renderer. A view size
                // change resizes it and refits a non-NONE scale type to the new view.
                if (viewWidth != renderer.getViewWidth() || viewHeight != renderer.getViewHeight()) {
                    renderer.setViewSize(viewWidth, viewHeight);
                    if (scaleType != LSOScaleType.NONE) {
                        setScaleType(scaleType);
                    }
                }

            }


            textureId = renderer.drawFrame(textureId);

            // A -1 result is only logged; it is still passed on as this frame's texture.
            if (textureId == -1) {
                LSOLog.e(" layer transformIO  id  is -1. error.");
            }

        }
        //在更新transform的时候直接处理了 绿幕.
        if (!postProcessors.isEmpty()) {
            // Each stage draws the previous stage's output, so textureId ends as the last stage's
            // texture. This runs even when enabled is false.
            for (int i = 0; i < postProcessors.size(); i++) {
                OffscreenFilterRenderer bo = postProcessors.get(i);
                bo.drawFrame(textureId);
                textureId = bo.getTextureId();
            }
        }
    }


    /**
     * Requires prepareFrame to have made filterPipeline after any release, since it is used
     * without a null check.
     */
    protected void updateFilterChain() {
        if (!enabled) {
            return;
        }
        // A canvas size change replaces the pipeline with one of the new size rather than resizing
        // it.
        if (filterPipeline.getWidth() != canvasWidth
                || filterPipeline.getHeight() != canvasHeight) {
            filterPipeline.release();
            filterPipeline = null;
            filterPipeline = new ViewportRenderer();
            filterPipeline.setSize(canvasWidth, canvasHeight);
        }

        filterPipeline.drawTexture(textureId);
    }

    public void setStartTimeOfComp(long timeUs) {
        // Concat layers refuse a start time, and a negative time is silently ignored.
        if (isConcatLayer()) {
            LSOLog.e("setStartTimeOfComp error. layer is concat layer");
            return;
        }
        if (timeUs >= 0L) {
            startTimeOfComp = timeUs;
        }
    }

    public void setTag(String value) {
        tag = value;
    }

    public String getTag() {
        return tag;
    }

    public int getVisibility() {
        return visibility.get();
    }

    /**
     * 只接受0(可见)和4(不可见), 其他值按可见处理.
     */
    public void setVisibility(int value) {
        // Any value other than 0 or 4 counts as visible: setVisibility(8) stores 0.
        if (value != 0 && value != 4) {
            visibility.set(0);
            return;
        }
        visibility.set(value);
    }

    public void setVisibility(boolean visible) {
        if (visible) {
            setVisibility(0);
            return;
        }
        setVisibility(4);
    }

    protected final boolean isVisible() {
        if (visibility.get() == 0) {
            return true;
        }
        return false;
    }

    public boolean isDisplayAtCurrentTime() {
        return isVisible();
    }

    /**
     * Does nothing at all without a renderer. Example: base 1280x720 and factor 0.5 give 640x360,
     * handed to the renderer through setPosition and stored as the layer size.
     */
    public void setScaleFactor(float factor) {
        if (renderer != null) {
            if (baseScaleWidth == 0.0f || baseScaleHeight == 0.0f) {
                baseScaleWidth = assetWidth;
                baseScaleHeight = assetHeight;
            }
            float width = baseScaleWidth * factor;
            float height = baseScaleHeight * factor;
            renderer.setPosition(width, height);
            layerWidth = width;
            layerHeight = height;
        }
    }

    public void setScaleType(LSOScaleType type) {
        // The type is stored even without a renderer, so updateTransform can reapply it after a
        // rebuild or a view resize.
        scaleType = type;
        Vector2 size;
        if (type == LSOScaleType.VIDEO_SCALE_TYPE) {
            size = TimeUtil.fitInside(assetWidth, assetHeight, viewWidth, viewHeight);
        } else if (type == LSOScaleType.CROP_FILL_COMPOSITION) {
            size = TimeUtil.fitSize(assetWidth, assetHeight, viewWidth, viewHeight);
        } else if (type == LSOScaleType.FILL_COMPOSITION) {
            // FILL_COMPOSITION stretches the layer to exactly the view size, ignoring aspect
            // ratio.
            size = new Vector2(viewWidth, viewHeight);
        } else {
            // NONE and any other type fall back to the asset's own size.
            size = new Vector2(assetWidth, assetHeight);
        }
        baseScaleWidth = size.x;
        baseScaleHeight = size.y;
        layerWidth = size.x;
        layerHeight = size.y;
        if (renderer != null) {
            renderer.setPosition(size.x, size.y);
        }
    }

    public void setScaledValue(float width, float height) {
        // The scale type is reset to NONE even without a renderer, so later resizes and rebuilds
        // do not refit; the size itself is stored only when a renderer exists.
        scaleType = LSOScaleType.NONE;
        if (renderer != null) {
            renderer.setPosition(width, height);
            layerWidth = width;
            layerHeight = height;
        }
    }

    public float getLayerWidth() {
        return layerWidth;
    }

    public float getLayerHeight() {
        return layerHeight;
    }

    public float getScaleWidth() {
        return layerWidth;
    }

    public float getScaleHeight() {
        return layerHeight;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float angle) {
        float normalized = angle;
        // The raw angle is kept for getRotation; only the renderer gets the 0-360 value: -90
        // becomes 270, 725 becomes 5.
        rotation = angle;
        //换算到0-360度之间.
        while (normalized >= 360.0f) {
            normalized -= 360.0f;
        }
        while (normalized < 0.0f) {
            normalized += 360.0f;
        }
        if (renderer != null) {
            renderer.setRotation(normalized);
        }
    }

    protected final void startPipeline() {
        // Null-checked because release nulls the pipeline until prepareFrame runs again.
        if (filterPipeline != null) {
            filterPipeline.start();
        }
    }

    protected final void stopPipeline() {
        if (filterPipeline != null) {
            filterPipeline.stop();
        }
    }

    public void setTouchRotateAngle(float angle) {
        touchRotateAngle = angle;
    }

    public void setLayerMirror(boolean x, boolean y) {
        // Without a renderer the call is ignored and the mirror flags stay as they were.
        if (renderer != null) {
            mirrorX = x;
            mirrorY = y;
            renderer.setMirror(x, y);
        }
    }

    public void cancelLayerMirror() {
        if (renderer != null) {
            mirrorX = false;
            mirrorY = false;
            renderer.setMirror(false, false);
        }
    }

    public boolean isMirrorX() {
        return mirrorX;
    }

    public boolean isMirrorY() {
        return mirrorY;
    }

    public void setPosition(float x, float y) {
        // Stored before the renderer call; a missing renderer (initSize not yet run) throws here.
        positionX = x;
        positionY = y;
        if (!positionByEnum) {
            layerPosition = LSOLayerPosition.NONE;
        }
        positionByEnum = false;
        //渲染器的Y轴方向相反.
        float flippedY = viewHeight - y;
        // Y is flipped against the view height: with height 1920, y 480 reaches the renderer as
        // 1440.
        renderer.setCenter(x, flippedY);
    }

    public void setPosition(LSOLayerPosition position) {
        // Anchors use the current layer size, so size the layer first; the position is not
        // recomputed when the size changes later. Example: view 1080x1920, layer 540x960,
        // RIGHT_BOTTOM gives centre (810, 1440). NONE matches no branch and leaves the position as
        // is.
        float height = viewHeight;
        layerPosition = position;
        positionByEnum = true;
        if (position == LSOLayerPosition.LEFT_TOP) {
            setPosition(layerWidth / 2.0f, layerHeight / 2.0f);
            return;
        }
        if (position == LSOLayerPosition.LEFT_BOTTOM) {
            setPosition(layerWidth / 2.0f, height - layerHeight / 2.0f);
            return;
        }
        if (position == LSOLayerPosition.RIGHT_TOP) {
            setPosition(viewWidth - layerWidth / 2.0f, layerHeight / 2.0f);
            return;
        }
        if (position == LSOLayerPosition.RIGHT_BOTTOM) {
            setPosition(viewWidth - layerWidth / 2.0f, height - layerHeight / 2.0f);
            return;
        }
        if (position == LSOLayerPosition.LEFT) {
            setPosition(layerWidth / 2.0f, viewHeight / 2.0f);
            return;
        }
        if (position == LSOLayerPosition.RIGHT) {
            setPosition(viewWidth - layerWidth / 2.0f, viewHeight / 2.0f);
            return;
        }
        if (position == LSOLayerPosition.TOP) {
            setPosition(viewWidth / 2.0f, layerHeight / 2.0f);
            return;
        }
        if (position == LSOLayerPosition.BOTTOM) {
            setPosition(viewWidth / 2.0f, height - layerHeight / 2.0f);
            return;
        }
        if (position == LSOLayerPosition.CENTER) {
            setPosition(viewWidth / 2.0f, viewHeight / 2.0f);
        }
    }

    public float getPositionX() {
        return positionX;
    }

    public float getPositionY() {
        return positionY;
    }


    /**
     * 画面的对比度,调整.
     */
    private float contrastFilterPercent2X = 1.0f;
    /**
     * 画面的饱和度,调整.
     */
    private float saturationFilterPercent2X = 1.0f;
    /**
     * 画面的白平衡度,调整.
     */
    private float whiteBalanceFilterPercent2X = 1.0f;
    /**
     * 画面的色相度,调整.
     */
    private float hueFilterPercent2X = 1.0f;
    /**
     * 画面的曝光度,调整.
     */
    private float exposurePercent2X = 1.0f;
    //亮度
    private float brightnessPercent2X = 1.0f;
    /**
     * 画面的锐化度,调整.
     */
    private float sharpFilterPercent2X = 1.0f;

    public void switchBitmapWithRecycle(Bitmap inbitmap, boolean recycle) {
        // The base class only logs, and only for types other than 2 and 3; bitmap layers rely on a
        // subclass.
        if (layerType != 2 && layerType != 3) {
            LSOLog.d("switchBitmapWithRecycle error. only bitmap layer support this method");
        }
    }

    public void setRedPercent(float value) {
        // Channel multipliers go straight to the renderer with no stored copy; setOpacityPercent
        // later overwrites all three.
        if (renderer != null) {
            renderer.setRedPercent(value);
        }
    }

    public void setGreenPercent(float value) {
        if (renderer != null) {
            renderer.setGreenPercent(value);
        }
    }

    public void setBluePercent(float value) {
        if (renderer != null) {
            renderer.setBluePercent(value);
        }
    }

    private float opacityPercent = 1.0f;

    public void setOpacityPercent(float value) {
        // Scales red, green, blue and alpha together by the same value; the value is stored, and
        // replayed on rebuild, only when a renderer exists.
        if (renderer != null) {
            opacityPercent = value;

            renderer.setRedPercent(value);//同时调整3个颜色和透明度,实现图层的不透明度调整;
            renderer.setGreenPercent(value);
            renderer.setBluePercent(value);
            renderer.setAlphaPercent(value);
        }
    }

    public float getOpacityPercent() {
        return opacityPercent;
    }


    /**
     * 内部调用
     */
    private Object filterLock = new Object();
    private FilterAdjuster colorFilters;


    /**
     * Created lazily under filterLock, the same lock applyFilters holds, so the frame path never
     * sees a half-made adjuster; layers with no colour edits skip that pass.
     */
    private void ensureColorFilters() {
        synchronized (filterLock) {
            if (colorFilters == null) {
                colorFilters = new FilterAdjuster(null);
            }
        }
    }


    /**
     * Each colour setter below stores its value for the getter and forwards it to the adjuster.
     */
    public void setBrightnessPercent2X(float p) {
        ensureColorFilters();
        brightnessPercent2X = p;

        if (colorFilters != null) {
            colorFilters.setBrightness(p);
        }
    }

    public float getBrightnessPercent2X() {
        return brightnessPercent2X;
    }


    public void setContrastFilterPercent2X(float p) {
        ensureColorFilters();
        contrastFilterPercent2X = p;
        if (colorFilters != null) {
            colorFilters.setContrast(p);
        }
    }

    public float getContrastFilterPercent2X() {
        return contrastFilterPercent2X;
    }


    public void setSaturationFilterPercent2X(float p) {
        ensureColorFilters();
        saturationFilterPercent2X = p;
        if (colorFilters != null) {
            colorFilters.setSaturation(p);
        }
    }

    public float getSaturationFilterPercent2X() {
        return saturationFilterPercent2X;
    }

    public void setWhiteBalanceFilterPercent2X(float p) {
        ensureColorFilters();
        whiteBalanceFilterPercent2X = p;
        if (colorFilters != null) {
            colorFilters.setTemperature(p);
        }
    }

    public float getWhiteBalanceFilterPercent2X() {
        return whiteBalanceFilterPercent2X;
    }

    public void setHueFilterPercent2X(float p) {
        ensureColorFilters();
        hueFilterPercent2X = p;
        if (colorFilters != null) {
            colorFilters.setHue(p);
        }
    }

    public float getHueFilterPercent2X() {
        return hueFilterPercent2X;
    }

    public void setExposurePercent2X(float p) {
        ensureColorFilters();
        exposurePercent2X = p;
        if (colorFilters != null) {
            colorFilters.setExposure(p);
        }
    }

    public float getExposurePercent2X() {
        return exposurePercent2X;
    }

    public void setSharpFilterPercent2X(float p) {
        // Sharpness is only stored; the adjuster gets nothing and a message is logged.
        ensureColorFilters();
        sharpFilterPercent2X = p;
        if (colorFilters != null) {
            LSOLog.e("后期提供 lsdelete.");
        }
    }

    public float getSharpFilterPercent2X() {
        return sharpFilterPercent2X;
    }

    /**
     * Filters waiting to start, filters waiting to be destroyed, and the chain drawn each frame;
     * all three change only under filterLock, and applyFilters moves entries between them.
     */
    private List<FilterRenderer2> addedFilters = new ArrayList<>();
    private List<FilterRenderer2> removedFilters = new ArrayList<>();
    private List<FilterRenderer2> activeFilters = new ArrayList<>();

    /**
     * Replaces the whole chain: active and still-pending filters are queued for destruction. Both
     * blur types expand into two passes from getBlurBody1 and getBlurBody2, drawn in that order. A
     * null filter just clears the chain.
     */
    public void setFilter(LanSongFilter filter) {
        synchronized (filterLock) {
            if (activeFilters.size() > 0) {
                removedFilters.addAll(activeFilters);
                activeFilters.clear();
            }
            removedFilters.addAll(addedFilters);
            addedFilters.clear();
            if (filter != null)
            {
                if (filter instanceof LanSongGaussianBlurFilter) {//高斯模糊
                    LanSongGaussianBlurFilter gsFilter = (LanSongGaussianBlurFilter) filter;

                    addedFilters.add(new FilterRenderer2(null, gsFilter.getBlurBody1()));
                    addedFilters.add(new FilterRenderer2(null, gsFilter.getBlurBody2()));
                }
                else if (filter instanceof LanSongBlurFilter) {   //模糊滤镜
                    LanSongBlurFilter blurFilter = (LanSongBlurFilter) filter;
                    addedFilters.add(new FilterRenderer2(null, blurFilter.getBlurBody1()));
                    addedFilters.add(new FilterRenderer2(null, blurFilter.getBlurBody2()));
                }
                else {
                    addedFilters.add(new FilterRenderer2(null, filter));
                }
            }
        }
    }

    /**
     * Matches by equals against active filters only, queueing every match; they leave the chain in
     * the next applyFilters.
     */
    public void removeFilter(LanSongFilter filter) {
        synchronized (filterLock) {
            if (filter != null) {
                for (FilterRenderer2 tmp : activeFilters) {
                    if (filter.equals(tmp.filter)) {
                        removedFilters.add(tmp);
                    }
                }
            }
        }
    }

    /**
     * Skipped when an equal filter is already active and not queued for removal; the pending list
     * is not checked, so two adds before a frame queue both.
     */
    public void addFilter(LanSongFilter filter) { //将过滤器添加
        synchronized (filterLock) {
            if (filter != null) {
                for (FilterRenderer2 tmp : activeFilters) {
                    if (tmp.filter.equals(filter) && !removedFilters.contains(tmp)) {
                        return;
                    }
                }
                addedFilters.add(new FilterRenderer2(null, filter));
            }
        }
    }

    public void removeAllFilter() {
        synchronized (filterLock) {
            if (activeFilters.size() > 0) {
                removedFilters.addAll(activeFilters);
                activeFilters.clear();
            }
            removedFilters.addAll(addedFilters);
            addedFilters.clear();
        }
    }

    public String getVideoPath() {
        return originalPath;
    }

    /**
     * Colour adjustment reads the input texture first. Then removals are destroyed, additions
     * appended, and each active filter draws in order at the asset size, each reading the previous
     * output. Example: an adjuster plus a Gaussian blur gives three passes.
     */
    private int applyFilters(int textureIDIN) {
        int textureID = textureIDIN;
        synchronized (filterLock) {
            if (colorFilters != null) {
                textureID = colorFilters.applyFilters(assetWidth, assetHeight, textureIDIN, 0L);
            }

            // Removals run before additions, so filters replaced by setFilter are destroyed before
            // the new ones draw.
            if (removedFilters.size() > 0) {
                for (FilterRenderer2 tmp : removedFilters) {
                    if (activeFilters.contains(tmp)) {
                        activeFilters.remove(tmp);
                    }
                    tmp.destroy();
                }

                removedFilters.clear();
            }

            if (addedFilters.size() > 0) {
                for (FilterRenderer2 tmp : addedFilters) {
                    if (!activeFilters.contains(tmp)) {
                        activeFilters.add(tmp);
                    }
                }

                addedFilters.clear();
            }

            if (activeFilters.size() > 0) {
                for (FilterRenderer2 tmp : activeFilters) {
                    textureID = tmp.drawFrame(assetWidth, assetHeight, textureID, 0L);
                }
            }

        }
        return textureID;
    }

    public void setAudioVolume(float volume) {
        //子类保存
    }

    public float getAudioVolume() {
        LSOLog.e("get Audio  Volume error. use parent LSOLayer method");
        return 1.0f;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Layer Size: ").append(getLayerWidth()).append(" x ").append(getLayerHeight());
        sb.append("\n position:").append(getPositionX()).append(" x ").append(getPositionY());

        return sb.toString();
    }


    /**
     * Frees GL resources under filterLock, then the external-texture target and matting stages;
     * clearing initialized makes the next prepareFrame rebuild the renderer and pipeline.
     */
    protected void release() {

        synchronized (filterLock) {
            if (colorFilters != null) {
                colorFilters.release();
                colorFilters = null;
            }

            for (FilterRenderer2 tmp : removedFilters) {
                tmp.destroy();
            }
            removedFilters.clear();

            for (FilterRenderer2 tmp : activeFilters) {
                tmp.destroy();
            }
            activeFilters.clear();


            if (renderer != null) {
                renderer.release();
                renderer = null;
            }


            if (filterPipeline != null) {
                filterPipeline.release();
                filterPipeline = null;
            }
        }
        releaseOesTarget();
        for (OffscreenFilterRenderer bof : postProcessors) {
            bof.release();
        }
        postProcessors.clear();

        initialized.set(false);
    }

    /**
     * Gates the transform draw and the filter-chain draw; it starts true.
     */
    private boolean enabled = true;

}
