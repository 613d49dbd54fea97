/*
 * Holds an Aex json template for segmentation together with the media set on it: a background
 * video, an MV video built from a color file and a mask file, and an audio path. prepareAsync
 * loads the template from either a path or a stream, stores the loaded composition and reports
 * back through the listener. The size, duration, image and text getters all read that composition,
 * so they need a successful prepare first. Setting a background video starts a frame feeder on it,
 * and release stops that feeder.
 */
package com.lansosdk.box;

import android.content.Context;

import com.lansosdk.LanSongAe.loader.AexJsonLoader;
import com.lansosdk.aex.AexComposition;
import com.lansosdk.aex.LSOAexImage;
import com.lansosdk.aex.LSOAexText;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Aex json 模板的抠图模块;
 * 可以设置背景视频, MV视频和音频.
 */
public class LSOAexSegmentModule {
    /**
     * Set only after the video's prepare succeeds, and left unchanged otherwise.
     */
    protected MediaSource backgroundVideo = null;
    protected MaskedVideoAsset mvVideo;
    protected String audioPath;

    private String filePath;
    private InputStream inputStream;
    /**
     * Kept in a field so the load callbacks report to the listener passed to the latest
     * prepareAsync call.
     */
    OnAexJsonPrepareListener prepareListener =null;

    protected AexComposition composition;
    
    /**
     * Feeder on the current background video; it is replaced each time a new background video is
     * set and stopped by release.
     */
    VideoFrameFeeder player=null;
    /**
     * One-item list built on first use by getAexImageList; once built, it is returned as is.
     */
    private List<LSOAexImage> aexImages=null;

    public LSOAexSegmentModule(String filePath) {
        this.filePath = filePath;
    }

    public LSOAexSegmentModule(InputStream inputStream) {
        this.inputStream = inputStream;
    }
    /**
     * 异步prepare此json文件, prepare成功后, 就可以开始设置背景视频,aex模板json视频了.
     * @param context
     */
    public void prepareAsync(Context context,OnAexJsonPrepareListener listener)
    {
        this.prepareListener =listener;
        // With no listener nothing is loaded, because there is nobody to report the result to.
        if(listener==null)
        {
            return;
        }
        if(filePath!=null)
        {
            AexJsonLoader.loadFromPath(context,filePath, new OnAexJsonLoadListener() {
                @Override
                public void onLoadCompleted(boolean isSuccess, AexComposition composition) {
                    // A null composition keeps any earlier one, and the success flag is passed
                    // through unchanged, so the listener must check it.
                    if(composition!=null){
                        LSOAexSegmentModule.this.composition = composition;
                    }
                    if(prepareListener!=null){
                        prepareListener.onPrepared(isSuccess,LSOAexSegmentModule.this);
                    }
                }
            }); 
        }else if(inputStream!=null){
            AexJsonLoader.loadFromStream(context, inputStream, new OnAexJsonLoadListener() {
                @Override
                public void onLoadCompleted(boolean isSuccess, AexComposition composition) {
                    if(composition!=null){
                        LSOAexSegmentModule.this.composition = composition;
                    }
                    if(prepareListener!=null){
                        prepareListener.onPrepared(isSuccess,LSOAexSegmentModule.this);
                    }
                }
            });
        }else{
           // With neither a path nor a stream, failure is reported at once on the calling thread,
           // with null instead of this module.
           listener.onPrepared(false,null);
        }
    }

    /**
     * 设置背景视频, 该视频是出现在底部的背景视频;
     * @param videoPath
     * @throws Exception
     */
    public void setBackGroundVideo(String videoPath) throws Exception {
        MediaSource videoTmp = new MediaSource(videoPath);
        // If prepare fails, the previous background video and its feeder stay in place.
        if(videoTmp.prepare()) {
            backgroundVideo = videoTmp;
            // The old feeder is released before the new one is created, so only one feeder runs at
            // a time.
            if(player!=null){
                player.release();
                player =null;
            }
            player = new VideoFrameFeeder(videoTmp);
            player.start();
        }
    }

    /**
     * 设置mv视频, 由颜色视频和遮罩视频组成;
     * @param colorPath 颜色视频路径
     * @param maskPath  遮罩视频的路径
     * @throws Exception
     */
    public void setMvVideo(String colorPath, String maskPath) throws Exception {

        // If either file is missing, the call does nothing and any earlier MV video stays.
        if(FileUtils.fileExist(colorPath) && FileUtils.fileExist(maskPath)) {
            mvVideo = new MaskedVideoAsset(colorPath, maskPath);
        }
    }

    /**
     * 为视频添加音乐; 文件中需要有音频.
     * @param audioPath
     */
    public void addAudioPath(String audioPath) {
        MediaSource audio = new MediaSource(audioPath);

        // The path is stored only when the file exists, prepares and has an audio track; otherwise
        // the earlier path stays.
        if (FileUtils.fileExist(audioPath) && audio.prepare()
                && audio.hasAudio()) {
            this.audioPath =  audioPath;
        }
    }
    /**
     * 设置抠图模式; FAST 使用快速模式, 其他使用精细模式.
     * @param mode
     */
    public void setSegmentMode(LSOBodySegmentMode mode) {
        // These are static calls on TenLineManager, so the mode is not kept in this module.
        if(mode == LSOBodySegmentMode.FAST) {
            TenLineManager.useClassicMode();
        } else {
            TenLineManager.useFineMode();
        }
    }

    public int getWidth() {
        // Valid only after a successful prepare, since composition is null until then.
        return composition.getWidth();
    }

    public int getHeight() {
        return composition.getHeight();
    }

    public long getDurationUs() {
        return composition.getDurationUs();
    }

    protected final List<LSOAexImage> getImages() {
        synchronized (this) {
            return composition.getImages();
        }
    }

    /**
     * 返回json中的第一张图片.
     * @return
     */
    public List<LSOAexImage> getAexImageList() {
        synchronized (this) {
            // Only the first image is wrapped in the list; if the composition has no images, this
            // returns null.
            if(aexImages==null && composition.getImages().size()>0) {
                aexImages = new ArrayList<>();
                aexImages.add(composition.getImages().get(0));
            }
            return aexImages;
        }
    }

    public List<LSOAexText> getAexTextList() {
        synchronized (this) {
            return composition.getTexts();
        }
    }

    public static boolean fileExist(String musicPath) {
        // A null path gives false instead of an exception.
        if(musicPath==null)
            return false;
        File file = new File(musicPath);
        if (file.exists()) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Releases the feeder started by setBackGroundVideo, if any.
     */
    public  void release(){
        if(player!=null){
            player.release();
            player =null;
        }
     }

    @Override
    public String toString() {
        // Each image adds one line with its id, size, start time and duration; the result is an
        // empty string before anything is loaded.
        String ret="";
        if(composition!=null){
            List<LSOAexImage> imageList = composition.getImages();
            for(LSOAexImage image : imageList){
                ret+="* 图片名字: "+image.getImageId()+ " width: "+image.getWidth()+" height: "+image.getHeight()+" 开始时间(start Time):"+image.getStartTimeS()+" 时长(duration):"+image.getDurationS();
                ret+="\n";
            }
        }
        return  ret;
    }
}
