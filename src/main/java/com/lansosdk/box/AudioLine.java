/*
 * Turns PCM chunks pushed by a caller into an AAC m4a file. prepare configures an AacEncoder on a
 * temp path and builds a RecordThread for this line; start runs that thread and sets recording;
 * pushAudioData copies each accepted chunk into audioQueue with a wall-clock time. stop clears
 * recording, drains and releases the encoder, joins the thread and returns the file path if it
 * exists. Every accepted chunk advances a frame counter that getCurrentPTSNS turns into a
 * nanosecond presentation time.
 */
package com.lansosdk.box;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AudioLine 类采集音频Pcm数据, 原始的PCM是不具备pts的,但AAC需要pts.<br>
 * 每个audioLine可以单独输出一个m4a格式文件.<br>
 * 调用start可以开始记录声音.<br>
 * 调用pushAudioData填充audio数据, 调用stop停止录制.<br>
 * 调用release 释放所有.<p>
 *
 * 音频的pts使用的是系统时间System.nanoTime.
 */
public class AudioLine {
    private final Object timeLock = new Object();
    /**
     * Set from the wall clock on the first pushAudioData call, even when that chunk is then
     * rejected; -1 means nothing was pushed yet.
     */
    protected long startTimeUs = -1;
    private boolean prepared = false;


    private String outputPath;

    AacEncoder encoder;

    /**
     * stop releases one permit here whenever it ends a recording.
     */
    private Semaphore releaseSemaphore = new Semaphore(1);
    volatile AtomicBoolean recording = new AtomicBoolean(false);
    LinkedBlockingQueue<TimestampedData> audioQueue = new LinkedBlockingQueue<TimestampedData>();
    private RecordThread recordThread = null;


    private int sampleRate = 44100;
    private int bitRate = 64000;
    private int channels = 2;


    /**
     * Length of one 1024-sample frame in nanoseconds: about 23219955 at 44100 Hz.
     */
    private float frameDurationNs;
    /**
     * Frames pushed times frameDurationNs, updated under timeLock on each push.
     */
    private long ptsOffsetNs = 0;

    private long lastNanoTime;
    private long frameCount = 0;

    private final int frameSize;

    private onAudioLineStartedListener startedListener = null;

    /**
     * 创建一个音频轨.
     * @param channel 码道; 1为单声道,数据量较小;2为双声道.
     * @param sampleRate 采样率;通常用44100
     * @param bitRate  码率
     */
    public AudioLine(int channel, int sampleRate, int bitRate) {

        // 4096 bytes holds 1024 16-bit samples per channel in stereo (1024*2*2) and 2048 the same
        // in mono, so one push spans one frameDurationNs; any channel value other than 2 gets the
        // mono size.
        if (channel == 2) {
            frameSize = 4096;
        } else {
            frameSize = 2048;
        }
        this.channels = channel;
        this.bitRate = bitRate;
        this.sampleRate = sampleRate;

    }

    public int getSampleRate(){
        return sampleRate;
    }
    public int getBitRate(){
        return bitRate;
    }
    public int getChannels(){
        return channels;
    }

    /**
     * 准备好.
     * 然后要开启录制,调用start
     */
    public void prepare(){
        synchronized (this){
            // Repeated calls do nothing until stop clears prepared.
            if(!this.prepared){
                outputPath = FileUtils.createTempPath("m4a");
                encoder = new AacEncoder();

                encoder.configure(this.sampleRate , this.channels ,
                        this.bitRate , this.outputPath);
                encoder.startMuxer();

                prepared=true;

                // 每帧时间
                frameDurationNs =
                        ( 1024.0f /(this.sampleRate/1000.0f) ) //ms
                                *1000 //us
                                *1000; // ns

                recordThread = new RecordThread(this);
            }
        }
    }

    protected final String getOutputPath() {
        return outputPath;
    }

    /**
     * 启动音频的编码<br>
     * 1) AudioLine已经准备好<br>
     * 2) 音频数据可以调用pushAudioData填充<br>
     */
    public void start() {
        if (!prepared) {
            prepare();
        }
        if (!recording.get()) {
            // Thread.start can only be called once, so stop clears prepared and a later start builds a new thread.
            recordThread.start();
            recording.set(true);
            // The counter restarts so getCurrentPTSNS returns 0 until the first push.
            this.frameCount = 0;
            if (startedListener != null) {
                startedListener.onStarted(this);
            }
        }
    }

    /**
     * 设置音频开始录制的监听器
     *
     * @param listener  监听器
     */
    public void setOnAudioLineStartedListener(onAudioLineStartedListener listener) {
        this.startedListener = listener;
    }

    /**
     * 须要放入数据大小的字节<br>
     * 16bit 双声道为  4096.<br>
     * 16bit 单声道为 2048.<br>
     *
     * @return 获取 每次固定要填充的数据大小.
     */
    public int getFrameSize() {
        return this.frameSize;
    }

    /**
     * 音频是否开始录制了.
     * @return 是否开始了录制
     */
    public boolean  isRecording() {
        return recording.get();
    }

    protected final void resetFrameCount() {
        this.frameCount = 0;
    }

    /**
     * 返回当前的PTS相对于开始的pts时间. 以纳秒为单位.
     * @return 返回
     */
    public long getCurrentPTSNS() {
        synchronized (this.timeLock) {
            // Before any push the time is 0; after that it is frames times frameDurationNs plus
            // time since the last push, e.g. 3 pushes at 44100 Hz and 5 ms later gives about 69.66
            // + 5 = 74.66 ms.
            if (this.frameCount == 0){
                return 0;
            }
            else {
                return System.nanoTime() - this.lastNanoTime + this.ptsOffsetNs;
            }
        }
    }

    protected final void markTimestamp() {
        this.lastNanoTime = System.nanoTime();
    }

    /**
     * 填充一次音频的PCM数据.<br>
     * 此函数的调用, 会记录当前时间并和PCM数据一起放入队列.
     * @param audioData   和AudioRecord一样的格式的音频pcm数据, 长度须等于getFrameSize().
     */
    public void pushAudioData(byte[] audioData) {
        if (startTimeUs == -1) {
            startTimeUs= System.currentTimeMillis()*1000;
        }

        // Chunks that are null, the wrong size or pushed while not recording are dropped without
        // error.
        if ((!isRecording()) || audioData == null || audioData.length != frameSize) {
            return;
        }

        long currentTime = System.currentTimeMillis();

        synchronized (this.timeLock) {

            // Counter, offset and timestamp change together under timeLock, so getCurrentPTSNS
            // never sees them out of step.
            this.frameCount++;
            this.ptsOffsetNs = (long) (this.frameDurationNs * this.frameCount);
            this.lastNanoTime = System.nanoTime();
        }
        // Copied because the caller may reuse its array for the next read.
        byte[] buffer = new byte[audioData.length];
        System.arraycopy(audioData, 0, buffer, 0, audioData.length);
        audioQueue.add(new TimestampedData(currentTime, buffer));
    }

    /**
     * 停止AudioLine的数据录制.<p>
     * 此过程会等待录制线程结束,请勿在ui线程调用.<p>
     * @return AAC文件的路径, 文件不存在时返回null
     */
    public String  stop() {

        if (isRecording()) {
            try {
                recording.set(false);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                releaseSemaphore.release();
            }
        }

        // Clearing prepared makes the next start call prepare again, giving a new encoder, output
        // path and thread.
        if(encoder!=null){
            this.encoder.drain();
            this.encoder.release();
            this.encoder=null;
            this.prepared=false;
        }

        this.frameCount=0;

        if (recordThread != null) {
            try {
                // The join happens only after the encoder has been drained and released.
                recordThread.join();
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }

        }

        String ret = null;
        if(FileUtils.fileExist(this.outputPath)){
            ret = this.outputPath;
        }
        return ret;
    }

    /**
     * 释放音频
     */
    public void  release() {
        // Stops only an active recording; the path is cleared either way, so getOutputPath then
        // returns null.
        if (isRecording()) {
            stop();
        }
        this.outputPath=null;
    }

}
