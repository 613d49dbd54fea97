/*
 * Decodes frames from two sources on a background thread. The first ten (MIN_CACHE_COUNT) are
 * copied into preallocated in-memory slots, and later ones are written to temp files listed in
 * diskEntries. memTime and diskTime hold the last time stored in each tier. getFrame therefore
 * serves a time up to memTime from memory and a time up to diskTime from disk, fails beyond that,
 * and returns the frame whose interval holds the time. getFrameByIndex reads the same sequence by
 * position. All tier state is guarded by lock, which FrameCacheCleanup also takes when it deletes
 * the files after stop.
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
 * 帧缓存辅助类
 *
 */
public final class FrameDecodeCache implements Runnable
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
	/**
	 * Set by the first successful index read; once it is true, a miss in getFrameByIndex returns
	 * false instead of falling back to slot 0.
	 */
	private boolean hit = false;

	
	private String firstPath;
	private String secondPath;
	
	private final static int MIN_CACHE_COUNT=10;
	private byte[] buffer;
	private long lastFrame = 0L;    // 最后一帧的时间
	private int repeatCount = 0;    // 记录有多少次重复
	/**
	 * 创建一个帧缓存器：
	 * @param firstPath 第一个源路径
	 * @param secondPath 第二个源路径
	 * @param width 视频的宽度
	 * @param height 视频高度
	 * @param durationUs 视频时长
	 */
	public FrameDecodeCache(String firstPath,String secondPath,int width,int height,long durationUs)
	{
		this.width=width;
		this.height=height;
		this.firstPath=firstPath;
		this.secondPath=secondPath;
		this.running.set(false);
		this.durationUs=durationUs;
		
		//创建PTS缓存,先一直创建内存缓存
		int cacheCount=MIN_CACHE_COUNT;
		for (int i = 0; i < cacheCount; i++) 
		{
			// Four bytes per pixel, so ten 640x360 slots take about 9.2 MB up front.
			ByteBuffer b  = ByteBuffer.allocate(this.height * this.width << 2);
			FrameData data = new FrameData(b);
			this.slots.add(data);
		}
		this.memCount = 0;
	}

	public final long getLastTime()
	{
		return lastTime;
	}
	
	public final boolean getFrame(long timeUs, byte[] out)
	{
		synchronized (this.lock) 
		{
			// Each adjacent pair brackets an interval: with slot times 0, 40 and 80, a request for
			// 50 lies between 40 and 80 and returns the frame at 40.
			if (timeUs <= this.memTime)
			{
				for (int i = 0; i < this.slots.size() - 1; i++) 
				{
					FrameData entry1 = this.slots.get(i);
					FrameData entry2 = this.slots.get(i + 1);
					if (timeUs == entry1.startTimeUs) 
					{
						TimeUtil.safeArrayCopy(entry1.data.array(), 0, out, 0, height*width<< 2);
						return true;
					}
					if ((timeUs > entry1.startTimeUs) && (timeUs < entry2.startTimeUs))
					{
						TimeUtil.safeArrayCopy(entry1.data.array(), 0, out, 0, height*width<< 2);
						return true;
					}
					if (timeUs == entry2.startTimeUs) 
					{
						TimeUtil.safeArrayCopy(entry2.data.array(), 0, out, 0, height*width<< 2);
						return true;
					}
				}
				return false;
			} 
			else if (timeUs <= this.diskTime)
			{
				// A time after memTime but at or before the first disk entry maps to that first
				// disk file.
				FrameData entry1 = this.diskEntries.get(0);
				if (timeUs <= entry1.startTimeUs)
				{
					return readFile(entry1.path, out);
				}
				for (int i = 0; i < this.diskEntries.size() - 1; i++) {
					FrameData entry12 = this.diskEntries.get(i);
					FrameData entry2 = this.diskEntries.get(i + 1);
					if (timeUs == entry12.startTimeUs) {
						return readFile(entry12.path, out);
					}
					if ((timeUs > entry12.startTimeUs) && (timeUs < entry2.startTimeUs)) {
						return readFile(entry12.path, out);
					}
					if (timeUs == entry2.startTimeUs) {
						return readFile(entry2.path, out);
					}
				}
				return false;
			}
			else 
			{
				// Nothing is stored past diskTime yet, so the call logs and fails rather than
				// waiting.
				LSOLog.w("MV CACHE  get frame out of exist. timeUs :" + timeUs + " end finish is :"+this.lastFrame);
				return false;
			}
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
	
	public final boolean getFrameByIndex(int idx, byte[] out)
	{
		synchronized (this.lock) 
		{
			// With ten slots filled, indexes 0 to 9 come from memory.
			if ((idx <= this.memCount) && (idx < this.slots.size())) 
			{
				FrameData entry = this.slots.get(idx);
				TimeUtil.safeArrayCopy(entry.data.array(), 0, out, 0, height*width << 2);
				this.hit = true;
				return true;
			}
			
			// Disk indexes are shifted by memCount: with memCount 10 and five disk entries, idx 10
			// to 13 read disk entries 0 to 3, and idx 14 falls through.
			if ((this.diskEntries.size() > 0) && (idx < this.memCount + this.diskEntries.size() - 1))
			{
				int diskIdx = idx - this.memCount;
				String p = getPathAt(diskIdx);
				if (p != null) 
				{
					try 
					{
						InputStream in = new BufferedInputStream(new FileInputStream(p));
						in.read(out);
						in.close();
						this.hit = true;
						return true;
					} catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
			}
			// Before any read has succeeded, a miss sleeps 1 ms and returns slot 0's frame.
			// Because slots holds ten buffers from construction, the loop exits after its first
			// sleep, or never sleeps if decoding has already finished.
			if (!this.hit)
			{
				while ((!isExhausted(idx)) && (!this.finished.get())) {
					TimeUtil.sleepMillis(1);
					if (this.slots.size() > 0) {
						break;
					}
				}
				FrameData entry = this.slots.get(0);
				TimeUtil.safeArrayCopy(entry.data.array(), 0, out, 0, height*width<< 2);
				this.hit = true;
				return true;
			}
			
			return false;
		}
	}
	public final boolean isExhausted(int idx)
	{
		return (this.finished.get()) && (this.diskEntries != null) && (idx >= this.diskEntries.size());
	}

	public final void start()
	{
		if (!this.running.get()) 
		{
			// running is set before the thread starts, so a second start call does not spawn
			// another decoder.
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

	private void decode() throws Exception
	{
		long pf=LayerShader.fox1(firstPath);
		long sf=LayerShader.fox1(secondPath);
		this.buffer = new byte[height * width << 2];
		
		//先解码MIN_CACHE_COUNT帧图像数据
		for (int i = 0; i < MIN_CACHE_COUNT; i++)
		{
			fillFrame(pf, sf);
			// prepared turns true once the first frame has been read, before the rest of the ten.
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
		// running is false here only when stop cleared it, so a stopped decoder also submits
		// cleanup after calling fox3 on both sources.
		if (!running.get())
			cleanupDisk();
		running.set(false);
		synchronized (readyLock){ready=true;readyLock.notify();}
	}

	private void fillFrame(long pf,long sf) {
		long time=AexJsonLoader.readFrame(pf, sf, buffer);
		if(time>=0){
			bitmapToByteBuffer(time);
		}
		
		// Three consecutive equal positive times end decoding: repeatCount goes to 1 on the second
		// and to 2 on the third, which sets finished.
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

	private final void bitmapToByteBuffer(long timeUs)
	{
		//先判断内存缓存中是否已经满了. 如果不满, 则写内存
		synchronized (this.lock){
			// The first ten frames fill memory slots in order; the eleventh and later go to disk,
			// and memTime stops advancing.
			if((this.memCount<MIN_CACHE_COUNT) && this.slots !=null){
				FrameData entry = this.slots.get(this.memCount);
				entry.startTimeUs = timeUs;
				TimeUtil.safeArrayCopy(this.buffer, 0, entry.data.array(), 0, height*width<< 2);
				this.memCount += 1;
				this.memTime = timeUs;
			}else{
				String path = FileUtils.createTempPath();
				TimeUtil.writeFileBytes(path, this.buffer);
				this.diskEntries.add(new FrameData(path, timeUs));
				this.diskTime = timeUs;
			}
		}
	}

	private void cleanupDisk() {
		if ((this.diskEntries != null) || (!this.diskEntries.isEmpty()))
		{
			TaskExecutor.getInstance().submit(new FrameCacheCleanup(this));
		}
	}

	public final void stop() {
		// Cleanup is submitted at once. A still-running decoder sees running false at its next
		// loop check and submits it again after fox3.
		cleanupDisk();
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
	
	private String getPathAt(int index){
        synchronized (lock) 
        {
            if ((diskEntries!=null) && (diskEntries.size() > index)) 
            {
                FrameData entry = diskEntries.get(index);
                // Looking up a disk path also records that frame's time for getLastTime.
                lastTime = entry.startTimeUs;
                return entry.path;
            }
            return null;
        }
    }
}
