/*
 * Decodes frames from two sources on a background thread into pixelData. The first ten go into
 * preallocated in-memory slots and later ones into temp files listed in diskEntries, with memTime
 * and diskTime marking the last time each tier holds. getFrame returns the frame whose interval
 * contains the requested time. It keeps the last frame it copied in frameBuffer and replays that
 * copy when the same time is asked for many times in a row. Once decoding has finished, times past
 * the last decoded frame wrap back by that frame's time, so requests loop over the stored frames.
 * lock guards tier state and is shared with FrameCacheCleanupTask, which deletes the files.
 */
package com.lansosdk.box;

import com.lansosdk.LanSongAe.loader.AexJsonLoader;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 按时间读取的帧缓冲类
 *
 */
public final class TimeFrameCache implements Runnable
{
	private int width;
	private int height;

	private long lastTime = 0L;
	private AtomicBoolean running = new AtomicBoolean(false);
	private AtomicBoolean finished = new AtomicBoolean(false);

	private ArrayList<FrameData> slots = new ArrayList<FrameData>();
	List<FrameData> diskEntries = new ArrayList<FrameData>();

	private int memCount;
	private long memTime;
	private long diskTime;
	private long durationUs;
	Object lock = new Object();
	private long lastRequest=-1;
	private int requestCount=0;
		
	private String firstPath;
	private String secondPath;
	
	/**
	 * Holds the last frame delivered from memory or from a matching disk entry.
	 */
	private byte[] frameBuffer;
	
	private final static int MIN_CACHE_COUNT=10;
	private byte[] pixelData;
	/**
	 * 创建一个帧缓存器：
	 * @param firstPath 第一个源路径
	 * @param secondPath 第二个源路径
	 * @param width 视频的宽度
	 * @param height 视频高度
	 * @param durationUs 视频时长
	 */
	public TimeFrameCache(String firstPath,String secondPath,int width,int height,long durationUs)
	{
		this.width=width;
		this.height=height;
		this.firstPath=firstPath;
		this.secondPath=secondPath;
		this.running.set(false);
		this.durationUs=durationUs;
		
		//创建列表:
		int cacheCount=MIN_CACHE_COUNT;
		for (int i = 0; i < cacheCount; i++) 
		{
			ByteBuffer b  = ByteBuffer.allocate(this.height * this.width << 2);
			FrameData data = new FrameData(b);
			this.slots.add(data);
		}
		this.frameBuffer = new byte[this.height * this.width << 2];

		this.memCount = 0;
	}

	public final boolean getFrame(long cacheTime, byte[] out)
	{
		int length=height * width << 2;
		// The eighth consecutive request for one time returns frameBuffer without a lookup.
		// requestCount is reset to 0 on the first call, and the post-increment test passes only
		// once it has reached 6.
		if(this.lastRequest ==cacheTime){
			if(requestCount++>5){
				TimeUtil.safeArrayCopy(this.frameBuffer, 0, out, 0, length);
				return true;
			}
		}else{
			requestCount=0;
		}

		this.lastRequest =cacheTime;

		long wantUs=cacheTime;
        // Wrap example: with the last frame at 2,000,000 us, a request for 4,500,000 becomes
        // 2,500,000 and then 500,000.
        if(finished.get() && wantUs>this.lastFrame && this.lastFrame>0){
               while(true){
                  if(wantUs>this.lastFrame){
                      wantUs-=this.lastFrame;
                  }else{
                      break;
                  }
               }
        }
		
		synchronized (this.lock) 
		{
			// Adjacent slots bracket intervals: with times 0, 40 and 80, a request for 50 returns
			// the frame at 40.
			if (wantUs <= this.memTime)
			{
				for (int i = 0; i < this.slots.size() - 1; i++) 
				{
					FrameData entry1 = this.slots.get(i);
					FrameData entry2 = this.slots.get(i + 1);
					if (wantUs == entry1.startTimeUs) 
					{
						TimeUtil.safeArrayCopy(entry1.data.array(), 0, this.frameBuffer, 0,length);
						TimeUtil.safeArrayCopy(this.frameBuffer, 0, out, 0,length);
						return true;
					}
					if ((wantUs > entry1.startTimeUs) && (wantUs < entry2.startTimeUs))
					{
						TimeUtil.safeArrayCopy(entry1.data.array(), 0, this.frameBuffer, 0,length);
						TimeUtil.safeArrayCopy(this.frameBuffer, 0, out, 0,length);
						return true;
					}
					if (wantUs == entry2.startTimeUs) 
					{
						TimeUtil.safeArrayCopy(entry2.data.array(), 0, this.frameBuffer, 0,length);
						TimeUtil.safeArrayCopy(this.frameBuffer, 0, out, 0, length);
						return true;
					}
				}
				return false;
			} 
			else if (wantUs <= this.diskTime)
			{
				// A time after memTime and up to the first disk entry reads that first file
				// straight into out, bypassing frameBuffer.
				FrameData entry1 = this.diskEntries.get(0);
				if (wantUs <= entry1.startTimeUs)
				{
					return readFile(entry1.path, out);
				}
				for (int i = 0; i < this.diskEntries.size() - 1; i++) 
				{
					FrameData entry12 = this.diskEntries.get(i);
					FrameData entry2 = this.diskEntries.get(i + 1);
					// Matching disk frames are read into frameBuffer first and copied to out only
					// if that read succeeded.
					if (wantUs == entry12.startTimeUs)
					{
						if(readFile(entry12.path, this.frameBuffer)){
							TimeUtil.safeArrayCopy(this.frameBuffer, 0, out, 0, length);
						}
					}
					else if ((wantUs > entry12.startTimeUs) && (wantUs < entry2.startTimeUs))
					{
						if(readFile(entry12.path, this.frameBuffer)){
							TimeUtil.safeArrayCopy(this.frameBuffer, 0, out, 0, length);
						}            
					} else if (wantUs == entry2.startTimeUs)
					{
						if(readFile(entry2.path, this.frameBuffer)){
							TimeUtil.safeArrayCopy(this.frameBuffer, 0, out, 0, length);
						}
					}
				}
			}else {
				// No frame is stored past diskTime yet, so this only logs.
				LSOLog.w("MV CACHE 3 get frame out of exist. wantUs :" + wantUs + " end finish is :"+this.lastFrame);
			}
			return false;
		}
	}

	private static boolean readFile(String path, byte[] out) {
		if (FileUtils.fileExist(path)) {
			try {
				InputStream in = new BufferedInputStream(new FileInputStream(path));
				in.read(out);
				in.close();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}
	

	public final void start()
	{
		if (!this.running.get()) 
		{
			// running is set before the thread starts, so a repeated start call does not spawn a
			// second decoder.
			this.running.set(true);
			this.finished.set(false);
			new Thread(this).start();
		}
	}

	@Override
	public final void run()
	{
		try {
			decode();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private AtomicBoolean prepared = new AtomicBoolean(false);
	
	public final boolean isPrepared() {
		return this.prepared.get();
	}

	private void decode() throws Exception {
		long pf=LayerShader.fox1(firstPath);
		long sf=LayerShader.fox1(secondPath);
		this.pixelData = new byte[this.height * this.width << 2];
		
		// prepared turns true after the first frame; ready is signalled after three.
		for (int i = 0; i < 3; i++)
		{
			fillFrame(pf, sf);
			prepared.set(true);
		}
		synchronized (readyLock){ready=true;readyLock.notify();}

		while ((running.get()) && (!LayerShader.fox4(pf) ) && (!finished.get()))
		{
			fillFrame(pf,sf);
		}
		
		LayerShader.fox3(pf);
		LayerShader.fox3(sf);
		
		finished.set(true);
		// running is false here only if stop cleared it, and in that case this thread submits
		// cleanup after calling fox3 on both sources.
		if (!running.get())
			cleanupDisk();
		running.set(false);
		synchronized (readyLock){ready=true;readyLock.notify();}
	}

	private final void bitmapToByteBuffer(long timeUs)
	{
		synchronized (this.lock)
		{
			// Frames one to ten fill memory slots in order; the eleventh onward go to disk, and
			// only diskTime advances.
			if ((this.memCount < MIN_CACHE_COUNT) && this.slots != null)
			{
				FrameData entry = this.slots.get(this.memCount);
				entry.startTimeUs = timeUs;
				TimeUtil.safeArrayCopy(this.pixelData, 0, entry.data.array(), 0, this.height*this.width << 2);
				this.memCount += 1;
				this.memTime = timeUs;
			} 
			else
			{
				String path = FileUtils.createTempPath();
				TimeUtil.writeFileBytes(path, this.pixelData);
				this.diskEntries.add(new FrameData(path, timeUs));
				this.diskTime = timeUs;
			}
		}
	}

	private long lastFrame = 0L;    // 最后一帧的时间
	private int repeatCount = 0;    // 记录有多少次重复
	
	private void fillFrame(long pf,long sf) 
	{
		long time=AexJsonLoader.readFrame(pf, sf, pixelData);
		if(time>=0)
		{
			bitmapToByteBuffer(time);
		}

		// Three consecutive equal positive times, such as 40, 40, 40, set finished; a time of 0
		// never counts as a repeat.
		if (time > 0 && time == lastFrame) 
        {
			repeatCount++;
            if (repeatCount >= 2)
            {//重复的数量如果大于这么多，则把整个cache标注为已经完成
            	finished.set(true);
                return;
            }
        }else{
        	repeatCount=0;
        	lastFrame = time;
        }
	}
	
	private void cleanupDisk() {
		if (this.diskEntries != null)
		{
			TaskExecutor.getInstance().submit(new FrameCacheCleanupTask(this));
		}
	}

	public final void stop() {
		
		// While decoding is under way, cleanup waits for the decode thread to reach the end of its
		// loop; otherwise it is submitted now.
		if (!this.running.get()) 
		{
			cleanupDisk();
		}
		running.set(false);
	}
	
	@Override
	protected final void finalize() throws Throwable {
		super.finalize();
		stop();
		cleanupDisk();
	}


	private final Object readyLock = new Object();
	private volatile boolean ready = false;

}
