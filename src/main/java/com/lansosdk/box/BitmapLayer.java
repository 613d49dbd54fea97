/*
 * Draws a Bitmap as an OpenGL texture inside a layer, taking the image from one bitmap, a
 * BitmapAsset fetched on first use, or a list of bitmaps played as timed frames. prepare uploads
 * the texture, sets an orthographic projection over the pad, fits the display size and creates the
 * sub-layer manager, then signals isReady. On each frame applyAnimations swaps in a bitmap passed
 * to switchBitmap, or loads the provider's bitmap once, or steps the list by currentTimeUs, then
 * hands the texture to the parent through drawFrame; drawContent draws the result through the
 * LayerRenderer. switchBitmap may run on another thread; switchLock guards the hand-over of
 * bitmap, bitmapChanged and recycleOld.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.util.ArrayList;

public class BitmapLayer extends Layer {
    /**
     * -1 means no texture yet; applyAnimations relies on this to load the provider bitmap only
     * once.
     */
    private int textureId = -1;
    private Bitmap bitmap = null;
    private int bitmapWidth;
    private int bitmapHeight;

    /**
     * Created in prepare, so every sub-layer method returns null or does nothing before then.
     */
    private SubLayerManager subLayerManager;
    private float[] transformMatrix = new float[16];
    /**
     * Kept so fitToLayer can reapply the current scale when the display size is recomputed.
     */
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;

    private BitmapAsset bitmapProvider;
    private boolean premultiplied = false;

    private ArrayList<Bitmap> bitmapList = null;
    /**
     * Compared against currentTimeUs, so it is in that unit; both list constructors replace this
     * default.
     */
    private long frameDuration = 40000000L;
    private boolean looping = true;
    private int frameIndex = 0;
    /**
     * Starting at -1 makes any currentTimeUs of 0 or more count as past the first due time.
     */
    private long nextFrameTime = -1;

    private final VertexBuffer textureBuffer = new VertexBuffer(GlConstants.MATRIX_BOX);

    private final Object lock = new Object();
    private volatile boolean frameReady = false;
    private boolean initialized = false;

    private boolean bitmapChanged;
    /**
     * Passed as loadTexture's third argument when a switched bitmap is uploaded; the one-argument
     * switchBitmap leaves the last value in place.
     */
    private boolean recycleOld = true;
    private Object switchLock = new Object();// 切换图片时使用的锁.

    /**
     * Static, so it applies to every BitmapLayer; when false a switched bitmap keeps the previous
     * display size instead of being refitted.
     */
    public static boolean switchBitmapScaleEnable =false;


    /**
     * 根据一张图片创建图片图层.
     *
     * @param bitmap         图片bitmap对象.
     * @param width          图片图层的有效显示宽度<br/>
     * @param height         图片图层的有效显示高度<br/>
     * @param filter         默认null, 这里可以填写滤镜或者特效滤镜<br/>
     * @param padUpdateMode  控制图层刷新方式参考{@link DrawPadUpdateMode}
     */
    public BitmapLayer(Bitmap bitmap, int width, int height, LanSongFilter filter, DrawPadUpdateMode padUpdateMode) {
        super(width, height, filter, padUpdateMode);
        // The layer size and texture come from the bitmap this returns, not from the argument.
        this.bitmap = TimeUtil.ensureEvenSize(bitmap);
        this.bitmapWidth = this.bitmap.getWidth();
        this.bitmapHeight = this.bitmap.getHeight();
        // Both reserved fields record the source bitmap's width and height.
        this.reservedIntC = bitmapWidth;
        this.reservedIntD = bitmapHeight;

        this.premultiplied = false;
        transform = new LayerRenderer(textureBuffer);
    }

    /**
     * 多一个前乘标志位的构造.
     */
    public BitmapLayer(Bitmap bitmap, int width, int height, boolean premultiplied) {
        super(width, height, null, DrawPadUpdateMode.AUTO_FLUSH);
        this.bitmap = TimeUtil.ensureEvenSize(bitmap);
        this.bitmapWidth = this.bitmap.getWidth();
        this.bitmapHeight = this.bitmap.getHeight();

        this.reservedIntC = bitmapWidth;
        this.reservedIntD = bitmapHeight;


        this.premultiplied = premultiplied;
        transform = new LayerRenderer(textureBuffer);
    }

    /**
     * 根据一张图片创建图片图层,
     *
     * @param bitmap
     */
    public BitmapLayer(Bitmap bitmap, int width, int height) {
        super(width, height, null, DrawPadUpdateMode.AUTO_FLUSH);
        // Unlike the other single-bitmap constructors, the bitmap is used as given, without
        // ensureEvenSize.
        this.bitmap = bitmap;
        this.bitmapWidth = bitmap.getWidth();
        this.bitmapHeight = bitmap.getHeight();

        this.reservedIntC = bitmapWidth;
        this.reservedIntD = bitmapHeight;

        this.premultiplied = false;
        transform = new LayerRenderer(textureBuffer);
    }

    public BitmapLayer(BitmapAsset provider, int width, int height, LanSongFilter filter, DrawPadUpdateMode padUpdateMode) {
        super(width, height, filter, padUpdateMode);
        // bitmap stays null here; prepare uploads nothing and applyAnimations fetches the image
        // from the provider on the first frame.
        this.bitmapProvider = provider;
        this.bitmapWidth = this.bitmapProvider.getWidth();
        this.bitmapHeight = this.bitmapProvider.getHeight();
        this.reservedIntC = bitmapWidth;
        this.reservedIntD = bitmapHeight;

        premultiplied = false;
        transform = new LayerRenderer(textureBuffer);
    }


    /**
     * 根据图片列表用于播放AnimateGif.
     * 第一张图片用于获取图层的尺寸.<br>
     *
     * @param bitmaps        图片列表<br>
     * @param frameDuration  不同图片之间的播放间隔.
     * @param looping        是否循环播放<br>
     * @param width          图层显示的宽度<br>
     * @param height         图层显示的高度<br>
     * @param padUpdateMode  刷新方式
     */
    public BitmapLayer(ArrayList<Bitmap> bitmaps, long frameDuration, boolean looping, int width, int height, DrawPadUpdateMode padUpdateMode) {
        super(width, height, null, padUpdateMode);
        this.bitmapProvider = null;
        this.bitmapList = bitmaps;

        this.frameDuration = frameDuration;
        this.looping = looping;
        // An empty or null list leaves bitmap null and both sizes 0.
        if ((bitmapList != null) && (bitmapList.size() > 0)) {
            this.bitmap = bitmapList.get(0);
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();

            // The first image is consumed here, so frameIndex moves to 1, or wraps to 0 for a
            // one-image list even when looping is false.
            frameIndex++;
            if (frameIndex >= bitmapList.size()) {
                frameIndex = 0;
            }
            // nextFrameTime goes from -1 to frameDuration - 1, e.g. 39999 for a duration of 40000,
            // so the second image appears once currentTimeUs passes that.
            nextFrameTime += frameDuration;
        }

        this.premultiplied = false;
        transform = new LayerRenderer(textureBuffer);

        this.reservedIntC = bitmapWidth;
        this.reservedIntD = bitmapHeight;
    }

    public BitmapLayer(Bitmap bitmap) {
        this.bitmap = bitmap;
        bitmapProvider = null;
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        premultiplied = false;
        transform = new LayerRenderer(textureBuffer);

        this.reservedIntC = bitmapWidth;
        this.reservedIntD = bitmapHeight;
    }


    /**
     * 根据图片列表用于播放GIF.
     *
     * @param bitmaps       图片列表<br>
     * @param frameDuration 播放时间间隔
     * @param looping       是否循环播放<br>
     */
    public BitmapLayer(ArrayList<Bitmap> bitmaps, long frameDuration, boolean looping) {
        bitmapProvider = null;
        this.bitmapList = bitmaps;

        this.frameDuration = frameDuration;
        this.looping = looping;
        if ((bitmapList != null) && (bitmapList.size() > 0)) {

            frameIndex = 0;
            // Going through nextBitmap advances frameIndex and nextFrameTime as one step and wraps
            // only when looping is set.
            bitmap = nextBitmap();
            if (bitmap != null) {
                bitmapWidth = bitmap.getWidth();
                bitmapHeight = bitmap.getHeight();
            } else {
                LSOLog.e(" bitmap layer error  get bitmap  is null");
            }
        }
        premultiplied = false;
        transform = new LayerRenderer(textureBuffer);
    }

    @Override
    protected final int prepare() {
        super.prepare();

        if (bitmap != null) {
            // Only a bitmap already in hand is uploaded here; a provider-backed layer gets its
            // texture in applyAnimations.
            textureId = GlHelper.loadTexture(bitmap, -1, premultiplied);
        }
        // Projection and fitting are skipped while either pad side is not positive.
        if ((padWidth > 0) && (padHeight > 0)) {
            MatrixUtils.setOrthographic(transformMatrix, 0, padWidth, 0, padHeight);
            transform.setPosition(padWidth / 2f, padHeight / 2f);

            fitToLayer();
        }

        subLayerManager = new SubLayerManager(padWidth, padHeight, 3);
        subLayerManager.setSize(layerWidth, layerHeight);

        applyPendingSettings();

        setIoSize(bitmapWidth, bitmapHeight);

        // Keeps applyAnimations from calling prepare again; the signal below wakes a thread
        // blocked in isReady.
        initialized = true;

        synchronized (this.lock) {
            this.frameReady = true;
            this.lock.notify();
        }
        return 0;
    }

    /**
     * Keeps the bitmap's own size unless its area exceeds the pad's, then fits the longer side.
     * E.g. 1920x1080 on a 1280x720 pad: the area is larger and width is longer, so 1280 x
     * (1280*1080/1920) = 1280x720. Because areas are compared, a 400x2000 image on that pad
     * (800000 < 921600) keeps its 2000 height.
     */
    private void fitToLayer() {
        float sw = bitmapWidth;
        float sh = bitmapHeight;

        float vw = sw;
        float vh = sh;
        // 图片面积大于画布时, 按长边缩放到画布内.
        if (bitmapWidth * bitmapHeight > padWidth * padHeight) {
            if (sw > sh) {
                vw = padWidth;
                vh = vw * sh / sw;
            } else {
                vh = padHeight;
                vw = vh * sw / sh;
            }
        }

        // layerWidth and layerHeight hold the unscaled fitted size; setScale multiplies from
        // these, so scales do not compound.
        layerWidth = (int) vw;
        layerHeight = (int) vh;

        if (transform != null) {
            transform.setSize(vw * scaleX, vh * scaleY);
        }
        applyPendingSettings();
    }

    @Override
    protected final void release() {
        super.release();

        if (subLayerManager != null) {
            subLayerManager.release();
            subLayerManager = null;
        }
    }

    /**
     * Waits up to 500 ms for prepare to signal, unless it already has. It returns false on
     * timeout.
     */
    @Override
    protected final boolean isReady() {
        synchronized (this.lock) {
            try {
                if (!this.frameReady) this.lock.wait(500);
            } catch (Exception e) {
            }
        }
        return this.frameReady;
    }


    /**
     * 按当前图层宽高缩放绘制尺寸.
     *
     * @param scaleXY
     */
    @Override
    public void setScale(float scaleXY) {
        // setScale(2) called twice still gives twice the fitted size, not four times.
        scaleX = scaleXY;
        scaleY = scaleXY;

        if (transform != null) {
            float vw = layerWidth * scaleX;
            float vh = layerHeight * scaleY;

            transform.setSize(vw, vh);
        }
    }
    @Override
    public void setScale(float scaleX,float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;

        if (transform != null) {
            float vw = layerWidth * scaleX;
            float vh = layerHeight * scaleY;

            transform.setSize(vw, vh);
        }
    }




    /**
     * 切换显示的bitmap位图.
     *
     * @param bitmap
     */
    public void switchBitmap(Bitmap bitmap) {
        // Only records the new bitmap; the texture is replaced on the GL thread in the next
        // applyAnimations.
        synchronized (switchLock) {
            this.bitmap = bitmap;
            this.bitmapChanged = true;
        }
    }

    /**
     * 切换图片.
     *
     * @param bitmap
     * @param recycleOld
     */
    public void switchBitmap(Bitmap bitmap, boolean recycleOld) {
        synchronized (switchLock) {
            this.bitmap = bitmap;
            this.bitmapChanged = true;
            this.recycleOld = recycleOld;
        }
    }

    public void switchBitmapWithRecycle(Bitmap bitmap, boolean recycleOld) {
        synchronized (switchLock) {
            this.bitmap = bitmap;
            this.bitmapChanged = true;
            this.recycleOld = recycleOld;
        }
    }


    /**
     * Returns null once a non-looping list is used up; frameIndex then stays at size. E.g. three
     * images, looping off: indexes 0, 1, 2, then null on each later call. Each returned image
     * moves nextFrameTime one frameDuration ahead.
     */
    private Bitmap nextBitmap() {
        if (frameIndex < bitmapList.size()) {
            Bitmap tmp = bitmapList.get(frameIndex);
            frameIndex++;
            nextFrameTime += frameDuration;
            if ((frameIndex >= bitmapList.size()) && (looping)) {
                frameIndex = 0;
            }
            return tmp;
        }
        return null;
    }

    /**
     * 每帧由父类调用: 处理切换的图片, 或按时间从图片列表取出下一张, 并更新纹理.
     */
    @Override
    protected final void applyAnimations() {
        if (!initialized) {
            // Covers a layer that reaches its first frame without prepare having been called.
            prepare();// 如果没有初始化，初始化
        }

        synchronized (this.switchLock) {
            // The old texture is deleted before the new bitmap is uploaded, and the display is
            // refitted only when switchBitmapScaleEnable is set.
            if (bitmapChanged && (bitmap != null)) {
                bitmapWidth = bitmap.getWidth();
                bitmapHeight = bitmap.getHeight();

                int[] textureIds = new int[1];
                textureIds[0] = textureId;
                GlUtils.deleteTextures(1, textureIds);

                textureId = GlHelper.loadTexture(bitmap, -1, recycleOld);

                if(switchBitmapScaleEnable){
                fitToLayer();
                }
                bitmapChanged = false;
            } else if (textureId == -1) {
                if (bitmapProvider != null) {
                    bitmap = bitmapProvider.getBitmap();
                    premultiplied = false;
                }
                if (bitmap != null) {
                    textureId = GlHelper.loadTexture(bitmap, -1, premultiplied);

                    if (bitmapProvider != null) {
                        bitmapProvider.recycleBitmap();
                    }
                }
            }
        }
        if (bitmapList != null) {
            // If playback has fallen more than one interval behind, one frame is skipped. Each
            // nextBitmap call moves nextFrameTime one interval ahead, so it can move ahead by up to
            // two intervals in one call.
            if (currentTimeUs > nextFrameTime) {
                bitmap = nextBitmap();
                if (currentTimeUs > nextFrameTime + frameDuration) {
                    bitmap = nextBitmap();
                }

                // A null here, from a used-up non-looping list, leaves the last texture on screen.
                if (bitmap != null) {
                    bitmapWidth = bitmap.getWidth();
                    bitmapHeight = bitmap.getHeight();
                    int[] textureIds = new int[1];
                    textureIds[0] = textureId;
                    GlUtils.deleteTextures(1, textureIds);

                    textureId = GlHelper.loadTexture(bitmap, -1, false);
                    // Every list frame is refitted, so images of different sizes each get their
                    // own display size.
                    fitToLayer();
                }
            }
        }

        // The parent runs first; drawFrame then gets the raw texture, and sub-layers receive both
        // that texture and getTextureId().
        super.applyAnimations();
        drawFrame(textureId);

        if (subLayerManager != null) {
            subLayerManager.updateTexture(textureId, getTextureId());
        }
    }

    @Override
    protected final void drawContent() {
        if (!isShownNow()) {
            return;
        }

        // When consumeRedrawRequest returns true, drawing depends on isVisibleInPreview; otherwise
        // it depends on isVisibleInEncode.
        if (consumeRedrawRequest()) {
            if (isVisibleInPreview()) {
                transform.draw(colorAdjuster, transformMatrix, getTextureId());
            }
        } else if (isVisibleInEncode()) {
            transform.draw(colorAdjuster, transformMatrix, getTextureId());
        }

        subLayerManager.drawSubLayers();
    }

    @Override
    protected final boolean shouldDrawFrame() {
        return true;
    }

    @Override
    protected final void updateFilters() {
        super.updateFilters();

        if (subLayerManager != null) {
            subLayerManager.updateFilters();
        }
    }

    @Override
    protected final void enableTransform() {
        super.enableTransform();

        if (subLayerManager != null) {
            subLayerManager.enableTransform();
        }
    }

    @Override
    protected final void disableTransform() {
        super.disableTransform();

        if (subLayerManager != null) {
            subLayerManager.disableTransform();
        }
    }

    /**
     * Returns null before prepare has created the manager.
     */
    public SubLayer addSubLayer() {
        if (subLayerManager != null) {
            return subLayerManager.addSubLayer();
        } else {
            return null;
        }
    }

    /**
     * 是否使用主图层同样的滤镜
     *
     * @param useSameFilterAsParent 是否使用
     */
    public SubLayer addSubLayerUseMainFilter(boolean useSameFilterAsParent) {
        if (subLayerManager != null) {
            return subLayerManager.addSubLayerUseMainFilter(useSameFilterAsParent);
        } else {
            return null;
        }
    }

    public void removeSubLayer(SubLayer subLayer) {
        if (subLayer != null && subLayerManager != null) {
            subLayerManager.removeSubLayer(subLayer);
        }
    }

    public void removeAllSubLayer() {
        if (subLayerManager != null) {
            subLayerManager.removeAllSubLayer();
        }
    }
}
