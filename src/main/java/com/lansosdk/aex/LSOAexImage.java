/*
 * Wraps one replaceable image layer of an Aex composition and lets the caller swap its content for
 * a picture or a video file. A replacement is checked and opened here, then handed to the shared
 * AexImageBody: pictures as an AsyncBitmap, videos as a prepared MediaSource with a start time.
 * Size and centre changes go both to that body and to the AexSourceManager singleton. When the
 * path is a video, thumbnails from an asynchronous extractor are cached in this object. Replacing
 * the source recycles the cached thumbnails.
 */
package com.lansosdk.aex;

import android.graphics.Bitmap;

import com.lansosdk.aex.render.AexImageBody;
import com.lansosdk.aex.render.AexSourceManager;
import com.lansosdk.box.AsyncBitmap;
import com.lansosdk.box.FileUtils;
import com.lansosdk.box.LSOLog;
import com.lansosdk.box.LSOObject;
import com.lansosdk.box.LSOScaleType;
import com.lansosdk.box.LSOThumbnailExtract;
import com.lansosdk.box.MediaSource;
import com.lansosdk.box.TimeUtil;
import com.lansosdk.box.OnLanSongSDKThumbnailBitmapListener;

import java.util.ArrayList;
import java.util.List;

public class LSOAexImage extends LSOObject {
    public final int index;
    public final int width;
    public final int height;
    public final String imageId;
    public final float startTimeS;
    public final float durationS;
    public final AexImageBody imageBody;
    private String updatePath = null;
    public LSOScaleType imageScaleType = LSOScaleType.CROP_FILL_COMPOSITION;

    private LSOThumbnailExtract thumbnailExtract;
    List<Bitmap> thumbnails = new ArrayList<>();

    protected LSOAexImage(int mIndex, int mWidth, int mHeight,
                          String mImageId, long mStartTimeUs, long mDurationUs, AexImageBody body) {
        index = mIndex;
        width = mWidth;
        height = mHeight;
        imageId = mImageId;
        imageBody = body;
        startTimeS = TimeUtil.roundToHundredths(mStartTimeUs);
        durationS = TimeUtil.roundToHundredths(mDurationUs);

        // Every new instance overwrites the singleton's composition size and clears any transform
        // already set there, so setScaleSizeAndCenterPoint has to be called after construction.
        AexSourceManager.getInstance().setCompSize(width, height);   //保存译码时需要.
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getStartTimeS() {
        return startTimeS;
    }
    public float getDurationS() {
        return durationS;
    }

    public String getImageId() {
        return imageId;
    }


    /**
     * 为某个ImageBody更换图片或视频
     *
     * @param path        新的文件路径
     * @param pending     是否等待其生效.
     * @param startTimeUs 视频输入时有效.
     * @return 更换成功返回true; 失败时pending状态被清除, 返回false.
     */
    public boolean updatePathWithStartTime(String path, long startTimeUs, boolean pending) {
        // The pending flag has to be set on the body before delegating, because setImageSource and
        // setVideoSource read it to decide whether to push the new source into AexSourceManager.
        boolean ret = false;
        if (imageBody != null) {
            imageBody.setPendingSource(pending);
            ret = updatePathWithStartTime(path, startTimeUs);
            // Clearing the flag on failure stops a later, non-pending update from inheriting it
            // and restarting the source manager.
            if (!ret) {
                imageBody.setPendingSource(false);
            }
        }
        return ret;
    }

    /**
     * 为某个ImageBody更换图片或视频
     *
     * @param path        新的文件路径
     * @param startTimeUs 视频输入时有效.
     * @return 文件是图片, 或是有效的视频时返回true; 文件不存在或无法解析时返回false.
     */
    public boolean updatePathWithStartTime(String path, long startTimeUs) {
        synchronized (this) {
            boolean ret = false;
            // The path is stored before it is validated, so getUpdatePath returns the last
            // requested path even when the update returned false.
            updatePath = path;
            if (FileUtils.fileExist(path) && imageBody != null) {
                if (TimeUtil.isImageFile(path)) {
                    try {
                        // Cached thumbnails belong to the previous source, so they are recycled
                        // before the picture replaces it.
                        for (Bitmap bmp:thumbnails){
                            bmp.recycle();
                        }
                        thumbnails.clear();
                        
                        
                        AsyncBitmap asyncBitmap = new AsyncBitmap(path);
                        chooseScaleType(asyncBitmap.getWidth(), asyncBitmap.getHeight());
                        imageBody.setImageSource(asyncBitmap);
                        // Whatever chooseScaleType picked, the scale type left on this object and
                        // the body after this line is CROP_FILL_COMPOSITION.
                        this.setBodyScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
                        // Drops the transform-dirty flag set by any earlier
                        // setScaleSizeAndCenterPoint call, so the body does not report that
                        // transform as a fresh change.
                        imageBody.clearTransformDirty();
                        ret = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        LSOLog.e("updatePath error. path is :" + path);
                    }
                } else {
                    MediaSource ms = new MediaSource(path);
                    // A video is accepted only if MediaSource.prepare succeeds and reports a
                    // positive duration. A missing file, an unparsable file or a zero-length video
                    // leaves the body unchanged and returns false.
                    if (ms.prepare() && ms.vDuration > 0) {
                        ret = true;

                        // Thumbnails are recycled only after the new video has been validated, so
                        // a rejected video keeps the old cache.
                        if (!thumbnails.isEmpty()) {
                            for (Bitmap bmp : thumbnails) {
                                bmp.recycle();
                            }
                            thumbnails.clear();
                        }

                        chooseScaleType(ms.getWidth(), ms.getHeight());
                        imageBody.setVideoSource(ms, startTimeUs);
                        this.setBodyScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
                        imageBody.clearTransformDirty();
                    }else {
                        LSOLog.e("LSOAexImage update Path error.  path is :"+path);
                    }
                }
            }
            return ret;
        }
    }

    public void setScaleSizeAndCenterPoint(int outWidth, int outHeight, int cX, int cY) {
        LSOLog.d("setScaleSizeAndCenterPoint size:" + outWidth + " x " + outHeight + " xy:"+cX+" : "+cY+"  AexImage Size:"+getWidth()+" x "+getHeight());
        // The transform goes to both places. The singleton stops deriving a default fit in
        // decodeFrame once it has one, and the body marks its transform dirty for the renderer.
        AexSourceManager.getInstance().setTransform(outWidth, outHeight, cX, cY);
        if (imageBody != null) {
            imageBody.setTransform(outWidth, outHeight, cX, cY);
        }
    }

    private void chooseScaleType(int imageWidth, int imageHeight) {
        // Compares orientation only. For example, a 1080x1920 file on a 720x1280 body gives
        // CROP_FILL_COMPOSITION, while 1920x1080 on the same body gives VIDEO_SCALE_TYPE. A square
        // source or body satisfies neither strict comparison and also gives VIDEO_SCALE_TYPE. The
        // caller must already have checked imageBody for null.
        if ((imageHeight > imageWidth && imageBody.imageHeight > imageBody.imageWidth) ||
                (imageHeight < imageWidth && imageBody.imageHeight < imageBody.imageWidth)) {  //如果横屏竖屏匹配.
            this.setBodyScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
            LSOLog.d("update path . use CROP_FILL_COMPOSITION");
        } else {
            this.setBodyScaleType(LSOScaleType.VIDEO_SCALE_TYPE);
            LSOLog.d("update path . use VIDEO_SCALE_TYPE");
        }
    }

    public void setBodyScaleType(LSOScaleType scaleType) {
        this.imageScaleType = scaleType;
        if (imageBody != null) {
            imageBody.scaleType = this.imageScaleType;
        }
    }

    public void setBackGroundColor(int color) {
        if (imageBody != null) {
            imageBody.setCurrentFrame(color);
        }
    }


    public boolean isVideo() {
        // True only while the body holds a MediaSource. Setting a picture source and preparing it,
        // or resetting the body, makes this false again.
        if (imageBody != null && imageBody.video != null) {
            return true;
        }
        return false;
    }

    /**
     * 返回调用updatePath接口时设置的path. 
     */
    public String getUpdatePath() {
        return updatePath;
    }



    /**
     * @param interval 抽取缩略图的间隔.
     * @param listener  缩略图回调.
     */
    public void getVideoThumbnailAsync(int interval, OnLanSongSDKThumbnailBitmapListener listener) {
        // For a non-video layer the listener is never called, not even onCompleted.
        if (!isVideo()) {
            return;
        }
    
        // Cached thumbnails are replayed and then completed, and no new extraction runs.
        if (!thumbnails.isEmpty()) {
            for (int i = 0; i < thumbnails.size(); i++) {
                listener.onThumbnailBitmap(thumbnails.get(i));
            }
            listener.onCompleted(true);
            return;
        }

        try {
            thumbnailExtract=new LSOThumbnailExtract(imageBody.video.filePath,interval);
            thumbnailExtract.setOnLanSongSDKThumbnailBitmapListener(new OnLanSongSDKThumbnailBitmapListener() {
                @Override
                public void onThumbnailBitmap(Bitmap bmp) {
                    if(listener!=null&&bmp!=null){
                        // Each non-null bitmap is cached only when a listener exists. Bitmaps that
                        // arrive without a listener are neither cached nor forwarded.
                        thumbnails.add(bmp);
                        listener.onThumbnailBitmap(bmp);
                    }
                }

                @Override
                public void onCompleted(boolean result) {
                    if(listener!=null){
                        listener.onCompleted(result);
                    }
                }
            });
            thumbnailExtract.start();
        } catch (Exception e) {
            // If the extractor cannot be created or started, the exception is only printed and the
            // listener receives nothing.
            e.printStackTrace();
        }
    }
    
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Cached thumbnails are recycled here only if an extractor was created at some point.
        if(thumbnailExtract!=null){
            if (!thumbnails.isEmpty()) {
                for (Bitmap bmp:thumbnails){
                    bmp.recycle();
                }
                thumbnails.clear();
            }
            thumbnails=null;
        }
    }
    
    @Override
    public String toString() {
        String str = "image_id:" + imageId +
                " width:" + width +
                " height:" + height +
                " 开始时间(startTime):" + startTimeS +
                " 时长(duration):" + durationS;

        return str;
    }
}
