/*
 * Gathers layers onto an AssetCompositionRender: a first video layer, one AE json layer, MV color
 * and alpha layers, and bitmap or logo layers. prepare then checks the duration and size limits,
 * and startAeRender starts the engine. Frames are read by time through feedFrame, which wraps the
 * time when looping. Every add method refuses once the engine is running. Lifetime follows a
 * retain/release count, and the engine is stopped when the count falls to 0 or below.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import com.lansosdk.LanSongAe.LSOAeDrawable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AE合成的资源对象, 可增加视频图层, AE图层, MV图层和图片图层.
 */
public class LSOAeCompositionAsset {
    private AssetCompositionRender engine;
    /**
     * Set only when a json layer was actually added, so addSecondLayer can be retried after a
     * failure.
     */
    private boolean hasSecondLayer=false;
    private boolean hasThirdLayer =false;
    /**
     * Stays true until a video layer is added, and is passed to setSliceMode in prepare.
     */
    private boolean firstLayerPending=true;

    private LSOAeDrawable drawable;
    /**
     * 对整个合成循环播放
     */
    private boolean looping=true;
    /**
     * 0 until prepare reads it from the engine.
     */
    private long durationUs=0;

    /**
     * 这个对象的引用计数器, 减到0时释放
     */
    private AtomicInteger refCount = new AtomicInteger(0);

    private AtomicBoolean released = new AtomicBoolean(false);

    public LSOAeCompositionAsset() {
        engine=new AssetCompositionRender();
    }


    /**
     * 增加第一视频层, 失败返回null
     */
    public AEVideoLayer addFirstLayer(String videoPath) throws IOException {
        // A missing file or a running engine gives null without touching the engine.
        if(engine==null || engine.isRunning() || !FileUtils.fileExist(videoPath)){
            return null;
        }
        AEVideoLayer videoLayer=null;
        videoLayer= engine.addVideoLayer(videoPath);
        if(videoLayer!=null){
            firstLayerPending=false;
        }
        return videoLayer;
    }

    /**
     * 增加一个第二层json的图层, 失败返回null
     */
    public AEJsonLayer addSecondLayer(LSOAeDrawable lsoAeDrawable) {
        if (hasSecondLayer) {
            LSOLog.e("已经增加第二层(AE图层). 请确认你的增加顺序.");
            return null;
        }
        if(engine==null || engine.isRunning()){
            return null;
        }
        AEJsonLayer jsonLayer=null;

        jsonLayer=engine.addJsonLayer(lsoAeDrawable);
        if(jsonLayer==null){
            LSOLog.e("LSOAeCompositionAsset addSecondLayer error.");
        }
        hasSecondLayer=(jsonLayer!=null);
        // The drawable is kept even when adding it failed.
        this.drawable =lsoAeDrawable;
        return jsonLayer;
    }

    /**
     * 增加一个第三层MV视频图层, 失败返回null
     */
    public AEMVLayer addThirdLayer(String colorVideoPath,String alphaVideoPath){
        if(engine==null || engine.isRunning()){
            return null;
        }
        // Both the color and the alpha path are required; if either is null, nothing is added.
        if(colorVideoPath!=null && alphaVideoPath!=null){
            AEMVLayer  aeMVVideoLayer=null;
            aeMVVideoLayer=engine.addMvLayer(colorVideoPath, alphaVideoPath);
            if(aeMVVideoLayer==null){
                LSOLog.e("LSOAeCompositionAsset addThirdLayer MV Video error.");
            }
            return aeMVVideoLayer;
        }
        return null;
    }

    /**
     * 增加一个位图图层
     * @param bitmap 位图
     */
    public BitmapLayer addBitmapLayer(Bitmap bitmap){
        if(engine==null || engine.isRunning()){
            LSOLog.e("LSOAeCompositionAsset 增加图片图层失败...");
            return null;
        }
        if(bitmap!=null){
            return engine.addBitmapLayer(bitmap);
        }
        LSOLog.e("LSOAeCompositionAsset 增加图片图层失败...");
        return null;
    }

    /**
     * 增加一个位图动画图层
     * @param bitmaps 位图数组
     * @param frameDurationUs 每张位图持续的时间(单位: 微秒)
     * @param loop 是否多次循环播放.
     */
    public BitmapLayer addBitmapLayer(ArrayList<Bitmap> bitmaps, long frameDurationUs, boolean loop){
        if(engine==null || engine.isRunning()){
            LSOLog.e("LSOAeCompositionAsset 增加图片图层失败...");
            return null;
        }
        if(bitmaps!=null){
          return   engine.addBitmapListLayer(bitmaps,frameDurationUs,loop);
        }
        LSOLog.e("LSOAeCompositionAsset 增加图片图层失败...");
        return null;
    }

    /**
     * 通过指定类型来增加一个Logo图标图层
     * @param bitmap logo的位图
     * @param position 你想放置的位置。详见{@link LSOLayerPosition}
     * @return  生成的BitmapLayer实例。
     */
    public BitmapLayer addLogoLayer(Bitmap bitmap, LSOLayerPosition position){
        if(engine==null || engine.isRunning()){
            LSOLog.e("LSOAeCompositionAsset 增加图片图层失败...");
            return null;
        }
        if(bitmap!=null){
            return  engine.setPictureLayer(bitmap,position);
        }
        LSOLog.e("LSOAeCompositionAsset 增加图片图层失败...");
        return null;
    }
    /**
     * 在add方法完成后，调用本方法完成最后的处理,处理图层.
     */
    public boolean prepare() {
        if (engine==null || !engine.prepareLayers()) {
            return false;
        }
        durationUs = engine.getDuration();
        engine.setSliceMode(firstLayerPending);
        // Limit of 30,000,000 µs, so a 31 s composition fails prepare.
        if (durationUs > 30 * 1000 * 1000) {
            LSOLog.e("LSOAeCompositionAsset current not support duration >30s.大于30秒不支持; 或");
            return false;
        }
        // For 15 s to 30 s, 1280x720 (921,600 pixels) passes, but 1920x1080 (2,073,600) fails.
        if((durationUs > 15 * 1000 * 1000) && (getWidth()*getHeight() > 921600)){ // 1280*720
            LSOLog.e("LSOAeCompositionAsset 资源请勿大于 720P.");
            return false;
        }

        return true;
    }


    public void startAeRender() {
        // prepare runs again here, so the limits are checked each time rendering starts.
        if (prepare()) {
            engine.start();
        }

    }

    /**
     * 整个合成是否循环. 默认true.
     */
    public void setLooping(boolean loop) {
       this.looping=loop;
    }


    public LSOAeDrawable getDrawable() {
        return drawable;
    }

    /**
     * 读取指定时间的帧数据; 循环时把超出时长的时间折回到时长内.
     */
    protected final synchronized boolean feedFrame(byte[] out, long realtimeUs) {
        if(engine==null){
            return false;
        }
        long getTime=realtimeUs;
        // Past the end, a looping composition wraps, so 70 s on a 30 s asset reads 10 s. A time
        // equal to the duration is read as-is, and so is any time when durationUs is 0.
        if(realtimeUs>durationUs){
            if(looping){
                while(durationUs>0 && getTime>durationUs){
                    getTime=getTime-durationUs;
                }
                return engine.readSliceFile(out,getTime);
            }else{
              // A composition that does not loop has no frame past its duration.
              return false;
            }
        }else{
            return engine.readSliceFile(out,getTime);

        }
    }

    protected final synchronized boolean isEnded(long realtimeUs){
        if(looping){
            return false;
        }else{
            // A time exactly equal to the duration is not yet ended.
            if (realtimeUs > durationUs) {
               return true;
            } else {
               return false;
            }
        }
    }

    protected final int getWidth() {
        if(engine!=null){
            return engine.getWidth();
        }
        // Without an engine, both width and height fall back to 640.
        return 640;
    }
    protected final int getHeight() {
        if(engine!=null){
            return engine.getHeight();
        }
        return 640;
    }

    protected final boolean isFirstLayerPending() {
        return firstLayerPending;
    }

    protected final void retain() {
        synchronized (LSOAeCompositionAsset.this) {
            int i;
            i = refCount.get();
            i++;
            refCount.set(i);
        }
    }

    public void release() {
        int i;
        i = refCount.get();
        i--;
        refCount.set(i);
        // A release with no retain drops the count from 0 to -1 and still stops the engine; the
        // released flag keeps later calls from stopping it again.
        if (i <= 0 && !released.get()) {
            if(engine!=null){
                engine.stop();
            }
            LSOLog.d("LSOAeCompositionAsset released...");
            released.set(true);
             }
    }


    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Garbage collection counts as one more release, so a count that is still held drops by
        // one here.
        release();
        LSOLog.d("LSOAeCompositionAsset finalize...");
    }
}
