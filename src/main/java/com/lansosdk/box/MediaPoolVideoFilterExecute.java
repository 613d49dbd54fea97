/*
 * Decodes one source video through a FilterSprite that applies the given GPUImageFilter, draws it
 * and any added sprites using OpenGL ES into a video encoder's input surface, and writes the
 * encoded result to an output file. The constructor probes the source; start or startMediaPool
 * launches run on a worker thread and blocks on lock until the worker signals ready. Caller
 * threads only queue sprites in pendingSprites and removedSprites, and the worker merges these
 * into sprites on each pass. releaseMediaPool clears running to end the loop, then waits again
 * until the worker has freed the encoder, sprites and EGL objects.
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
     * 把一个视频解码处理后输出到一个新视频中,视频支持输入滤镜.
     */
    public class MediaPoolVideoFilterExecute extends MediaPool implements Runnable {

       private final String videoPath;
       private final String outputPath;
       /**
        * Probed synchronously in the constructor; run reads its codec size, bitrate and frame
        * rate.
        */
       private MediaSource mediaInfo;
       /** 与播放线程同步的对象。 */
       private final Object lock = new Object();
       /** 播放线程是否启动。 */
       private volatile boolean ready = false;
       /**
        * Source size after rotation: at 90 or 270 degrees codec width and height are swapped, so
        * 1280x720 rotated 270 gives 720x1280. Used as the main sprite's size.
        */
       private int width;// 视频旋转后的宽度
       private int height;// 视频旋转后的高度
       private int bitRate = 0;
       /**
        * Sets the step of the generated timestamps; the encoder is configured with the source's
        * frame rate instead.
        */
       private int frameRate = 25;
       
       /**
        * Passed unchanged to the main FilterSprite only; added sprites take their own filter.
        */
       private GPUImageFilter filter=null;
       private boolean useMainVideoPts = false;// 录制是否使用和视频源同样的PTS

       /**
        * Set by setUpdateMode and read by hasFramesReady under the monitor of this.
        */
       private MediaPoolUpdateMode updateMode = MediaPoolUpdateMode.ALL_VIDEO_READY;

       private EglCore eglCore;
       private EglWindowSurface eglSurface = null;

       /**
        * pendingSprites and removedSprites are filled by caller threads under their own monitors;
        * sprites is used only on the worker thread, in draw order.
        */
       private ArrayList<ISprite> pendingSprites;
       private ArrayList<ISprite> sprites;
       private ArrayList<ISprite> removedSprites;

       private FilterSprite mainSprite;
       private VideoEncoder encoder = null;
       /**
        * Set true by the worker after setup; cleared to stop the loop.
        */
       private boolean running = false;
       private int frameCount = 0;
       
   	/**
   	 * viewW and viewH are the output size; bitRate goes to the encoder unchanged.
   	 */
   	public MediaPoolVideoFilterExecute(Context context, String videoIn, int viewW, 
   			int viewH,int frameRate,int bitRate,String videoOut,GPUImageFilter filter) {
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
   		this.filter=filter;
   	}
   	
   	@Override
   	public void startMediaPool(onMediaPoolProgressListener procListener,onMediaPoolCompletedListener cmpListener) {
           setMediaPoolCompletedListener(cmpListener);
           setMediaPoolProgressListener(procListener);
           // A call made while running only replaces the listeners.
           if (!running) {
   			Thread thread = new Thread(this);
   			thread.start();
   			// Waits for signalReady, which run also calls when it returns early on a missing path
   			// or unreadable media.
   			waitReady();
           }
   	}

   	@Override
   	public void releaseMediaPool() {
   		// Inside this branch ready = !running is always false, so the following waitReady blocks
   		// until the worker's final signalReady.
   		if (running) {
   			synchronized (lock) {
   				ready = !running;
   			}
   			running = false;
   			// ready is reset above, so this wait lasts until the loop ends and resources are
   			// freed.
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
   			Log.e("MediaPoolVideoFilterExecute", "set use main Video pts ERROR!!!, mediapool is using...");
   		} else {
               this.useMainVideoPts = isUseMainVideoPts;
   		}
   	}

       /**
        * 设置更新帧的模式, 如果不设置,默认是  ALL_VIDEO_READY
        */
       @Override
       public void setUpdateMode(MediaPoolUpdateMode mode, int fps) {
           // fps is ignored here; only the mode is stored.
           synchronized (this) {
               this.updateMode = mode;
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
        
        /**
         * Null before start and after an early return from run; otherwise set on the worker before
         * signalReady releases start.
         */
        public FilterSprite getMainSprite(){
        	return this.mainSprite;
        }
     
       public void release() {
           releaseMediaPool();
       }
       /**
        * 阻塞等待线程启动完毕
        */
       private void waitReady() {
           synchronized (lock) {
               // Checks ready again after every wakeup; interrupts are swallowed and waiting goes
               // on.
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
               // Wakes a single waiting thread only.
               lock.notify();
           }
       }
       @Override
       public void run(){
   		// Both paths are required; on failure the caller blocked in start is released without
   		// running being set.
   		if (this.videoPath == null || this.outputPath == null) {
   			Log.e("MediaPoolVideoFilterExecute", "mvideoPath or outputpath is null! error");
   			signalReady();
   			return;
   		}
   		if (this.mediaInfo.vBitRate == 0 || this.mediaInfo.vCodecHeight == 0 || this.mediaInfo.vCodecWidth == 0) {
   			Log.e("MediaPoolVideoFilterExecute", "mVideoInfo is error");
   			signalReady();
   			return;
   		}

       	try{
               MediaPoolVideoFilterExecute that = this;
               that.encoder = new VideoEncoder();
               // The output size is the view size; the encoder frame rate is the source's, cast to
               // int.
               that.encoder.configure(that.viewWidth, that.viewHeight, that.bitRate, (int) that.mediaInfo.vFrameRate, that.outputPath);

               that.eglCore = new EglCore(null, 1);
               // Frames drawn to this surface go to the encoder on each swapBuffers.
               that.eglSurface = new EglWindowSurface(that.eglCore, that.encoder.getInputSurface(), false);
               // The context must be current before the main sprite's init and every GL call that
               // follows on this thread.
               that.eglSurface.makeCurrent();

               // The only place the constructor's filter is used.
               that.mainSprite = new FilterSprite(null, that.videoPath , that.width,that.height, that.viewWidth , that.viewHeight,that.filter);    	
               that.mainSprite.init();
               that.mainSprite.setViewPort(that.viewWidth, that.viewHeight);
               that.mainSprite.setLogID("FilterSprite ");
               that.sprites.add(that.mainSprite);
               that.encoder.start();    		
               // running is set only after the encoder starts, so a release call from here on
               // waits for cleanup.
               that.running = true;
               that.signalReady();

               GLES20.glViewport(0, 0, that.viewWidth, that.viewHeight);
               
               // -1 until the main decoder yields its first frame time, in microseconds.
               long videoTimeUs=-1;
               FrameTimer frameRateLimiter = new FrameTimer("MediaPoolVideoFilterExecute");
               
               // Ends at the main source's end of file or when releaseMediaPool clears running.
               while (!that.mainSprite.isEndofFile()&& that.running) {
                   //新增加的sprite在这里加入进来显示.    		
                   that.processPendingSprites();  
                   // The only exit from this loop is a drainDecoder result of 0 or more, after
                   // which it waits for the decoded frame.
                   if (!that.mainSprite.getFrameAvailable()) {
                       do{
                           that.mainSprite.feedDecoder();
                           videoTimeUs = that.mainSprite.drainDecoder();
                       } while (videoTimeUs < 0);
                       that.mainSprite.awaitFrameAvailable();
                   }


                   // added and removed sprite in this time
                   that.processPendingSprites();

                   // Applies the same decode step to every FilterSprite; the main sprite already
                   // holds a frame here, so it is skipped.
                   for (ISprite obj : that.sprites) {
                       if (obj instanceof FilterSprite) {
                           FilterSprite videoPool = (FilterSprite) obj;
                           if (!videoPool.getFrameAvailable()) {
                               do {
                                   videoPool.feedDecoder();
                               } while (videoPool.drainDecoder()<0);
                               videoPool.awaitFrameAvailable();
                           }
                       }
                       
                       if (obj instanceof FilterSprite) {
                       	FilterSprite filterPool = (FilterSprite) obj;
                           if (!filterPool.getFrameAvailable()) {
                               do {
                               	filterPool.feedDecoder();
                               } while (filterPool.drainDecoder() <0);
                               filterPool.awaitFrameAvailable();
                           }
                       }
                   }
                   
                   
                   // On success hasFramesReady also clears each FilterSprite's frame flag, so the
                   // next pass decodes fresh frames.
                   if (that.hasFramesReady()) { 
                   	if (that.useMainVideoPts) {
                   		// A timestamp the limiter rejects skips drawing; the cleared flags make
                   		// the next pass decode the following frame.
                   		if(!frameRateLimiter.shouldRender(videoTimeUs)){
                               continue;
                   		}
                   	}
                   	
                       // start rendering
                   	
       				GLES20.glClearColor(0.0f,0.0f,0.0f,0.0f);
       				// Cleared to zero in all channels so areas no sprite covers stay black.
       				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

       				GLES20.glEnable(GLES20.GL_BLEND);
       				// The ONE and ONE_MINUS_SRC_ALPHA blend suits premultiplied-alpha colour;
       				// later sprites in the list cover earlier ones.
       				GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

       				// Draws the main filtered video first, then added sprites in the order they
       				// were added.
       				for (ISprite obj : that.sprites) {
       					obj.draw();
       				}

       				GLES20.glDisable(GLES20.GL_BLEND);

                   	that.mainSprite.isEndofFile();
                   	// Pulls the output already produced before this frame is submitted.
                   	that.encoder.drainEncoder();
                       
                       that.frameCount++;
                   	if (that.useMainVideoPts) {
                           // Microseconds times 1000, since the presentation time is given in
                           // nanoseconds.
                           that.eglSurface.setPresentationTime((videoTimeUs*1000));
                   	}else {
                   		// With frameRate 30, frame 1 gets 1*1000000/30 = 33333 us and frame 30
                   		// gets 1000000 us; a frameRate of 0 falls back to 25. The 1000L keeps the
                   		// arithmetic in long.
                   		videoTimeUs = that.frameRate != 0 ? that.frameCount * 1000L * 1000 / that.frameRate : that.frameCount * 1000L * 1000 / 25;
                           that.eglSurface.setPresentationTime((videoTimeUs*1000));
                   	}
                   	
                       // Must follow setPresentationTime so the submitted frame carries that time.
                       that.eglSurface.swapBuffers(); // display the finished frame 
                       that.postProgress(videoTimeUs);
                   } else {
                       Log.e("MediaPoolVideoFilterExecute", "frame is not available---->");
                   }
               }
   			
   			// The final drain runs only on a natural end, not after releaseMediaPool.
   			if(that.running){
               	that.encoder.drainEncoder();
   			}
   			// Cleared before cleanup, so a later releaseMediaPool call returns at once instead of
   			// waiting.
   			that.running = false;
   			
   			if (that.encoder!=null) {
       			that.encoder.stop();
           		that.encoder.release();
       		}
   			
   			// Sprites are released while the context is still current: pending first, then
   			// removed, then drawn, each list walked from the end so remove(i) never shifts an
   			// unvisited index.
   			if (that.pendingSprites.size() > 0) {
   				for (int i = that.pendingSprites.size() - 1; i >= 0; i--) {
   					ISprite sprite = that.pendingSprites.get(i);
   					sprite.release();
   					that.pendingSprites.remove(i);
   				}
   				that.pendingSprites.clear();
   			}
   			if (that.removedSprites.size() > 0) {
   				for (int i = that.removedSprites.size() - 1; i >= 0; i--) {
   					ISprite sprite = that.removedSprites.get(i);
   					sprite.release();
   					that.removedSprites.remove(i);
   				}
   				that.removedSprites.clear();
   			}
   			if (that.sprites.size() > 0) {
   				for (int i = that.sprites.size() - 1; i >= 0; i--) {
   					ISprite sprite = that.sprites.get(i);
   					sprite.release();
   					that.sprites.remove(i);
   				}
   				that.sprites.clear();
   			}
   			

   			// The surface is released before the core it was created from.
   			if(that.eglSurface!=null){
       			that.eglSurface.release();
       			that.eglSurface = null;
   			}

               if(that.eglCore!=null){
               	that.eglCore.release();
               	that.eglCore = null;
               }
               that.postCompleted();
               // postCompleted runs first, then signalReady wakes a caller blocked in
               // releaseMediaPool.
               that.signalReady();
           	return;
       	}catch(Exception e){
       		// Clears running and wakes any caller blocked in waitReady, then logs the exception.
       		running = false;
       		signalReady();
       		e.printStackTrace();
       		Log.e("MediaPoolVideoFilterExecute", "MediaPool run is error!!!");
       		return;
       	}
       }
       
       @Override
       public BitmapSprite obtainBitmapSprite(Bitmap bitmap) {
           // Queued for the worker, which calls init in processPendingSprites; the caller blocks
           // in waitInit until then.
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
       	// A FilterSprite with no filter, decoded by the worker loop alongside the main video.
       	FilterSprite sprite =new FilterSprite(null, videoPath, width, height, this.viewWidth, this.viewHeight, null);
           synchronized (this.pendingSprites) {
               this.pendingSprites.add(sprite);
           }
           sprite.waitInit();
       	return sprite;
       }
       public FilterSprite obtainFilterSprite(String videoPath,int width,int height,GPUImageFilter filter) {
       	// Same as obtainVideoSprite, but with its own filter.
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
           // Only queues the sprite; the worker removes it from sprites and releases it on its
           // next processPendingSprites pass.
           synchronized (this.removedSprites) {
               this.removedSprites.add(sprite);
           }
       }

       //主要检测每个Sprite的帧是否可用 
       private boolean hasFramesReady() {
           // No sprites, or the paused field inherited from MediaPool, means nothing is drawn on
           // this pass.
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
                   // Only the first sprite, the main FilterSprite, is looked at.
                   ISprite obj = this.sprites.get(0);
                   if (obj instanceof FilterSprite) {
                       if (!obj.getFrameAvailable()) {
                       	return false;
                       }
                   }
               }else if (this.updateMode == MediaPoolUpdateMode.ANYONE_VIDEO_READY) {
                   // At least one FilterSprite must report a frame; other sprite types are
                   // ignored.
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
           //移测完毕后,把所有为未准备好.
           
           for (ISprite obj : this.sprites) {
               // Reached on success in every mode, including AUTO_FLUSH, which checks nothing;
               // only FilterSprite flags are cleared.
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
        * 把新增加的sprite对象放到线程中渲染. 与removeSprite是同步的.
        */
       private void processPendingSprites() {
           // Runs only on the worker thread with the context current, so each queued sprite's init
           // happens there.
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
                   // Walked from the end so remove(i) never shifts an unvisited index; each sprite
                   // leaves sprites before it is released.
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
   }
