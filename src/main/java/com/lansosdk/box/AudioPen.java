/*
 * Pulls a video's audio into a temporary .pcm file and cuts millisecond ranges out of it. The
 * constructor probes the source with MediaSource for sample rate and channel count and picks the
 * temp path. prepareAsync sets state to 1 and runs a PcmExtractTask for this object on a new
 * thread. getPcmFragment joins that thread before cutting the file with
 * BoxVideoEditor.audioPcmCut, and release deletes the PCM file and, if asked, the source.
 */
package com.lansosdk.box;

import android.util.Log;

/**
 * video提取pcm数据的工具类；
 * 可以使用多线程任务
 *
 * 视频中提取pcm
 *
 */
public  class AudioPen
{
    /**
     * 是否支持提取pcm
     * @param path 认为是源视频路径
     */
    static public boolean isSupport(String path){

        // Returns true only when probing succeeds and the audio has a positive bitrate, exactly 2
        // channels, exactly 44100 Hz and aDuration above 3.0; a mono 44100 Hz track, for example,
        // returns false.
        MediaSource info = new MediaSource(path);
        if(info.prepare()){
            if(info.aBitRate >0  ){
                if( info.aChannels ==2 && info.aDuration >3.0f&&info.aSampleRate==44100 ){
                    return true;
                }else{
                    return false;
                }
            }else{
                return false;
            }
        }else{
            return false;
        }
    }
    String pcmPath;
    final String sourcePath;
    private final boolean deleteSource;
    private final int sampleRate;
    private final int channels;
    int state;

    private Thread extractThread;
    public AudioPen(String videoPath,boolean isDeleteSource){
        sourcePath=videoPath;

        MediaSource info = new MediaSource(videoPath,false);
        // The prepare result is not checked here; getPcmFragment refuses to cut unless sampleRate
        // and channels came out positive.
        info.prepare();
        sampleRate=info.aSampleRate;
        channels=info.aChannels;

        float duration=info.aDuration;
        pcmPath=FileUtils.createTempPath("/sdcard/mediaTemp/",".pcm");
        state=0;
        deleteSource=isDeleteSource;
    }

    /**
     * 准备,开始提取pcm
     * 多线程任务;
     * 需要提取完毕方可使用!!!
     */
    public void prepareAsync() {
        // state is set to 1 before the thread runs; getPcmFragment waits for the extraction to
        // end before it cuts.
        state=1;
        Thread task=new Thread(new PcmExtractTask(this));
        extractThread=task;
        task.start();
    }

    public String getPcmPath(){
        return pcmPath;
    }
    /**
     * 获取片段的pcm路径
     *
     * @param startMs 以毫秒为单位
     * @param endMs  以毫秒为单位
     */
    public String getPcmFragment(int startMs,int endMs)
    {
        Thread loader=extractThread;
        if (loader != null) {
            try {
                // Blocks until extraction ends; without prepareAsync there is no thread and state
                // stays 0, so the call logs an error and returns null.
                loader.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it, and returns null
                // instead of cutting a file that may be incomplete.
                Thread.currentThread().interrupt();
                return null;
            }
        }
        if (pcmPath != null && state == 1 && sampleRate>0 && channels >0) {

            String pcmFragment = FileUtils.createTempPath("/sdcard/mediaTemp/", ".pcm");
            int ret = BoxVideoEditor.audioPcmCut(pcmPath, sampleRate, channels,2, startMs,endMs, pcmFragment);
            if(ret>=0){
                return pcmFragment;
            }else{
                // A negative cut result deletes the fragment file so no partial temp file is left
                // behind.
                FileUtils.deleteFile(pcmFragment);
                return null;
            }
        }else{
            Log.e("AudioPen", "get pcm fragment is error!");
            return null;
        }
    }

    public void release(){
        if(deleteSource){
            if (FileUtils.fileExist(sourcePath)) {
                FileUtils.deleteFile(sourcePath);
            }
        }
        if (FileUtils.fileExist(pcmPath)) {
            FileUtils.deleteFile(pcmPath);
        }
    }
}
