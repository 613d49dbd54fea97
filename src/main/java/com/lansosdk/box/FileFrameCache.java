/*
 * Decodes frames from two sources on a background thread that start launches. Each
 * width*height*4-byte frame is written to its own temp file, and its path and time are appended to
 * diskEntries under lock. Readers call getFrameByIndex, which polls every millisecond until the
 * index exists or the decoder has finished short of it. Decoding ends when LayerShader.fox4
 * returns true for the first source, when stop clears running, or when one positive time repeats.
 * stop and finalize hand deletion of the files to a FileCacheCleanup task.
 */
package com.lansosdk.box;

import com.lansosdk.LanSongAe.loader.AexJsonLoader;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 帧缓存辅助类
 *
 */
public final class FileFrameCache implements Runnable
{
	private int width;
	private int height;

	
	/**
	 * Shared with FileCacheCleanup and guarded by lock; list order is decode order, so a list
	 * index is a frame index.
	 */
	List<FrameData> diskEntries = new ArrayList<FrameData>();
	Object lock = new Object();
	
	private long lastTime = 0L;
	/**
	 * Set by stop while decoding is under way, so the decode thread submits cleanup itself after
	 * calling fox3 on both sources.
	 */
	private boolean flushPending=false;
	private boolean running;
	private AtomicBoolean finished = new AtomicBoolean(false);


	private String firstPath;
	private String secondPath;

	private byte[] buffer;
	
	private long lastSampleTime = 0L;   // 记录最后一帧的时间.
	private int repeatCount = 0;        // 记录有多少次重复的帧.
	/**
	 * 创建一个帧缓存器：  创建在磁盘上
	 * @param firstPath 第一个源路径
	 * @param secondPath 第二个源路径
	 * @param width 视频的宽度
	 * @param height 视频高度
	 */
	public FileFrameCache(String firstPath,String secondPath,int width,int height)
	{
		this.width=width;
		this.height=height;
		this.firstPath=firstPath;
		this.secondPath=secondPath;
	}

	public final long getLastTime()
	{
		return this.lastTime;
	}
    public final boolean getFrameByIndex(int idx, byte[] out)
    {
        String path;
        // Polls once per millisecond and stops waiting only when the path appears or the decoder
        // has finished with fewer than idx+1 entries.
        for (path = getPathAt(idx); (path == null) && (!isExhausted(idx)); path = getPathAt(idx))
        {
            TimeUtil.sleepMillis(1L);
        }
        if (path != null)
        {
            BufferedInputStream in = null;
            try
            {
                in = new BufferedInputStream(new FileInputStream(path));
                in.read(out);
                FileUtils.closeQuietly(in);
                return true;
            } catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

	public final boolean isExhausted(int idx)
	{
		return (this.finished.get()) && (this.diskEntries != null) && (idx >= this.diskEntries.size());
	}

	public final void start()
	{
		if (!this.running)
		{
			this.finished.set(false);
			new Thread(this).start();
		}
	}
	
	private String getPathAt(int index){
        synchronized (lock) 
        {
            if ((diskEntries!=null) && (diskEntries.size() > index)) 
            {
                FrameData entry = diskEntries.get(index);
                // Looking up a path also records that frame's time, which getLastTime then
                // returns.
                this.lastTime = entry.startTimeUs;
                return entry.path;
            }
            return null;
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
	
	private final Object readyLock = new Object();
	private volatile boolean ready = false;
	
	private void decode() throws Exception
	{
		long pf=LayerShader.fox1(firstPath);
		long sf=LayerShader.fox1(secondPath);
		// Four bytes per pixel, so 640x360 gives 921,600 bytes.
		this.buffer = new byte[height * width << 2];
		
		this.running=true;
		this.flushPending=false;
		for (int i = 0; i < 3; i++)
		{
			 fillFrame(pf, sf);
		}
		// Readiness is signalled after the first three frames are stored, not after all decoding.
		synchronized (readyLock){ready=true;readyLock.notify();}

		while (this.running && !LayerShader.fox4(pf) && !finished.get())
		{
			fillFrame(pf,sf);
		}
		
		LayerShader.fox3(pf);
		LayerShader.fox3(sf);
		
		finished.set(true);
		if (this.flushPending)cleanupDisk();
		this.running=false;
		synchronized (readyLock){ready=true;readyLock.notify();}
	}

	private void fillFrame(long pf,long sf) {
		long time=AexJsonLoader.readFrame(pf, sf, buffer);
		if(time>=0){
			bitmapToByteBuffer(time);
		}
		
		// Three consecutive equal positive times end decoding: with 40, 40, 40, repeatCount goes
		// to 1 and then 2, which sets finished. A time of 0 never counts as a repeat.
		if (time > 0 && time == lastSampleTime) 
        {
			repeatCount++;
            if (repeatCount >= 2)
            {//重复的数量如果大于这么多，则把整个cache标注为已经完成
            	finished.set(true);
                return;
            }
        }else{
        	repeatCount=0;
        	lastSampleTime = time;
        }
	}

	private final void bitmapToByteBuffer(long timeUs)
	{
		String path = FileUtils.createTempPath();
		TimeUtil.writeFileBytes(path, buffer);
		synchronized (lock) 
		{
			if (this.diskEntries != null )
			{
				this.diskEntries.add(new FrameData(path, timeUs));
			}
		}
	}

	private void cleanupDisk()
	{
		 if (diskEntries != null)
		 {
			 TaskExecutor.getInstance().submit(new FileCacheCleanup(this));
		 }
	}

	public final void stop()
	{
		// While decoding, deletion is left to the decode thread after its loop ends; otherwise it
		// is submitted now.
		if(this.running){
			// 解码线程结束时再清理
			this.flushPending=true;
			this.running=false;
		}else{
			cleanupDisk();
		}
	}


	@Override
	protected final void finalize() throws Throwable {
		super.finalize();
		cleanupDisk();
	}
}
