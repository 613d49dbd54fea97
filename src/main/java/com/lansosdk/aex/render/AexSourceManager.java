/*
 * Process-wide singleton that holds the composition size, the output size and centre, and one
 * pending source: a picture path, or a MediaSource with a time range. setSource marks the source
 * pending. decodeFrame consumes it: it tears down the previous decoders and starts a
 * SegmentBitmapTask for a picture, or a FrameCacheBuilder for a video, blocking until the cache is
 * built. When no explicit transform has been given, decodeFrame fits the decoded frame into the
 * composition and centres it. setCompSize clears the transform, so setTransform has to follow it.
 */
package com.lansosdk.aex.render;

import android.graphics.Bitmap;

import com.lansosdk.box.FrameCacheBuilder;
import com.lansosdk.box.LSOObject;
import com.lansosdk.box.MediaSource;
import com.lansosdk.box.TimeUtil;
import com.lansosdk.box.ProgressCallback;
import com.lansosdk.box.SegmentBitmapTask;
import com.lansosdk.box.Vector2;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 该类, 管理着尺寸, 缩放变换数据.以及视频译码器
 *
 */
public final class AexSourceManager extends LSOObject {

    public Bitmap bitmap;

    private AtomicBoolean pending = new AtomicBoolean(false);  //是否等待译码生效.
    private static AexSourceManager mInstance = null;

    private MediaSource source;
    private long startUs;
    private long endUs;
    private String imagePath;

    public FrameCacheBuilder videoPlayer;
    private SegmentBitmapTask bmpDecoder;    //图片译码器生成.

    private int outWidth;    //最终提供输出的宽高.
    private int outHeight;
    private int centerX;
    private int centerY;

    private boolean hasTransform = false;
    private int compWidth;
    private int compHeight;

    public static AexSourceManager getInstance() {
        if (mInstance == null) {
            // Created lazily. After release() clears the reference, the next call builds a fresh
            // instance with default state.
            mInstance = new AexSourceManager();
        }
        return mInstance;
    }

    public final void setCompSize(int cp_width, int cp_height) {
        compWidth = cp_width;
        compHeight = cp_height;

        // Forgetting the transform makes the next decodeFrame derive a default output size and
        // centre for the new composition.
        hasTransform = false;
    }

    public final void setTransform(int mWidth, int mHeight, int cx, int cy) {
        synchronized (this) {
            outWidth = mWidth;
            outHeight = mHeight;
            centerX = cx;
            centerY = cy;
            hasTransform = true;
        }
    }

    public final int getOutWidth() {
        return outWidth;
    }

    public final int getOutHeight() {
        return outHeight;
    }
    
    public final int getCenterX() {
        return centerX;
    }

    public final int getCenterY() {
        return centerY;
    }

    public final void setSource(String path, MediaSource ms, long sUs, long eUs) {
        synchronized (this) {
            // The previously held MediaSource is released before the new one replaces it. A null
            // ms marks the source as a picture at path.
            if (source != null) {
                source.release();
                source = null;
            }
            source = ms;
            startUs = sUs;
            endUs = eUs;
            imagePath = path;

            pending.set(true);
        }
    }

    /**
     * 译码当前设置的图片或视频源; 未设置变换时, 按comp尺寸计算输出宽高和中心点.
     *
     * @param progressCallback 译码进度回调.
     * @return 没有等待生效的源时返回false.
     */
    public final boolean decodeFrame(ProgressCallback progressCallback) {
        boolean ret = false;
        if (pending.get()) {

            if (videoPlayer != null) {
                // Any running video cache or picture decoder and the old bitmap are discarded
                // before the new source is decoded.
                videoPlayer.cancel();
                videoPlayer = null;
            }
            if (bmpDecoder != null) {
                bmpDecoder.stop();
                bmpDecoder = null;
            }
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
            progressCallback.onProgress(0);
            if (source == null) {
                try {
                    bitmap = null;
                    bmpDecoder = new SegmentBitmapTask(null, imagePath);
                    bmpDecoder.setListener(new ImageDecoderListener(this));
                    bmpDecoder.start();
                    bmpDecoder.cancelIfRunning();


                    if (!hasTransform) {
                        Vector2 around = TimeUtil.fitSize(bitmap.getWidth(), bitmap.getHeight(), compWidth, compHeight);
                        this.outWidth = (int) around.x;
                        this.outHeight = (int) around.y;

                        this.centerX = compWidth / 2;
                        this.centerY = compHeight / 2;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                videoPlayer = new FrameCacheBuilder(source, startUs, endUs);
                videoPlayer.setListener(new AddPathProgressListener(this, progressCallback));
                videoPlayer.start();
                // Blocks the calling thread until the video cache has finished, so the frame size
                // read below is available.
                videoPlayer.waitForDone();  //等待译码有结果, 再返回.
                if (!hasTransform) {
                    Vector2 around = TimeUtil.fitSize(videoPlayer.getFrameWidth(), videoPlayer.getFrameHeight(), compWidth, compHeight);
                    this.outWidth = (int) around.x;
                    this.outHeight = (int) around.y;

                    // Integer halves of the composition size. For example, a 1280x720 composition
                    // gives a centre of 640, 360.
                    this.centerX = compWidth / 2;   //如果没有矩阵, 中心点就是整个Comps总宽高的中心点.
                    this.centerY = compHeight / 2;
                }
            }
            // The pending flag is cleared on both branches, even if picture decoding threw, so the
            // same source is not decoded again until setSource is called.
            pending.set(false);
            ret = true;
        }
        return ret;
    }

    @Override
    public final void release() {
        imagePath = null;
        // Marks the state pending and clears the singleton reference, so getInstance afterwards
        // creates a new manager instead of reusing this one.
        pending.set(true);
        if (source != null) {
            source.release();
            source = null;
        }
        source = null;
        startUs = 0;
        endUs = 0;
        if (videoPlayer != null) {
            videoPlayer.cancel();
            videoPlayer = null;
        }
        if (bmpDecoder != null) {
            bmpDecoder.stop();
            bmpDecoder = null;
        }
        hasTransform = false;
        mInstance = null;
    }
}
