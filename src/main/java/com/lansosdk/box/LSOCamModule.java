/*
 * Gathers the inputs of a camera scene, a background video or bitmap and an MV video with its
 * mask, and settles one duration in microseconds from them. start runs process on a new thread at
 * most once, and only after a positive duration is known. process waits for the MV decoder, then
 * reports progress and completion through the notify methods inherited from LSOCompressFeedback.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import java.util.concurrent.atomic.AtomicBoolean;

public class LSOCamModule extends LSOCompressFeedback implements Runnable {
    /**
     * 背景视频
     */
    protected MediaSource backgroundVideo;
    /**
     * 背景图片;
     */
    protected Bitmap backgroundBitmap=null;
    /**
     * MV视频;
     */
    protected MaskedVideoAsset mvVideo;
    


    private String backgroundVideoPath;
    private String mvVideoPath;
    private long durationUs=0;

    private AtomicBoolean started = new AtomicBoolean(false);
    /**
     * 设置背景视频;
     */
    public void setBackGroundVideo(String path) throws Exception {
        MediaSource video=new MediaSource(path);

        // When prepare fails, the background is cleared and the path and duration keep their
        // earlier values. On success, the video's duration replaces any duration set before,
        // including one taken from the MV video.
        if(video.prepare()){
            this.backgroundVideo=video;
            this.backgroundVideoPath=path;
            this.durationUs=this.backgroundVideo.getDurationUs();
        }else{
            backgroundVideo=null;
        }

    }

    /**
     * 设置背景图片
     */
    public void setBackGroundBitmap(Bitmap bmp) {
            backgroundBitmap=bmp;
    }

    public void setMvVideo(String rgbVideoPath, String maskVideoPath) {
        try {
            this.mvVideo=new MaskedVideoAsset(rgbVideoPath,maskVideoPath);
            this.mvVideoPath=rgbVideoPath;

            // The MV duration counts only when no duration is known yet. If the constructor
            // throws, the stack trace is printed and the earlier MV video is kept.
            if(this.durationUs==0){
                this.durationUs=mvVideo.getDurationUs();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 设置时长, 单位微秒; 仅在尚未得到时长时生效.
     * @param durationUs
     */
    public void setDurationUs(long durationUs) {
        if(this.durationUs==0)
            this.durationUs=durationUs;
    }

    /**
     * 获取时长
     * @return  时长  // 单位为微秒
     */
    public long getDurationUs() {
        return this.durationUs;
    }

    /**
     * 设置好视频和图片后, 调用该方法在新线程中开始执行.
     */
    public void start() {
        // A second call after a successful start, or any call while the duration is 0, only logs
        // an error.
        if(!started.get()  && durationUs>0){
            started.set(true);
            new Thread(this).start();
        } else{
            LSOLog.e("LSOSegmentAsset  start error. duration is :"+durationUs);
        }

    }

    @Override
    public void run() {
        try{
            process();
        }catch (Exception e){
              e.printStackTrace();
        }
    }

    /**
     * The background video needs no work ahead: its layer decodes it while playing. The MV frames
     * decode on their own thread since setMvVideo, so this waits for the first ones, then reports
     * the end through the compress listener.
     */
    private void process() {
        // Progress goes to 50 and then to 100 with a background video, or straight to 100 without
        // one.
        if(backgroundVideo!=null){
            notifyProgress(50, 100);
        }
        if(mvVideo!=null){
            mvVideo.waitForDecoder();
        }
        notifyProgress(100, 100);
        notifyCompleted();
    }

    @Override
    public void release() {
        super.release();
        if(mvVideo!=null){
            mvVideo.release();
            mvVideo=null;
        }
        if(backgroundVideo!=null){
            backgroundVideo.release();
            backgroundVideo=null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        release();
    }

}
