/*
 * Decodes one video file on its own thread and delivers chosen frames as bitmaps. start() launches
 * run(), which opens a MediaExtractor and configures a MediaCodec to render into an EglFrameSource
 * built with this object as host. run() then signals start() through waitLock and enters
 * decodeLoop(). The loop feeds samples and chooses which output frames to render, by seek time, by
 * a time list or by a frame interval. onFrame() gives each bitmap to the progress listener. The
 * setters fill seekTimeUs, timeList and extractIntervalFrames, which the loop reads; completion or
 * error is posted to the handler, and stop() clears running and waits up to a second.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 提取视频的帧为图片.
 * 
 * 
 * 此类用于将一个视频文件中的帧提取为Bitmap对象.
 *
 */
public class ExtractVideoFrame implements Runnable, FrameSourceHost 
{
	
	/**
	 * Shared by start() and stop(), which wait on it until run() reports that decoding has begun
	 * or has ended.
	 */
	private final Object waitLock=new Object();
	
	private final int msgProgress=2;
	/**
	 * Message codes run() posts to the handler on completion and on error.
	 */
	private final int msgCompleted=3;
	private final int msgError=4;
	
	public onExtractVideoFrameCompletedListener mCompletedListener=null;
	public onExtractVideoFrameErrorListener mErrorListener=null;
	
	private  MediaCodec decoder=null;
	private boolean decoderStarted;
	
	//解码输出的Surface, 从中生成bitmap.
	private EglFrameSource decoderSurface=null;
	private MediaExtractor extractor=null;
	
	
	//用于生成bitmap的宽和高.
	private int bitmapWidth = -1;	// 生成bitmap的宽度
	private int bitmapHeight = -1;	// 生成bitmap的高度
	
	private String filePath;
	
	/**
	 * Null when no looper is found; run() then posts no completion or error message.
	 */
	ExtractHandler handler;

	private MediaSource mediaInfo;

	/**
	 * 解码线程是否已发出通知.
	 */
	private volatile boolean frameAvailable = false;

	onExtractVideoFrameProgressListener progressListener=null;

	
	/**
	 * 构造函数
	 * @param context
	 * @param f  视频文件的路径
	 */
	public ExtractVideoFrame(Context context, String f) 
	{
		this.bitmapWidth = this.bitmapHeight = -1;
		
		this.filePath = f;
		
		Looper wlooper;
		// Prefers the calling thread's looper and falls back to the main looper.
		if ((wlooper = Looper.myLooper()) != null) 
		{
			this.handler = new ExtractHandler(this, this, wlooper);
		} else if ((wlooper = Looper.getMainLooper()) != null) 
		{
			this.handler = new ExtractHandler(this, this, wlooper);
		} else 
		{
			LSOLog.e("Unable to obtain the thread Looper, may not be able to send listener;");
			this.handler = null;
		}
		
		mediaInfo = new MediaSource(filePath);
		if( mediaInfo.prepare()){
			if (mediaInfo.hasVideo()) 
			{
				// A 90 or 270 degree rotation swaps the sides, so a 1920x1080 stream tagged 90
				// gives a 1080x1920 bitmap.
				if (mediaInfo.vRotateAngle == 90 || mediaInfo.vRotateAngle == 270) 
				{
					bitmapWidth=mediaInfo.vHeight;
					bitmapHeight=mediaInfo.vWidth;
				}else{
					bitmapWidth=mediaInfo.vWidth;
					bitmapHeight=mediaInfo.vHeight;
				}
			}
		}
		
		// Above 1920x1088 pixels both sides are quartered, so 3840x2160 becomes 960x540. Without a
		// video track both stay -1, and run() refuses to start.
		if (bitmapWidth * bitmapHeight > 1920 * 1088) 
		{
			bitmapWidth = bitmapWidth / 4;
			bitmapHeight = bitmapHeight / 4;
		}
	}
	
	/**
	 * 设置需要输出的Bitmpa大小. 等同于setScaleWH
	 * @param width 
	 * @param height
	 */
	public void setBitmapWH(int width, int height) 
	{
		this.bitmapWidth = width;
		this.bitmapHeight = height;
	}
	
	/**
	 * 设置需要输出的Bitmpa大小. 等同于setBitmapWH
	 * @param width 
	 * @param height
	 */
	public void setScaleWH(int width, int height) 
	{
		this.bitmapWidth = width;
		this.bitmapHeight = height;
	}
	
	/**
	 * 获取当前要输出的bitmap的宽度.
	 * @return
	 */
	public int getBitmapWidth() 
	{
		return bitmapWidth;
	}
	
	/**
	 * 获取当前要输出的bitmap的高度.
	 * @return
	 */
	public int getBitmapHeight()
	{
		return bitmapHeight;
	}

	/**
	 * 这个视频所生成的Bitmap数组中,每隔多少帧出一张帧.
	 */
	private int extractIntervalFrames = -1;
	private int frameCounter = 0;
	
//	============根据时间戳解码的参数============
	private long seekTimeUs=-1;
	private Object seekLock=new Object();
	/**
	 * Set by seekPause() and cleared by clearSeeking(). While it is true and seekFlushed is false,
	 * the loop seeks and flushes.
	 */
	boolean seeking=false;
	
	private boolean useTimeList=false;
	private List<Long> timeList=null;

	/**
	 * Makes each new target cause exactly one extractor seek and decoder flush.
	 */
	private boolean seekFlushed = false; // seek之后是否已flush解码器.

	/**
	 * 设置根据时间抽取,而不是帧.
	 * @param timelist 送入的时间  必须是由小到大的顺序.
	 */
	public void setExtractFrame(List<Long> timelist)
	{
		if( (timelist==null) ||  timelist.size()<=0)
		{
			LSOLog.e("set time array error.");
			return ;
		}
		timeList=timelist;
		useTimeList=true;

		// The first time becomes the seek target and is removed; the rest are taken one at a time
		// after each rendered frame. The caller's own list is consumed.
		seekTimeUs=timeList.get(0);
		timeList.remove(0);
		seekFlushed=false;
	}

	/**
	 * 设置提取出图片的帧间隔数目.<br/>
	 * @param interval 帧数,如果为0,则为全部解码出来.
	 */
	public void setExtractInterval(int interval){
		// Videos longer than 60 s are sampled by evenly spaced times instead; shorter ones use the
		// frame interval.
		if (false == setupEvenTimes(interval)){
			seeking=false;
			paused.set(false);
			extractIntervalFrames = interval;
		}
	}
	
	/**
	 * 按时间间隔取帧.
	 * @param timeIntervalUs  取帧的间隔,单位us
	 */
	public void setExtractIntervalWithTimeUs(long timeIntervalUs)
	{
		// Zero or negative intervals are ignored.
		if(timeIntervalUs>0)
		{
			timeList=new ArrayList<Long>();
			// The 0 s frame comes from seekTimeUs = 0. For a 10 s video and 2,000,000 us, the list is 2, 4, 6 and 8 s.
			for(int i=1;i*timeIntervalUs<(long)(mediaInfo.vDuration*1000*1000);i++){
				timeList.add(new Long(i*timeIntervalUs));
			}
			useTimeList=true;
			seekTimeUs=0;
			
		}
	}
	
	/**
	 * 设置提取出25张图片.
	 */
	public void setExtract25Frame()
	{
		if(false==setupEvenTimes(25)){
			seeking=false;
			paused.set(false);
			// With 250 total frames this gives 250/25 - 1 = 9, so every 10th frame is rendered,
			// about 25 bitmaps.
			extractIntervalFrames =mediaInfo.vTotalFrames/25 -1;
		}
	}
	/**
	 * 设置提取出60帧图片.
	 */
	public void setExtract60Frame()
	{
		if (!setupEvenTimes(60)) {
			seeking = false;
			paused.set(false);
			extractIntervalFrames = mediaInfo.vTotalFrames / 60 - 1;
		}
	}
	
	/**
	 * 提取出n张图片.
	 * @param count 要分解的数量.
	 */
	public void setExtractSomeFrame(int count)
	{
		if (!setupEvenTimes(count)){
			// For short videos, counts outside 1 to totalFrames-1 are ignored. With 100 frames and
			// count 8, the interval is 100/8 - 1 = 11, one frame in 12.
			if((count>0)&&(count<mediaInfo.vTotalFrames)){
				seeking=false;
				paused.set(false);
				extractIntervalFrames = mediaInfo.vTotalFrames / count - 1;
			}
		}
	}
	
	/**
	 * 把整个视频的时间平均分成count份, 然后使用这些数值来获取相应的帧.
	 * <p>
	 * 比如视频的时间长度的200s 那么,如果设置count==10,
	 * 则内部会把视频的时间长度(200s),平均分成10个时间段,
	 * 这样就是每个时间段20s,
	 * 
	 * 因此也就是从0s 20s 40s 60s 80s ....180s的时候的帧来按顺序输出到回调.
	 * <p>
	 * 
	 * @param count  要分解后的数量.
	 * @return 视频长于60秒且count大于0时设置并返回true, 否则返回false.
	 */
	private boolean setupEvenTimes(int count) 
	{
		if ((mediaInfo.vDuration > 60) && (count > 0))
		{ 
			timeList = new ArrayList<Long>();
			// For a 200 s video and count 10 the step is 20 s, and the list holds 20 s to 180 s in
			// microseconds; seekTimeUs = 0 supplies the frame at 0 s.
			float timeStep = mediaInfo.vDuration / count;

			for (int i = 1; i < count; i++) {
				long ts = (long) (timeStep * 1000 * 1000 * i);
				timeList.add(new Long(ts));
			}

			useTimeList = true;
			seekTimeUs = 0;
			seekFlushed = false;
			return true;
		}
		return false;
	}
	

	/**
	 * 开始解码. <br>
	 * 提取到的帧通过onExtractVideoFrameProgressListener返回.
	 */
	public void start() 
	{
		if(running.get() == false)
		{
			// Blocks up to one second until run() reports that decoding has started. If run()
			// returns early (unreadable file, bad size or no video track), nothing notifies and
			// the wait just times out.
			new Thread(this).start();	
			waitForFrame();
		}
	}
	
	/**
	 * 从指定位置开始解码. <br>
	 * 提取到的帧通过onExtractVideoFrameProgressListener返回.
	 *  @param  seekTime  指定帧的时间戳/位置，单位us; 大于0并且小于视频的长度时才有效.
	 */
	public void start(long seekTime) 
	{
		if(running.get() == false)
		{
			// Times out of range are ignored, and decoding starts from whatever seekTimeUs already
			// holds.
			if((seekTime>0)&&(seekTime<mediaInfo.vDuration*1000*1000)){
				paused.set(false);
				seekTimeUs=seekTime;
			}
			new Thread(this).start();	
			waitForFrame();
		}
	}
	
	/** 解码线程状态量. false表示解码线程需要停止.true运行中*/
	AtomicBoolean running = new AtomicBoolean(false);
	
	
	/**立即停止解码.
	 * 正在运行时, 最多等待1秒让解码线程结束.
 	*/	
	public void stop() 
	{
		if (running.get()) 
		{
			// Clearing running makes decodeLoop() exit. The wait ends when run() sends its notify
			// after cleanup, or after one second.
			running.set(false);
			waitForFrame();
		}
		running.set(false);
	}
	/**
	 * 立即移动到这个时间的帧,然后暂停,等待再次调用.
	 * @param pos 单位us. 
	*/	
	public void seekPause(long pos) 
	{
		if(running.get() ==false)
		{
			// Starts decoding first if needed; start() waits for the decoder before the seek
			// target is recorded.
			start();
		}
		
		if((pos<0) || (pos>=mediaInfo.vDuration*1000*1000))return ;
		
		// Written under seekLock, which the loop also holds while it seeks and flushes, so the
		// loop reads the target and flags as one set.
		synchronized (seekLock) 
		{
			seekTimeUs = pos;
			seeking=true;
			paused.set(false);
			seekFlushed = false;
		}
	}
	
	/**
	 * 暂停此解码,但不会真正的停止.
	 * 可使用resume恢复.
	 */
	public void pause() 
	{
		paused.set(true);
	}
	/**
	 * 恢复解码,
	 */
	public void resume() 
	{
		paused.set(false);
	}
	/** 释放, 等同于stop(). */
	public void release()
	{
		stop();
		
	}

	private void waitForFrame()
	{
		// Cleared before waiting; notifyFrame() sets it true under the same lock.
		frameAvailable = false;
		
		synchronized(waitLock)
		{
			try
			{
				waitLock.wait(  1000  );
			} catch (InterruptedException e)
			{
				
			}
		}
	}
	
	private void notifyFrame()
	{
		synchronized(waitLock)
		{
			frameAvailable = true;
			waitLock.notify();
		}
	}
	
	AtomicBoolean paused = new AtomicBoolean(false);

	@Override
	public void run() 
	{
		try 
		{
			// Skips the whole body if this object is already decoding.
			if (!running.get())
			{
				frameCounter = 0;
				
				File file = new File(filePath);
				
				if (!file.canRead())
				{
					LSOLog.e("Unable to read " + file);
					return;
				}
				
				if((bitmapWidth<=0) ||(bitmapHeight<0)){
					LSOLog.e("byteBuffer width or height is error, return ; " + file);
					return;
				}
				
				// 宽高对齐到32的倍数.
				bitmapWidth=TimeUtil.alignTo32(bitmapWidth);
				bitmapHeight=TimeUtil.alignTo32(bitmapHeight);
				
				
				final String source = file.toString();
				
				extractor = new MediaExtractor();
				extractor.setDataSource(source);
				
				int trackIndex = findVideoTrack(extractor);  // 视频轨道的序号.
				if (trackIndex < 0)
				{
					LSOLog.e("file is not video file!" + file);
					return;
				}
				
				extractor.selectTrack(trackIndex);
				MediaFormat format = extractor.getTrackFormat(trackIndex);
				
				int videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);  //输入视频的原始尺寸.
				int videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
				
				if ((bitmapWidth > 0) && (bitmapHeight > 0))  //指定大小了.
				{
					decoderSurface = new EglFrameSource(this,bitmapWidth, bitmapHeight,(int)mediaInfo.vRotateAngle);
				} else  //没有指定大小.
				{
					decoderSurface = new EglFrameSource(this,videoWidth, videoHeight,(int)mediaInfo.vRotateAngle);
				}
				
				decoder = MediaCodec.createDecoderByType( format.getString(MediaFormat.KEY_MIME));
				// Decoded frames go to the EGL surface rather than to byte buffers, so frames are
				// read back through GL.
				decoder.configure(format,decoderSurface.surface,  null, 0);
				
				decoder.start();
				decoderStarted = true;
				
				frameCounter = 0;
				
				// 从设定的起始时间开始解码.
				if(seekTimeUs>0)
				{
					// Jumps to the sync sample at or before the target; frames between that sample
					// and the target are decoded but not rendered by the loop.
					extractor.seekTo(seekTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
				}
				
				// Set only after setup, so start() sees it true once notified.
				running.set(true);

				notifyFrame();  // 通知start(): 解码已开始.
				
				decodeLoop(extractor,trackIndex,decoder,decoderSurface);
				
				// Release order is surface, then decoder (stopped only if it was started), then
				// extractor.
				running.set(false);
				
				if (decoderSurface != null) 
				{
					decoderSurface.release();
					decoderSurface = null;
				}
				
				if (decoder != null) 
				{
					if (decoderStarted) 
					{
						decoder.stop();
						decoderStarted = false;
					}
					decoder.release();
					decoder = null;
				}
				
				if (extractor != null)
				{
					extractor.release();
					extractor = null;
				}
				// Time-list state is cleared so that a later start() begins without leftover
				// targets.
				if(timeList!=null){
					timeList.clear();
					timeList=null;
				}
				useTimeList=false;
				
				if (handler != null) 
				{
					Message m = handler.obtainMessage(msgCompleted);
					handler.sendMessage(m);
				}
				
				notifyFrame();	//通知stop(): 解码已结束.
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			LSOLog.e("ExtractVideoFrame error ", e);
			// Same cleanup as the normal path. The decoder's stop() error is logged so that
			// release() still runs, and an error message is posted instead of completion.
			running.set(false);
			if (decoderSurface != null) 
			{
				decoderSurface.release();
				decoderSurface = null;
			}
			if (decoder != null) 
			{
				try {
					if (decoderStarted) decoder.stop();
				} catch (Exception ex) {
					LSOLog.e("ExtractVideoFrame decoder stop error ", ex);
				}
				decoderStarted = false;
				decoder.release();
				decoder = null;
			}
			if (extractor != null)
			{
				extractor.release();
				extractor = null;
			}
			if (handler != null) 
			{
				Message m = handler.obtainMessage(msgError);
				handler.sendMessage(m);
			}
			
		}
	}
	
	
	/**
	 * 设置提取到帧的回调.
	 * @param listener
	 */
	public void setOnExtractProgressListener(onExtractVideoFrameProgressListener listener)
	{
		this.progressListener=listener;
	}

	/**
	 * 设置完成的回调.当解码完成的时候,通过此回调返回.<br>
	 * @param listener
	 */
	public void setOnExtractCompletedListener(onExtractVideoFrameCompletedListener listener)
	{
		this.mCompletedListener=listener;
	}

	/**
	 * 设定错误的回调. <br>
	 * @param listener
	 */
	public void setOnExtractVideoFrameErrorListener(onExtractVideoFrameErrorListener listener)
	{
		this.mErrorListener=listener;
	}
	
	private static int findVideoTrack(MediaExtractor extractor) 
	{
		// Returns the first track whose MIME type starts with video/, or -1 if there is none.
		int numTracks = extractor.getTrackCount();
		for (int i = 0; i < numTracks; i++) 
		{
			MediaFormat format = extractor.getTrackFormat(i);
			String mime = format.getString(MediaFormat.KEY_MIME);
			if (mime.startsWith("video/")) 
			{
				return i;
			}
		}
		return -1;
	}

	private boolean inputEnded = false;
	/**
	 * Time of the first empty output poll after input ended; used to give the decoder 20 ms to
	 * drain.
	 */
	private long firstOutputTimeMs = 0;
	private int totalDecoded = 0;

	/**
	 * One entry per sample queued to the decoder; onFrame() removes the head.
	 */
	Queue<FrameInfo> pendingFrames;

	/** A sample queued to the decoder (not the native-wrapper com.lansosdk.box.FrameInfo). */
	static final class FrameInfo
	{
		final long ptsUs;
		final boolean isKey;
		final int size;

		FrameInfo(long ptsUs, boolean isKey, int size)
		{
			this.ptsUs = ptsUs;
			this.isKey = isKey;
			this.size = size;
		}
	}

	/**
	 * 解码循环, 把解码出的帧送到surface生成bitmap.
	 * 
	 * @param extractor
	 * @param decoder
	 * @throws Exception
	 */
	private void decodeLoop(MediaExtractor extractor,int trackIndex, MediaCodec decoder, EglFrameSource surface) throws Exception
	{
		// Reset on every call, because run() can run again after a stop.
		pendingFrames = new LinkedList<FrameInfo>();
		inputEnded = false;
		firstOutputTimeMs = 0;
		ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		
		int inputChunk = 0;
		boolean outputDone = false;
		boolean inputDone = false;
		
		while (outputDone == false && running.get()) 
		{

			// A pause holds the thread in 1 ms sleeps; stop() still breaks out because running is
			// checked here.
			while( paused.get() && running.get() && outputDone==false ){
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Under seekLock, a pending seekPause() target or the next time-list target is applied
			// once. The extractor seeks and the decoder is flushed, so no older frames come out.
			synchronized(seekLock)
			{
				if ( seeking &&(seekFlushed ==false)){
					extractor.seekTo(seekTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
					decoder.flush();
					seekFlushed = true;
				}

				if( useTimeList && (seekFlushed ==false)){
					extractor.seekTo(seekTimeUs,MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
					decoder.flush();
					seekFlushed = true;
				}
			}

			if ((inputDone == false) && (running.get()))
			{
				// Waits up to 10 ms for an input buffer; if none is free, feeding is skipped on
				// this pass.
				int inputBufIndex = decoder.dequeueInputBuffer(10000L);
				if (inputBufIndex >= 0)
				{
					ByteBuffer inputBuf = decoderInputBuffers[inputBufIndex];

					inputChunk = extractor.readSampleData(inputBuf, 0);
					// A negative size means there are no more samples, so a single end-of-stream
					// buffer is queued and input stops.
					if (inputChunk < 0) 
					{
						decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L,MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						inputDone = true;
						inputEnded = true;

					} else 
					{
						if (extractor.getSampleTrackIndex() !=trackIndex)
						{
							LSOLog.e("WEIRD: got sample from track " + extractor.getSampleTrackIndex() + ", expected " + trackIndex);
						}
									
						long presentationTimeUs = extractor.getSampleTime();
						
						boolean isKey=(extractor.getSampleFlags() == MediaExtractor.SAMPLE_FLAG_SYNC);
						// Records each queued sample. onFrame() polls one entry per
						// delivered bitmap.
						pendingFrames.add(new FrameInfo(presentationTimeUs,isKey,inputChunk));
						
						decoder.queueInputBuffer(inputBufIndex, 0, inputChunk,presentationTimeUs, 0 /*flags*/);
						extractor.advance();
					}
				} 
			}

			if ((outputDone == false) && (running.get())) 
			{
				int decoderStatus = decoder.dequeueOutputBuffer(info, 10000L);

				// After input ends, the first empty poll starts a clock, and the loop ends once
				// more than 20 ms pass with no output, even without an end-of-stream buffer.
				if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) 
				{
					if (inputEnded)
					{ 
						if (firstOutputTimeMs == 0)
							firstOutputTimeMs = System.currentTimeMillis();
						else if ((System.currentTimeMillis() - firstOutputTimeMs) > 20)  // Flush_end_loop
						{
							outputDone = true;
						}
					} 
				} else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) 
				{
					LSOLog.e("framePool output buffers changed");
				} else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) 
				{
					decoder.getOutputFormat();
					
				} else if (decoderStatus < 0) 
				{
					LSOLog.e("framePool.dequeueOutputBuffer: "+ decoderStatus);
				} else 
				{ // decoderStatus >= 0
					
					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
					{
						outputDone=true;
					}
					
					// Empty buffers, such as the end-of-stream one, are never rendered.
					boolean doRender = (info.size != 0);
					
					// Frames before the target are decoded but dropped; after seeking to 5 s from
					// a sync sample at 4 s, frames from 4 s to just under 5 s are skipped.
					if ((seekTimeUs >= 0) && (info.presentationTimeUs < seekTimeUs))
					{
						doRender = false;
					} 

					if( running.get()==false){
						doRender = false;
					} 
					
					// This check runs last, so it overrides the seek and running checks, but not for
					// an empty buffer (the end of stream). Interval 0 renders every frame, and
					// interval 2 renders frames 0, 3, 6 and so on.
					if(extractIntervalFrames!=-1 && info.size!=0){
						if(frameCounter%(extractIntervalFrames+1)==0){
							doRender=true;
						}else{
							doRender=false;
						}
					}
					
					// Counts every output buffer, rendered or not, so the interval is measured in
					// decoded frames.
					frameCounter++;
					// true sends the frame to the surface; false just returns the buffer to the
					// decoder.
					decoder.releaseOutputBuffer(decoderStatus, doRender);

					if (doRender && running.get()) 
					{					
						// 等待surface收到新的帧后再绘制输出.
						if (surface.awaitFrame()) 
						{
							surface.render();
							surface.readFrame(info.presentationTimeUs);
						}
						
						// In time-list mode, each rendered frame moves the target to the next time
						// in the list; once the list is empty, running is cleared and the loop
						// ends.
						if( (useTimeList==true) && (timeList!=null)){
							if(timeList.size()>0){
								Long time=timeList.get(0);
								if(time !=null){
									long ts=time.longValue();
									if(ts>=0){
										seekTimeUs=ts;
										useTimeList=true;
										seekFlushed=false;
									}
								}
								timeList.remove(0);
							}else{
								running.set(false);
								if(sendLastFrame){
									surface.readFrame(info.presentationTimeUs);
								}
							}
						}
					}
				}
			}
		}
		running.set(false);
	}
	
	
	
	/**
	 * Set only through markSendLastFrame(); it makes the final frame be read once more when the
	 * time list runs out.
	 */
	boolean sendLastFrame=false;

	/** 把提取到的bitmap交给进度回调, 并移出队列中对应的帧信息. */
	public void onFrame(Bitmap bitmap, long ptsUs)
	{
		if (progressListener != null)
		{
			progressListener.onExtractBitmap(bitmap, ptsUs);
		}
		pendingFrames.poll();
	}

	public boolean isRunning()
	{
		return running.get();
	}

	public int getDisplayWidth()
	{
		return mediaInfo.getWidth();
	}

	public int getDisplayHeight()
	{
		return mediaInfo.getHeight();
	}

	static void notifyCompleted(ExtractVideoFrame frame)
	{
		// Does nothing when no listener is set.
		if (frame.mCompletedListener != null)
		{
			frame.mCompletedListener.onCompleted(frame);
		}
	}

	static void notifyError(ExtractVideoFrame frame)
	{
		if (frame.mErrorListener != null)
		{
			frame.mErrorListener.onError(frame);
		}
	}

	static boolean clearSeeking(ExtractVideoFrame frame)
	{
		// Ends seekPause() mode and always returns false.
		frame.seeking = false;
		return false;
	}

	static boolean markSendLastFrame(ExtractVideoFrame frame)
	{
		// Always returns true.
		frame.sendLastFrame = true;
		return true;
	}
}
