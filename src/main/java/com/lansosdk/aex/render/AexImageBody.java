/*
 * Holds one layer parsed from the JSON, including its per-frame animation parameters and the
 * content currently shown: a rendered text bitmap, a picture (AsyncBitmap) or a video
 * (MediaSource). It keeps two independent change flags. dirty is set when content changes, through
 * bitmap updates or prepareFrame. transformDirty is set by setTransform and cleared by any scale
 * or centre getter. setImageSource and setVideoSource only record the new source in sourceType.
 * prepareFrame later turns it into a GL texture or a VideoSlicer and resets sourceType to 0, so
 * each source is built once. Bitmap, frame-parameter and currentFrame access use the instance
 * monitor, while source fields use the separate lock object.
 */
package com.lansosdk.aex.render;

import android.graphics.Bitmap;

import com.lansosdk.aex.model.frame.AexFrameParam;
import com.lansosdk.box.AsyncBitmap;
import com.lansosdk.box.EglCore;
import com.lansosdk.box.GlHelper;
import com.lansosdk.box.LSOLog;
import com.lansosdk.box.LSOScaleType;
import com.lansosdk.box.MediaSource;
import com.lansosdk.box.TimeUtil;
import com.lansosdk.box.ProgressCallback;
import com.lansosdk.box.VideoSlicer;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AexImageBody, 保存Json文件中image内容的数据, 包括每一帧的动画参数.
 */
public final class AexImageBody {
    public String imageId;
    public String imageName;
    public int imageWidth;
    public int imageHeight;
    public int inFrame;
    public int outFrame;
    public int totalFrames;
    public long startUs;
    public long durationUs;
    public float compWidth;
    public float compHeight;
    public float frameRate;
    /**
     * Defaults to 40000 microseconds, which is 25 frames per second, until a parsed value is
     * assigned.
     */
    public long frameIntervalUs = 1000000 / 25;

    public long lastTimeUs;
    private Object lock = new Object();
    public final AexTextSpec bodyParams;

    private ArrayList<AexFrameParam> frameParams = new ArrayList<>();

    public Bitmap bitmap=null;
    private AtomicBoolean pendingSource = new AtomicBoolean(false);
    
    public AsyncBitmap imageSource = null;
    private int textureId = -1;
    private AtomicBoolean dirty = new AtomicBoolean(false);
    private AtomicInteger sourceType = new AtomicInteger(0);//0 no source， 1 imageSource, 2 videoSource
    private boolean cancelled = false;
    private AtomicBoolean transformDirty = new AtomicBoolean(false);
    private int scaleWidth;
    private int scaleHeight;
    private int centerX;
    private int centerY;
    
    public final int getBitmapWidth() {
        return bitmapWidth;
    }
    
    public final int getBitmapHeight() {
        return bitmapHeight;
    }

    //在矩阵动画中, 图片时原图分辨率.
    private int bitmapWidth;
    private int bitmapHeight;
    private VideoSlicer drawer;

    public MediaSource video = null;
    private long videoStartUs = 0;

    public LSOScaleType scaleType = LSOScaleType.CROP_FILL_COMPOSITION;
    private int currentFrame=0;

    public final synchronized void addFrameParam(final AexFrameParam params) {
        frameParams.add(params);
    }

    /**
     * 获取某个index帧的参数.帧是按顺序存入的, 所以index就是ArrayList中的索引位置.
     */
    public final synchronized AexFrameParam getFrameParam(int index) {
        // An index past the end is clamped to the last parameter. For example, with 10 entries,
        // index 10 or 12 returns element 9. The list must be non-empty and index must not be
        // negative.
        if (index > frameParams.size()) {  //如果大于, 返回最后一帧. 
            return frameParams.get(frameParams.size() - 1);
        } else if (index == frameParams.size()) {
            return frameParams.get(frameParams.size() - 1);
        } else {
            return frameParams.get(index);
        }
    }

    public final synchronized AexFrameParam findFrameParam(int index) {
        AexFrameParam target = null;
        // Assumes the parameters are in ascending frameIndex order. It returns the exact match, or
        // else the last entry before index. For example, with frameIndex values 0, 5 and 10, index
        // 7 returns 5 and index 10 returns 10. An index below the first entry returns null and is
        // logged.
        for (AexFrameParam temp : frameParams) {
            if (temp.frameIndex <= index) {
                target = temp;
                if (temp.frameIndex == index) {
                    break;
                }
            }else{
                break;
            }
        }

        if (target == null) {
            LSOLog.e("findFrameParamByIndexComp error: index " + index + " inFrame:" + inFrame);
        }
        return target;
    }

    public AexImageBody() {
        bodyParams=null;
    }

    public AexImageBody(AexTextSpec params) {
        bodyParams = params;
        // Text bodies start with a bitmap rendered from the spec's text, colour and font size
        // truncated to int, so params must be non-null.
        bitmap = TimeUtil.renderTextBitmap(params.text, params.textColor, (int) params.fontSize);
    }

    /**
     * 图片是否有效.
     */
    public final boolean hasImage() {
        // Only text bodies count here, so a body built without a spec never reports an image
        // through this check.
        if (bodyParams != null && bitmap != null) {
            return true;
        } else {
            return false;
        }
    }

    public final void setPendingSource(boolean pending) {
        pendingSource.set(pending);
    }

    public final boolean isDirty() {
        return dirty.get();
    }

    public final void clearDirty() {
        dirty.set(false);
    }

    public final void markDirty() {
        dirty.set(true);
    }

    public final void loadBitmap(String mText) {
        synchronized (this) {
            // Null or empty text is ignored. Otherwise the old bitmap is recycled, a new one is
            // rendered with the original colour and size, and dirty tells the renderer to upload
            // it again. This requires a text body, because bodyParams is dereferenced.
            if (mText != null && !mText.isEmpty()) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmap = TimeUtil.renderTextBitmap(mText, bodyParams.textColor, (int) bodyParams.fontSize);
                dirty.set(true);
            }
        }
    }

    public final void setBitmap(Bitmap bmp) {
        if (bmp==null || bmp.isRecycled()){
            return;
        }

        synchronized (this) {
            
            // The body owns the bitmap it holds, so the previous one is recycled before the
            // caller's bitmap takes its place.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = bmp;
            dirty.set(true);
        }
    }
    public final void setImageSource(AsyncBitmap mp) {
        // clearSource runs first so sourceType and video are reset before the picture is stored.
        clearSource();
        synchronized (lock) {
            imageSource = mp;
            // Only a pending update restarts playback at frame 0 and hands the path to the source
            // manager. The null MediaSource makes AexSourceManager.decodeFrame take its picture
            // branch.
            if (pendingSource.get()) {
                currentFrame = 0;
                AexSourceManager.getInstance().setSource(mp.path, null, 0, 0);//在这里重新设置Source数据! 
                pendingSource.set(false);
            }
            sourceType.set(1);
        }
    }

    public final synchronized boolean setVideoSource(MediaSource v, long startTimeUs) {
        synchronized (lock) {
            video = v;
            videoStartUs = startTimeUs;
            if (pendingSource.get()) {
                currentFrame = 0;
                // The video plays for the body's own duration, starting at startTimeUs. For
                // example, a start of 2000000 with durationUs 3000000 covers 2 s to 5 s. Any old
                // imageSource is kept until prepareFrame clears it.
                AexSourceManager.getInstance().setSource(v.filePath, v, startTimeUs, startTimeUs + durationUs);
                pendingSource.set(false);
            }
            sourceType.set(2);
        }
        return true;
    }

    private void clearSource() {
        synchronized (lock) {
            sourceType.set(0);
            video = null;
        }
    }

    public final boolean hasSource() {
        synchronized (lock) {
            // Counts a picture, a video or a text bitmap as content.
            if (imageSource != null || video != null || (hasImage())) {
                return true;
            } else {
                return false;
            }
        }
    }

    public final void cancel() {
        cancelled = true;
        if (drawer != null) {
            // Suspends a running slicer; the cancelled flag does not stop a later prepareFrame.
            drawer.setSuspended(true);
        }
    }
    
    
    

    /**
     * 设置对应的变换数据. 
     * @param outWidth  输出的宽度.
     * @param outHeight 输出的高度.
     * @param centerpoint_x 中心点的X坐标.
     * @param centerpoint_y 中心点的Y坐标.
     */
    public final void setTransform(int outWidth, int outHeight, int centerpoint_x, int centerpoint_y) {
        scaleWidth = outWidth;
        scaleHeight = outHeight;
        centerX = centerpoint_x;
        centerY = centerpoint_y;
        transformDirty.set(true);
    }

    public final void clearTransformDirty() {
        transformDirty.set(false);
    }

    public final boolean isTransformDirty() {
        return transformDirty.get();
    }

    public final int getScaleWidth() {
        // Reading any of the four transform values clears transformDirty, so a caller has to check
        // isTransformDirty before reading them.
        transformDirty.set(false);
        return scaleWidth;
    }

    public final int getScaleHeight() {
        transformDirty.set(false);
        return scaleHeight;
    }

    public final int getCenterX() {
        transformDirty.set(false);
        return centerX;
    }

    public final int getCenterY() {
        transformDirty.set(false);
        return centerY;
    }

    public final int getTextureId() {
        return textureId;
    }

    public final boolean prepareFrame(EglCore eglCore, ProgressCallback progress) {
        // Returns false when no new source has been set since the last call, so the texture and
        // slicer are rebuilt only after a source change.
        if (sourceType.get() == 0) {
            return false;
        }

        // The previous slicer and texture are released first, so each body holds at most one of
        // each. GL calls here need eglCore's context to be current.
        if (drawer != null) {
            drawer.release();
            drawer = null;
        }
        GlHelper.releaseTexture(textureId);
        textureId = -1;
        progress.onProgress(0);
        if (sourceType.get() == 1) {

            Bitmap mBitmap = null;
            if (imageSource != null) {
                mBitmap=imageSource.getBitmap();
            }
            // If the AsyncBitmap yields no bitmap, textureId stays -1 and the recorded bitmap size
            // keeps its old values.
            if (mBitmap != null) {
                textureId = GlHelper.loadTexture(mBitmap, -1, false);
                bitmapWidth = mBitmap.getWidth();
                bitmapHeight = mBitmap.getHeight();
            }
            video = null;
        }
        if (sourceType.get() == 2 && video != null) {
            // The slicer decodes the same window that setVideoSource registered, from videoStartUs
            // to videoStartUs plus durationUs. Decode failures are only printed, and the method
            // still returns true.
            drawer = new VideoSlicer(video, videoStartUs, videoStartUs + durationUs);
            drawer.setFrameListener(progress);
            try {
                drawer.compress(eglCore, 1.0f);
            } catch (Exception e) {
                e.printStackTrace();
            }
            imageSource = null;
        }
        dirty.set(true);
        // Resetting sourceType makes the next call return false until another source is set.
        sourceType.set(0);
        return true;
    }

    public final int getFrameIndexAt(long currentUs) {
        synchronized (lock) {
            if (drawer != null) {
                // Returns -1 when no slicer exists, which is the case for pictures or before
                // prepareFrame has built one for a video.
                return drawer.decodeFrame(currentUs);
            }
            LSOLog.e("getFrameAtTimeUs ERROR. draw is null");
            return -1;
        }
    }

    public final int getCurrentFrame() {
        synchronized (this) {
            return currentFrame;
        }
    }

    public final void setCurrentFrame(int frame) {
        synchronized (this) {
            currentFrame = frame;
        }
    }

    
    public final void stopDraw() {
        if (drawer != null) {
            drawer.setSuspended(true);
        }
    }

    public final void reset() {
        clearSource();
        if (drawer != null) {
            drawer.release();
            drawer = null;
        }
        video = null;
    }

    @Override
    public final String toString() {
        String str = "imageID :" + imageId + " imageName:" + imageName + " imageWidth:" + imageWidth + " imageHeight:" + imageHeight +
                " inFrame:" + inFrame + " outFrame:" + outFrame +" totalFrames:" + totalFrames +" startUs:" + startUs +" durationUs:" + durationUs +" compHeight:" + compHeight ;
        return str;
    }

}
