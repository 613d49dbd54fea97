/*
 * Encodes 16-bit PCM frames to AAC-LC with MediaCodec and writes the encoded output to an MPEG-4
 * file through MediaMuxer. configure (or start) sets up the codec, and startMuxer creates the
 * muxer and starts the codec. feedInput queues frames and, after its first four calls, drains at
 * most one output buffer per call; drain adds the muxer track when the codec reports its output
 * format. stop queues end-of-stream, drains until it appears and then calls release. feedInput and
 * drain take the instance lock around codec buffer access, as release does for teardown.
 */
package com.lansosdk.box;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;

/**
 * AAC编码器, 编码后的数据写入MediaMuxer.
 */
public final class AacEncoder {
	
	  /**
	   * 等待MediaCodec等待的时间,
	   */
	  private final int timeoutUs = 10000;
	  
	  /**
	   * Track index from muxer.addTrack; stays -1 until drain sees INFO_OUTPUT_FORMAT_CHANGED.
	   */
	  private int audioTrackIndex = -1;
	  /**
	   * Count of frames queued so far; feedInput derives each frame's presentation time from it.
	   */
	  private int frameCounter = 0;
	  
	  private boolean configured = false;	//配置完成的标志.
	  private boolean codecStarted = false; //开始的标志.
	  
	  private MediaCodec codec;
	  
	  /**
	   * Set once drain has added the track and started the muxer; release calls muxer.stop only
	   * then, because the muxer was not started otherwise.
	   */
	  private boolean trackAdded=false;
	  
	  private String outputPath=null;  
	  
	  private MediaMuxer muxer=null;
	  
	  /**
	   * Set once the end-of-stream buffer is queued; any later feedInput call returns at once.
	   */
	  private boolean inputEnded = false;

	  private int sampleRate = 44100;
	  private int channelCount = 2;
	  /**
	   * Bytes per input frame: 1024 samples of 16-bit PCM per channel, so 4096 for stereo and 2048
	   * for mono.
	   */
	  private int frameBytes = 4096;
	  /**
	   * Counts feedInput calls; drain is skipped while the pre-increment value is 3 or less.
	   */
	  private int feedCount=0;
	  
	  private int lastOutputIndex=-1;
	  
	  /**
	   *初始化AAC 的配置
	   *
	   * @param sampleRate  采样率, 一般为44100的.
	   * @param channel   通道数 , 立体声(stereo)或单声道(mono). 取值 1或2
	   * @param audioBitRate 比特率
	   * @param savepath 输出文件路径
	   * @return true 如果配置成功. false,配置失败,比如传入的channel不在范围内.
	   */
	  public final boolean configure(int sampleRate, int channel, int audioBitRate,String savepath) {
		  // Only mono and stereo are accepted; any other channel count fails before a codec is
		  // created.
		  if (channel!=1 && channel!=2) {
	        return false;
	      }
		  outputPath=savepath;
	      this.channelCount = channel;
	      this.sampleRate = sampleRate;
	      this.frameBytes = 1024 * 2 * this.channelCount;
	      MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channel);
	      format.setInteger(MediaFormat.KEY_BIT_RATE, audioBitRate);
	      format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
	      
	      try{
	    	  // Creating or configuring the encoder can throw; then configured stays false and
	    	  // startMuxer returns without starting anything.
	    	  this.codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
	    	  this.codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	    	  configured = true;
	    	  return true;
	      } catch (Exception e) {
	    	  e.printStackTrace(); 
	    	  LSOLog.e("encoder error.",e);
	      }
	      return false;
	  }
	  
	  /**
	   * 如果设置好编码器之后,开始启动编码,并启动MUXER的混合器.
	   *
	   */
	  public final void startMuxer()
	  {
		  // A second call after a successful start, or a call before configure succeeded, only
		  // logs a warning.
		  if (codecStarted) {
			 
			 LSOLog.w("codec status error STATUS011!");
			  return;
		  }
	      if (!configured) {
	    	  LSOLog.w("codec status error STATUS012!");
	    	  return; 
	      } 
	      try{
	    	  trackAdded=false;
	    	  // The muxer is created here, but its track is added and it is started later in
	    	  // drain, when the codec reports its output format; trackAdded is cleared so that
	    	  // release does not stop a muxer that was never started.
	    	  muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4); 
	    	  
		      this.codec.start();
		      codecStarted = true;
		      TimeUtil.sleepMillis(30);
	      } catch (Exception e){
	    	  LSOLog.w("error while releasing muxer" + e.toString());
	      }
	   }
	  
	  /**
	   * configure() and startMuxer() in one call.
	   */
	  public final boolean start(String savepath, int channel, int sampleRate, int audioBitRate) {
		  if (!configure(sampleRate, channel, audioBitRate, savepath)) {
			  return false;
		  }
		  startMuxer();
		  // Returns codecStarted, so a failure inside startMuxer, such as the muxer failing to
		  // open the path, shows as false even though configure succeeded.
		  return codecStarted;
	  }

	  /**
	   * Ends the input, writes what is left and releases the encoder.
	   */
	  public final void stop() {
		  try {
			  if (codecStarted) {
				  // dequeueInputBuffer waits only 100 us, so queuing end-of-stream can fail; up to
				  // 10 tries are made, and each one also drains once feedCount is past 3, which
				  // frees codec buffers.
				  for (int i = 0; i < 10 && !inputEnded; i++) {
					  feedInput(null);
				  }
				  // Each drain waits up to timeoutUs (10 ms), so the encoder gets up to 100 such
				  // waits to emit its end-of-stream buffer, which drain reports as -2.
				  for (int i = 0; i < 100 && drain() != -2; i++) {
					  // drain every buffer until the end of stream
				  }
			  }
		  } catch (Exception e) {
			  LSOLog.e("AacEncoder stop error", e);
		  }
		  // release runs even when draining threw, so the codec and muxer are still freed.
		  release();
	  }

	  /**
	    * 释放所有的函数
	    */
	   public final synchronized void release()
	   {
	    	    codecStarted = false;
	    	    if (codec != null) {
	    	      if (codecStarted)
	    	        codec.stop();
	    	      
	    	      codec.release();
	    	      codec = null;
	    	    }
	    	    
	    	    if (muxer != null) {
	    	      try {
	    	    	if(trackAdded){
	    	    	  muxer.stop();
	    	    	  trackAdded=false;
	    	    	}
	    	        muxer.release();
	    	        muxer = null;
	    	      } catch (Exception e) {
	    	    	  LSOLog.e("error while releasing muxer", e);
	    	      }
	    	    }
	    	    // Clearing configured means configure must run again before startMuxer will start
	    	    // anything.
	    	    this.configured = false;
	   }
	   
	   /**
	    * 添加音频, 传入null表示输入结束.
	    * @param data 一帧PCM数据
	    * @throws Exception
	    */
	   public final void feedInput(byte[] data) throws Exception{
		   if(inputEnded){
			   return ;
		   }
		   // feedCount is post-incremented: calls 1 to 4 see 0 to 3 and skip drain, while the
		   // fifth and later calls drain one output buffer before queuing input.
		   if(feedCount++>3){
		     drain();
		   }else{
			   LSOLog.d("audio feed data times less 3. donnot drain");
		   }
		   
		   synchronized (this) {
			  // A frame whose length differs from frameBytes, such as a 2048-byte frame sent to a
			  // stereo encoder, matches neither branch and is dropped without being queued.
			  if(data!=null && data.length==this.frameBytes){
		        ByteBuffer[] inputBuffers = codec.getInputBuffers();
		        int inputBufferIndex = codec.dequeueInputBuffer(100);
		        if (inputBufferIndex >= 0) {
		          inputBuffers[inputBufferIndex].clear();
		          inputBuffers[inputBufferIndex].put(data);
		          // frameCounter << 10 is the index of the frame's first sample (1024 samples per
		          // frame), converted to microseconds; frame 10 at 44100 Hz gives 10240 * 1e6 /
		          // 44100, which is cast to 232199 us.
		          long pts = (long) ((this.frameCounter++ << 10) * 1e6 / this.sampleRate);
		          
		  		  codec.queueInputBuffer(inputBufferIndex, 0, data.length, pts,0);
		        }else{
		        	LSOLog.e("audio process error. not enough buffer to save this frame. ignore.");
		        }
			  }else  if(data==null){
				  // A null frame queues an empty end-of-stream buffer; if no input buffer is free
				  // within 100 us, inputEnded stays false and the caller can try again.
				  int inputBufferIndex = codec.dequeueInputBuffer(100);
			        if (inputBufferIndex >= 0) {
			    		codec.queueInputBuffer(inputBufferIndex, 0, 0, -1,MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			    		inputEnded=true;
			    		return;
			    	  }
			  }
	       }
	   }
	   
	   /**
	    * 直接进行drain, 写数据到MediaMuxer中
	    * @return 写入数据的时间戳; -1没有写入数据; -2编码结束
	    */
	   public final long drain()  {
		   
		   synchronized (this) { 
			 ByteBuffer[] encoderOutputBuffers = codec.getOutputBuffers(); 
			 MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			   
		     int encoderStatus = -1; 
		     encoderStatus = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
		     
		    // Status codes and codec-config buffers fall through to return -1; only a data buffer
		    // returns its timestamp, or 0 when nothing was written.
		    if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
		    	
		    } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
		    	encoderOutputBuffers =  codec.getOutputBuffers();
		    } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) { 
			      
		      MediaFormat format = codec.getOutputFormat();
		      
		      if(muxer!=null){
		    	  // Adding the track and starting the muxer on the format change lets the data
		    	  // buffers that follow be written with writeSampleData.
		    	  audioTrackIndex = muxer.addTrack(format);
		          muxer.start();
		          trackAdded=true;
		    	  
		      }
	    	} else if (encoderStatus < 0) {
	    		
	    	  
	    	} else {
	    		
	    		long pts=0;
		    	
		      ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
		      // Codec-config buffers are released without being written; the muxer got the track
		      // format from getOutputFormat above.
		      if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) { 
		        codec.releaseOutputBuffer(encoderStatus, false);
		        
		      } else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
		    	codec.releaseOutputBuffer(encoderStatus, false);
		    	  
		    	return -2;
		      }else{

		    	 if(bufferInfo.size!=0 && encodedData!=null && muxer!=null){
		    		 // position and limit narrow the buffer to its valid bytes before it goes to
		    		 // writeSampleData along with bufferInfo.
		    		 encodedData.position(bufferInfo.offset); 
				     encodedData.limit(bufferInfo.offset + bufferInfo.size);
		    		 muxer.writeSampleData(audioTrackIndex, encodedData, bufferInfo); 
			    	 pts=bufferInfo.presentationTimeUs; 
		    	 }
			     
		    	codec.releaseOutputBuffer(encoderStatus, false);
		    	  
		    	  return  pts;
		      }
		      
		    }
		    return -1;
		 }
	   }
}
