/*
 * Decodes one source video, draws its frames together with any added bitmap, canvas or video
 * sprites using OpenGL ES into the input surface of a video encoder, and writes the encoded result
 * to an output file. The constructor probes the source and stores its size after rotation. start
 * or startMediaPool then runs run on a new worker thread and blocks on lock until that thread
 * signals ready. The worker owns the EGL context and the sprites list, while other threads only
 * queue sprites in pendingSprites or removedSprites, which the worker merges on each pass.
 * releaseMediaPool clears running so the loop ends, then blocks again until the worker has freed
 * the encoder, sprites and EGL objects.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import com.lansosdk.box.MediaSource;

import java.util.ArrayList;

import jp.co.cyberagent.lansongsdk.gpuimage.GPUImageFilter;

/**
 * 把一个视频(缩放)处理输出到一个新视频中,支持在此基础上,拼接上其他Sprite.
 * 
 * 实现逻辑是,解码后用opengl渲染,再把渲染后的结果输出到编码器.
 *
 */
public class MediaPoolVideoExecute extends MediaPool implements Runnable {

    private final String videoPath;//需要缩放的视频.
    private final String outputPath;// 输出视频路径.
    /**
     * Probed synchronously in the constructor; run reads its codec size, bitrate and frame rate,
     * and the constructor reads its rotation.
     */
    private MediaSource mediaInfo;
    /** 与播放线程同步的对象。 */
    private final Object lock = new Object();
    /** 播放线程是否启动。 */
    private volatile boolean ready = false;
    /**
     * Source size after rotation: at 90 or 270 degrees the codec width and height are swapped, so
     * a 1920x1080 stream rotated 90 gives width 1080 and height 1920. Used as the main sprite's
     * size.
     */
    private int width;// 视频旋转后的宽度
    private int height;// 视频旋转后的高度
    /**
     * Passed unchanged to encoder.configure.
     */
    private int bitRate = 0;
    /**
     * Sets the step of the generated timestamps when useMainVideoPts is false; the encoder itself
     * is configured with the source's frame rate instead.
     */
    private int frameRate = 25;
    private boolean useMainVideoPts = false;// 录制是否使用和视频源同样的PTS

    /**
     * Written by setUpdateMode and read by hasFramesReady, both under the monitor of this.
     */
    private MediaPoolUpdateMode updateMode = MediaPoolUpdateMode.ALL_VIDEO_READY;
    /**
     * Stored, but only compared with frameRate to log a warning.
     */
    private int updateFps = 0; //更新的fps

    /**
     * Both EGL objects are created, made current and released on the worker thread only.
     */
    private EglCore eglCore;
    private EglWindowSurface eglSurface = null;

    /**
     * pendingSprites and removedSprites are hand-off queues filled by caller threads under their
     * own monitors; sprites is used only on the worker thread, in draw order with the main sprite
     * first.
     */
    private ArrayList<ISprite> pendingSprites;
    private ArrayList<ISprite> sprites;
    private ArrayList<ISprite> removedSprites;

    private FilterSprite mainSprite;
    private VideoEncoder encoder = null;
    /**
     * Set true by the worker after setup; cleared by releaseMediaPool to end the render loop.
     */
    private boolean running = false;
    /**
     * Number of frames rendered so far; it drives the generated presentation time.
     */
    private int frameCount = 0;
    
	/**
	 * viewW and viewH become the encoded output size, while the rotated source size goes to the
	 * main sprite.
	 */
	public MediaPoolVideoExecute(Context context, String videoIn, int viewW, int viewH,int frameRate,int bitRate,String videoOut) {
		super(context, viewW, viewH);
		
		this.videoPath =videoIn;
		sprites = new ArrayList<ISprite>();
		removedSprites = new ArrayList<ISprite>();
		pendingSprites = new ArrayList<ISprite>();
		mediaInfo = new MediaSource(this.videoPath);
		mediaInfo.prepare();
		if ((mediaInfo.vRotateAngle == 90) || (mediaInfo.vRotateAngle == 270)) {
			this.height = mediaInfo.vCodecWidth;
			this.width = mediaInfo.vCodecHeight;
		} else {
			this.width = mediaInfo.vCodecWidth;
			this.height = mediaInfo.vCodecHeight;
		}
		this.frameRate =frameRate;
		this.bitRate = bitRate;
		this.outputPath = videoOut;
	}
	
	@Override
	public void startMediaPool(onMediaPoolProgressListener procListener,onMediaPoolCompletedListener cmpListener) {
        // Listeners are set before the worker starts; a call made while running only replaces
        // them.
        setMediaPoolCompletedListener(cmpListener);
        setMediaPoolProgressListener(procListener);
        if (!running) {
			Thread thread = new Thread(this);
			thread.start();
			// Blocks until the worker calls signalReady, on success, on error or at one of its
			// early checks.
			waitReady();
        }
	}

	@Override
	public void releaseMediaPool() {
		// Clearing ready and running together under lock makes the worker's final signalReady the
		// event this call waits for; when not running nothing is waited on.
		boolean wait = false;
		synchronized (lock) {
			if (running) {
				ready = false;
				running = false;
				wait = true;
			}
		}
		if (wait) {
			// ready was cleared above, so this waits for the worker to finish cleanup.
			waitReady();
        }
		running = false;
	}

	
	/**
	 * 设置时间戳, 是使用视频源的时间戳还是程序自动生成的时间戳.
	 * 正在运行时设置无效.
	 */
    public void setUseMainVideoPts(boolean isUseMainVideoPts) {
		// Refused while running, because the worker checks this flag on every frame.
		if (running) {
			Log.e("MediaPoolVideoExecute", "set use main Video pts ERROR!!!, mediapool is using...");
		} else {
            this.useMainVideoPts = isUseMainVideoPts;
		}
	}

    /**
     * 设置更新帧的模式, 如果不设置,默认是  ALL_VIDEO_READY
     */
    @Override
    public void setUpdateMode(MediaPoolUpdateMode mode, int fps) {
        // Guarded by this because hasFramesReady reads updateMode under the same monitor on the
        // worker thread.
        synchronized (this) {
            updateMode = mode;
            updateFps  = fps;
            
            // fps is only checked against the constructor's frame rate; a different value logs a
            // warning and changes no timing.
            if (frameRate!=updateFps) {
            	Log.w("MediaPoolVideoExecute", "set update mode  fps is:"+fps+ "but init frame rate is:"+frameRate+" setting not used");
            }
        }
    }
    
     /**
      * Same as startMediaPool, but leaves the listeners unchanged.
      */
     public void start() {
        if (!running) {
            Thread thread = new Thread(this);
            thread.start();
            waitReady();
        }
    }
  
    public void release() {
        releaseMediaPool();
    }
    /**
     * 阻塞等待线程启动完毕
     */
    private void waitReady() {
        synchronized (lock) {
            // The loop checks ready again after each wakeup, so a spurious wakeup keeps waiting;
            // interrupts are swallowed and waiting goes on.
            while (!ready) {
                try {
                    lock.wait();
                } catch (InterruptedException ie) { /* not expected */ }
            }
        }
    }

    /**
     * 通知等待的线程.
     */
    private void signalReady() {
        synchronized (lock) {
            ready=true;
            // notify wakes a single waiting thread, so only one of two threads blocked at once
            // would be released.
            lock.notify();
        }
    }
    
    @Override
    public void run(){
		// Both paths are required; on failure the caller blocked in start is released without
		// running being set.
		if (videoPath == null || outputPath == null) {
			Log.e("MediaPoolVideoExecute", "mvideoPath or outputpath is null! error");
			signalReady();
			return;
		}
		// A zero bitrate or size means MediaInfo could not read the stream. The caller blocked in
		// start is released here too.
		if (mediaInfo.vBitRate == 0 || mediaInfo.vCodecHeight == 0 || mediaInfo.vCodecWidth == 0) {
			Log.e("MediaPoolVideoExecute", "mVideoInfo is error");
			signalReady();
			return;
		}

    	try{
            MediaPoolVideoExecute that = this;
            that.encoder = new VideoEncoder();
            // The output size is the view size; the frame rate given to the encoder is the
            // source's, cast to int.
            that.encoder.configure(that.viewWidth, that.viewHeight, that.bitRate, (int) that.mediaInfo.vFrameRate, that.outputPath);

            that.eglCore = new EglCore(null, 1);
            // The window surface wraps the encoder's input surface, so each swapBuffers hands one
            // rendered frame to the encoder.
            that.eglSurface = new EglWindowSurface(that.eglCore, that.encoder.getInputSurface(), false);
            // The context must be current before the main sprite's init, since that call and every
            // later GL call in this method run on this thread.
            that.eglSurface.makeCurrent();

            // No filter here; the main video is decoded at its rotated size and drawn into the
            // view size.
            that.mainSprite = new FilterSprite(null, that.videoPath , that.width,that.height, that.viewWidth , that.viewHeight, null);    	
            that.mainSprite.init();
            that.mainSprite.setViewPort(that.viewWidth, that.viewHeight);
            that.mainSprite.setLogID("MainVideo ");
            // Index 0 of sprites, which FIRST_VIDEO_READY in hasFramesReady relies on.
            that.sprites.add(that.mainSprite);
            
            that.encoder.start();    		
            // running is set and the caller is released only after the encoder starts, so a
            // release call from here on finds running true and waits for cleanup.
            that.running = true;
            that.signalReady();

            GLES20.glViewport(0, 0, that.viewWidth, that.viewHeight);
            
            // Holds the main sprite's last decode time in microseconds, or the generated time once
            // a frame is rendered without source timestamps.
            long videoTimeUs=0;
            // Consulted only when useMainVideoPts is true.
            FrameTimer frameRateLimiter = new FrameTimer("MediaPoolVideoExecute");

            // Ends at the main source's end of file or when releaseMediaPool clears running.
            while (!that.mainSprite.isEndofFile()&& that.running) {
                //新增加的sprite在这里加入进来显示.    		
                that.processPendingSprites();  

                // Feeds and drains the main decoder until drainDecoder returns a time of 0 or
                // more, then waits for that frame; marking the sprite for release also ends the
                // loop, leaving a negative value in videoTimeUs.
                if (!that.mainSprite.getFrameAvailable()) {
                    do{
                        that.mainSprite.feedDecoder();
                        videoTimeUs = that.mainSprite.drainDecoder();
                        if (videoTimeUs >= 0) {
                            that.mainSprite.awaitFrameAvailable();
                            break;
                        }
                    } while (!that.mainSprite.isWillRelease());
                }


                // added and removed sprite in this time.也需要执行.
                that.processPendingSprites();

                // Every FilterSprite, the main one included, gets the same decode step; the main
                // sprite already holds a frame at this point, so it is skipped.
                for (ISprite obj : that.sprites) {
                    if (obj instanceof FilterSprite) {
                        FilterSprite videoPool = (FilterSprite) obj;
                        if (!videoPool.getFrameAvailable()) {
                            do {
                                videoPool.feedDecoder();
                                if (videoPool.drainDecoder() >= 0) {
                                    videoPool.awaitFrameAvailable();
                                    break;
                                }
                            } while (!videoPool.isWillRelease());
                        }
                    }
                    
                    if (obj instanceof FilterSprite) {
                    	FilterSprite filterPool = (FilterSprite) obj;
                        if (!filterPool.getFrameAvailable()) {
                            do {
                            	filterPool.feedDecoder();
                                if (filterPool.drainDecoder() >= 0) {
                                	filterPool.awaitFrameAvailable();
                                    break;
                                }
                            } while (!filterPool.isWillRelease());
                        }
                    }
                }
                
                Log.i("MediaPoolVideoExecute", "ptsUs----1 is:"+videoTimeUs);
                
                // On success hasFramesReady also clears each FilterSprite's frame flag, so the
                // next pass decodes fresh frames.
                if (that.hasFramesReady()) { 
                	if (that.useMainVideoPts) {
                		// A timestamp the limiter rejects skips drawing; because the flags were
                		// already cleared, the next pass decodes the following frame.
                		if(!frameRateLimiter.shouldRender(videoTimeUs)){
                            continue;
                		}
                	}
                	
                    // start rendering
                	
    				GLES20.glClearColor(0.0f,0.0f,0.0f,0.0f);
    				// All channels are cleared to zero, so areas no sprite covers stay black.
    				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

    				GLES20.glEnable(GLES20.GL_BLEND);
    				// Source factor ONE with ONE_MINUS_SRC_ALPHA is the blend for
    				// premultiplied-alpha colour; sprites later in the list are drawn over earlier
    				// ones.
    				GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

    				that.drawSprites();

    				GLES20.glDisable(GLES20.GL_BLEND);

                	that.mainSprite.isEndofFile();
                	// Pulls the output the encoder has already produced before this frame is
                	// submitted by swapBuffers.
                	that.encoder.drainEncoder();
                    
                    that.frameCount++;
                	if (that.useMainVideoPts) {
                        // Microseconds times 1000, since the presentation time is given in
                        // nanoseconds.
                        that.eglSurface.setPresentationTime((videoTimeUs*1000));
                	}else {
                		// With frameRate 25, frame 1 gets 1*1000000/25 = 40000 us and frame 50
                		// gets 2000000 us; a frameRate of 0 falls back to 25. The 1000L keeps the
                		// product in long, which an int would overflow past about 2147 frames.
                		videoTimeUs = that.frameRate != 0 ? that.frameCount * 1000L * 1000 / that.frameRate : that.frameCount * 1000L * 1000 / 25;
                		
                        that.eglSurface.setPresentationTime((videoTimeUs*1000));
                	}
                	
                    // Must follow setPresentationTime so the submitted frame carries that time.
                    that.eglSurface.swapBuffers(); // display the finished frame

                    // Progress is reported in microseconds.
                    that.postProgress(videoTimeUs);
                } else {
                    Log.w("MediaPoolVideoExecute", "all frames is not available. or check pts is error.");
                }
            }
    		
    		// The final drain happens only on a natural end; after releaseMediaPool has cleared
    		// running it is skipped.
    		if(that.running){
            	that.encoder.drainEncoder();
    		}
    		
    		if (that.encoder!=null) {
    			that.encoder.stop();
        		that.encoder.release();
    		}
    		 // Sprites are released while the EGL context is still current, before the surface and
    		 // then the core are released.
    		 that.releaseSprites();

    		if(that.eglSurface!=null){
    			that.eglSurface.release();
    			that.eglSurface = null;
    		}

            if(that.eglCore!=null){
            	that.eglCore.release();
            	that.eglCore = null;
            }
    		
    		that.running = false;
            // postCompleted runs before signalReady, which wakes a caller blocked in
            // releaseMediaPool.
            that.postCompleted();

            that.signalReady();
        	return;
    	}catch(Exception e){
    		// Releases the encoder, sprites and EGL created before the exception, drops the
    		// partial output, reports the end of the run and releases any caller blocked in
    		// waitReady.
    		running = false;
    		if (encoder != null) {
    			encoder.release();
    		}
    		releaseSprites();
    		if (eglSurface != null) {
    			eglSurface.release();
    			eglSurface = null;
    		}
    		if (eglCore != null) {
    			eglCore.release();
    			eglCore = null;
    		}
    		FileUtils.deleteFile(outputPath);
    		postCompleted();
    		signalReady();
    		e.printStackTrace();
    		Log.e("MediaPoolVideoExecute", "MediaPool run is error!!!");
    		return;
    	}
    }
    
    @Override
    public BitmapSprite obtainBitmapSprite(Bitmap bitmap) {
        // A sprite's init runs only on the worker thread in processPendingSprites, so the new
        // sprite is queued here and the caller then blocks in waitInit.
        BitmapSprite sprite = new BitmapSprite(bitmap, this.viewWidth, this.viewHeight);
        synchronized (this.pendingSprites) {
            this.pendingSprites.add(sprite);
        }
        sprite.waitInit();
    	return sprite;
    }
    /**
     * 产生一个新的sprite
     * @param videoPath 视频地址
     * @param width sprite宽度
     * @param height sprite高度.
     */
    public FilterSprite obtainVideoSprite(String videoPath,int width,int height) {
    	// A FilterSprite with no filter, decoded by the worker loop alongside the main video at
    	// the given size.
    	FilterSprite sprite =new FilterSprite(null, videoPath, width, height, this.viewWidth, this.viewHeight, null);
        synchronized (this.pendingSprites) {
            this.pendingSprites.add(sprite);
        }
        sprite.waitInit();
    	return sprite;
    }
    public FilterSprite obtainFilterSprite(String videoPath,int width,int height,GPUImageFilter filter) {
    	// Same as obtainVideoSprite, but with the given filter applied to this sprite.
    	FilterSprite sprite =new FilterSprite(null, videoPath, width, height, this.viewWidth, this.viewHeight,filter);
        synchronized (this.pendingSprites) {
            this.pendingSprites.add(sprite);
        }
        sprite.waitInit();
    	return sprite;
    }
    /**
     * 生成一个新的View绘制到画面上, 也是一个Sprite.
     */
    @Override
    public CanvasSprite obtainViewSprite(){
        CanvasSprite sprite = new CanvasSprite(this.viewWidth, this.viewHeight);
        synchronized (this.pendingSprites) {
            this.pendingSprites.add(sprite);
        }
        sprite.waitInit();
        return sprite;
    }
    /**
     * 删除一个sprite.
     */
    @Override
    public void removeSprite(ISprite sprite) {
        // Null is ignored. setWillRelease also ends any feed loop on this sprite; the worker
        // removes and releases it on its next processPendingSprites pass.
        if (sprite != null) {
            sprite.setWillRelease();
            synchronized (this.removedSprites) {
                this.removedSprites.add(sprite);
            }
        }
    }

    //主要检测每个Sprite的帧是否可用 
    private boolean hasFramesReady() {
        // No sprites, or the paused field inherited from MediaPool, means nothing is drawn on this
        // pass.
        if (this.sprites.isEmpty()) {
        	return false;
        }
        if (this.paused) {
        	return false;
        }

        synchronized (this) {
            
            // Every sprite must report a frame, bitmap and canvas sprites included.
            if (this.updateMode == MediaPoolUpdateMode.ALL_VIDEO_READY) {
                for (ISprite obj : this.sprites) {
                    if (!obj.getFrameAvailable()) {
                    	return false;
                    }
                }
                
            }else if (this.updateMode == MediaPoolUpdateMode.FIRST_VIDEO_READY) {
                // FIRST_VIDEO_READY checks only index 0, the main sprite. A non-FilterSprite main
                // sprite always counts as ready here.
                ISprite obj = this.sprites.get(0);
                if (obj instanceof FilterSprite) {
                    if (!obj.getFrameAvailable()) {
                    	return false;
                    }
                }
            }else if (this.updateMode == MediaPoolUpdateMode.ANYONE_VIDEO_READY) {
                // At least one FilterSprite must report a frame; other sprite types are ignored.
                boolean anyReady = false;
                for (ISprite obj : this.sprites) {
                    if (obj instanceof FilterSprite && obj.getFrameAvailable()) {
                        anyReady = true;
                        break;
                    }
                }
                if (!anyReady) {
                    return false;
                }
            }else if (this.updateMode == MediaPoolUpdateMode.AUTO_FLUSH) {
            }
        }
        //移测完毕后,把所有的帧移为未准备好.
        
        for (ISprite obj : this.sprites) {
            // Reached on success in every mode, including AUTO_FLUSH, which checks nothing; only
            // FilterSprite flags are cleared.
            if (obj instanceof FilterSprite) {
                ((FilterSprite) obj).resetFrameInvalid();
            }
        }

        for (ISprite obj : this.sprites) {
            if (obj instanceof FilterSprite) {
                ((FilterSprite) obj).resetFrameInvalid();
            }
        }
        
        return true;
    }

    /**
     * 循环绘制sprite对象
     */
    private void drawSprites() {
        // Draws in list order: the main video first, then sprites in the order they were added.
        for (ISprite obj : this.sprites) {
            obj.draw();
        }
    }

    /**
     * 把新增加的sprite对象放到线程中渲染. 与removeSprite是同步的.
     */
    private void processPendingSprites() {
        // Runs only on the worker thread with the context current, so each sprite's init happens
        // there; callers take this lock only to add.
        synchronized (this.pendingSprites) {
            if (this.pendingSprites.size() > 0) {
                for (int i = 0; i < this.pendingSprites.size(); i++) {
                    ISprite sprite = this.pendingSprites.get(i);
                    sprite.init();
                    sprite.setViewPort(this.viewWidth, this.viewHeight);

                    // The contains check keeps a sprite queued twice from being drawn twice.
                    if (!this.sprites.contains(sprite)) {
                        this.sprites.add(sprite);
                    }
                }
                
                this.pendingSprites.clear();
            }
        }

        synchronized (this.removedSprites) {
            if (this.removedSprites.size() > 0) {
                // Walked from the end so that remove(i) never shifts an index not yet visited;
                // each sprite leaves sprites before it is released.
                for (int i = this.removedSprites.size() - 1; i >= 0; i--) {
                    ISprite sprite = this.removedSprites.get(i);

                    if (this.sprites.contains(sprite)) {
                        this.sprites.remove(sprite);
                    }
                    sprite.release();
                    this.removedSprites.remove(i);
                }
                this.removedSprites.clear();
            }
        }
    }


    /**
     * Called only from run, after the loop or in the exception path, on the worker thread. Pending
     * sprites are released first, then removed ones, then drawn ones, each list walked from the
     * end.
     */
    private void releaseSprites() {

        //先处理预加载的sprite
        if (this.pendingSprites.size() > 0) {
            for (int i = this.pendingSprites.size() - 1; i >= 0; i--) {
                ISprite sprite = this.pendingSprites.get(i);
                sprite.release();
                this.pendingSprites.remove(i);
            }
            this.pendingSprites.clear();
        }

        //再处理removedSprites
        if (this.removedSprites.size() > 0) {
            for (int i = this.removedSprites.size() - 1; i >= 0; i--) {
                ISprite sprite = this.removedSprites.get(i);
                sprite.release();
                this.removedSprites.remove(i);
            }
            this.removedSprites.clear();
        }

        //最后处理sprites
        if (this.sprites.size() > 0) {
            for (int i = this.sprites.size() - 1; i >= 0; i--) {
                ISprite sprite =this.sprites.get(i);
                sprite.release();
                this.sprites.remove(i);
            }
            this.sprites.clear();
        }
    }
}
