/*
 * Holds a drawing pad's ordered layer list, its pause flags and its listener slots, and turns
 * render-thread events into callbacks. Adding, moving, detaching and clearing layers all lock the
 * layers list and then renumber each layer by its list position. Most notifications post a message
 * to a DrawPadMessageHandler bound to the constructing thread's looper, or to the main looper,
 * while thread-progress and error callbacks run directly under stateLock. Snapshot and out-frame
 * capture bind an offscreen FrameBuffer3, call onDraw, flush, and then read the pixels back and
 * post or deliver them.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lansosdk.LanSongAe.loader.AexJsonLoader;
import com.lansosdk.LanSongFilter.LanSongFilter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *    画板的基类, 作为容器, 管理多个layer及各种回调.
 */
public abstract class DrawPad{
	
	/**
	 * Static, so it is shared by every pad instance; it starts null and nothing in this class
	 * assigns it.
	 */
	public static MediaFormat mediaFormat = null;
	
	protected  Context   context;
	
	protected int padWidth;
	protected int padHeight;
	
    /**
     * Background colour channels are expected in 0 to 1; the defaults give opaque black because
     * alpha starts at 1.
     */
    protected  float bgRed=0.0f;
    protected  float bgGreen=0.0f;
    protected  float bgBlue=0.0f;
    protected  float bgAlpha=1.0f;

    /**
     * The position of each layer in this list is the index that refreshLayerIndices writes into
     * it, and the list object itself is the lock for every structural change.
     */
    protected ArrayList<Layer> layers = new ArrayList<Layer>();
    
    /**
     * Guards the read of padActive in isDrawPadBusy; the constructors write padActive without
     * taking this lock.
     */
    private static Object busyLock=new Object();
    protected static boolean padActive=false; //是否有画板在运行, 在构造函数里置为true
   
    /**
     * Null only when neither the current thread's looper nor the main looper exists; every method
     * that posts checks for null before sending.
     */
    private DrawPadMessageHandler   eventHandler;

    /**
     * Guards the three pause flags and the thread-progress and error listeners.
     */
    private Object stateLock = new Object(); 
	
    
	private boolean refreshPaused=false; //是否暂停刷新和渲染
	private boolean recordPaused=false;  //是否暂停录制
    private boolean previewPaused=false; //是否暂停渲染
    
	/**
	 * renderOutFrame draws only when this is true, a listener is set, and the out-frame size is
	 * positive; it is set through setOutFrameEnabled.
	 */
	boolean outFrameEnabled=false;
	
    
    //===回调函数位置
	onDrawPadProgressListener    progressListener=null;
	onDrawPadRunTimeListener    runTimeListener=null;
	/**
	 * Called directly on the rendering thread by notifyThreadProgress rather than through the
	 * handler.
	 */
	private onDrawPadThreadProgressListener    threadProgressListener=null;
	private onDrawPadErrorListener       errorListener=null;
	private onDrawPadCompletedListener   completedListener=null;
	private onDrawPadRecordCompletedListener recordCompletedListener=null;
	
	//====各种变量
	private long    frameCount=0;
    /**
     * resetPadRunTime sets this together with runTime; this class only writes the two values.
     */
    protected boolean runTimeReset=false;
    protected long runTime=0;
    
//---------------------------------------临时文件
   protected  ArrayList<String> tempFiles=new ArrayList<String>(); 
	
   /**
    * Both checks default to true; the setters below change them, and this class does not read them
    * itself.
    */
   protected  boolean checkBitRate=true;
   protected  boolean checkPadSize=true;
	
//============SnapShot=====================
	private onDrawPadSnapShotListener      snapShotListener=null; //drawpad的截屏回调
	
	onDrawPadOutFrameListener    outFrameListener=null; //边播放边录像,自定义处理数据的回调
	
	private OnOutFrameListener   outFrameNv12Listener=null;//边播放边录像,自定义处理NV12数据回调
	
	/**
	 * Offscreen target for snapshots, whose current size is kept in snapShotRenderWidth and
	 * snapShotRenderHeight so captureSnapShot can tell when to rebuild it.
	 */
	private FrameBuffer3 snapShotRender=null;
	private PixelReader   snapShotBuffer=null;
	private Object snapShotLock=new Object();
	private int snapShotWidth, snapShotHeight;
	private int snapShotRenderWidth, snapShotRenderHeight;
	/**
	 * Set by toggleSnapShot and cleared once captureSnapShot has read the pixels; while it is
	 * true, further toggles are ignored.
	 */
	private boolean snapShotPending=false;
	
	private boolean  outFrameFlag=false; //没用
	private FrameBuffer3 outFrameRender=null;
	private PixelReader   outFrameBuffer=null;
	/**
	 * Second reader used only for the NV12 conversion; nv12Buffer is sized from its row stride.
	 */
	private PixelReader   outFrameYuvBuffer=null;
	private byte[] nv12Buffer=null;
	private long outFrameTime=0;
	private int outFrameWidth,outFrameHeight;
	
	/**
	 * When true, renderOutFrame builds the Bitmap and calls outFrameListener on the rendering
	 * thread; when false, it posts the pixels as a message instead.
	 */
	private boolean outFrameInPad=false;
	
	/**
	 * Marks a pad as active and binds the event handler to the calling thread's looper if there is
	 * one, otherwise to the main looper, so posted callbacks run on that thread.
	 */
	public DrawPad(Context ctx, int width, int height) {
		context=ctx;
        padWidth = width;
        padHeight = height;
		padActive = true;
		
	    Looper looper;
		if ((looper = Looper.myLooper()) != null) {
	            eventHandler = new DrawPadMessageHandler(this,this, looper);
	    } else if ((looper = Looper.getMainLooper()) != null) {
	    	eventHandler = new DrawPadMessageHandler(this,this, looper);
	    } else {
	           LSOLog.e("Unable to obtain the thread Looper, may not be able to send listener;");
	           eventHandler = null;
	     }
	}
	/**
	 * 调用本方法,可以先不设置宽高;
	 * 宽高需要在播放器prepare完成后再设置;
	 * @param ctx
	 */
	public DrawPad(Context ctx) {
		// padWidth and padHeight stay 0 until updateDrawPadSize is called.
		context=ctx;
		padActive = true;
		
	    Looper looper;
		if ((looper = Looper.myLooper()) != null) {
	            eventHandler = new DrawPadMessageHandler(this,this, looper);
	    } else if ((looper = Looper.getMainLooper()) != null) {
	    	eventHandler = new DrawPadMessageHandler(this,this, looper);
	    } else {
	           LSOLog.e("Unable to obtain the thread Looper, may not be able to send listener;");
	           eventHandler = null;
	     }
	}
	
	/**
	 * Only stores the new size; no render target is resized here.
	 */
	protected void updateDrawPadSize(int width, int height){
		padWidth = width;
		padHeight = height;
	}
	/**
	 * 当前是否有drawPad运行;
	 * 
	 * @return
	 */
	public static boolean isDrawPadBusy() {
		synchronized (busyLock) {
			return padActive;
		}
	}
	/**
	 * 统计空转的次数并打印警告
	 */
    protected final void tickFrame() {
     	// Counts idle ticks; the warning is logged while the count divided by 2000 is zero, which
     	// is for ticks 1 through 1999.
     	frameCount++;
    	if ((frameCount / 2000) == 0) { 
    		LSOLog.w("drawpad container is not Run.  no layer..");
    	   }
    	}
	/*
	 * 如果当前模式为编辑模式的话，打开这个模式
	 */
	public   void setEditModeVideo(boolean vIsEdit) {
		// Only true has an effect; passing false does not undo an earlier enableAo.
		if (vIsEdit) LayerShader.enableAo();
	}
	/**
	 * 作用同addbitmap 在画板中添加一个图片层,一般用于水印,logo等, 考虑到旋转缩放等,最好是png图片.
	 * 
	 * @param bmp 传入的bitmap
	 * @param stickerShader 图片的滤镜,默认可空.
	 */
	 public   BitmapLayer addBitmapLayer(Bitmap bmp, LanSongFilter stickerShader) {
		 // In this base class it only logs and returns null, so callers get null unless a subclass
		 // overrides it; the same holds for the other layer methods down to removeAllLayer.
		 LSOLog.w("error call father addbitmapLayer" );
		 return null;
	 }
    /**
     * 在画板中添加一个CanvasLayer;
     * 作为一个层,Layer,用来画一些 矩形,椭圆,画笔等绘制,做成图片,这样DrawPad和MediaPlayer等就可以使用.
     * @return 返回这个Layer.
     */
	public    CanvasLayer addCanvasLayer() {
		 LSOLog.w("error call father." );
		  return null;
	}
	
	public DataLayer addDataLayer(int width,int height) {
		LSOLog.w("error call father." );
		  return null;
	}
	public void removeLayer(final Layer  aLayer){
		 LSOLog.w("error call father " ); 
	}
	public void removeAllLayer(){
		 LSOLog.w("error call father addbitmapLayer" ); 
	}
	
	public int   getPadWidth(){
		return padWidth;
	}
	public int   getPadHeight(){
		return padHeight;
	}
	 /**
     * 设置画板的背景色, 范围0-1.0f;
     * @param r
     * @param g
     * @param b
     * @param a
     */
  public void setDrawPadBackGroundColor(float r, float g, float b, float a) {
    	// The values are stored without clamping to the 0 to 1 range.
    	bgRed=r;
    	bgGreen=g;
    	bgBlue=b;
    	bgAlpha=a;
	  }
	  
/*****************************************************************/
    protected final void addLayer(final Layer layer) {
      synchronized (layers) {
     	 // A layer already in the list is ignored, so adding it twice never creates a duplicate
     	 // entry.
     	 if(layers.contains(layer) ==false){
     	  layers.add(layer);
     	  refreshLayerIndices();
      }
      }
    }

    /**
     * Move the layer to the top
     * @param layer the Layer from the layer push when addLayer
     */
    protected final void bringLayerToFront2(final Layer layer)
    {
        synchronized (layers) {
       	 // Removing the layer and then appending it moves it to the last position; a layer not in
       	 // the list is not added.
       	 if(layers.contains(layer)){
            layers.remove(layer);
            layers.add(layer);
            refreshLayerIndices();
       	 }
        }
    }

    protected final void sendLayerToBack(final Layer layer) {
        synchronized (layers) {
       	 if(layers.contains(layer)){
            layers.remove(layer);
            // Inserting at 0 shifts every other layer up by one, which is why the indices are
            // renumbered.
            layers.add(0, layer);
            refreshLayerIndices();
       	 }
        }
    }

	
    /**
     * 更新所有layers的参数
     */
	protected final void updateLayers(){
    	 // This loop holds the layers lock, like the add, move and remove methods.
    	 synchronized (layers) {
    	 for (final Layer _layer:layers) {
    		  _layer.updateFilters();
 	      }
    	 }
	}
	

    protected final void moveLayer(final LayerPositionChange layerChange) {
        if (layerChange != null){
            synchronized (layers){
            	// Type 0 moves a layer to layerChange.index, checked against the size before
            	// removal. For example, with [A,B,C], layer A and index 2, removal gives [B,C] and
            	// the insert at 2 gives [B,C,A].
            	if(layerChange.type == 0 && layerChange.layer !=null && layers.contains(layerChange.layer) && layers.size() > layerChange.index){
                    layers.remove(layerChange.layer);
                    layers.add(layerChange.index, layerChange.layer);
                    refreshLayerIndices();
              }
              else if(layerChange.type == 1 && layerChange.layer !=null && layerChange.targetLayer != null && layers.contains(layerChange.layer) && layers.contains(layerChange.targetLayer)){
                  int index1 = layers.indexOf(layerChange.layer);
                  int index2 = layers.indexOf(layerChange.targetLayer);
                  Collections.swap(layers, index1, index2);
                  refreshLayerIndices();
              }
              else
                  Log.e("drawpad","postion error.");
            }
        }
            
    }

	/**
	 * Writes each layer's list position into it; every caller holds the layers lock, so positions
	 * cannot shift during the loop.
	 */
	private void refreshLayerIndices() {
        for (int i = 0; i < layers.size(); ++i){
            final Layer layer = layers.get(i);
            layer.setIndexLayerInDrawPad(i);
        }
    }

	 protected final void detachLayer(Layer aLayer) {
        synchronized (layers) {
       	  if(layers.contains(aLayer) ) {
       		  layers.remove(aLayer);
              refreshLayerIndices();
       	  }
        }
    }

    protected final void clearLayers() {
        synchronized (layers) {
        	// Releases each layer, from the last to the first, before removing it, so each layer
        	// is released once; the final clear leaves the list empty.
        	for (int i = layers.size()-1; i >= 0; i--){
                layers.get(i).release();
                layers.remove(i);
              }
        	layers.clear();
        }
    }
    public int getLayerSize(){
    	// Reads the size without taking the layers lock.
    	return  layers.size();
    }

    /**
     * UI界面绘制模式,只有自定义时才设置.
     * @param mode 模式
     * @param value  自定义的话,自定义帧率.
     */
    public void setUpdateMode(DrawPadUpdateMode  mode,int value ){
    	// In this base class it only logs; mode and value are ignored.
    	Log.e("draw pad","error call");
    }
    /**
     * 画面刷新逻辑线程WaiT
     * 一般用不上,在退出activity时,配合onPause使用.
     */
    public void pauseRefreshDrawPad(){
    	 synchronized(stateLock){
    		     refreshPaused=true;
    	 }
    }
    /**
     * 画面刷新逻辑线程Notif
     * 一般用不上,在退出activity时,配合onResume使用.
     */
    public void resumeRefreshDrawPad(){
    	 synchronized(stateLock){
    		 refreshPaused=false;
    	 }
    }
    /**
     * Like the public pause and resume methods, it writes the flag under stateLock so the render
     * loop sees a consistent value.
     */
    protected final  void setRefreshPaused(boolean bool){
   	 synchronized(stateLock){
   		     refreshPaused=bool;
   	     }
    }
    protected final boolean isRefreshPaused(){
    	 synchronized(stateLock){
    	 return refreshPaused;
    	 }
    }
    /************************渲染相关的***************************************/
	/**
	 * 暂停输出到屏幕上.
	 * 最后调用resumePreviewDrawPad来恢复.
	 */
    protected final void setPreviewPaused(){
    	 synchronized(stateLock){
    		 previewPaused=true;
    	 }
    }
	
    protected final boolean isPreviewPaused(){
       	 synchronized(stateLock){
        	 return previewPaused;
        	 }
    }
	/**
	 * 暂停输出到屏幕上.这时只是暂停渲染;不影响录制
	 * 最后调用resumePreviewDrawPad来恢复.
	 * 
	 */
   public  void pausePreviewDrawPad(){
    	 synchronized(stateLock){
    		 previewPaused=true;
    	 }
    }
   /**
    * 重启开始渲染
    */
    public  void resumePreviewDrawPad(){
    	 synchronized(stateLock){
    		 // Resuming the preview also clears refreshPaused, so it undoes pauseRefreshDrawPad as
    		 // well.
    		 refreshPaused=false;
    		 previewPaused=false;
    	 }
    }
    /**
     * 得到当前是否暂停渲染
     * @return
     */
    
    public  boolean isPreviewing2(){
	  	 synchronized(stateLock){
	  		// Returns the paused flag itself, which is true while paused, the opposite of
	  		// isPreviewing.
	  		return   previewPaused;
	     	 }
    }
    
    public  boolean isPreviewing() {
        synchronized(stateLock) {
            return !previewPaused;
        }
    }
    /*************录制相关的***************************/
    protected final  void setRecordPaused(boolean bool){
      	 synchronized(stateLock){
      		     recordPaused=bool;
      	     }
       }
    /**
     * 如果当前在录制,使用暂停录制功能;
     */
    public  void pauseRecordDrawPad(){
      	 synchronized(stateLock){
      		     recordPaused=true;
      	 }
    }
    /**
     * 从暂停中再次恢复录制;
     */
    public  void resumeRecordDrawPad(){
    	 synchronized(stateLock){
    		 // Like resumePreviewDrawPad, this also clears refreshPaused.
    		 refreshPaused=false;
    		 recordPaused=false;
    	 }
    }

    protected final boolean isRecordPaused(){
    	 synchronized(stateLock){
    		 return recordPaused;
    	 }
    }

    /********************暂停/重启录制***********************/
    
    public  boolean isRecording() {
        synchronized(stateLock) {
            // True whenever recording is not paused; it does not check whether anything is being
            // recorded.
            return !recordPaused;
        }
    }
    
    
//=====================================DrawPad 截屏====================================
    
    public void setDrawPadSnapShotListener(onDrawPadSnapShotListener callback) {
    	snapShotListener = callback;
    	}
    /**
     * 设置画板回调,返回每一帧的图片.
     * 
	 * @param  w,h  返回帧的宽度和高度, 会做对齐处理
	 * @param mode 未使用
     * @param callback 接收帧信息的回调
     */
    public void setDrawpadOutFrameListener(int w,int h , int mode,onDrawPadOutFrameListener callback){
    	// mode is ignored here, and both sizes are passed through TimeUtil.alignTo32 before being
    	// stored.
    	outFrameWidth=TimeUtil.alignTo32(w);
    	outFrameHeight=TimeUtil.alignTo32(h);
    	outFrameListener = callback;
    }
    /**
     * 设置画板回调,返回Bitmap
     * @param w 输出帧的宽度
     * @param h
     * @param linear 为true时对宽高做对齐处理, false时使用原始宽高.
     * @param mode
     * @param callback
     */
    public void setDrawpadOutFrameListener(int w, int h,boolean linear, int mode, onDrawPadOutFrameListener callback) {
    	
    	if(linear){
    	   outFrameWidth=TimeUtil.alignTo32(w);
    	   outFrameHeight=TimeUtil.alignTo32(h);
    	}else{
    		outFrameWidth=w;
    		outFrameHeight=h;
    	}
    	outFrameListener = callback;
    }
	
    public void setOnOutFrameListener(int w,int h,OnOutFrameListener callback){
    	// The size is stored as given, with no alignment; renderOutFrame needs both values to be
    	// positive.
    	outFrameWidth=w;
    	outFrameHeight=h;
    	outFrameNv12Listener = callback; 
    	}
    
    public void resetOutFrames(){
    	// Dropping the readers and releasing the target makes the next renderOutFrame rebuild them
    	// at the current outFrameWidth and outFrameHeight, and the NV12 arrays are rebuilt too.
    	if(outFrameBuffer!=null){
			outFrameBuffer=null;
		}
		if(outFrameRender!=null){
		   outFrameRender.release();
		   outFrameRender=null;
		}
		outFrameYuvBuffer=null;
		nv12Buffer=null;
		yBuffer=null;
		uvBuffer=null;
		nv12Out=null;
    }

    protected final void notifySnapShot(final Bitmap bitmap) {
      	// These notify methods call their listener directly on the caller's thread rather than
      	// through the handler.
      	if (snapShotListener != null) {
      		snapShotListener.onSnapShot(this,bitmap);
         }
    }
    
    protected final void notifyOutFrame(final Bitmap bitmap,long pts) {
      	if (outFrameListener != null) {
      		outFrameListener.onDrawPadOutFrame(this,bitmap,1,pts);
         }
    }
    
    protected final void notifyOutFrameNv12 (byte[] nv12,int w,int h) {
      	if (outFrameNv12Listener != null) {
      		outFrameNv12Listener.onOutFrameNv12(nv12,w,h);
         }
    }
    
	private void sendFrameMessage(EventPayload  frame){
		if(eventHandler!=null){
		   // Posts message code 308 with the payload as obj; release removes any 308 messages
		   // still queued.
		   eventHandler.sendMessage(eventHandler.obtainMessage(308,frame));	
		}
	 }
    
	/**
	 * 录制时截取当前画面为bitmap;
	 */
	protected final void captureSnapShot() {
		synchronized (snapShotLock) {
			// Nothing happens until toggleSnapShot has set a positive size. The render target is
			// created at that size and rebuilt when a later toggle asks for another size.
			if (snapShotWidth > 0 && snapShotHeight > 0) {
				if (snapShotRender != null && (snapShotRenderWidth != snapShotWidth || snapShotRenderHeight != snapShotHeight)) {
					snapShotRender.release();
					snapShotRender = null;
					snapShotBuffer = null;
				}
				if (snapShotRender == null) {
					snapShotRender = new FrameBuffer3(snapShotWidth, snapShotHeight);
					snapShotRenderWidth = snapShotWidth;
					snapShotRenderHeight = snapShotHeight;
				}

				if (snapShotRender != null) {
					final int width = snapShotWidth;
					final int height = snapShotHeight;
					// Binding, drawing through onDraw and flushing must all happen before the
					// read, so that the read sees the finished frame in this target.
					snapShotRender.bind();

					LayerShader.isLayerValid(0.0f, 0.0f, 0.0f, 0.0f, 7);

					onDraw();
					
					LayerShader.flushLayers();
					
					// With a hardware codec the pixels come from PixelReader and are posted as
					// code 305; if mapping returns null, pending stays set and the snapshot is not
					// marked done.
					if (HardwareInfo.canUseHardwareCodec()) {

						if (snapShotBuffer == null) {
							snapShotBuffer = new PixelReader(width, height);
						}
						snapShotBuffer.mapBuffer();
						ByteBuffer buf = snapShotBuffer.mapBuffer();
						if (buf != null) {
							if (eventHandler != null) {
								eventHandler.sendMessage(eventHandler.obtainMessage(305, width, height, buf));
							}
							snapShotPending = false;
						}
					} else {
						// Otherwise the pixels are read into an IntBuffer holding one RGBA pixel
						// per int, so 640x480 gives 307200 ints, and the buffer is posted as code
						// 309.
						final IntBuffer glBuffer = IntBuffer.allocate(width * height);
						
						GlUtils.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, glBuffer);
						snapShotPending = false;
						if (eventHandler != null) {
							eventHandler.sendMessage(eventHandler.obtainMessage(309, width, height, glBuffer));
						}
						snapShotPending = false;
					}
					snapShotRender.unbind(); 
				}
			}
		}
	}
	/**
	 * 截取当前画面,并转为bitmap.
	 * 此bitmap并非SurfaceView中截取的那种.
	 * 当编码时使用,会输出当前的原始画面bitmap.
	 */
    public void toggleSnapShot(int w,int h) {
    	// While a snapshot is pending, a new request is dropped, even one with a different size.
    	if (!snapShotPending) {
			synchronized (snapShotLock) {
				snapShotPending = true;
                snapShotHeight=TimeUtil.alignTo32(h);
				snapShotWidth=TimeUtil.alignTo32(w);
			}
		}
    }
    protected final boolean isSnapShotPending(){
    	boolean  ret=false;
    	 synchronized(snapShotLock){
    		 ret=snapShotPending;
    	     }
    	 return ret;
    }
	protected void onDraw() {
		// The base implementation only logs; captureSnapShot and renderOutFrame depend on a
		// subclass drawing the layers here.
		LSOLog.e("code d10224,error call");
	}
	
	/**
	 * 输出当前帧的画面, 回调Bitmap或NV12数据.
	 * @param time 当前的时间戳
	 */
	protected final  void renderOutFrame(long time) {
		if ((outFrameListener !=null || outFrameNv12Listener!=null)  && outFrameWidth > 0 && outFrameHeight > 0 && outFrameEnabled) {
			
			// Created once at the first size; a later size change takes effect only after
			// resetOutFrames.
			if (outFrameRender == null) {
				outFrameRender = new FrameBuffer3(outFrameWidth, outFrameHeight);
			}
			
			final int width = outFrameWidth;
			final int height = outFrameHeight;
			outFrameRender.bind();
			
			LayerShader.isLayerValid(0.0f, 0.0f, 0.0f, 0.0f, 7);
			
			onDraw();
			
			LayerShader.flushLayers();
			
			if (HardwareInfo.canUseHardwareCodec()) {
				if (outFrameBuffer == null) {
					outFrameBuffer = new PixelReader(width, height);
				}
				ByteBuffer  buf= outFrameBuffer.mapBuffer();
				if(buf!=null){
					if(outFrameListener !=null){
						// In-pad mode copies the pixels into a new ARGB_8888 Bitmap each frame and
						// calls the listener synchronously; otherwise the mapped buffer and time
						// go out through sendFrameMessage.
						if(outFrameInPad && outFrameEnabled){
							 Bitmap bmp=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
							 bmp.copyPixelsFromBuffer(buf);
							 outFrameListener.onDrawPadOutFrame(this, bmp,1,time);
							
						}else{
							 sendFrameMessage(new EventPayload(width,height,buf,time));
						}
					}
				}
				// The listener call above passes the current time, so each Bitmap or
				// EventPayload carries the timestamp of its own frame.
				outFrameTime=time;
				
				// This NV12 step runs on every hardware-path frame, whether or not an NV12
				// listener is set.
				if (outFrameYuvBuffer == null) {
					outFrameYuvBuffer = new PixelReader(width, height);
					// Sized by the reader's row stride rather than width*4, because rows may be
					// padded. The converter below is given the same stride as the row pitch.
					nv12Buffer=new byte[ outFrameYuvBuffer.getStride()*height];
				}
					
				if (outFrameYuvBuffer.readPixels(nv12Buffer)) {
					// Allocated once at the first frame's size. resetOutFrames() clears them, so
					// they are rebuilt at the new size after the out-frame size changes.
					if (yBuffer == null) {
						// For 640x480, the Y plane is 307200 bytes, the interleaved UV plane is
						// 153600 bytes, and the NV12 total is 460800 bytes.
						yBuffer = new byte[width * height];
						uvBuffer = new byte[width * height / 2];
					    nv12Out=new byte[width*height*3/2];
					}
					AexJsonLoader.rgbaToYuv(nv12Buffer,outFrameYuvBuffer.getStride(),width,height,yBuffer,uvBuffer);
					
					// Copying the Y plane and then the UV plane one after the other produces the
					// NV12 layout.
					TimeUtil.safeArrayCopy(yBuffer, 0, nv12Out, 0, width*height);
					TimeUtil.safeArrayCopy(uvBuffer, 0, nv12Out, width*height, width*height/2);
					
					// Cloning lets the queued payload keep this frame's bytes after nv12Out is
					// overwritten by the next frame; it is posted as code 806.
					EventPayload  tmp=   new EventPayload(width,height,nv12Out.clone());
					
					if(eventHandler!=null){
						Message msg=eventHandler.obtainMessage(806,tmp);
					    eventHandler.sendMessage(msg);
					}
				}
			}else{
				// Without a hardware codec, the GL read feeds only outFrameListener, and no NV12
				// data is produced.
				final IntBuffer glBuffer = IntBuffer.allocate(width * height);
				GlUtils.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, glBuffer);
				snapShotPending = false;
				
				if(glBuffer!=null && outFrameListener !=null){
					if(outFrameInPad && outFrameEnabled){
						 Bitmap bmp=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
						 bmp.copyPixelsFromBuffer(glBuffer);
						 outFrameListener.onDrawPadOutFrame(this, bmp,1,time);
					}else{
						sendFrameMessage(new EventPayload(width,height,glBuffer,time));
					}
				 }
			   }
			// Unbinding restores the previous render target, so later drawing on this thread does
			// not land in the out-frame buffer.
			if (outFrameRender!=null) outFrameRender.unbind();
		}
	}
	
	//-----------NV12相关的变量----------------------------
	private byte[] yBuffer=null;
	private byte[] uvBuffer=null;
	
	private byte[]  nv12Out=null;

	/**
	 * 设置是否输出视频数据.
	 * @param bool
	 */
	protected final void setOutFrameEnabled(boolean bool){
		 outFrameEnabled=bool;
	 }
	/**
	 * 输出的 视频帧是否在线程中回调?  默认为false;
	 * @param bool
	 */
	public  void setOutFrameInDrawPad(boolean bool){
		// Read by renderOutFrame on every frame, so changing it affects the next frame.
		outFrameInPad=bool;
	}
//=====================================DrawPad  其他回调=================================
	
    public void setDrawPadProgressListener(onDrawPadProgressListener listener) {
		progressListener=listener;
	}
    /**
     * 发送进度到监听所在的线程;
     * @param runtime
     */
    protected final void notifyProgress(long runtime) {
    	if(eventHandler!=null){
    		// Splits the 64-bit time into two ints, with the high 32 bits in arg1 and the low 32
    		// bits in arg2. For 5000000000, arg1 is 1 and arg2 is 705032704; rebuilding the time
    		// needs the low half masked as unsigned.
    		eventHandler.sendMessage(eventHandler.obtainMessage(302, (int)(runtime>>32), (int) runtime));
    	}else{
    		LSOLog.w(" event handler is null. send message error.");
    	}
	}

    void doOnProgress(long runtime) {
    	// The handler-side counterpart; it does nothing when no listener is set.
    	if(progressListener!=null){
    		progressListener.onProgress(this, runtime);
    	}
    }
	
    /**
     * 设置画板运行时间的回调;
     * @param listener
     */
    public void setDrawPadRunTimeListener(onDrawPadRunTimeListener listener) {
		runTimeListener=listener;
	}
    /**
     * 发送画板的运行时间到监听所在的线程;
     * @param runtime
     */
    protected final void   notifyRunTime(long runtime){
    	  if(eventHandler!=null){
      		// Splits the time the same way as notifyProgress, but under code 310, and drops the
      		// update when no handler exists.
      		eventHandler.sendMessage(eventHandler.obtainMessage(310, (int)(runtime>>32), (int) runtime));
    	  }
     }

    void doOnRunTime(long runtime) {
    	if(runTimeListener!=null){
    		runTimeListener.onRunTime(this, runtime);
    	}
    }
    /**
     * 当播放的时间有跳动时(拖动了进度条等),本函数重设画板的绝对时间;
     * @param runtime 画板的时间
     */
    public void resetPadRunTime(long runtime){
    	// Only stores the new time and raises the flag; whoever reads runTime must see
    	// runTimeReset to know that the time jumped.
    	runTimeReset=true;
    	this.runTime=runtime;
    }
	/*
	 *错误  和  完成
     *线程开始,进度
	 */
    
	public void setDrawPadThreadProgressListener(onDrawPadThreadProgressListener listener) {
        synchronized (stateLock){
        	threadProgressListener = listener;
        }
	}
	protected final void   notifyThreadProgress(long time){
		  // Runs on the caller's thread while holding stateLock, so a listener that blocks also
		  // blocks the pause and resume methods and the listener setters.
		  synchronized (stateLock){
		    	  if(threadProgressListener!=null){
		    		  threadProgressListener.onThreadProgress(this, time);
		    	  }
		      }
	}

	public void setDrawPadErrorListener(onDrawPadErrorListener listener) {
        synchronized (stateLock){
        	errorListener = listener;
        }
	}
	protected final void   notifyError(int  errno){
		 // Like notifyThreadProgress, this runs synchronously under stateLock rather than being
		 // posted.
		 synchronized (stateLock){
			    if(errorListener !=null){
			    	errorListener.onError(this, errno);
			    } 
		  }
	}
	protected final void   notifyStopped(int  value){
		 if(eventHandler!=null){
			  // Posts code 312 with the value in arg1.
			  eventHandler.sendMessage(eventHandler.obtainMessage(312, value,0));
		 }
	}
	
	
	
	public void setDrawPadCompletedListener(onDrawPadCompletedListener listener) {
		completedListener=listener;
	}
	/**
	 * 执行完成回调.
	 */
	public void doOnCompletedListener() {
		
		if(completedListener!=null){
		    completedListener.onCompleted(this);
		}
	}
	protected final void   notifyRecordFinished(){
		  if(eventHandler!=null){
     	      // Posts code 304 with no payload.
     	      Message msg=eventHandler.obtainMessage(304);
     	      eventHandler.sendMessage(msg);
     	 }
     }
	public void setDrawPadRecordCompletedListener(onDrawPadRecordCompletedListener listener) {
		recordCompletedListener=listener;
	}

	public void doOnRecordCompletedListener(String dstPath) {
		if(recordCompletedListener!=null){
			recordCompletedListener.onRecordCompleted(this,dstPath);
		}
	}
	protected final void  notifyRecordPath(String path){
		if(eventHandler!=null){
    	      // Posts code 311 with the path as obj, which is the value that
    	      // doOnRecordCompletedListener receives.
    	      Message msg=eventHandler.obtainMessage(311);
    	      msg.obj=path;
    	      eventHandler.sendMessage(msg);
    	 }
	}

	public abstract boolean  startDrawPad();
	

	
	public abstract  void stopDrawPad();
	

	public abstract void releaseDrawPad();
	
	
    

   protected void  release() {
    	
		if(eventHandler!=null){
			// Removing queued 308 and 305 messages keeps frame and snapshot buffers from being
			// delivered after release.
			eventHandler.removeMessages(308);
			eventHandler.removeMessages(305);
			eventHandler.removeMessages(308);
		}
    	 if(snapShotRender!=null){
      		snapShotRender.release();
    		snapShotRender=null;
    	}
    	if(snapShotBuffer!=null){
    		snapShotBuffer=null;
    	}
    	// Also frees the out-frame target and the NV12 arrays, so a later renderOutFrame rebuilds
    	// everything.
    	resetOutFrames();
    }
	
   /**
    * 删除原来录制中的临时文件.
    */
     protected final void deleteTempFiles(){
   	  // The list is cleared after the loop, so a second call does not touch the same paths; the
   	  // result of each delete is not checked.
   	  for(String path:tempFiles){
   		  FileUtils.deleteFile(path);
   	  }
   	  tempFiles.clear();
     }
     /**
      * 将byte数组转为int数组,仅用于ByteBuffer和OpenGL对接时.
      * @param buffer
      * @return
      */
     public int[] toIntArray(byte[] buffer) {
	      // Rounds the byte count up to whole ints; for example, 6 bytes gives a count of 2 and an
	      // 8-byte buffer whose last 2 bytes stay zero.
	      int count = buffer.length / 4 + (buffer.length % 4 == 0 ? 0 : 1);//防止不是4的倍数
	      ByteBuffer  buf = ByteBuffer.allocate(4 * count);
	      buf.put(buffer);
	      // The byte order has to be set before asIntBuffer, because the view takes its order when
	      // it is created; bytes {1,0,0,0} then read as 1.
	      buf.order(ByteOrder.LITTLE_ENDIAN);
	      buf.rewind();
	      IntBuffer  intBuf = buf.asIntBuffer();
	      int[] array = new int[count];
	      intBuf.get(array);
	      return array;
    }
    /**
     * 设置不检查码率,默认检查
     */
    public  void setNotCheckBitRate(){
   	 // Same effect as setCheckDrawPadSize-style setters but for the bit rate; there is no method
   	 // here to turn the check back on.
   	 checkBitRate=false;
    }
    /**
     * 设置不检查画板的宽高,默认检查.
     */
    public  void setNotCheckDrawPadSize(){
   	 checkPadSize=false;
    }
    public void setCheckDrawPadSize(boolean isCheck){
    	// Unlike setNotCheckDrawPadSize, this can turn the size check back on.
    	checkPadSize=isCheck;
    }
    
    protected static void muxAudioVideo(String videoPath,String audioPath,String outPath){
    	BoxVideoEditor vc=new BoxVideoEditor();
		
    	 // Builds an ffmpeg-style argument list with both inputs, stream copy for video and audio
    	 // so nothing is re-encoded, the aac_adtstoasc bitstream filter on the audio, and -y so
    	 // outPath is overwritten.
    	 List<String> cmdList = new ArrayList<String>();  
    	 cmdList.add("-i");
		 cmdList.add(videoPath);
		 
		 cmdList.add("-i");
		 cmdList.add(audioPath);
		  
		 cmdList.add("-vcodec");
		 cmdList.add("copy");
		 cmdList.add("-acodec");
	     cmdList.add("copy");
	     
	     cmdList.add("-absf"); 
	     cmdList.add("aac_adtstoasc");  
	    
		 cmdList.add("-y");
		 cmdList.add(outPath);  
	  
 		// The list is copied into a String array because executeVideoEditor takes an array.
 		String[]  cmd=new String[cmdList.size()];
 		for(int i=0;i<cmdList.size();i++){
 			 cmd[i]=cmdList.get(i);
 		}
 		vc.executeVideoEditor(cmd);
	  }

}
