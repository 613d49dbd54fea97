/*
 * Plays an image sequence as a layer texture, from in-memory bitmaps, from file paths decoded one
 * at a time with TimeUtil.extractVideoFrame, from a map of timestamps to paths, or from paths plus
 * mask paths blended by MaskBlendRenderer. Timing is measured from startTime, the first
 * currentTimeUs seen by applyAnimations. On each frame nextBitmap picks the image, loadTexture
 * refreshes the texture, any pending mask is blended over it, and drawFrame hands the result to
 * the parent. prepare sets the projection, fits the display size, creates the sub-layer manager
 * and signals isReady; isReady waits up to 500 ms for that signal.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 图片序列帧layer对象
 */
public class BitmapListLayer extends Layer {
    /**
     * Compared with time measured from startTime; the timed-map constructor fixes it at 40000.
     */
    private long frameDuration = 40000000L;
    private boolean looping = true;
    /**
     * For path-based sources this is a decoded bitmap that applyAnimations may recycle; for the
     * in-memory list it is one of the caller's bitmaps and is never recycled here.
     */
    private Bitmap currentBitmap;

    private int textureId = -1;
    private int bitmapWidth;
    private int bitmapHeight;
    private List<Bitmap> bitmaps = null;
    private List<String> bitmapPaths = null;
    /**
     * Held in a TreeMap ordered by TimestampComparator; nextBitmap walks it in that order.
     */
    private Map<Long, String> timedPaths = null;

    private SubLayerManager subLayerManager;
    private float[] transformMatrix = new float[16];
    private int frameIndex = 0;
    private long nextFrameTime = -1;

    /**
     * When set, each path frame decodes a matching mask into maskBitmap, which is blended once and
     * then recycled.
     */
    private List<String> maskPaths = null;
    private Bitmap maskBitmap = null;
    private MaskBlendRenderer maskBlender;

    private final VertexBuffer textureBuffer = new VertexBuffer(GlConstants.MATRIX_BOX);
    private final Object lock = new Object();
    private volatile boolean frameReady = false;

    private boolean initialized = false;
    /**
     * -1 until the first applyAnimations, which records currentTimeUs there so playback starts at
     * 0.
     */
    private long startTime = -1L;
    /**
     * Lets the first mask be blended on a frame that comes before the first image switch.
     */
    private boolean firstFrame = true;

    /**
     * 根据图片列表用于播放AnimateGif
     *
     * @param bitmaps       图片列表<br>
     * @param frameDuration 播放时间间隔
     * @param looping       是否循环播放<br>
     * @param width         layer宽度<br>
     * @param height        layer高度<br>
     */
    public BitmapListLayer(List<Bitmap> bitmaps, long frameDuration, boolean looping, int width, int height) {
        super(width, height, null, DrawPadUpdateMode.AUTO_FLUSH);

        this.bitmaps = bitmaps;
        this.bitmapPaths = null;
        this.timedPaths = null;
        this.maskPaths = null;

        this.frameDuration = frameDuration;
        this.looping = looping;
        // As in the bitmap-list constructor, the first image is used for the size and counted as
        // consumed; nextFrameTime goes from -1 to frameDuration - 1.
        if ((this.bitmaps != null) && (this.bitmaps.size() > 0)) {
            this.currentBitmap = this.bitmaps.get(0);
            bitmapWidth = this.currentBitmap.getWidth();
            bitmapHeight = this.currentBitmap.getHeight();
            this.frameIndex++;
            if (this.frameIndex >= this.bitmaps.size())
                this.frameIndex = 0;
            nextFrameTime += frameDuration;
        }

        transform = new LayerRenderer(textureBuffer);
        this.reservedIntC = bitmapWidth;
        this.reservedIntD = bitmapHeight;
    }

    /**
     * 根据图片路径列表用于播放AnimateGif
     *
     * @param bitmapPaths   图片路径列表<br>
     * @param frameDuration 不同图片之间的播放间隔
     * @param looping       是否循环播放<br>
     * @param width         layer宽度<br>
     * @param height        layer高度<br>
     */
    public BitmapListLayer(List<String> bitmapPaths, long frameDuration, boolean looping, LanSongFilter filter, int width, int height) {
        super(width, height, null, DrawPadUpdateMode.AUTO_FLUSH);

        this.bitmaps = null;
        this.bitmapPaths = bitmapPaths;
        this.timedPaths = null;
        this.maskPaths = null;

        this.frameDuration = frameDuration;
        this.looping = looping;
        if ((this.bitmapPaths != null) && (this.bitmapPaths.size() > 0)) {
            // Only the first path is decoded here; later paths are decoded on demand by
            // nextBitmap.
            currentBitmap = TimeUtil.extractVideoFrame(this.bitmapPaths.get(0));
            if (currentBitmap != null) {
                bitmapWidth = currentBitmap.getWidth();
                bitmapHeight = currentBitmap.getHeight();

                this.frameIndex++;
                if (this.frameIndex >= this.bitmapPaths.size())
                    this.frameIndex = 0;
                nextFrameTime += frameDuration;
            }
        }
        transform = new LayerRenderer(textureBuffer);
        this.reservedIntC = bitmapWidth;
        this.reservedIntD = bitmapHeight;
    }

    public BitmapListLayer(Map<Long, String> timedPaths, int width, int height) {
        super(width, height, null, DrawPadUpdateMode.AUTO_FLUSH);

        this.bitmaps = null;
        this.bitmapPaths = null;
        this.maskPaths = null;

        // The caller's map is copied, so later changes to it have no effect.
        this.timedPaths = new TreeMap<>(new TimestampComparator(this));
        for (Long timestamp : timedPaths.keySet()) {
            String path = timedPaths.get(timestamp);
            this.timedPaths.put(timestamp, path);
        }

        // The timed source uses a fixed duration and never loops; nextFrameTime only decides when
        // nextBitmap is first called.
        this.frameDuration = 40000L;
        this.looping = false;
        if ((this.timedPaths != null) && (this.timedPaths.size() > 0)) {
            Set<Long> timestamps = this.timedPaths.keySet();
            // The loop always stops after the first key; if that path fails to decode, both sizes
            // stay 0 and nextFrameTime stays -1.
            for (Long timestamp : timestamps) {
                Bitmap currentBitmap = TimeUtil.extractVideoFrame(this.timedPaths.get(timestamp));
                if (currentBitmap != null) {
                    this.currentBitmap = currentBitmap;
                    bitmapWidth = this.currentBitmap.getWidth();
                    bitmapHeight = this.currentBitmap.getHeight();
                    nextFrameTime += frameDuration;
                }
                break;
            }
        }
        transform = new LayerRenderer(textureBuffer);
        this.reservedIntC = bitmapWidth;
        this.reservedIntD = bitmapHeight;
    }

    public BitmapListLayer(List<String> bitmapPaths, List<String> maskPaths, long frameDuration, boolean looping, int width, int height) {
        super(width, height, null, DrawPadUpdateMode.AUTO_FLUSH);

        this.bitmaps = null;
        this.bitmapPaths = bitmapPaths;
        this.timedPaths = null;
        this.maskPaths = maskPaths;

        this.frameDuration = frameDuration;
        this.looping = looping;
        if ((this.bitmapPaths != null) && (this.bitmapPaths.size() > 0)) {
            currentBitmap = TimeUtil.extractVideoFrame(this.bitmapPaths.get(0));
            if (currentBitmap != null) {
                bitmapWidth = currentBitmap.getWidth();
                bitmapHeight = currentBitmap.getHeight();

                this.frameIndex++;
                if (this.frameIndex >= this.bitmapPaths.size())
                    this.frameIndex = 0;
                nextFrameTime += frameDuration;
            }
        }

        // A MaskBlendRenderer is made whenever mask paths are given, so masks decoded later in
        // nextBitmap always have a blender, even if the first mask fails to decode.
        if ((this.maskPaths != null) && (this.maskPaths.size() > 0)) {
            // The first mask is decoded now and blended by the firstFrame branch of
            // applyAnimations.
            this.maskBitmap = TimeUtil.extractVideoFrame(this.maskPaths.get(0));
            this.maskBlender = new MaskBlendRenderer();
        }

        transform = new LayerRenderer(textureBuffer);
        this.reservedIntC = bitmapWidth;
        this.reservedIntD = bitmapHeight;
    }

    @Override
    protected final int prepare() {
        super.prepare();

        if (currentBitmap != null) {
            textureId = GlHelper.loadTexture(currentBitmap, -1, false);
        }

        // Unlike BitmapLayer, projection and fitting run here even when the pad size is not
        // positive.
        MatrixUtils.setOrthographic(transformMatrix, 0, padWidth, 0, padHeight);
        transform.setPosition(padWidth / 2f, padHeight / 2f);

        //获取尺寸比列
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

        layerWidth = (int) vw;
        layerHeight = (int) vh;

        if (transform != null) {
            transform.setSize(vw, vh);
        }
        applyPendingSettings();

        subLayerManager = new SubLayerManager(padWidth, padHeight, 3);
        subLayerManager.setSize(layerWidth, layerHeight);
        applyPendingSettings();

        setIoSize(bitmapWidth, bitmapHeight);

        initialized = true;

        synchronized (this.lock) {
            this.frameReady = true;
            this.lock.notify();
        }
        return 0;
    }

    /**
     * 是否循环播放
     *
     * @param looping
     */
    public void setLooping(boolean looping) {
        this.looping = looping;
    }


    @Override
    protected final boolean isReady() {
        synchronized (this.lock) {
            if (!this.frameReady) {
                try {
                    this.lock.wait(500);
                } catch (Exception e) {
                }
            }
        }
        return this.frameReady;
    }

    @Override
    public void setScale(float scale) {
        if (transform != null) {
            float vw = layerWidth * scale;
            float vh = layerHeight * scale;

            transform.setSize(vw, vh);
        }
    }

    @Override
    public void setScale(float scaleX, float scaleY) {
        if (transform != null) {
            float vw = layerWidth * scaleX;
            float vh = layerHeight * scaleY;

            transform.setSize(vw, vh);
        }
    }

    private Bitmap nextBitmap() {
        Bitmap nextBitmap = null;
        // Exactly one source branch runs, chosen by which of bitmaps, bitmapPaths and timedPaths
        // the constructor set.
        if (this.bitmaps != null) {
            if (frameIndex < bitmaps.size()) {
                nextBitmap = bitmaps.get(frameIndex);
                frameIndex++;
                nextFrameTime += frameDuration;
                if ((frameIndex >= bitmaps.size()) && (looping))
                    frameIndex = 0;
            }
        } else if (this.bitmapPaths != null) {
            if (frameIndex < bitmapPaths.size()) {
                String nextPath = this.bitmapPaths.get(frameIndex);
                nextBitmap = TimeUtil.extractVideoFrame(nextPath);

                if (maskPaths != null) {
                    // Equal counts pair each frame with the mask at the same index.
                    if (maskPaths.size() == bitmapPaths.size()) {
                        maskBitmap = TimeUtil.extractVideoFrame(this.maskPaths.get(frameIndex));
                    } else {
                        // With different counts the mask index is scaled proportionally: 10 images
                        // and 5 masks at frameIndex 7 gives 0.7 * 5 = 3.5, so mask 3.
                        float percent = (float) frameIndex / (float) bitmapPaths.size();
                        if (percent > 1.0f)
                            percent = 1.0f;
                        int matchedIndex = (int) (percent * maskPaths.size());
                        if (matchedIndex < maskPaths.size()) {
                            maskBitmap = TimeUtil.extractVideoFrame(this.maskPaths
                                    .get(matchedIndex));
                        }
                    }
                }

                frameIndex++;
                nextFrameTime += frameDuration;
                if ((frameIndex >= bitmapPaths.size()) && (looping))
                    frameIndex = 0;
            }
        } else if (this.timedPaths != null) {
            // Walks the keys in map order and, at the first key later than usTime, decodes the
            // path of the key before it, or that key's own path when it is the first. Past every
            // key it returns null and the texture stays. nextFrameTime is not advanced here, so
            // once usTime passes it this runs on every frame and decodes a file each time.
            long usTime = currentTimeUs - startTime;
            long previousTimestamp = -1;
            Set<Long> timestamps = timedPaths.keySet();
            for (Long timestamp : timestamps) {
                if (timestamp > usTime) {
                    if (previousTimestamp == -1) {
                        nextBitmap = TimeUtil.extractVideoFrame(this.timedPaths.get(timestamp));
                    } else {
                        nextBitmap = TimeUtil.extractVideoFrame(this.timedPaths.get(previousTimestamp));
                    }
                    break;
                }
                previousTimestamp = timestamp;
            }
        }
        return nextBitmap;
    }

    /**
     * 每帧由父类调用: 按时间取出下一张图片(及遮罩), 并更新纹理.
     */
    @Override
    protected final void applyAnimations() {
        if (!initialized) {
            prepare();
        }

        if (startTime == -1) {
            startTime = currentTimeUs;
        }

        long usTime = currentTimeUs - startTime;
        // A frame due within 10000 time units is taken early. E.g. duration 40000 and
        // nextFrameTime 39999: at usTime 30000 the gap is 9999, so it switches; at usTime 0 it
        // does not, and the firstFrame branch runs instead.
        if (TimeUtil.absLong(usTime - nextFrameTime) < 10000L || usTime > nextFrameTime) {
            currentBitmap = nextBitmap();
            // nextFrameTime has already moved on by one call, and a second frame is taken when
            // lagging by at least two thirds of a duration. E.g. duration 40000 at usTime 120000:
            // the first call moves 39999 to 79999; 120000 >= 79999 + 26666, so a second call
            // follows. A decoded bitmap is recycled before being replaced; the caller's in-memory
            // bitmaps are not.
            if (usTime >= nextFrameTime + (frameDuration << 1) / 3) {
                if ((bitmapPaths != null || timedPaths != null) && currentBitmap != null) {
                    currentBitmap.recycle();
                }
                currentBitmap = nextBitmap();
            }

            if (currentBitmap != null) {
                // The existing textureId is passed in for reuse, and the third argument is true
                // only for bitmaps decoded from files.
                textureId = GlHelper.loadTexture(currentBitmap, textureId, bitmapPaths != null || timedPaths != null);
            }

            if (maskBitmap != null) {
                // The blended result replaces textureId, and the mask is recycled at once, so each
                // decoded mask is used for one frame.
                textureId = maskBlender.renderBitmapToTexture(textureId, padWidth, padHeight, maskBitmap);
                maskBitmap.recycle();
                maskBitmap = null;
            }
        } else if (firstFrame) {
            // Runs only until a mask has been blended; with no pending mask, firstFrame stays true
            // and the branch keeps being checked.
            if (maskBitmap != null) {
                textureId = maskBlender.renderBitmapToTexture(textureId, padWidth, padHeight, maskBitmap);
                maskBitmap.recycle();
                maskBitmap = null;
                firstFrame = false;
            }
        }

        super.applyAnimations();
        drawFrame(textureId);

        if (subLayerManager != null) {
            // Sub-layers receive both the raw texture and the parent's getTextureId() result on
            // every frame.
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
     * @param useMainFilter 是否使用
     */
    public SubLayer addSubLayerUseMainFilter(boolean useMainFilter) {
        if (subLayerManager != null) {
            return subLayerManager.addSubLayerUseMainFilter(useMainFilter);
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

    @Override
    protected final void release() {
        super.release();

        // The mask blender exists only for the mask-path constructor, hence the null check.
        if (maskBlender != null) {
            maskBlender.release();
            maskBlender = null;
        }

        if (subLayerManager != null) {
            subLayerManager.release();
            subLayerManager = null;
        }
    }
}
