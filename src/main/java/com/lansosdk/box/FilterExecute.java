/*
 * Runs on its own thread to decode one video file, draw each frame through an optional
 * GPUImageFilter onto the encoder's input surface, and write the encoded video to the output path.
 * The decoder writes into the renderer's input surface, and the renderer draws onto an EGL surface
 * that wraps the encoder input. Progress (message 203) and completion (message 204) go to a
 * handler built on the creating thread's looper, or on the main looper. While running, release()
 * clears running and blocks on lock until run() calls markFinished.
 */
package com.lansosdk.box;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lansosdk.box.MediaSource;

import java.io.IOException;

import jp.co.cyberagent.lansongsdk.gpuimage.GPUImageFilter;

/**
 * @hide
 * 
 * 该函数功能:给视频加如滤镜效果...
 *
 */
public class FilterExecute extends Thread {

	private final String videoPath;
	private final String outputPath;

	/**
	 * Output frame size, set from the source's coded size in run(); -1 until then.
	 */
	private int outWidth = -1;
	private int outHeight = -1;

	/**
	 * Encoder size and bit rate from the constructor; the encoder is configured with these, not
	 * with outWidth/outHeight.
	 */
	private int width=0;
	private int height=0;
	private int bitRate=1000*1000;
	private MediaSource mediaInfo;
	
	
	/**
	 * 用于回调的handler, 基于创建FilterExecute的线程的Looper(没有时使用主线程的Looper)
	 */
	private FilterExecuteHandler handler=null;
	public onFilterExecuteProssListener mProgressListener=null;
	public onFilterExecuteCompletedListener mCompletedListener=null;
	
	private boolean running=false;
	private final Object lock = new Object();
    /**
     * Set by markFinished; release() waits on lock until it is true.
     */
    private volatile boolean finished = false;
    
    /**
     * Read only once, when run() builds the renderer, so switchFilterTo changes the output only if
     * called before that point.
     */
    private GPUImageFilter filter=null;
	
	public FilterExecute(Context context,String sourPath,int width,int height,int bitRate,String outPath){
		this.videoPath=sourPath;
		this.width=width;
		this.height=height;
		this.bitRate=bitRate;
		this.outputPath=outPath;
		
		
		// The chosen looper decides which thread receives messages 203 and 204: the constructing
		// thread's looper if it has one, otherwise the main looper.
		Looper looper;
		if ((looper = Looper.myLooper()) != null) {
			handler = new FilterExecuteHandler(this, this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			handler = new FilterExecuteHandler(this, this, looper);
		} else {
			handler = null;
		}
		mediaInfo = new MediaSource(videoPath);
	}

	@Override
	public void run() {
		super.run();

		// Guards against a second run on the same object; the flag is reset at the end of a pass,
		// normal or by exception.
		if (running) {
			Log.w("VideoColorFilterEdit", "Filter execute is Running....do nothing, return;");
			return;
		}
		running=true;

		mediaInfo.prepare();
		Log.i("VideoColorFilterEdit", mediaInfo.toString());
		
		// Only an angle of exactly 90 swaps the coded size, e.g. 1920x1080 tagged 90 gives
		// outWidth 1080 and outHeight 1920.
		if (mediaInfo.vRotateAngle == 90) {
			outHeight = mediaInfo.vCodecWidth;
			outWidth = mediaInfo.vCodecHeight;
		} else {
			outWidth = mediaInfo.vCodecWidth;
			outHeight = mediaInfo.vCodecHeight;
		}

		VideoEncoder  videoEncoder=null;
		int netBitRate =mediaInfo.vBitRate; 
		float encodeFrameRate = mediaInfo.vFrameRate;
		
		FrameTimer frameRateLimiter=null;
		if(videoPath==null||outputPath==null){
			Log.e("VideoColorFilterEdit", "mvideoPath or outputpath is null! error");
			return;
		}
		
		if(outWidth==0||outHeight==0){
			Log.e("VideoColorFilterEdit", "width or height is zero! error");
			return;
		}
		
		try {
			videoEncoder=new VideoEncoder();
			// The frame rate is cast to int, e.g. 29.97 becomes 29.
			videoEncoder.configure(width, height,bitRate,(int) mediaInfo.vFrameRate, outputPath);
			// Made current on this thread before the renderer is created, so the GL drawing that
			// follows targets the encoder's input.
			EglWindowSurface encoderInputSurface=new EglWindowSurface(videoEncoder.getInputSurface());
			encoderInputSurface.makeCurrent();
		
			
			SurfaceFilterRenderer render=new SurfaceFilterRenderer(width,height,outWidth,outHeight);
			if(filter!=null){
				render.setFilter(filter);
			}
			
			// The decoder renders into the renderer's input surface, so each decoded frame reaches
			// the renderer's texture on updateTexImage.
			SurfaceVideoDecoder videoDecoder=new SurfaceVideoDecoder(render.getInputSurface(),videoPath);

		    videoDecoder.prepare();
		    videoDecoder.start();
			videoEncoder.start();
			
			
			// FrameTimer decides per timestamp whether a frame is rendered; rejected frames are
			// decoded but never encoded.
			frameRateLimiter = new FrameTimer("VideoColorFilterEdit");
			
			// Each pass feeds one input and drains one output; the loop ends at end of stream or
			// when release() clears running.
			while (!videoDecoder.isEndOfStream() && running) {
				videoDecoder.feedInput();
					
				long pts = videoDecoder.drainOutput();
				// A negative value means no decoded frame this pass.
				if (pts >= 0) 
				{
					if(frameRateLimiter.shouldRender(pts)){
					
						render.updateTexImage();
						render.drawFrame();
						
						videoDecoder.isEndOfStream();
						// Pending encoded output is drained, then swapBuffers hands the drawn
						// frame to the encoder with the timestamp set just before it.
						videoEncoder.drainEncoder();
						// The decoder timestamp is multiplied by 1000, e.g. 40000 becomes
						// 40000000.
						encoderInputSurface.setPresentationTime( pts * 1000);
						encoderInputSurface.swapBuffers();
					
						if (handler != null) {
							// The 64-bit timestamp is split into high and low 32 bits in arg1 and
							// arg2, e.g. 40000 gives arg1 0 and arg2 40000.
							handler.sendMessage(handler.obtainMessage(203, (int) (pts >> 32), (int) (pts)));
						}
					}
				}
			}

			// Skipped when release() stopped the loop, so a stopped run does not drain the
			// remaining encoder output.
			if (running) {
				videoEncoder.drainEncoder();
			}
	
			if(render!=null){
					render.release();
				}
			if(encoderInputSurface !=null){
				 encoderInputSurface.release();
			}

			videoEncoder.stop();
			videoEncoder.release();
			videoDecoder.release();

			// Completion is reported only when the stream ran to its end, not after release().
			if (handler != null && running) {
				Message message=handler.obtainMessage(204);
				handler.sendMessage(message);
			}
			running=false;
			
			// Wakes release; the catch below does the same when an exception is thrown.
			markFinished();
		
			Log.d("VideoColorFilterEdit", "VideoColorFilterEdit is completed");
			

		} catch (Exception e) {
			// A failure still clears running and calls markFinished, so a thread blocked in
			// release() returns.
			e.printStackTrace();
			running=false;
			markFinished();
		}
	} 

	 /**
     * 设置进度监听器, 每输出一帧会通过handler回调一次.
     * @param listener
     */
    public void setOnProgessListener(onFilterExecuteProssListener listener){
        this.mProgressListener=listener;
    }
    
    /**
     * 设置转换完成的监听器, 当完成时会通过handler回调.
     */
    public void setOnCompletedListener(onFilterExecuteCompletedListener  listener){
        this.mCompletedListener=listener;
    }
    
    /**
     * 停止运行, 并等待处理循环结束.
     */
    public void release(){
        // When not running it returns at once; otherwise it asks the loop to stop and blocks until
        // markFinished runs, ignoring interrupts.
        if(running){
            running=false;
            synchronized (lock) {
                while (!finished) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ie) {
                    }
                }
            }
        }
        running=false;
    }
    
    /**
     * 标注为完成状态, 唤醒在release中等待的线程.
     */
    private void markFinished() {
        synchronized (lock) {
            finished = true;
            lock.notify();
        }
    }
    
	
    /**
     * 切换为新的filter. 当前filter不为空而传入的filter为空时, 不切换并返回false.
     * @param f 新的filter
     */
    public boolean switchFilterTo(GPUImageFilter f){
    	// For a filter of the same class as the current one, or null: a non-null filter replaces
    	// it and returns true, null is refused with false. Any other class, or no current filter,
    	// is stored as given, null included.
    	if(this.filter!=null && (f==null || this.filter.getClass().equals(f.getClass()))){
    		if(f!=null){
    			synchronized(this){
    				filter=f;
    			}
    			return true;
    		}
    		return false;
    	}
    	synchronized(this){
    		filter=f;
    	}
    	return true;
    }

    /**
     * 由handler调用, 回调进度监听器.
     */
    void doOnProgressListener(long ptsUs){
        if(mProgressListener!=null){
            mProgressListener.onProgress(this, ptsUs);
        }
    }

    /**
     * 由handler调用, 回调完成监听器.
     */
    void doOnCompletedListener(){
        if(mCompletedListener!=null){
            mCompletedListener.onCompleted(this);
        }
    }
}
