/*
 * Mixes PCM audio by chaining audio layers and running the mix on a worker thread. The main layer
 * sits at index 0 of layers, and each added sub layer becomes an input of the previous tail layer,
 * so data flows from main through each sub layer in order. prepare attaches the result target to
 * the tail and starts every layer. start calls prepare and then launches a single SampleWorker
 * thread, which joinSampleEnd and release wait for. Sub layers can only be added after a main
 * layer exists.
 */
package com.lansosdk.box;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

/**
 * 声音统一管理者
 */
public class SampleManager{
    /**
     * 多个音频层的数组链表
     */
    private ArrayList<AudioLayer> layers = null;

    FileAudioLayer mainAudio;
    /**
     * tailAudio is the last link in the chain; each new sub layer and finally the result target
     * are attached to it.
     */
    private AudioLayer tailAudio=null;
    SampleSave resultSave=null;
    ResultSink resultSample=null;
    /**
     * prepared makes prepare run its setup only once, so the result is not attached twice and the
     * layers are not started twice.
     */
    private boolean prepared=false;

    public SampleManager(Context context){
        layers = new ArrayList<>();
    }

    /**
     * 添加主音频PCM；
     * @param path 文件路径
     * @param vol 主音频的音量,0~1
     * @return true 添加成功，false失败
     */
    public boolean addMainAudio(String path,float vol){
        if(mainAudio!=null){ // 如果已经创建了主层，先释放掉；
            mainAudio.release();
            layers.remove(mainAudio);
            mainAudio=null;
        }
        mainAudio=new FileAudioLayer(path,vol);
        if(mainAudio.prepare() ){
            if(layers.isEmpty()){
                tailAudio=mainAudio;
            }else{
                // Once the old main layer has been removed, index 0 is the first sub layer. The
                // new main layer takes it as input, which keeps the rest of the chain intact.
                mainAudio.addInput((IAudioLayerInput) layers.get(0));
            }
            layers.add(0,mainAudio);
            return true;
        }else{
            // When prepare fails, any sub layers already in layers stay there, but with mainAudio
            // null, start and addSubAudio refuse to run.
            mainAudio=null;
            return false;
        }
    }

    public boolean addMainAudio(float vol){
        if(mainAudio!=null){ // 如果已经创建了主层，先释放掉；
            mainAudio.release();
            layers.remove(mainAudio);
            mainAudio=null;
        }
        // The float is scaled by one million and truncated, so 0.5 becomes 500000 and 0.0000015
        // becomes 1.
        mainAudio=new FileAudioLayer((long) (vol*1000*1000));
        if(mainAudio.prepare() ){
            if(layers.isEmpty()){
                tailAudio=mainAudio;
            }else{
                mainAudio.addInput((IAudioLayerInput) layers.get(0));
            }
            layers.add(0,mainAudio);
            return true;
        }else{
            mainAudio=null;
            return false;
        }
    }

    

    /**
     * 添加子音频文件PCM到这里；只有定义了主音频后才可以；
     * @param path 子音频文件
     * @param startTimeUs 添加到主音频的什么位置；微妙为单位；
     * @param loopTimeUs  子音频的循环时间， 也就是可以重复添加的时间；
     * @param vol 子音频的音量，取值0~1
     * @return true 添加成功，false失败
     */
    public boolean addSubAudio(String path,long startTimeUs ,long loopTimeUs, float vol ){
        if( mainAudio==null ){
            Log.e("SM","main pcm Layer is null. cannot push sub audio pcm" );
            return false;
        }
        
        PcmInputAudioLayer layer=new PcmInputAudioLayer(path,vol, startTimeUs, loopTimeUs);
        if(layer.prepare()){
            // Before the new layer is linked, tailAudio is the main layer or the last sub layer.
            if(tailAudio!=null){
                tailAudio.addInput(layer);
            }
            tailAudio=layer;
            layers.add(layer);
            return true;
        }
        Log.e("SM","addSubAudio error"+path );
        return false;
    }
    
    /**
     * 设置结果保存;
     * 必须设置,是结果的去处;
     */
    public void addResultSave(SampleSave  save){
        resultSave=save;
    }
    
    public void addResultSave(ResultSink  sink){
        resultSample=sink;
    }

    
    /**
     * 是否可以开始
     * @return 已添加音频层时为true
     */
    public boolean canStart(){
        if(layers.size()>0) {
            return true;
        }else{
            return false;
        }
    }


    /**
     * 准备混合: 连接结果输出, 并启动各音频层.
     */
    public boolean prepare(){
        if(!prepared){
            // At least one result target must be set. If both are set, only resultSave is attached
            // and started, and resultSample is ignored.
            if(resultSave==null && resultSample==null){
                Log.e("SM","sample manager  prepare is error!  resule sample not set");
                return false;
            }
            
            if(resultSave!=null){
                resultSave.start();
                // This step expects tailAudio to be set, which holds once a main layer has been
                // added.
                tailAudio.addInput(resultSave);
            }else{
                tailAudio.addInput(resultSample);
            }
            
            for(AudioLayer item:layers){
                Log.e("SM","sample manager   item==== ");
                item.start();
            }        
          
            prepared=true;
        }
        return true;
    }
    
    Thread thread=null;
    /**
     * 开始混合采集PCM.
     */
    public boolean start(){ 
        if(mainAudio!=null && prepare()){
            if(thread==null){
                // Only one worker thread is ever created, so repeated start calls after the first
                // just return true.
                thread = new Thread(new SampleWorker(this));
                thread.start();
            }
            return true;
        }else{
            return false;
        }
    }
    
    public void joinSampleEnd(){
        if(thread!=null){
            try {
                // An interrupt ends the wait early; the stack trace is printed and the method
                // returns.
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    
    
    
    /**
     * 释放所有PCM层资源,音频资源.
     * 注意: 会等待混合线程结束.
     */
    public void release(){
        // Waiting comes first so that layers are not released while the worker may still be
        // reading them. The prepared flag and the thread are not reset here.
        joinSampleEnd();
        for(AudioLayer layer:layers){
            layer.release();
        }
    	if(mainAudio!=null){
            mainAudio.release();
            mainAudio=null;
        }
    }
}
