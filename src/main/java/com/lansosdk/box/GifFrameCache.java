/*
 * Decodes a GIF on a background thread through GifDecoder, writes each frame's pixels to its own
 * temporary file and lists the files with their start times, so readers get frames by time while
 * decoding goes on. start blocks until up to five frames are on disk. readFrameAt blocks until a
 * frame for the requested time exists, then copies that file into the caller's buffer.
 * stopDecoding, finalize, and the end of decoding after a stop each hand the files to a task on
 * TaskExecutor for deletion.
 */
package com.lansosdk.box;

import com.lansosdk.LanSongAe.loader.AexJsonLoader;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class GifFrameCache implements Runnable {
    private  int width;
    private  int height;
    private  String path;
    private  long toleranceUs;

    /**
     * Also used by the clear and release tasks, which set it to null once the files are deleted;
     * additions happen under frameLock.
     */
    List<FrameData>  frames = new ArrayList<FrameData>();
    Object  frameLock=new Object();

    /**
     * Start time of the newest decoded frame, or -1 before any. A frame is kept only when its time
     * exceeds this, so the list stays in increasing order.
     */
    private long  lastPtsUs=-1;

    private AtomicBoolean  running=new AtomicBoolean(false);
    private AtomicBoolean  finished=new AtomicBoolean(false);

    private final Object notifyLock=new Object();

    /**
     * Becomes true when start may return and when stopDecoding may return; it is changed under
     * notifyLock.
     */
    private volatile boolean  ready=false;

    private long  decodeHandler;
    private boolean  handlerLive=false;


    // 长宽是gif的长宽, path是Gif的路径.
    public GifFrameCache(String gifPath,int w,int h,long toleranceMS)
    {
        width=w;
        height=h;
        path=gifPath;
        // Used unchanged as the matching tolerance against frame start times.
        toleranceUs =toleranceMS;
    }

    private  int[] pixels;
    public final boolean readFrameAt(byte[] buffer, long  ptsUs){
        // Times past the newest decoded frame are clamped to it: asking for 5,000,000 while
        // 2,000,000 is the newest looks up 2,000,000.
        if(ptsUs > lastPtsUs){
            ptsUs=lastPtsUs;
        }

        String framePath=findFramePath(ptsUs);
        // Polls every 13 ms. It gives up only once decoding has finished and the time is at or
        // past the last frame, and then false is returned.
        while(framePath==null){
            if(finished.get() && frames!=null && ptsUs>=lastPtsUs){
                 break;
            }
            TimeUtil.sleepMillis(13);
            framePath=findFramePath(ptsUs);
        }

        if(framePath!=null){
            try {
                BufferedInputStream   mBufInStream  =new BufferedInputStream(new FileInputStream(framePath));
                mBufInStream.read(buffer);
                FileUtils.closeQuietly(mBufInStream);
                return true;
            }catch (Exception e){
                e.printStackTrace();
                return false;
            }
        }else{
            return false;
        }
    }

    public final long  getLastPtsUs(){
        return lastPtsUs;
    }

    public final boolean  isFinished(){
        return finished.get();
    }

    public final void  start(){
        // A second start while decoding runs does nothing. Otherwise it resets the flags, starts
        // the decoding thread and waits for its first signal.
        if(!running.get()){
            running.set(true);
            finished.set(false);
            ready=false;
            new Thread(this).start();
            awaitReady();
        }
    }

    private  String findFramePath(long targetPtsUs){
        synchronized(frameLock) {
            // Fast path under frameLock: returns the first frame that starts after the target or
            // lies within tolerance. With frames at 0, 100,000 and 200,000 and a tolerance of
            // 10,000, a target of 150,000 gives the frame at 200,000.
            if (frames != null && lastPtsUs > targetPtsUs) {
                for (int i = 0; i < frames.size(); i++) {
                    FrameData f=frames.get(i);
                    if (f.startTimeUs >targetPtsUs || TimeUtil.absLong(f.startTimeUs - targetPtsUs) < toleranceUs) {
                        return f.path;
                    }
                }
            }
        }
        if(!finished.get()){
            // While decoding continues, waits in 10 ms steps until the newest frame reaches the
            // target, then scans with an inclusive tolerance; a target equal to the newest frame
            // matches it exactly.
            while(!finished.get() && running.get()){
                if(lastPtsUs >= targetPtsUs){
                    for (int i = 0; i < frames.size(); i++) {
                        FrameData f=frames.get(i);
                        if(f!=null){
                            if (f.startTimeUs > targetPtsUs || TimeUtil.absLong(f.startTimeUs - targetPtsUs) <= toleranceUs) {
                                return f.path;
                            }
                        }
                    }
                }else{
                    TimeUtil.sleepMillis(10);
                }
            }//while end.
            // The loop also ends when stopDecoding clears running; in that case no frame is found
            // and null is returned.
            if(finished.get()){
                return findLastFramePath(targetPtsUs);
            }else{
                LSOLog.e("get frame error . error code G12845 lastPtsUs:"+lastPtsUs+" + "+targetPtsUs+finished.get());
                return null;
            }
        }else{
            return findLastFramePath(targetPtsUs);
        }
    }
    //查找最后一帧的数据
    private  String  findLastFramePath(long targetPtsUs){
        // After decoding: the first frame within tolerance, otherwise the last frame for times
        // past the end, otherwise null.
        for (int i = 0; i < frames.size(); i++) {
            FrameData f=frames.get(i);
            if(TimeUtil.absLong(f.startTimeUs - targetPtsUs) <=toleranceUs ) {
                return f.path;
            }
        }
        if(targetPtsUs > lastPtsUs){
            return frames.get(frames.size()-1).path;
        }
        return null;
    }


    @Override
    public final void run() {
        try {
            // An exception still frees the native decoder, marks the cache finished and signals
            // notifyLock, so start and stopDecoding are not left waiting.
            decodeLoop();
        } catch (Exception e) {
            e.printStackTrace();
            if(handlerLive){
                handlerLive=false;
                GifDecoder.decoderRelease(decodeHandler);
            }
            finished.set(true);
            running.set(false);
            synchronized (notifyLock) {
                ready=true;
                notifyLock.notify();
            }
        }
    }

    private void decodeLoop() throws Exception {
        long handler= GifDecoder.decoderInit(path);
        decodeHandler=handler;
        handlerLive=true;

        // One int per pixel, reused for every frame.
        pixels = new int[width*height];
        running.set(true);

        //先解码最多5帧, 再通知等待的线程.
        for(int i=0;i<5;i++){
            long ret= GifDecoder.decoderFrame(handler,-1,pixels);
            // Frames with a negative time, or one not later than the newest, are not stored.
            if(ret>=0 && ret> lastPtsUs){
                final String fileName = FileUtils.createTempPath();
                AexJsonLoader.writePixels(fileName, pixels);
                synchronized (frameLock) {
                    if(frames!=null){
                        frames.add(new FrameData(fileName,ret));
                    }
                    lastPtsUs=ret;
                }
            }
            if (GifDecoder.decoderIsEnd(handler)) {
                break;
            }
        }
        // Releases start() once the first frames are on disk or the GIF has ended.
        synchronized (notifyLock) {
            ready=true;
            notifyLock.notify();
        }
        while(!GifDecoder.decoderIsEnd(handler) && running.get()){
            long ret= GifDecoder.decoderFrame(handler,-1,pixels);
            if(ret>=0 && ret> lastPtsUs){
                final String fileName = FileUtils.createTempPath();
                AexJsonLoader.writePixels(fileName, pixels);
                synchronized (frameLock) {
                    if(frames!=null){
                        frames.add(new FrameData(fileName,ret));
                    }
                    lastPtsUs=ret;
                }
            }else if(ret<0){
                // A negative result after the first frames ends decoding.
                LSOLog.e("gif file decoder error decode finish.");
                break;
            }
        }
        //最后时间戳为0时, 使用默认的40ms.
        if(lastPtsUs==0){
            lastPtsUs=40*1000;
        }
        LSOLog.d("before gif is finish . last pts us:"+lastPtsUs);

        GifDecoder.decoderRelease(handler);
        handlerLive=false;
        finished.set(true);
        //如果已经被停止, 需要清理
        if (!running.get()) {
            // Deletion runs on TaskExecutor rather than on the decoding thread.
            synchronized(frameLock) {
                if (frames != null) {//如果仍存在.
                    TaskExecutor.getInstance().submit(new GifCacheClearTask(this));
                }
            }
        }
        running.set(false);
        // This final signal wakes stopDecoding, which cleared ready before stopping the loop.
        synchronized (notifyLock) {
            ready=true;
            notifyLock.notify();
        }

    }

    private  void  scheduleRelease(){
        if(frames!=null){
            TaskExecutor.getInstance().submit(new GifCacheReleaseTask(this));
        }
    }


    public final void stopDecoding(){
        // While decoding runs, clears ready (unless decoding already finished), stops the loop and
        // waits for the decoding thread's last signal. Otherwise the files are released at once on
        // TaskExecutor.
        if(running.get()){
            synchronized (notifyLock) {
                if(!finished.get()){
                    ready=false;
                }
            }
            running.set(false);
            awaitReady();
        }else{
            scheduleRelease();
        }
    }


    /**
     * 等待解码线程的通知
     */
    private boolean awaitReady() {
        // An interrupt ends the wait early, and the current ready value is returned.
        synchronized (notifyLock) {
            while (!ready) {
                try {
                    notifyLock.wait();
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
        return ready;
    }


    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
        // Garbage collection of the cache also schedules deletion of its files.
        scheduleRelease();
    }
}
