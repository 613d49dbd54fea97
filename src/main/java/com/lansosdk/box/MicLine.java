/*
 * Captures microphone audio on one thread and processes it on a second, feeding fixed 4096-byte
 * stereo frames to a MediaEncoder. MicVolumeThread reads mono 16-bit PCM at 44100 Hz from
 * AudioRecord and stamps each read with the microseconds since recording began. It passes the raw
 * bytes to an optional listener and queues a converted copy in dataQueue. MicRecordThread takes
 * the queued chunks, applies the speed change through AudioResampler and pushes the result through
 * RingBuffer, so the encoder receives whole frames. Nothing reaches the encoder until setProcessor
 * has supplied one, and stop ends both threads and frees the buffers.
 */
package com.lansosdk.box;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * 从MIC中获取音频的线路, 内置读取和处理线程, 处理后的数据送给编码器.
 */
public 	class MicLine {
	    private final boolean enabled; 
	    /** MIC线路的数据是否正在处理中 **/
	    boolean running = false;

	    /**
	     * While set, MicRecordThread stops taking data but MicVolumeThread keeps reading, so
	     * chunks pile up in dataQueue and are fed after resume.
	     */
	    protected boolean paused = false;

	    private FileOutputStream mMicPcmFileOutput = null;
	    private BufferedOutputStream mMicPcmBufferedOutput = null;

		/**
		 * Hand-off between the two threads; it is unbounded, so it keeps growing while paused.
		 */
		LinkedBlockingQueue<TimestampedData> dataQueue=new LinkedBlockingQueue<TimestampedData>();
	    AudioRecord mAudioRecord;			//android系统中,从系统获取MIC音频的类.

	    private MicVolumeThread  volumeThread=null;      //从MIC读取数据的线程. 
	   
	    private MicRecordThread processThread;	//为处理数据的线程, 获取队列内的数据, 送给编码器.
 
	    private boolean initialized=false; 
	    
	    
	    MediaEncoder processor=null;
	    	
	    float mMicVolume=1.0f; 
	    /**
	     * 最后一个MIC数据的时间戳. 
	     */
		protected volatile long lastPtsUs = 0;
		
		
		/**
		 * Wall-clock start of recording in microseconds; each chunk's timestamp is measured from
		 * it.
		 */
		protected volatile long mMicStartTimeUs;

		/**
		 * 已送给编码器的音频帧数(每帧1024个采样), 和最后一帧送出时的System.nanoTime().
		 */
		protected volatile long frameCount = 0;
		protected volatile long lastFrameTimeNs = 0;
		
		byte[] mMicRawBuffer;
		
		 /**
		  * Collects resampled bytes of any length so that resampleAndFeed can hand out exact
		  * 4096-byte frames.
		  */
		 RingBuffer  mAinPcmBuffer=null;
		 
		 /**
		  * One encoder frame of 4096 bytes, which is 1024 16-bit stereo samples; its length also
		  * sets the read size and the lower bound of the AudioRecord buffer.
		  */
		 byte[] outAudioBuffer=new byte[4096];
		 
		 float mSampleSpeed=1.0f;
		 
		 
		 
		
		protected MicLine() { 
	        enabled = false;
	    }
		
		/**
		 * 设置编码器, MIC的数据处理后将传给编码器.
		 * @param processor
		 */
		protected final void setProcessor(final MediaEncoder processor) {
			this.processor=  processor;
			initialized=true; 
	    }
		
		AudioResampler stretcher;//提供变速功能.
		
		public void setOnMicDataListener(onMicDataListener l)
		{
			// A null listener is ignored, so the current listener stays in place.
			if(l!=null){
			   this.micDataListener=l;
			}
		}
		
	    protected final void start() {
	        // Calling start again while running does nothing.
	        if (running) return;
	        stretcher=new AudioResampler();
	        // Each queued chunk is copied here before stretching, so a chunk must fit within this
	        // array's length.
	        mMicRawBuffer = new byte[441*1000]; //变速用的缓冲.
	        mAinPcmBuffer=new RingBuffer();      //录制的声音数据缓冲.
	        
	        try {
				// The permit is held from here until stop releases it in its finally block.
				mMicLock.acquire();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	        // 16-bit mono 44100 Hz, made stereo for the encoder; MicVolumeThread starts, reads and releases it.
	        int minSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
	        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO,
	                AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, outAudioBuffer.length));
	        // running is set before the threads start, because both of them loop only while it is
	        // true.
	        running = true;
	         
	        volumeThread=new MicVolumeThread(); 
	        processThread = new MicRecordThread();
	        volumeThread.start();
	        processThread.start();
	        paused = false;
	         
	        // lastPtsUs is first set by MicRecordThread, which needs a processor and no pause, so
	        // start waits up to 300 * 10 ms = 3 s and then only logs.
	        int pass = 0;
	        while ((lastPtsUs == 0) && (pass++ < 300)) { //等待音频线程开始工作
	    		try { Thread.sleep(10); } catch (InterruptedException e) { }
	    	}
	        if (lastPtsUs ==0) {
	        	LSOLog.e("AudioRecord is wait out time...may be donot record mic");
	        }
	    } 

	    protected final boolean isRunning() {
	        return running;
	    }

	    protected final void pause() {
	        paused = true;
	    }

	    protected final void resume() {
	        paused = false;
	    }

	    protected final void stop() {
	    	if(running){
		        paused = false;
		        // Clearing running ends both thread loops; processThread is joined first so it can
		        // feed what is left in dataQueue while stretcher and mAinPcmBuffer still exist.
		        running = false;
		        
	        	try {
					processThread.join();
				} catch (Exception e) {
					e.printStackTrace();
				}
	        	finally{
	 	        	mMicLock.release();
	        	}
	    	}
	    	
	    	// The reader thread stops and releases AudioRecord itself, so joining it ensures that
	    	// is done before stop returns.
	    	if(volumeThread!=null){
 	        	try {
	        		volumeThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
	    	}
	         
	    	if(stretcher!=null){
	    		stretcher.close();
	    		stretcher=null;
	    	}
	    	
	    	if(mAinPcmBuffer!=null){
	    		mAinPcmBuffer.clear();
	    		mAinPcmBuffer=null;
	    	}
	    }

	    protected final void stopIfRunning() {
	        if (running) stop();
	    }
 
	    
	    onMicDataListener micDataListener=null;
	    
	    /**
	     * 设置MIC线路音量.范围:>0.0f,
	     * 小于1.0,是缩小.
	     * 大于1.0是放大.
	     */
	    public void setVolume(float volume)
	    {
	    	// Values of 0 or below are ignored and the previous volume is kept.
	    	if(volume>0.0f){
	    	   mMicVolume=volume;
	    	}
	    }
	    
	    /**
	     * 设置变速, 范围0.5f--2.0f, 超出范围则恢复为1.0f.
	     */
	    public void setSampleSpeed(float speed)
	    {
	    	if(speed>=0.5f && speed<=2.0f){
	    		mSampleSpeed=speed;
	    		return;
	    	}
	    	mSampleSpeed=1.0f;
	    	LSOLog.w("samplerate  set error.range is:0.5f--2.0f");
	    }
	 
	    private  Semaphore mMicLock = new Semaphore(1); 
	    
	    /**
	     * 变速后写入环形缓冲, 再按帧取出送给编码器.
	     */
	    private void resampleAndFeed(byte[] data)
	    {
	    	// Does nothing once stop has cleared stretcher.
	    	if(stretcher!=null){
	    		System.arraycopy(data, 0, mMicRawBuffer, 0, data.length);
	    		int length=data.length;
	    		// At speed 1.0 the resampler is skipped and the whole chunk goes into the ring
	    		// buffer unchanged.
	    		if(mSampleSpeed!=1.0f && stretcher!=null){
	    			length=stretcher.process(mMicRawBuffer, data.length, mSampleSpeed);
	    		}
	    		mAinPcmBuffer.writeBytes(mMicRawBuffer, length);
	    		boolean hasFrame=mAinPcmBuffer.readBytes(outAudioBuffer);
	    		// Frames go out while the ring buffer holds a full 4096 bytes and the encoder
	    		// accepts them; leftover bytes wait for the next chunk.
	    		while(hasFrame && processor.feedAudioData(outAudioBuffer)){
	    			// outAudioBuffer is 4096 bytes, so each accepted frame adds 1.
	    			frameCount += outAudioBuffer.length / 4096;
	    			lastFrameTimeNs = System.nanoTime();
	    			hasFrame=mAinPcmBuffer.readBytes(outAudioBuffer);
	    		}
	    	}
	    }
	    
	    private static boolean isDebugRecordMode()
	    {
	    	return false;
	    }
	    
	    private static void convertPcm(byte[] src, byte[] dst, int length)
	    {
	    	LayerShader.gxo7(src, dst, length);
	    }
	    
	    /**
	     * 从MIC读取数据到缓冲区DataQueue中.
	     */
	    private class MicVolumeThread extends Thread {  
	     	
	        public void run() {   
	    		// Recording starts on this thread, and the start time is taken after
	    		// startRecording returns.
	    		mAudioRecord.startRecording();
	    		mMicStartTimeUs = System.nanoTime() / 1000;
	    		byte[] readBuffer = new byte[outAudioBuffer.length];
	    		 
	    		while (running) {
    				int readCount= mAudioRecord.read(readBuffer, 0, readBuffer.length);
    				// read returns 0 or a negative error code when nothing was read; the loop
    				// simply tries again.
    				if(readCount<=0){
    					continue;
    				}
    				
    	    	    long ptsUs = System.nanoTime() / 1000 - mMicStartTimeUs;
    	    	    
    	    	    if(micDataListener!=null){
        	    	    // The listener gets the raw mono bytes in readBuffer, which the next read
        	    	    // overwrites.
        	    	    micDataListener.onMicData(readBuffer,readCount, ptsUs);	    	    	
    	    	    }
    	    	    
    	    	    // A fresh stereo copy is queued because readBuffer is reused on the next read.
    	    	    byte[] data=new byte[readCount << 1];
    	    	    convertPcm(data, readBuffer, readCount);
    	    	    dataQueue.add(new TimestampedData(ptsUs, data));
    			}
	    		
	    		// AudioRecord is stopped and released on this same thread once running goes false.
	    		mAudioRecord.stop();
	    		mAudioRecord.release();    
	    		mAudioRecord=null; 
	        }  
	    } 
	    
	    
	    /**
	     * 读取dataQueue中的MIC数据, 变速后送给编码器.
	     */
	    private class MicRecordThread extends Thread {   
	     	
	        public void run() {
	 	        while (running) {  
	        		 // Without a processor, or while paused, the thread only sleeps 10 ms per
	        		 // pass.
	        		 if(processor!=null && dataQueue!=null  && !paused){
	        	        	try { 
	        	        		// The timeout bounds each wait, so the loop rechecks running at
	        	        		// least every 5 s even when the microphone delivers nothing.
	        	        		TimestampedData micData=dataQueue.poll(5*1000, TimeUnit.MILLISECONDS);	 
		        				if (micData != null) {
		        					// lastPtsUs follows each chunk taken, and start waits on it
		        					// becoming nonzero.
		        					lastPtsUs = micData.timestamp;
		        					resampleAndFeed(micData.data);
		        				}else{
		        					LSOLog.e("MicLine  record thread, not audio data in queue.");
		        				}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
	        		 }else{
	        			 try {
	        				 Thread.sleep(10);
						 } catch (InterruptedException e) {
						 }
	        		 }
	    		}
	        	// 如果dataQueue此时有多余的数据,处理掉.
	        	while(dataQueue!=null && dataQueue.size()>0 && processor!=null){
						TimestampedData data=dataQueue.poll();
						if(data!=null)
						{
							lastPtsUs = data.timestamp;
							resampleAndFeed(data.data);
	        		    	}
	        	 }	
	        }   
	    }
	}
