/*
 * Caches a timed stream of fixed-size raw frames on a background thread. Producers call addFrame,
 * which waits on a FrameRingBuffer until a slot is free. The thread begun by start drains that
 * buffer: it copies the first five frames into memory slots and appends later ones to temporary
 * files, opening a new file after 500 MiB. It records one CacheSegment per file frame. getFrame
 * looks frames up by timestamp in memory or on disk. stop lets the thread exit once the buffer is
 * empty, while finish cancels it and hands the files to CacheCleaner.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *
 *	 按时间缓存视频帧。<br>
 *	 每一帧视频占用的空间是固定的。<br>
 *	 前几帧放在内存中, 之后的帧写入临时缓存文件<br>
 *
 */
public final class FrameCache implements Runnable {

	private FrameRingBuffer frameQueue;
	private RawVideoWriter fileWriter;
	
	/** 线程是否开始了  **/
	private AtomicBoolean started = new AtomicBoolean(false);
	
	/** 线程阻塞锁  **/
	private final Object lock = new Object();
	private volatile boolean finished = false;

	/**
	 * Guards frameBuffers, segments and the timestamps shared between the caching thread and
	 * getFrame.
	 */
	private Object frameLock = new Object();
	/** 放在内存中的前几帧  **/
	private ArrayList<FrameSlot> frameBuffers = new ArrayList<FrameSlot>();
	
	/**
	 * Timestamp of the newest frame held in memory; getFrame compares against it to choose memory
	 * or disk.
	 */
	private long lastTimestamp;
	
	/**
	 * Number of memory slots filled so far, from 0 up to frameBuffers.size().
	 */
	private int filledCount;
	
	/** 最后一帧的时间戳 **/
	private long lastWrittenTimestamp = -1;
	
	private String currentPath;
	/** 当前缓存文件的第一帧在segments中的序号 **/
	private int segmentStart;
	/**
	 * Bytes written to the current file, reset to 0 when a new file is opened.
	 */
	private long bytesInSegment;
	/**
	 * Package-visible so CacheCleaner can read the file paths.
	 */
	ArrayList<CacheSegment> segments = new ArrayList<CacheSegment>();

	
	/** 是否请求停止  **/
	private AtomicBoolean stopRequested = new AtomicBoolean(false); 

	/** 循环是否结束了  **/
	private AtomicBoolean loopDone = new AtomicBoolean(false);

	/** 是否cancel  **/
	private AtomicBoolean cancelled = new AtomicBoolean(false);
	
	private int width;
	private int height;
	
	/** 第一张，从缓存中读的Bitamp. 作为视频的第一张Bitmap. **/
	private AtomicBoolean bitmapReady = new AtomicBoolean(false);
	private Bitmap lastBitmap = null; 
	
	/**每一帧视频的大小**/
	private int frameBytes;
	private byte[] readBuffer;
	
	/**缓存文件写入了多少字节**/
	private long totalBytes=0;
	
	
	
	
	public FrameCache(int width,int height,int oneFrameSize) {
		this.width=width;
		this.height=height;
		this.frameBytes=oneFrameSize;
		this.frameQueue = new FrameRingBuffer(oneFrameSize);
		// Five in-memory slots, each one frame in size.
		for (int i = 0; i < 5; ++i) {
			FrameSlot slot = new FrameSlot(i, new byte[oneFrameSize], (byte) 0);
			this.frameBuffers.add(slot);
		}
		// Holds a frame read back from a file in getFrame, sized at 4 bytes per pixel.
		readBuffer=new byte[width*height*4];
	}

	
	/*****************************************************
	* 启动cache(缓存)处理线程: <br>
	* 也就是FrameCache线程处理<br>
	*****************************************************/
	public final void start() {
		// started is also read by getFrameBitmap to decide whether waiting is worthwhile.
		if (started.get() == false) {
			started.set(true);
			new Thread(this).start();
		}
	}

	/**************************************************
	 * 添加一帧视频到缓存中去。<br>
	 * *************************************************/
	public final void addFrame(byte[] frameData,long currentTimeStamp) {
		
		// Polls every 10 ms while the ring buffer is full. Cancellation ends the wait, and the
		// frame is then dropped if no slot has freed up.
		while(!this.frameQueue.canWrite() && cancelled.get()==false){
			TimeUtil.sleepMillis(10);
		}
		if(this.frameQueue.canWrite()){
			this.frameQueue.writeFrame(frameData,currentTimeStamp);
		}
	}

	@Override
	public final void run() {
		try {
			this.processFrames();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void processFrames() throws Exception {
		
		// A first temp path and writer are set up before any frame arrives.
		currentPath = FileUtils.createTempPath();
		this.fileWriter = new RawVideoWriter(this.currentPath);

		while (cancelled.get()==false) {
			
			if (this.frameQueue.canRead()) {
				FrameSlot slot = this.frameQueue.peekReadSlot();
				
				synchronized (this.frameLock) {
					
					// The first frame taken from the buffer also becomes the Bitmap returned by
					// getFrameBitmap.
					if (this.bitmapReady.get() == false) {
						this.lastBitmap =Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
						TimeUtil.copyPixelsToBitmap(slot.secondaryData, this.lastBitmap);
						this.bitmapReady.set(true);
					}

					// The first frameBuffers.size() frames, five here, stay in memory, and later
					// ones go to disk.
					if (this.filledCount < this.frameBuffers.size()) {
						FrameSlot dst = this.frameBuffers.get(this.filledCount);
						TimeUtil.safeArrayCopy(slot.secondaryData, 0, dst.secondaryData, 0, this.frameBytes);
						dst.timestamp = slot.timestamp;
						
						this.lastTimestamp = slot.timestamp;
						++this.filledCount;

					} else {
						// A new file starts once the current one holds more than 524288000 bytes,
						// and segmentStart records the segments index of its first frame. Example:
						// with 8294400-byte frames, 64 frames make 530841600 bytes, so the 65th
						// frame opens a new file.
						if ( this.bytesInSegment > 500*1024*1024L ) {
							this.currentPath = FileUtils.createTempPath();
							this.fileWriter = new RawVideoWriter(this.currentPath);
							this.bytesInSegment = 0L;
							this.segmentStart = segments.size();
						}

						// The newest file frame's timestamp bounds the times getFrame will serve.
						this.lastWrittenTimestamp = slot.timestamp;
						this.fileWriter.writeFrame(slot.secondaryData);
						
						// One segment entry per file frame, so a frame's index in segments minus
						// startIndex is its position inside its file.
						CacheSegment seg = new CacheSegment(this.currentPath, slot.timestamp, this.segmentStart);
						this.bytesInSegment += (long)this.frameBytes;
						this.totalBytes += (long)this.frameBytes;
						segments.add(seg);
					}
				}

				// Releasing after the copy frees the ring slot for addFrame.
				this.frameQueue.releaseSlot();
				
			}else {
				// With an empty buffer the loop exits only after stop; otherwise it polls every 2
				// ms. This means frames still queued when stop is called are drained first.
				if (stopRequested.get()) {
					break;
				}
				TimeUtil.sleepMillis(2);
			}
		}

		// The ring buffer is released when stop was requested.
		if (stopRequested.get() && this.frameQueue != null) {
			this.frameQueue.release();
			this.frameQueue = null;
		}

		// A cancel during the loop deletes the files here. If finish comes after the loop has
		// ended, finish deletes them instead.
		if (cancelled.get()) {
			scheduleCleanup();
		}
		this.loopDone.set(true);
		
		// Wakes one thread waiting on lock, if any.
		synchronized (lock) {
			this.finished = true;
			lock.notify();
		}
		
	}

	
	
	/****************************************************************************************
	 * 从Cache中读取第一帧视频图片。<br>
	 * 如果还没有, 则等待缓存线程得到第一帧。<br>
	 * @return 第一帧对应的bitmap
	 *******************************************************************************************/
	public final Bitmap getFrameBitmap() {
		
		if( this.lastBitmap!=null && this.lastBitmap.isRecycled()==false){
			return this.lastBitmap;
		}else{
			// Polls every 20 ms until the caching thread builds the first Bitmap. It returns null
			// if the cache was never started or finish cleared started.
			while(this.bitmapReady.get()==false && started.get()){
				TimeUtil.sleepMillis(20);
			}
			if(this.bitmapReady.get()){
				return this.lastBitmap;
			}else{
				return null;
			}
		}
	}
	
	
	/*
	 * 得到Cache video中某一帧的数据。具体做法是： <br>
	 * 1,先从buffer中得到存在内存里面的那些帧.<br>
	 * 2,如果这些帧里面没有,那么就在缓存文件里面找<br>
	 * 
	 */
	public synchronized final boolean getFrame(Bitmap bitmap, long currentTimeUs) {
		
		if (this.cancelled.get()) 
			return false;
		
		if (currentTimeUs > this.lastWrittenTimestamp) {
			return false;
		} else {
			
			synchronized (this.frameLock) {

				/** 从内存中读取. **/
				if (currentTimeUs < this.lastTimestamp) {
					int i = 0;
					// Picks the first slot whose timestamp is after currentTimeUs. Example: with
					// slots at 0, 33000 and 66000 us, a request at 40000 us gets the 66000 us
					// slot.
					while (i < this.frameBuffers.size() && this.frameBuffers.get(i).timestamp <= currentTimeUs) {
						++i;
					}

					// The check against filledCount keeps unfilled slots out.
					if (i < this.frameBuffers.size() && i < this.filledCount) {
						FrameSlot slot = this.frameBuffers.get(i);
						TimeUtil.copyPixelsToBitmap(slot.secondaryData, bitmap);
						
						return true;
					}
					
				} else {
					int i;
					// Same rule for file frames: the first segment starting after currentTimeUs.
					// Example: with frameBytes 8294400 and i - startIndex = 3, the read starts at
					// byte 24883200.
					for (i = 0; i < this.segments.size() && this.segments.get(i).timestamp <= currentTimeUs; ++i);

					if (i < this.segments.size()) {
						CacheSegment seg = this.segments.get(i);
						int framesIntoSegment = i - seg.startIndex;
						int offset = framesIntoSegment * this.frameBytes;
						
						// ret is compared with readBuffer.length, so any read short of a full
						// buffer is logged and returns false.
						int ret = TimeUtil.readFile( seg.path, this.readBuffer, offset);
						
						TimeUtil.copyPixelsToBitmap(this.readBuffer, bitmap);
						if( ret!=this.readBuffer.length){
							LSOLog.e(" AE READ video frame error. ret:"+ret);
							return false;
						}
						return true;
					}
				}
				return false;
			}
		}
	}

	/******************************************
	 * 本FrameCache被废弃的时候调用
	 *******************************************/
	public final void finish(){
		// Once the loop has ended it no longer cleans up, so finish schedules the deletion itself;
		// otherwise the loop sees cancelled and does it.
		if(loopDone.get()){//说明cache线程已经结束了.
			scheduleCleanup();
		}
		started.set(false);
		// cancelled ends the caching loop, ends the wait in addFrame and makes getFrame return
		// false.
		this.cancelled.set( true);
	}
	
	/**
	 * Deletion runs on TaskExecutor, away from the calling thread.
	 */
	private void scheduleCleanup(){
		TaskExecutor.getInstance().submit(new CacheCleaner(this));
	}
	
	public final void stop() {
		// Unlike finish, stop lets the loop drain queued frames and keeps the files for getFrame.
		this.stopRequested.set(true);
	}
}
