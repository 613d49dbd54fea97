/*
 * Checks a video file when it is opened: MediaSource probes it, and the constructor throws
 * IOException when the file cannot be prepared or has no video track. Paths already held in
 * AssetCache skip further checks. Other files are marked fastDecodable when codec, pixel count,
 * pixel format, the LayerShader probe and duration all pass, and otherwise go to a FastSeekChecker
 * that starts if the file is fast-seekable and causes LSOFileNotSupportException if not. Size,
 * duration and audio queries all read the probe.
 */
package com.lansosdk.box;

import java.io.IOException;

/**
 * LSOVideoAsset
 * 一个视频素材
 * 支持解码绝大多数视频格式，但对某些格式视频，需要重新编码导出后再使用。<br />
 */
public class LSOVideoAsset extends LSOAsset {
    protected MediaSource probe;
    protected String videoPath;
    /**
     * True only when every fast-path check passes; it stays false for paths already in AssetCache.
     */
    protected boolean fastDecodable = false;

    private String outputPath;

    public LSOVideoAsset(String path,String outFile) throws IOException, LSOFileNotSupportException {
        this(path);
        // Stored after the one-argument constructor has finished all its checks.
        outputPath=outFile;
    }
    public LSOVideoAsset(String path) throws IOException, LSOFileNotSupportException {
        probe = new MediaSource(path);
        boolean ret = probe.prepare();

        if (!ret || !probe.hasVideo()) {
            throw new IOException("LSOVideoAsset ERROR. file is not exist. videoPath:" + path);
        }
        videoPath = path;

        // 已有缓存的素材不再检测
        if(AssetCache.getInstance().contains(path)==false){

            // The codec name must be in AssetCache's list of supported formats.
            boolean is=AssetCache.getInstance().getSupportedFormats().contains(probe.vCodecName);
            // The fast path also needs a pixel count of at most 921600 and a known pixel format.
            if(  (probe.vWidth*probe.vHeight)<=921600 && probe.vPixelFmt!=null  &&  is ){
                    boolean isSuccess=false;
                    long format= LayerShader.fox1(videoPath);
                    // A non-zero result from fox1 counts as success and is passed on to fox3.
                    if(format!=0){
                        isSuccess=true;
                        LayerShader.fox3(format);
                    }
                    if(isSuccess && probe.vDuration <=30){   //半分钟以下的视频,才不转码,加快速度.
                         fastDecodable=true;
                         // Leaves the constructor here, so the FastSeekChecker below is never
                         // created.
                         return;
                    }
            }
            // Reached when any fast-path condition fails.
            fastDecodable=false;
            FastSeekChecker decoder=new FastSeekChecker(videoPath);
            // Non-seekable files make the constructor throw; seekable ones have their checker
            // started.
            if(decoder.isFastSeekable()){
                 LSOLog.d(" check slice:: use fast before");
                 decoder.start();
            }else{
                throw new LSOFileNotSupportException("LSOVideoAsset error. not support this file. info is : "+probe.toString());
            }
        }


    }

    public boolean isPortraitVideo() {
        // A square video counts as not portrait.
        if (getHeight() > getWidth()) {
            return true;
        }
        return false;
    }

    public int getWidth() {
        return probe.getWidth();
    }

    public int getHeight() {
        return probe.getHeight();
    }

    public long getDurationUs() {
        return probe.getDurationUs();
    }

    public boolean hasAudio() {
        return probe.hasAudio();
    }

    public String getVideoPath() {
        return videoPath;
    }

    @Override
    public boolean isVideo() {
        return true;
    }

    public String getPath() {
        return videoPath;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Releases the asset when it is collected without an explicit release call.
        release();
    }

}
