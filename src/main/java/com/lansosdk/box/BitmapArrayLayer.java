/*
 * Plays a list of bitmaps, or of image file paths decoded one at a time, as a timed slideshow
 * layer whose texture is swapped on the layer's frame clock. The constructors take the first frame
 * to learn the source size. prepare() uploads it, fits it to the pad, builds the sub-layer manager
 * and wakes any thread blocked in waitForReady(). update() then picks the next frame from elapsed
 * time and re-uploads the texture, and draw() renders it and the sub-layers.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.util.List;

/**
 * 用来绘制bitmap数组
 *
 */
public class BitmapArrayLayer extends Layer {
    private final RenderBuffer renderBuffer = new RenderBuffer(RenderConfig.DEFAULT);

    /**
     * Monitor shared by waitForReady() and prepare(); frameReady is set under it so the waiting
     * thread sees the result.
     */
    private final Object lock = new Object();
    private float[] mvpMatrix = new float[16];
    private SubLayerManager subLayerManager;
    private int textureId = -1;


    private int bitmapWidth;
    private int bitmapHeight;

    /**
     * Set once prepare() finishes, so update() calls prepare() only if it has not yet run.
     */
    private boolean sized = false;
    private List bitmaps = null;
    private List bitmapPaths = null;


    private long startTime = -1;
    private long frameDurationUs = 40 * 1000000;
    private boolean looping = true;

    private int index = 0;
    private long nextFrameTime = -1;

    private Bitmap currentBitmap;

    private volatile boolean frameReady = false;



    /**
     * fps must be positive; 0 makes the integer division below throw ArithmeticException. With fps
     * 25, frameDurationUs is 40000 and nextFrameTime ends at 39999 after the first frame is
     * consumed here.
     */
    public BitmapArrayLayer(List bitmaps, int fps, boolean loop, int viewWidth, int viewHeight) {
        super(viewWidth, viewHeight, null,DrawPadUpdateMode.AUTO_FLUSH);

        this.bitmaps = bitmaps;
        this.bitmapPaths=null; // bitmaps 和bitmapPaths只能设置一个。
        this.frameDurationUs = (1000 * 1000) / fps;
        this.looping = loop;

        if (this.bitmaps != null && this.bitmaps.size() > 0) {
            currentBitmap = (Bitmap) this.bitmaps.get(0);
            bitmapWidth = currentBitmap.getWidth();
            bitmapHeight = currentBitmap.getHeight();

            // The first bitmap is already current, so the cursor moves past it, wrapping to 0 for
            // a one-element list.
            index++;

            if (index >= this.bitmaps.size()) {
                index = 0;
            }
            nextFrameTime += this.frameDurationUs;
        }
        transformer = new MatrixTransformer(renderBuffer);

        sourceWidth = bitmapWidth;
        sourceHeight = bitmapHeight;

    }

    /**
     * If the first path fails to load, the source size stays 0x0, index stays 0 and nextFrameTime
     * stays -1.
     */
    public BitmapArrayLayer(List bitmapsPath, int fps, boolean loop, LanSongFilter filter, int viewWidth, int viewHeight) {
        super(viewWidth, viewHeight, filter,DrawPadUpdateMode.AUTO_FLUSH);
        this.bitmaps = null;
        this.bitmapPaths=bitmapsPath;
        this.frameDurationUs = (1000 * 1000) / fps;
        this.looping = loop;
        if (this.bitmapPaths != null && this.bitmapPaths.size() > 0) {
            Bitmap bitmap = CommonUtils.loadBitmap((String)this.bitmapPaths.get(0));
            if (bitmap != null) {
                currentBitmap = bitmap;
                bitmapWidth = currentBitmap.getWidth();
                bitmapHeight = currentBitmap.getHeight();

                index++;

                if (index >= this.bitmapPaths.size()) {
                    index = 0;
                }
                nextFrameTime += this.frameDurationUs;
            }
        }
        transformer = new MatrixTransformer(renderBuffer);

        sourceWidth = bitmapWidth;
        sourceHeight = bitmapHeight;
    }

    @Override
    protected final boolean waitForReady() {
        boolean ret = false;
        synchronized (lock) {
            frameReady = false;
            try {
                lock.wait(500);
            } catch (final Exception e) {
            }

            ret = frameReady;
        }
        return ret;
    }


    /**
     * 设置bitmap的缩放比例, 此比例对应的是显示尺寸 *scale得到的结果
     *
     * @param scale
     */
    @Override
    public void setScale(float scale) {
        // Scales the fitted size from prepare(), not the raw bitmap size: a fitted 720x405 with
        // scale 2 becomes 1440x810.
        if (transformer != null) {
            float w = scaledWidth * scale;
            float h = scaledHeight * scale;
            transformer.setSize(w, h);
        }
    }

    /**
     * 分别设置X方向和Y方向的缩放比例。
     *
     * @param xaxis X方向的缩放比例。
     * @param yaxis Y方向的缩放比例。
     */
    @Override
    public void setScale(float xaxis, float yaxis) {

        if (transformer != null) {
            float w = scaledWidth * xaxis;
            float h = scaledHeight * yaxis;
            transformer.setSize(w, h);
        }
    }


    public void setLooping(boolean isLooping) {
        this.looping = isLooping;
    }


    @Override
    protected final int prepare() {
        super.prepare();

        if (currentBitmap != null) {
            textureId = TextureUploader.loadTexture(currentBitmap, -1, false);
        }

        // Orthographic projection in pad pixels, so positions and sizes given to the transformer
        // are in pixels.
        Matrix.orthoM(mvpMatrix, 0, 0, padWidth, 0, padHeight, -1, 1);

        transformer.setPosition(padWidth / 2.0f, padHeight / 2.0f);

        int picRatioWidth = bitmapWidth;
        int picRatioHeight = bitmapHeight;
        int viewRatioWidth = padWidth;
        int viewRatioHeight = padHeight;

        // 图片面积大于画面时，按比例缩小到画面内
        float w = picRatioWidth, h = picRatioHeight;
        // Fitting compares areas only, so an 800x600 bitmap on a 720x1280 pad (480000 < 921600)
        // keeps its size. A 1920x1080 bitmap on the same pad is larger by area and wider than
        // tall, so it becomes 720x405.
        if (picRatioWidth * picRatioHeight > viewRatioWidth * viewRatioHeight) {
            if (picRatioWidth > picRatioHeight) {
                w = viewRatioWidth;
                h = picRatioHeight * w / picRatioWidth;
            } else {
                h = viewRatioHeight;
                w = picRatioWidth * h / picRatioHeight;
            }
        }

        scaledWidth = (int) w;
        scaledHeight = (int) h;

        if (transformer != null)
            transformer.setSize(w, h);

        updateTransform();

        // Sub-layers exist only from here on; the add and remove methods below do nothing before
        // prepare().
        subLayerManager = new SubLayerManager(padWidth, padHeight, 3);
        subLayerManager.setSize(scaledWidth, scaledHeight);

        updateTransform();
        setSourceSize(bitmapWidth, bitmapHeight);
        sized = true;

        // Wakes a thread blocked in waitForReady() once the first texture and sizes are set.
        synchronized (lock) {
            frameReady = true;
            lock.notify();
        }

        return 0;
    }



    @Override
    protected final void onPause() {
        super.onPause();
        if (subLayerManager != null) {
            subLayerManager.onPause();
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
        if (subLayerManager != null) {
            subLayerManager.onResume();
        }
    }

    public SubLayer addSubLayer() {
        SubLayer ret = null;
        if (subLayerManager != null) {
            ret = subLayerManager.addSubLayer();
        }
        return ret;
    }

    public SubLayer addSubLayerUseMainFilter(boolean all) {
        SubLayer ret = null;
        if (subLayerManager != null) {
            ret = subLayerManager.addSubLayerUseMainFilter(all);
        }
        return ret;
    }

    public void removeSubLayer(SubLayer element) {
        if (element != null && subLayerManager != null) {
            subLayerManager.removeSubLayer(element);
        }
    }


    public void removeAllSubLayer() {
        if (subLayerManager != null) {
            subLayerManager.removeAllSubLayer();
        }
    }


    @Override
    protected final void onReset() {
        super.onReset();
        if (subLayerManager != null) {
            subLayerManager.onReset();
        }
    }

    @Override
    protected final boolean canDraw() {
        return true;
    }

    /**
     * Returns the frame at the cursor and pushes nextFrameTime one frame later. Without looping,
     * once the cursor passes the end it returns null and nextFrameTime stops advancing.
     */
    private Bitmap nextBitmap() {
        Bitmap bitmap = null;
        if (bitmaps != null) {

            if (index < bitmaps.size()) {
                bitmap = (Bitmap) bitmaps.get(index);

                index++;
                nextFrameTime += frameDurationUs;

                if (index >= bitmaps.size()) {
                    if (looping) {
                        index = 0;
                    }
                }
            }
        } else if (bitmapPaths != null) {
            if (index < bitmapPaths.size()) {
                bitmap = CommonUtils.loadBitmap((String)bitmapPaths.get(index));
                index++;
                nextFrameTime += frameDurationUs;
                if (index >= bitmapPaths.size()) {
                    if (looping) {
                        index = 0;
                    }
                }
            }
        }
        return bitmap;
    }

    @Override
    protected final void update() {
        if (!sized) {
            prepare();
        }

        // The first frame time seen becomes time zero, so playback starts from the first update,
        // not from construction.
        if (startTime == -1) {
            startTime = frameTimeUs;
        }
        long t = frameTimeUs - startTime;

        // 到达下一帧的时间才切换图片
        if (CommonUtils.abs(t - nextFrameTime) < 10 * 1000 || t > nextFrameTime) {
            currentBitmap = nextBitmap();

            // Drops one frame when still behind after advancing. With 40000 us frames, t = 150000
            // and nextFrameTime 79999, the first call moves it to 119999. Since 150000 >= 119999 +
            // 26666, a second frame is taken and nextFrameTime becomes 159999.
            if (t >= nextFrameTime + 2 * frameDurationUs / 3) {
                // Only bitmaps decoded from paths are recycled; list bitmaps are fetched again by
                // index when looping.
                if (bitmapPaths!=null && currentBitmap != null) {
                    currentBitmap.recycle();
                }
                currentBitmap = nextBitmap();
            }

            // A null frame at the end of a non-looping list leaves textureId unchanged, so the
            // last image stays on screen.
            if (currentBitmap != null) {
                textureId = TextureUploader.loadTexture(currentBitmap, textureId, bitmapPaths != null);
            }
        }

        super.update();
        // Runs every update, even when no new frame was due, so the base layer and sub-layers
        // always get the current texture.
        setTextureId(textureId);

        if (subLayerManager != null) {
            subLayerManager.updateTexture(textureId, getDrawMode());
        }

    }

    @Override
    protected final void draw() {

        if (!isVisible()) {
            return;
        }


        // Recording and preview each have their own visibility flag; sub-layers are drawn either
        // way once the layer is visible.
        if (isRecording()) {
            if (isVisibleInRecord()) {
                transformer.draw(renderTarget, mvpMatrix, getDrawMode());
            }
        } else {
            if (isVisibleInPreview()) {
                transformer.draw(renderTarget, mvpMatrix, getDrawMode());
            }
        }
        subLayerManager.draw();
    }

    @Override
    protected final void release() {
        super.release();
        if (subLayerManager != null) {
            subLayerManager.release();
            // Cleared so the null checks in the other methods skip sub-layer work after release.
            subLayerManager = null;
        }
    }
}
