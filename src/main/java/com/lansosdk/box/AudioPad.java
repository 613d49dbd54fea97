/*
 * Writes the output of an audio layer chain as PCM into a temporary .wav file. One main file or
 * silence layer leads the chain, and PCM layers follow it in the order they are added. start sets
 * running and launches AudioPadTask on a new thread. startLayers attaches the AudioPadInput, which
 * writes through wavWriter, after the chain's tail and starts every layer. saveWav then waits for
 * that thread and writes a wav header over the start of the file. The order is: main layer, then
 * PCM layers, then start, then saveWav.
 */
package com.lansosdk.box;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *
 *使用AudioPad, 把音频层输出到一个wav文件<br>
 *获取输出的Wav文件路径,见 {@link #saveWav()} <br>
 */
public final class AudioPad extends LSOObject {


    private   AudioPadListener unusedRef = null;
    /**
     * The main layer. start returns false while it is null.
     */
    protected FileAudioLayer currentLayer;


    /**
     * Tail of the chain. startLayers links the pad input after it, so it must be non-null when
     * that runs. The main layer add sets it, and start requires the main layer.
     */
    AudioLayer lastLayer=null;
    ArrayList<AudioLayer> layers;

    private String wavPath;
    /**
     * Created with the wav path in the constructor. release closes it when no writer thread
     * exists.
     */
    CacheFileWriter wavWriter;

    Thread thread = null;
    AtomicBoolean running = new AtomicBoolean(false);
    private boolean hasDuration = false;

    private boolean cancelled = false;
    /**
     * Set by any call to start, even one that returns false. release deletes the wav file only if
     * start was never called.
     */
    private boolean startRequested = false;

    IAudioLayerInput input;

    public AudioPad(){
        super();
        layers = new ArrayList<>();
        wavPath = FileUtils.createTempPath("wav");
        wavWriter = new CacheFileWriter(wavPath);
        input=new AudioPadInput(this);

    }

    /**
     * 添加一个文件层。
     * <br>
     * 本方法只能添加一层, 再次添加会替换之前的层。 <br>
     *
     * @param audioPath 文件路径
     * @return 如果返回null, 说明之前添加的文件或本文件有问题, 否则正常
     */
    public AudioLayer addFileLayer(String audioPath) {

        if (currentLayer != null) {
            if (layers.contains(currentLayer)) {
                layers.remove(currentLayer);
            }
            currentLayer.release();
            currentLayer = null;
        }
        FileAudioLayer newLayer = new FileAudioLayer(audioPath);
        if (newLayer.prepare()) {
            currentLayer = newLayer;
            // lastLayer is reset to the new main layer, so PCM layers must be added after it.
            // Earlier PCM layers would no longer sit behind the tail.
            lastLayer=currentLayer;
            layers.add(newLayer);
            return newLayer;
        } else {
            currentLayer = null;
            LSOLog.e("audio process error. code is A8001");
            return null;
        }
    }



    /**
     * 添加一个静音层到音频pad画布上. <br>
     *
     * @param duration 持续时间,单位秒
     * @return 如果返回null, 说明之前添加的文件或本文件有问题, 否则正常
     */
    public AudioLayer addSilenceLayer(float duration) {
        if (currentLayer != null) {
            if (layers.contains(currentLayer)) {
                layers.remove(currentLayer);
            }
            currentLayer.release();
            hasDuration = false;
            currentLayer = null;
        }
        // Seconds are converted to microseconds. For example, 2.5 s becomes 2,500,000 µs.
        long timeUs= (long) (duration*1000L*1000L);
        FileAudioLayer newLayer = new FileAudioLayer(timeUs);
        if (newLayer.prepare()) {
            currentLayer = newLayer;
            lastLayer=currentLayer;
            layers.add(newLayer);
            hasDuration = true;
            return newLayer;
        } else {
            currentLayer = null;
            return null;
        }
    }

    protected boolean hasMainLayer() {

        if(currentLayer!=null){
           return true;
        }
        return false;
    }





    /**
     * 添加pcm数据输出
     * @param pcmFilePath 输入的pcm数据文件路径
     * @return PcmInputAudioLayer layer对象
     */
    public PcmInputAudioLayer addPcmLayer(String pcmFilePath){
        if (pcmFilePath == null) {
            return null;
        }
        PcmInputAudioLayer pcmInputAudioLayer=new PcmInputAudioLayer(pcmFilePath);
        if(pcmInputAudioLayer.prepare()) {


            // The new layer is linked after the current tail and becomes the tail itself.
            if (lastLayer != null) {
                lastLayer.addInput(pcmInputAudioLayer);//加入链表中
            }
            lastLayer = pcmInputAudioLayer;

            layers.add(pcmInputAudioLayer);
            return  pcmInputAudioLayer;
        }
        return null;

    }

    public PcmInputAudioLayer addAssetLayer(LSOAudioAsset asset){
        if(asset==null){
          return null;
        }
        // The asset is read as a PCM file through its audio path. Each successful add is appended
        // in the same way as addPcmLayer.
        PcmInputAudioLayer pcmInputAudioLayer=new PcmInputAudioLayer(asset.getAudioPath());
        if(pcmInputAudioLayer.prepare()) {


            if (lastLayer != null) {
                lastLayer.addInput(pcmInputAudioLayer);//加入链表中
            }
            lastLayer = pcmInputAudioLayer;

            layers.add(pcmInputAudioLayer);
            return  pcmInputAudioLayer;
        }
        return null;
    }
    
    /**
     * 添加一个PCM输入.
     * @param pcmFilePath 输入的pcm 文件path
     * @param startTimeUs 本pcm文件的开始时间.
     * @param trimInPointUs 本pcm文件中, 剪切的起点时间.
     * @param trimOutPointUs 本Pcm文件中, 剪切的终点时间.
     * @return PcmInputAudioLayer 返回添加后的layer
     */
    public PcmInputAudioLayer addTrimmedLayer(String pcmFilePath,long startTimeUs,long trimInPointUs,long trimOutPointUs){
        if (pcmFilePath == null) {

            return null;
        }
        PcmInputAudioLayer pcmInputAudioLayer=new PcmInputAudioLayer(pcmFilePath);
        
        if(pcmInputAudioLayer.prepare()) {
            // Trim and start time are applied only after prepare succeeds. A failed prepare logs
            // the error and returns null.
            pcmInputAudioLayer.setTrim(trimInPointUs, trimOutPointUs);
            pcmInputAudioLayer.setStartTimeUs(startTimeUs);
            
            if (lastLayer != null) {
                lastLayer.addInput(pcmInputAudioLayer);//加入链表中
            }
            lastLayer = pcmInputAudioLayer;

            layers.add(pcmInputAudioLayer);
            return  pcmInputAudioLayer;
        }else{
        	
        	LSOLog.e("addAudioLayer error"+pcmFilePath);
        	
        	return null;
        }
    }



    /**
     * 启动音频层
     * 在线程中写入pcm数据, 然后在saveWav中写入wav头
     * @return boolean 返回是否成功
     */
    public boolean  start(){
    	if(running.get()) {
    		return true;
    	}

        startRequested = true;
        // start needs a main layer and an input, otherwise it returns false. running is set before
        // the thread starts, so a repeated call returns true at once.
        if (currentLayer == null || input == null) {
            return false;
        }
        if (thread == null) {
            running.set(true);
            thread = new Thread(new AudioPadTask(this));
            thread.start();
        }
        return true;
    }

    /**
     * 把输入接到链表尾部, 并启动所有音频层.
     */
    void startLayers() {
        // The input is attached at the end so that output which has passed through every layer
        // reaches the wav writer. Each layer is then started.
        if (input != null) {
            lastLayer.addInput(input);
        }
        for (AudioLayer layer : layers) {
            layer.start();
        }
    }

    /**
     * 保存wav文件: 等待写入线程结束后, 在文件开头写入wav头.<br>
     * 被取消时删除文件并返回null.
     *
     * @return 返回保存的wav文件路径 <br>
     */
    public String saveWav(){
    	
    	// Waits at most 10 s for the writer thread. If it is still running after that, the header
    	// is written while data may still be arriving.
    	if(thread!=null || running.get() ){
            try {
                thread.join(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    	// A cancelled pad deletes the wav file and returns null.
    	if (cancelled  ) {//被取消,则直接删除文件,并返回.

            FileUtils.deleteFile(wavPath);
    		return null;
    	}
    	
        if(FileUtils.fileExist(wavPath)) {
            // The header is built from the whole file length cast to int and overwrites the first
            // bytes of the file at offset 0.
            byte[] header=FfmpegCommands.createWavHeader((int)new File(wavPath).length());
            RandomAccessFile w = null;
            try {
                w = new RandomAccessFile(wavPath, "rw");
                w.seek(0);
                w.write(header);
                w.close();
                return wavPath;
            } catch (IOException e) {
                e.printStackTrace();
                LSOLog.e("AudioPadSaveWav::convert to audio wav file is error.");
                // On an I/O error the path is still returned, and the file keeps whatever was at
                // its start.
                return wavPath;
            }
        }else{
            return wavPath;
        }

    }
    @Override
    public void release() {
        // Releasing while running marks the pad cancelled, so saveWav waits for the thread and
        // then deletes the file.
        if(running.get()){
            running.set(false);
            cancelled = true;
            saveWav();//先执行完成并且写入到wav文件.
        }
        // Without a writer thread (never started, or already done) nothing else releases the
        // layers and closes the wav writer.
        if (thread == null) {
            for (AudioLayer layer : layers) {
                layer.release();
            }
            layers.clear();
            wavWriter.close();
        }
        if (startRequested == false) {
            FileUtils.deleteFile(wavPath);
        }
    }
}
