/*
 * Mixes audio from a file into sample data pushed in from elsewhere through samplesInput. prepare
 * opens the file, stores its duration and clamps the trim end; setTrim can narrow the range, then
 * processSource extracts that range as PCM. Each samplesInput call after startTimeUs reads the
 * next 4096-byte chunk of the extracted file, mixes it into the incoming data at the layer volume
 * and dispatches the result; otherwise the incoming data passes through. release deletes the
 * extracted file after the superclass release.
 */
package com.lansosdk.box;

/**
 * PCM 输入的音频层.
 */
public final class PcmInputAudioLayer extends AudioLayer  implements IAudioLayerInput{

    private String sourcePath;
    private MediaSource mediaInfo;
    private byte[] sampleBuffer = new byte[4096];

    private long trimStartUs, trimEndUs;
    private long startTimeUs;
    private boolean trimmed = false;
    private int readOffset=0;//读取音频数据的偏移量
    private String processedPath;
    private byte[] volumeBuffer = new byte[4096];
    private byte[] inputData=null;

    /**
     * 构造函数,音频从输入的流.
     * @param sourcePath 对应的文件
     */
    protected PcmInputAudioLayer(String sourcePath) {
        this.sourcePath = sourcePath;
        this.startTimeUs=0;
        trimStartUs = 0;
        // Long.MAX_VALUE means up to the end of the audio; prepare clamps it to the real duration.
        trimEndUs = Long.MAX_VALUE;
    }


    /**
     * 子音频: 从startTimeUs起混入; loopTimeUs大于0时循环播放.
     */
    protected PcmInputAudioLayer(String sourcePath, float volume, long startTimeUs, long loopTimeUs) {
        this(sourcePath);
        setVolume(volume);
        this.startTimeUs = startTimeUs;
        // Only the sign of loopTimeUs is used; any positive value turns looping on.
        this.looping = loopTimeUs > 0;
    }

    @Override
    protected final boolean  prepare() {
        mediaInfo = new MediaSource(sourcePath);
        if (mediaInfo.prepare() && mediaInfo.hasAudio()) {
            // aDuration is in seconds, so 3.5 becomes 3,500,000 µs.
            durationUs= (long) (mediaInfo.aDuration * 1000.0f * 1000.0f);
            if (trimEndUs > durationUs) {
                trimEndUs = durationUs;
            }
        }else{
            return false;
        }
        return true;
    }

    /**
     * 设置音频在时间线的显示起始点.
     * @param start
     */
    public final void setStartTimeUs(long start){
        startTimeUs =start;
    }
    /**
     * 设置音频的截取.<br>
     *
     * @param startTimeUs the long
     * @param endTimeUs the long
     */
    public final void setTrim(long startTimeUs, long endTimeUs) {
        if (endTimeUs == -1L) {
            // -1时间代表整个的音频
            endTimeUs = Long.MAX_VALUE;
        }
        // Has no effect before prepare. With a 10 s file, setTrim(1 s, -1) keeps 1 s to 10 s, and
        // a start at or past the duration falls back to 0.
        if (mediaInfo!=null && endTimeUs > startTimeUs && startTimeUs>=0) {
            trimStartUs = startTimeUs;
            trimEndUs = endTimeUs;
            if (trimEndUs > mediaInfo.getDurationUs()) trimEndUs = mediaInfo.getDurationUs();
            if (trimStartUs >= mediaInfo.getDurationUs()) trimStartUs = 0;
            trimmed = true;

        }
    }

    @Override
    protected final void  processSource(){
        AudioCommandEditor ce =new AudioCommandEditor();
        if (trimmed) {
            // Microseconds become seconds for the extractor, e.g. 1,500,000 µs gives 1.5.
            float start_time = trimStartUs / 1000000f;
            float durationSec = (trimEndUs - trimStartUs) / 1000000f;
            processedPath = ce.extractPcmSegment(sourcePath, start_time,durationSec);
        } else {
            processedPath = ce.extractPcm(sourcePath);
        }
    }

    @Override
    public final void samplesInput(byte[] data,long usec) {
        inputData=data;
        // Once the layer is marked as mixed, the incoming data is forwarded untouched and the file
        // is not read.
        if(mixed)
        {
            dispatchSamples(inputData, usec);
            return;
        }

        // The comparison is strict, so data stamped exactly at startTimeUs still passes through
        // unmixed.
        if(usec>startTimeUs)
        {
            boolean ret = false;
            int readCount =	TimeUtil.readFile(processedPath, sampleBuffer,readOffset);
            if (readCount == sampleBuffer.length) {
                readOffset+=readCount;
                ret = true;
            }else if(looping){
                readOffset=0;
                readOffset+=TimeUtil.readFile(processedPath, sampleBuffer,readOffset);
                ret=true;
            }

            if (ret) {
                synchronized (volumeLock) {
                    // Mixes this layer's samples into the incoming data at volume, writing the
                    // result to volumeBuffer.
                    AudioMix.mixAudio(sampleBuffer, data, volume, volumeBuffer);
                }
                dispatchSamples(volumeBuffer, usec);
            }else{
                dispatchSamples(inputData, usec);
            }
        }else{
            dispatchSamples(inputData, usec);
        }
    }
	
	
	@Override
	public final void release(){
		super.release();
		FileUtils.deleteFile(processedPath);
	}
}
