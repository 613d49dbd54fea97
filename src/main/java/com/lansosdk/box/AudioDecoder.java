/*
 * Decodes the first audio track of a media file into raw PCM, held in one byte array sized for the
 * whole duration. prepare opens a MediaExtractor, picks the first track whose MIME starts with
 * "audio/", allocates the array and starts a MediaCodec decoder; it must succeed before start is
 * called. start runs a DecodeRunnable on a new thread. Each bufferDecodedFrames call feeds one
 * sample through readSample and drains at most one output buffer through writeSamples, which
 * appends under bufferLock. release clears running, waits for the thread and drops the array.
 */
package com.lansosdk.box;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

// 解析音频数据, 解码后的PCM数据保存在pcmBuffer中.
public  final class AudioDecoder {

	MediaExtractor extractor = null; //这个类可以将音频/视频从一个文件分离开来.
	
	private MediaFormat format = null;  //格式
	
	private String sourcePath;
    MediaCodec codec;

    AtomicBoolean running = new AtomicBoolean(false);
    Thread decodeThread = null;
    
    /**
     * Stays true until readSample has passed on a sample or reached the end. While it is true, a
     * 2-byte sample from an "audio/mp4a-latm" track is skipped.
     */
    private Boolean endOfStream = Boolean.valueOf(true);
    private long durationUs;
    private int sampleRate;   
    private int channelCount;   

    private byte[] pcmBuffer;
    
    /**
     * Write position in pcmBuffer; the bytes before it hold decoded PCM. It is guarded by
     * bufferLock together with the array.
     */
    private int pcmOffset;
    private Object bufferLock = new Object();
    
    
    AtomicBoolean  ready=new AtomicBoolean(false);
    
    private AtomicBoolean released=new AtomicBoolean(false);
    
    public AudioDecoder(String videoPath) {
    	
    	final File videoFile=new File(videoPath);
    	// A missing file is only logged here; the path is stored either way.
    	if(videoFile.exists()){
    		
    	}else{
    		LSOLog.e("videoPath is not exist!!!");
    	}
    	
    	this.sourcePath=videoPath;
     
    }
    /**
     * 执行 start之前,一定要先 prepare,如果成功再start.
     */
    public final boolean prepare() {

		try {
			extractor = new MediaExtractor();
			extractor.setDataSource(sourcePath);
		} catch (IOException e) {
			e.printStackTrace();
		}

		this.pcmBuffer = null;

		int trackLength = extractor.getTrackCount();
		int trackIndex = 0;

		for (; trackIndex < trackLength; trackIndex++) {
			this.format = extractor.getTrackFormat(trackIndex); // 返回对应道.
			if (format.getString("mime").startsWith("audio/")) {
				break;
			}
		}
		if (trackIndex == trackLength) {
			LSOLog.e("No audio track found in " + this.sourcePath
					+ " extractor.getTrackCount():" + extractor.getTrackCount());

			extractor.release(); // 用完就释放.
			extractor = null;
			return false;
		} else {

			extractor.selectTrack(trackIndex); // 音频数据的文件描述,音频参数

			this.durationUs = format.getLong(MediaFormat.KEY_DURATION);
			this.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			this.channelCount = format
					.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

			// Two bytes per sample per channel. For example, 44,100 Hz stereo gives (44,100 * 2)
			// << 1 = 176,400 bytes per second.
			int sampleBytes = sampleRate*channelCount<<1;
			// The integer division runs before the float conversion. So 3,500,000 us gives 4
			// seconds, and exactly 3,000,000 us also gives 4. With the rate above that allocates
			// 705,600 bytes.
			float seconds = (this.durationUs + 1000000L) / 1000000L; // 按整秒向上取
			this.pcmBuffer = TimeUtil.allocBytes((int) (sampleBytes * seconds));
			this.pcmOffset = 0;
		}
 
		// A null array from TimeUtil.allocBytes ends prepare before any codec is created.
		if(this.pcmBuffer==null){
			return false;
		}
		
		ready.set(false);

		try {  
			// The decoder is configured from the selected track's own format with no output
			// surface, so decoded data comes back in output buffers.
			codec = MediaCodec.createDecoderByType(this.format.getString(MediaFormat.KEY_MIME));  
			codec.configure(this.format,null,null,0);
			codec.start();
			return true; 
		} catch (Exception e) {
			LSOLog.e("No audio track found in " + this.sourcePath,e);
			if (extractor != null){
				extractor.release();// 用完就释放.
				extractor = null;
			}
			return false;
		}
		 
	}
    
    public final void start() {
    	decodeThread=new Thread(new DecodeRunnable(this));  //内部会调用 bufferDecodedFrames函数。
    	decodeThread.start();
    }
    
 
    
    /**
     * 读取音频样本
     */
    final long readSample(ByteBuffer input) {
    	
		 // On success, returns the sample's presentation time in microseconds, with input holding
		 // the sample at position 0 and its limit set to its size. It returns -1 when not running,
		 // and -2 when stopped inside the loop or at the end of data; bufferDecodedFrames turns
		 // either into an end-of-stream input.
		 if (!running.get()) {
				return -1L;
			}
		 
		 while (true) {
				int sampleSize;
				if (!running.get()) {
					return -2L;
				}
				sampleSize =  extractor.readSampleData(input, 0);
				// A 2-byte mp4a-latm sample met before anything has been returned is skipped by
				// advancing and reading again. Every other sample is passed on.
				if (!this.endOfStream.booleanValue() || !this.format.getString("mime").equals("audio/mp4a-latm") || sampleSize != 2) {
					if (sampleSize < 0) {
						this.endOfStream = Boolean.valueOf(false);
						return -2L;
					}
					long presentationTimeUs = extractor.getSampleTime();
					this.endOfStream = Boolean.valueOf(false);
					input.position(0);
					input.limit(sampleSize);
					extractor.advance();
					return presentationTimeUs;
		 		} else {
		 			extractor.advance();
		 		}
		 }
	}

	
	
	
    final boolean writeSamples(ByteBuffer buffer, int size) {  
		synchronized (this.bufferLock) {
			// Copies only when the whole block fits. Otherwise nothing is written, pcmOffset stays
			// put, and bufferDecodedFrames returns 1.
			if(this.pcmOffset+size<=this.pcmBuffer.length){
				buffer.get(this.pcmBuffer, this.pcmOffset, size);
				this.pcmOffset += size;
				return true;
			}else{
				LSOLog.e("audio slice is small. write failed...");
				return false;
			}
		}
 	}
  
    
    public final void release() {
    	// join waits for the decode thread to finish before pcmBuffer is set to null.
    	this.running.set(false);
    	if(this.decodeThread!=null){
    		try {
				this.decodeThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    	this.pcmBuffer = null;
    }
    
    /**
     * 送入一帧数据并取出解码后的数据. 返回1表示结束或写入失败, 返回0表示继续.
     */
    final int bufferDecodedFrames() {
    	ByteBuffer[] inputBuffers = codec.getInputBuffers();
    	ByteBuffer[] outputBuffers = codec.getOutputBuffers();
    	MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    	// Timeouts are in microseconds. So each call waits about 100 us for an input buffer and
    	// again for output, and may queue or drain nothing.
    	int inputIndex = codec.dequeueInputBuffer(100L);
    	if (inputIndex >= 0) {
    		ByteBuffer input = inputBuffers[inputIndex];
    		long presentationTimeUs = readSample(input);
    		if (presentationTimeUs < 0L) {
    			// A negative result from readSample queues an empty buffer flagged end of stream;
    			// the decoder later reports that flag on an output buffer.
    			codec.queueInputBuffer(inputIndex, 0, 0, -1L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    		} else {
    			codec.queueInputBuffer(inputIndex, 0, input.limit(), presentationTimeUs, 0);
    		}
    	}

    	int outputIndex = codec.dequeueOutputBuffer(info, 100L);
    	if (outputIndex >= 0 && info.size > 0) {
    		boolean written = writeSamples(outputBuffers[outputIndex], info.size);
    		// The buffer is cleared and handed back to the codec before the write result is
    		// checked, so it is returned even when the PCM array is full.
    		outputBuffers[outputIndex].clear();
    		codec.releaseOutputBuffer(outputIndex, false);
    		if (!written) {
    			return 1;
    		}
    	} else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
    		codec.getOutputBuffers();
    	}

    	// info is created fresh on each call, so its flags are only filled when an output buffer
    	// was dequeued. The end-of-stream flag ends decoding with 1.
    	if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
    		return 1;
    	}
    	return 0;
    }

}
