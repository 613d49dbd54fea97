/*
 * Runs a video-editing preview and its export on one background render thread, which owns the EGL
 * context and window surface. Public methods are called from other threads and mostly set atomic
 * flags or queue work: assets are staged in a locked list, layers go into three layer groups
 * (background, sequence, overlay) and audio into a scheduler, and the render thread applies all of
 * it between frames. setup() starts the thread and waits until it reports ready or fails;
 * startPreview() moves it into the playback loop; startExport() makes that loop hand over to an
 * encoding pass; cancel() asks it to stop and tear down. Touch handling runs on the calling thread
 * and picks, drags, scales and rotates the selected layer.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.view.MotionEvent;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class LSOEditPlayerRender extends LSOEditPlayerFeedback implements Runnable
{
    /**
     * Monitor for two handshakes with the render thread: setup() waits on it until the state
     * leaves 602, and waitForPause waits on it for the signaled flag.
     */
    private final Object renderLock = new Object();
    /**
     * Set only by signalRenderDone when run() finishes. waitForPause clears it before and after
     * waiting, so a signal left from an earlier run is not seen.
     */
    private volatile boolean signaled=false;// 信号量. 解决pause的问题.
    /**
     * True while preview is held. pause() sets it; resumePlayback() and the end of run() clear it.
     * While it is true, the preview loop renders on every pass at the clock's time instead of
     * waiting for the clock to advance.
     */
    private AtomicBoolean paused = new AtomicBoolean(false);
    // 601: 未启动, 602: 启动中, 603: 已准备, 604: 运行中.
    private AtomicInteger renderState = new AtomicInteger(601);
    /**
     * Set by cancel() or by a failed layer check in a render loop. Every render loop tests it, and
     * run() resets it after teardown so the object can be set up again.
     */
    private AtomicBoolean stopRequested = new AtomicBoolean(false);
    
    private Context context = null;
    /**
     * Playback clock that the preview loop reads for frame time. updateCompTime keeps its duration
     * equal to compositionDurationUs, and pause, resume and seek are mirrored onto it.
     */
    private PlaybackClock timeline = null;
    /**
     * Clips played one after another. Its computeTotalDuration sets the composition duration. It
     * is built with true, unlike the other two groups.
     */
    private LayerGroup  concatLayers;
    /**
     * Layers drawn over the sequence, each at its own start time. Hit tests check this group
     * first.
     */
    private LayerGroup  overlayLayers;
    /**
     * Holds the background bitmap layer. Hit tests never look at it.
     */
    private LayerGroup  backgroundLayers;
    private LayerScheduler audioLayers;
    
    /**
     * Composition size that layers are laid out in. The surface size is the view's pixel size.
     * Both are handed to each new layer, so set them before adding layers.
     */
    private int compWidth;
    private int compHeight;
    private int surfaceWidth;
    private int surfaceHeight;
    
    /**
     * Read only by runExport, as the encoder frame rate and the step between encoded frames. A
     * value of 0 there would fall back to 25.
     */
    private int frameRate=25;// 25 fps
    /**
     * 0 means runExport derives the bit rate from the export pixel count.
     */
    private int exportBitRate=0;
    
    /**
     * Preview draws a new frame only when the clock is more than this past the last frame time (40
     * ms). This caps unpaused preview at about 25 frames per second.
     */
    private long timeToleranceUs=40000;
    
    /**
     * Output texture. run() builds the first window surface from it, and previewLoop rebuilds one
     * from it when windowSurface is null.
     */
    private SurfaceTexture surfaceTexture= null;
    /**
     * Set by switchCompSurface along with the staged new* values. The render loop applies the
     * switch and clears this flag; until then, further switch requests are refused.
     */
    private AtomicBoolean surfaceSwitchPending = new AtomicBoolean(false);
    /**
     * Set together with the pending flag. While it is true, the preview loop clears the frame but
     * draws no layers.
     */
    private AtomicBoolean surfaceSwitched = new AtomicBoolean(false);
    /**
     * Staged composition and surface sizes, copied into the live fields only by the render thread
     * when it applies a switch.
     */
    private int newCompWidth;
    private int newCompHeight;
    private int newSurfaceWidth;
    private int newSurfaceHeight;
    private SurfaceTexture newSurfaceTexture=null;
    
    /**
     * Source size that startExport(type) fits to a preset; set by setInputSize.
     */
    private int inputWidth;
    private int inputHeight;
    
    /**
     * Layer that touch gestures act on. It is replaced on each single-finger down and
     * second-finger down, and can be set directly by setSelectLayer.
     */
    private  LSOLayer selectedLayer;
    
    /**
     * Finger position minus the layer center at touch-down, so a drag keeps the grabbed point
     * under the finger.
     */
    private float touchOffsetX = 0;
    private float touchOffsetY = 0;
    
    
    private final int MODE_NONE = 0;//手指请求.
    private final int MODE_DRAG = 1;//拖动的模式
    private final int MODE_ZOOM = 2;//缩放的模式
    
    private float unusedScale = 0.0f;
    /**
     * Current finger distance divided by the distance at second-finger down.
     */
    private float scaleFactor=1.0f;
    /**
     * Finger distance captured at second-finger down; the denominator of scaleFactor.
     */
    private float startDistance;
    
    private int touchMode = MODE_NONE;  //初始化设定没有手指值.
    /**
     * Layer width, height and rotation captured at second-finger down. Zoom scales the captured
     * size rather than the current one, so the factor does not compound across move events.
     */
    private float startScaleX, startScaleY,startRotation,startExtra;
    
    /**
     * Set at each second-finger down so the first rotation step of the gesture is discarded.
     */
    private boolean rotationReset;
   
    /**
     * Two-finger positions, appended two at a time per zoom move. Rotation compares the last two
     * pairs.
     */
    private List<PointF> touchPoints = new ArrayList<PointF>();
    
    /**
     * Selection before the current tap; used to decide between selecting, keeping and deselecting.
     */
    private LSOLayer previousSelected = null;
    private boolean touchDisabled = false;
    
    /**
     * Created, made current and released only on the render thread, in run() and previewLoop.
     */
    private EglCore     eglCore;
    private EglWindowSurface windowSurface;
    /**
     * Render-thread copy of the background group's current layer. It is refreshed whenever the
     * group applies pending changes and is drawn before the sequence.
     */
    private BackgroundBitmapLayer backgroundLayer;
    
    /**
     * True from an asset request until addPendingAssets has built its layers. While it is true,
     * every other asset request is rejected.
     */
    private AtomicBoolean assetLoading=new AtomicBoolean(false);
    /**
     * Sequence position for the next built clip; -1 means append. addPendingAssets resets it to -1
     * after each batch.
     */
    private int insertIndex = -1;
    /**
     * Assets waiting for the render thread. Guarded by assetLock and nulled after each batch.
     */
    private List<LSOAsset> pendingAssets=null;
    private Object assetLock=new Object();
    /**
     * Sequence layer to replace. The render thread removes it and puts the new asset at its index.
     */
    private LSOLayer replacedLayer=null;
    /**
     * Composition start time for overlay videos and MV layers in the next batch.
     */
    private long assetStartTimeUs=0;
    /**
     * When true, a loaded MV layer is previewed at once as a time range.
     */
    private boolean effectPending=false;
    /**
     * Range being previewed, guarded by rangeLock. It is null when the whole composition plays.
     */
    private TimeRange playRange=null;
    private Object rangeLock=new Object();
    /**
     * Pause after the first rendered frame of a preview pass. run() sets it true after every pass.
     */
    private boolean pauseOnStart=false;
    
    /**
     * Adapters that route layer callbacks back to this object; each receives this at construction.
     */
    private  OnLanSongSDKAddEffectCompletedListener effectCompletedListener=new EffectCompletedForwarder(this);
    private  LayerEventListener layerListener=new RenderCallback(this);
    private  EdgeHandler layerEventListener=new PreviewListener(this);    
    
    /**
     * 1 makes the completed-clock branch pause and seek to seekTargetUs. 2 makes the next rendered
     * frame publish its time even while paused, then returns the state to 0.
     */
    AtomicInteger  seekState=new AtomicInteger(0);  
    AtomicLong seekTargetUs=new AtomicLong(-1);
    /**
     * Frame time after which preview jumps to seekTargetUs; -1 disables it.
     */
    AtomicLong loopSeekUs=new AtomicLong(-1);
    
    /**
     * Guards recomputing and logging the composition duration.
     */
    private Object compLock=new Object();
    /**
     * True when the current batch builds sequence clips; false routes videos to the overlay group.
     */
    private AtomicBoolean concatReplacing = new AtomicBoolean(false);
    
    /**
     * Length of the sequence, recomputed by updateCompTime. Export stops at this time and seeks
     * are clamped to it.
     */
    private long compositionDurationUs;  
    // 下面的Export变量, 一般在Export模式.
    private long frameTimeUs = 0;
    /**
     * File the encoder writes. It is deleted on cancel or after a successful audio merge.
     */
    private String exportVideoPath;  // 导出路径. 
    /**
     * Set by startExport. It ends the preview loop and keeps runExport's loop going; cancelExport
     * or the end of export clears it.
     */
    private AtomicBoolean exporting = new AtomicBoolean(false);
    /**
     * Mixes the audio of all layers during export; started before the video encoder.
     */
    private AudioMixEncodePad audioMixer;
    /**
     * Export frame size. 0 falls back to the composition size in runExport.
     */
    private int exportWidth=0;
    private int exportHeight=0;
    /**
     * Time of the last drawn preview frame, so time callbacks fire only when the time changes.
     */
    private long lastRenderTimeUs = -1;
    /**
     * While true, the preview loop keeps applying queued changes but skips rendering.
     */
    private AtomicBoolean activityPaused=new AtomicBoolean(false);
    /**
     * Target of a requested seek. The next rendered frame takes this time instead of the clock's,
     * then resets it to -1.
     */
    private long pendingSeekUs = -1;
    private AtomicBoolean seekPending = new AtomicBoolean(false);
    /**
     * Teardown thread started by cancel(). updateCompositionSize joins it.
     */
    static Thread renderThread = null;
    
    
    /**
     * Builds only the containers and starts the shared slice scheduler. No GL or thread work
     * happens before setup(), and release() stops the scheduler again.
     */
    public LSOEditPlayerRender(Context context) {
        this.context = context;// 创建时间轴.
        timeline = new PlaybackClock();
        concatLayers = new LayerGroup(true);
        overlayLayers = new LayerGroup(false);
        backgroundLayers = new LayerGroup(false);
        audioLayers = new LayerScheduler();
        SliceTaskScheduler.getInstance().start();
    }

    @Override
    public void setBackGroundColor(float red, float green, float blue, float alpha) {
        super.setBackGroundColor(red,green,blue,alpha);
        // The render loop clears each frame with backgroundRed, backgroundGreen, backgroundBlue
        // and backgroundAlpha, so a new color shows on the next clear.
        backgroundLayers.requestClearIfNotConcat();  
    }
  
    /*
     * 三大核心呈现层, 背景层, 合成层, 叠加层.
     * */
    public LSOLayer setBackGroundBitmapAsset(LSOAsset bitmapAsset) {
        // Only bitmap assets are accepted. Anything else is logged and null is returned.
        if(bitmapAsset!=null && bitmapAsset.isBitmap()){
            // The layer set by the previous call is removed first, so this method keeps one
            // background bitmap.
            if(backgroundLayer!=null && backgroundLayers!=null){
                backgroundLayers.removeLayer(backgroundLayer);
            }
            BackgroundBitmapLayer layer = new BackgroundBitmapLayer(bitmapAsset.bitmapAsset,context);
            // Takes the current composition and surface sizes, so set them before this call.
            layer.setCompAndViewSize(compWidth,compHeight,surfaceWidth,surfaceHeight);
            layer.setLooping(true);
            layer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
            layer.setTouchEnable(false);
            // Queued, not added: the render thread picks it up in renderLayersSafe and then stores
            // it in backgroundLayer.
            backgroundLayers.addPendingLayer(layer);
            layer.canProcessOnGpu();
            return layer;
        }else{
        	LSOLog.w( "addBitmapLayer error byteBuffer is null");
        }
        return null;
    }
    
    public void setFrameRate(int rate){
    	// Values outside 20..60 are rejected and the previous rate is kept; for example 30 is
    	// stored, while 15 is only logged.
    	if(rate>=20 && rate<=60){
    		frameRate=rate;
    	}else{
    		LSOLog.e( "setFrameRate error. value must >=20 and <=60; input is :"+rate);
    	}
    }
    
    public void setExportBitRate(int bitRate){
    	// 307200 is 300*1024, as the log says. Any value up to and including it is ignored,
    	// leaving 0 or the previous rate.
    	if(bitRate> 307200){
    		exportBitRate=bitRate;
    	}else{
    		LSOLog.e( "setExportBitRate error. value must >300*1024 :"+bitRate);
    	}
    }
    
    /**
     * 更新合成宽/高, 为了方便使用, 注意,设置合成大小前,需要先停止它:cancel();
     * 一般用于在启动前来更改合成宽/高, 用于来配置导出的宽高. 
     */
    public void updateCompositionSize(int width, int height){
    	
    	// Waits up to one second for the teardown thread started by cancel(), then drops it, so
    	// the size is not changed while the old run is still shutting down.
    	if(renderThread!=null){
    		try {
    			renderThread.join(1000);
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
    		renderThread=null;
    	}
    	
    	 // Only the fields change here; layers already built are not resized.
    	 this.compWidth = width;
         this.compHeight = height;
    	 
    }
    

    public void setSurface(SurfaceTexture texture, int width, int height) {
    	   // Read by run() at start and by previewLoop only when no window surface exists. While
    	   // one exists, a texture set here is not used; switchCompSurface is the way to change
    	   // output at run time.
    	   this.surfaceTexture =  texture;
           this.surfaceWidth = width;
           this.surfaceHeight = height;
    	
    }
    
    
    public void setInputSize(int w,int h){
    	inputWidth=w;
    	inputHeight=h;
    }
    
    
	/**
	 * 切换播放的合成 大小, 和 SurfaceTexture
	 */
	public void switchCompSurface(int compWidth, int compHeight, SurfaceTexture newSurface, int newWidth,int newHeight) {
		
		// Accepted only while running (604), with no switch already pending, a non-null texture
		// and positive sizes. Otherwise the call is refused, with an error logged only when
		// running.
		if (!surfaceSwitchPending.get()  && newSurface!=null && renderState.get() == 604 && compWidth > 0 && compHeight > 0 && newWidth > 0 && newHeight > 0) {
			// A request identical to the current setup is a no-op.
			if (compWidth == this.compWidth && compHeight == this.compHeight && newWidth == this.surfaceWidth && newHeight == this.surfaceHeight && newSurface == this.surfaceTexture) {
				LSOLog.d("all value is same  switchCompSurface method not work ");
				return;
			}

			// Values are staged and applied by the render thread at its next loop pass. The atomic
			// flags are written last, so a thread that reads the pending flag as true also sees
			// these fields.
			this.newSurfaceTexture = newSurface;
			this.newCompWidth = compWidth;
			this.newCompHeight = compHeight;
			this.newSurfaceWidth = newWidth;
			this.newSurfaceHeight = newHeight;
			
			this.surfaceSwitched.set(true);
			this.surfaceSwitchPending.set(true);
			LSOLog.d("switchCompSurface work . newSurface == this.surface is: "+(newSurface == this.surfaceTexture) );
		} else {
			if(renderState.get()==604)
			   LSOLog.e( " XXX switchCompSurface error. comp size :" + compWidth + " x " + compHeight + " surface:" + newWidth + " x " + newHeight);
		}

	}
	 
    /**
     * 画布上的触摸效果.
     */
    public boolean onTextureViewTouchEvent(MotionEvent event){
        // Returns true except when touch is disabled during a move or a second-finger down; then
        // it returns false and changes nothing. A single-finger down still selects while touch is
        // disabled.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Single finger: enter drag mode and run hit testing and selection.
				touchMode = MODE_DRAG;//按下移动的模式
				setTouchDown(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				if(touchDisabled)return false;
				if (touchMode == MODE_DRAG) {
					if (selectedLayer != null) {
						// For example, with the center at (100,100) and a touch at (110,95), the
						// offset is (10,-5); moving the finger to (150,120) puts the center at
						// (140,125).
						float x = event.getX() - touchOffsetX;
						float y = event.getY() - touchOffsetY;
						selectedLayer.setCenterPositionInView(x, y);
						notifyLayerTouchMove(selectedLayer,selectedLayer.getPositionX(),selectedLayer.getPositionY());
					}					
				} else if (touchMode == MODE_ZOOM) {  // 缩放的模式.
					
						// For example, fingers 200 px apart at the start and 300 px now give a
						// factor of 1.5, so a captured width of 400 becomes 600.
						float newDist = spacing(event);
						 scaleFactor = (newDist / startDistance);
					     
						if(selectedLayer!=null){
							float ww=startScaleX*scaleFactor;
							float wh=startScaleY*scaleFactor;
							selectedLayer.setScaledValue(ww, wh);
							notifyLayerTouchScale(selectedLayer,selectedLayer.getScaleWidth(),selectedLayer.getScaleHeight());
						}	
							
						// Rotation needs two pointers and a layer. Each move stores this event's
						// pair of finger positions.
						if(selectedLayer!=null && event.getPointerCount()>1){ //两个以上手指操作的时候.
							touchPoints.add(new PointF(event.getX(0),event.getY(0)));
							touchPoints.add(new PointF(event.getX(1),event.getY(1)));
							
							final int pointHistorySize=touchPoints.size();
							// Needs two pairs: the previous pair (x1,y1),(x2,y2) and this event's
							// pair (x3,y3),(x4,y4).
							if(pointHistorySize>=4){
								 float x1=touchPoints.get(pointHistorySize-4).x;
								 float y1=touchPoints.get(pointHistorySize-4).y;
								 
								 float x2=touchPoints.get(pointHistorySize-3).x;
								 float y2=touchPoints.get(pointHistorySize-3).y;
								 
								 float x3=touchPoints.get(pointHistorySize-2).x;
								 float y3=touchPoints.get(pointHistorySize-2).y;
								 
								 float x4=touchPoints.get(pointHistorySize-1).x;
								 float y4=touchPoints.get(pointHistorySize-1).y;
								 
								 // Sum of how far each finger moved since the previous pair. Under
								 // 5 px, the new pair is dropped so the next event is measured
								 // against the older pair, and slow turns add up instead of being
								 // lost.
								 double moveDistance = (distance(new PointF(x1,y1), new PointF(x3,y3)) + distance(new PointF(x2,y2), new PointF(x4,y4)));
								 if(moveDistance<5){
									 touchPoints.remove(pointHistorySize-1);
									 touchPoints.remove(pointHistorySize-2);
                                 }else{

								 // Vectors from the first finger to the second, before and after;
								 // the angle between them is this step's rotation.
								 PointF pt01=new PointF(x2-x1,y2-y1);
								 PointF pt43=new PointF(x4-x3,y4-y3);
								 
								 double mod01 = length(pt01);
								 double mod43 = length(pt43);

								                      
								 // Cosine from the dot product. Rounding can push it just above 1,
								 // where acos returns NaN, hence the clamp.
								 double cos = (pt01.x*pt43.x + pt01.y*pt43.y) / (mod01*mod43);
								 if(cos>1) cos=1;
								                    
								 //求出弧度
								 double arc = Math.acos(cos);
								 //求出角度
								 double newdegree = arc * 180/3.14;
								                  
								 
								 pt01.x= (float) (pt01.x/mod01);
								 pt01.y= (float) (pt01.y/mod01);
								 pt43.x= (float) (pt43.x/mod43);
								 pt43.y= (float) (pt43.y/mod43);
				                    
								 // n2 is pt43 turned by 90 degrees. The sign of pt01 against it
								 // gives the turn direction, and a non-positive result makes the
								 // angle negative.
								 PointF n2=new PointF(pt43.y,-pt43.x);// 逆时针=90度.
								 double m=pt01.x*n2.x + pt01.y*n2.y;

								 if(!(m>0))newdegree=-newdegree;
								                   
								 // The first step after a second finger lands is discarded,
								 // because the history still ends with a pair from the previous
								 // gesture and would cause a jump.
								 if(rotationReset){ //重设旋转角度.
									 rotationReset=false;
								 }else{
									 if(selectedLayer!=null){
										selectedLayer.touchRotateAngle += newdegree;
									 }									
								 }
                                 }
								    
							  }
							// The layer keeps its accumulated touchRotateAngle, so rotation adds
							// up across gestures.
							selectedLayer.setRotation(selectedLayer.touchRotateAngle);
							notifyLayerTouchRotate(selectedLayer,selectedLayer.touchRotateAngle);
							}
						
						//================缩放旋转操作结束================
					}
				   break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				// Any finger lifting ends the gesture. Later one-finger moves do nothing until a
				// new down sets a mode again.
				touchMode = MODE_NONE;
				notifyLayerTouchUp();
				if(selectedLayer!=null)
					selectedLayer.setTouching(false);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				if(touchDisabled)return false;

				// Second finger: switch to zoom, pick the layer again, and capture the start
				// distance and size for the scale ratio.
				touchMode = MODE_ZOOM;
				setTouchPointerDown(event);
				rotationReset=true;
				startDistance = spacing(event);
				startRotation= (float) Math.toDegrees(Math.atan2(event.getY(0) - event.getY(1),event.getX(0) - event.getX(1)));
				
				// No layer under the first pointer: fall back to setTouchDown, which also clears
				// and reports the previous selection.
				if(selectedLayer==null){
				   	setTouchDown(event.getX(), event.getY());
				}
				
				if(selectedLayer!=null){
				   // Captured once per gesture. Zoom multiplies these values, not the layer's live
				   // size.
				   startScaleX=selectedLayer.layerWidth;
				   startScaleY=selectedLayer.layerHeight;	 
	               startExtra=selectedLayer.rotation;
				}else{
					LSOLog.e( "MotionEvent.ACTION_POINTER_DOWN error: touch layer is null ");
				}
				break;
		 }  
        return true;
    }
    private static double distance(PointF point1, PointF point2) {
    	double x = point1.x - point2.x;  
    	double y = point1.y - point2.y;  
    	return Math.sqrt(x * x + y * y);  
	}
    
    private static double length(PointF pt) {
    	return Math.sqrt(pt.x * pt.x + pt.y * pt.y);
    }
    
    
    public void setTouchDown(float x, float y) {
        // Keeps the prior selection only if it is still marked selected; one deselected elsewhere
        // counts as none.
        previousSelected = selectedLayer;
        if(previousSelected != null && previousSelected.isSelected() == false){
            previousSelected = null;
        }
        selectedLayer = findTouchLayer(x, y);
       
        // Everything is deselected before deciding, so at most one layer ends up selected.
        overlayLayers.deselectAll();
        concatLayers.deselectAll();
        backgroundLayers.deselectAll();
        
        if (selectedLayer != null) {// 点中的不为null
        	// 以前的已选择的为null, 设置新点中的为选择状态.
        	// 以前的选择的不为null,且跟新点中的不同,  则设置为未选择状态.
        	if (previousSelected == null || previousSelected == selectedLayer) {
        		// A tap with nothing selected, or on the selected layer, selects it and starts a
        		// drag. A tap on another layer while one is selected only deselects the old one.
        		// The next tap then selects the new layer, because by then the old one is no
        		// longer marked selected.
        		notifyLayerSelected(selectedLayer,true);
        		selectedLayer.setSelected(true);
        		
				LSOPoint position = selectedLayer.getCenterPositionInView();
				touchOffsetX = x - position.x;
				touchOffsetY = y - position.y;
				selectedLayer.setTouching(true);
				notifyLayerTouchDown(selectedLayer);
			}else{
				previousSelected.setSelected(false);
				notifyLayerSelected(previousSelected,false);
				previousSelected = null;
			}		
        }else{// 点中的为空, 已选择的为空的情况.
        	// A tap on empty space clears the previous selection and tells listeners.
        	if(previousSelected != null){ // 已选择为空.
        		previousSelected.setSelected(false);// 设置为未选中
				notifyLayerSelected(previousSelected,false);
				previousSelected = null;
        	}
       }
    }
    
    public void setSelectLayer(LSOLayer layer){
    	// Selects without selection callbacks. Passing null just clears all selection.
    	overlayLayers.deselectAll();
        concatLayers.deselectAll();
        backgroundLayers.deselectAll();
        
    	selectedLayer = layer;
    	if(selectedLayer != null){
    		selectedLayer.setSelected(true);
    	}
    }
    
	public void setLayerIndex(LSOLayer layer, int index) {
		// Only overlay layers can be reordered. The move is queued for the render thread, and a
		// null layer or negative index is ignored.
		if(layer!=null &&index>=0 && overlayLayers!=null){
			overlayLayers.setPendingMove(layer,index);
		}
	}
    
	/* two point down .*/
	public void setTouchPointerDown(MotionEvent event) {
        // Uses the first pointer. Unlike setTouchDown, it sends no callbacks and leaves the
        // background group's selection alone.
        float x = event.getX();
        float y = event.getY();   
        selectedLayer = findTouchLayer(x, y);
        overlayLayers.deselectAll();
        concatLayers.deselectAll();
        if (selectedLayer != null) {
            selectedLayer.setSelected(true);
            LSOPoint position = selectedLayer.getCenterPositionInView();
            touchOffsetX = x - position.x;
            touchOffsetY = y - position.y;
        }
    }
    
    public void setDisableTouchEvent(boolean state){
        // While this is true, moves and second-finger downs are ignored, but a single-finger down
        // still selects.
        touchDisabled = state;
		// This flag is also written into a shared global in TimeUtil, not just this instance.
		TimeUtil.initialized = state;
    }
    

    private static float spacing(MotionEvent event) {
    	// Needs at least two pointers. It is called only on a second-finger down and in zoom mode.
    	float x = event.getX(0) - event.getX(1);  
        float y = event.getY(0) - event.getY(1);  
        return (float) Math.sqrt(x * x + y * y);  
	}

    
    // 得到点中的Layer.
    private LSOLayer findTouchLayer(float x, float y) {
        // Overlays are checked first because they are drawn after the sequence and so sit on top.
        LSOLayer pendingLayer = overlayLayers.findLayerAt(x, y);
        if(pendingLayer != null) {
            return pendingLayer;
        }
        return concatLayers.findLayerAt(x, y);
    }  
    

    public LSOLayer getTouchPointLayer(float x, float y) {
     	// Same lookup as findTouchLayer, but with no change to selection.
     	LSOLayer pendingLayer = overlayLayers.findLayerAt(x, y);
        if(pendingLayer != null) {
            return pendingLayer;
        }    
        return concatLayers.findLayerAt(x, y);
    }
    /*
     * 下面是设置各种各样的素材Layer
     * 三大核心呈现层, 背景层, 合成层, 叠加层
     * */
    public LSOLayer addBitmapLayer(LSOAsset bitmapAsset, long startTimeUs) {
        // Returned at once but queued: it appears after the render thread applies pending layers.
        // Its end is set from compositionDurationUs as it is at this call.
        if(bitmapAsset!=null && bitmapAsset.isBitmap()){
        	BitmapImageLayer  layer=new  BitmapImageLayer(bitmapAsset.bitmapAsset, 3, context);
        	layer.setCompAndViewSize(this.compWidth, compHeight, surfaceWidth, surfaceHeight);
        	layer.setStartTimeOfComp(startTimeUs);
        	overlayLayers.addPendingLayer(layer);
        	layer.setSourceEndTimeUs(compositionDurationUs);
        	layer.canProcessOnGpu();
        	layer.setEffectPlayListener(layerEventListener);  
            return layer;
        }else{
        	LSOLog.w( "addBitmapLayer error byteBuffer is null");
        }
        return null;
    }
    
	public LSOLayer addGifLayer(LSOAsset gifAsset, long startTimeUs) {
		LSOLayer animationLayer = null;
		// Pauses preview first, unlike addBitmapLayer. A non-GIF asset returns null without
		// logging.
		if (gifAsset != null && gifAsset.isGif()) {
			pause();
			GifLayer3 gifLayer=new GifLayer3(gifAsset.gifAsset, context);
			 gifLayer.setCompAndViewSize(this.compWidth, compHeight, surfaceWidth, surfaceHeight);// 设置播放的大小和渲染的大小 
			 gifLayer.setStartTimeOfComp(startTimeUs);//在合成时间轴上起始时间.
	         overlayLayers.addPendingLayer(gifLayer);
		     gifLayer.setSourceEndTimeUs(compositionDurationUs);	
		     gifLayer.canProcessOnGpu();	
		     gifLayer.setStartTimeListener(layerListener);
		     gifLayer.setEffectPlayListener(layerEventListener);		
			 animationLayer =gifLayer;
		}
		return animationLayer;
	}

    
    /*
     * 导入到末尾.
     * */
    public void setConcatLayerListAsync(List<LSOAsset> listAssets,
    		OnAddAssetProgressListener listener) {
    	// Only one load may be in flight. A busy request is rejected through the listener with
    	// null and false.
    	if(assetLoading.get()){
    		if(listener!=null){
    			listener.onAddAssetCompleted(null, false);
    		}
    		LSOLog.e("addConcatLayerListAsync error. loading busy..." );
    		return;
    	}
    	// insertIndex is left at -1, as addPendingAssets last reset it, so these assets are
    	// appended to the sequence.
    	this.pause();
    	this.setOnAddVideoProgressListener(listener);
    	// The list and flags are written under assetLock, which addPendingAssets also holds, so
    	// the render thread sees either no request or a complete one.
    	synchronized (assetLock) {
			pendingAssets = new ArrayList<LSOAsset>();
			pendingAssets.addAll(listAssets);
			concatReplacing.set(true);
			assetLoading.set(true);
	    }	 
    }
    /*
     * 导入到合成的中间.
     * */
    public void insertConcatLayerListAsync(List<LSOAsset> listAssets, long time, OnAddAssetProgressListener listener) {
    	if(assetLoading.get() || listAssets==null){
    		if(listener!=null){
    			listener.onAddAssetCompleted(null, false);
    		}
    		LSOLog.e("insertConcatLayerListAsync error. loading busy..." );
    		return;
    	}
    	// Batches larger than LSOMaxValue.maxConcatAsset() are rejected through the listener.
    	if(listAssets.size()>LSOMaxValue.maxConcatAsset()){
    		if(listener!=null){
    			listener.onAddAssetCompleted(null, false);
    		}
			LSOLog.e("insertConcatLayerListAsync error. loading busy..." );
			return;
    	}
    	
    	pause();
    	this.setOnAddVideoProgressListener(listener);
    	
		if (concatLayers != null) {
			// The position is fixed now, from the clip at this time. The render thread inserts the
			// assets there in list order.
			insertIndex = concatLayers.indexAtTime(time);
		} else {
			insertIndex = -1;
		}

		synchronized (assetLock) {
			pendingAssets = new ArrayList<LSOAsset>();
			pendingAssets.addAll(listAssets);
			assetLoading.set(true);
			concatReplacing.set(true);
		}
    }
    
    /*
     * 替换合成Layer,替换的中间的.
     * */
    public void replaceConcatLayerListAsync(LSOAsset asset, LSOLayer layer, OnAddAssetProgressListener listener) {
    	// Only a clip currently active in the sequence can be replaced.
    	if (assetLoading.get() || layer==null || !concatLayers.containsActiveLayer(layer)) {
			if (listener != null) {
				listener.onAddAssetCompleted(null, false);
			}
			LSOLog.e("replaceConcatLayerListAsync error. loading busy...");
			return;
		}
    	assetLoading.set(true);
    	this.pause();
   	    
    	this.setOnAddVideoProgressListener(listener);
    		
    	// The render thread removes and releases this layer and inserts the new asset at its old
    	// index.
    	this.replacedLayer=layer;
    	synchronized (assetLock) {
    		pendingAssets = new ArrayList<LSOAsset>();
    		pendingAssets.add(asset);
    		concatReplacing.set(true);
        }	   
    }
       
    public List<LSOLayer> getAllConcatLayers(){
    	if(concatLayers!=null){
    		return concatLayers.copyLayers();
    	}
    	return null;
    }
    
    public List<LSOLayer>  getAllOverLayLayers(){
    	if(overlayLayers!=null){
    		return overlayLayers.copyLayers();
    	}
    	return null;
    }
    
    public List<LSOAudioLayer>  getAllAudioLayers(){
    	if(audioLayers!=null){
    		return audioLayers.copyLayers();
    	}
    	return null;
    }
    
    /**
     * Time of the frame last rendered in preview, or being encoded during export; written by the
     * render thread.
     */
    public long  getCurrentTimeUs(){
    	return frameTimeUs;
    }

    
    public  void addAssetAsync(LSOAsset asset, long startTimeUs, OnAddAssetProgressListener listener) {
    	
    	if(assetLoading.get()){
    		if(listener!=null){
    			listener.onAddAssetCompleted(null, false);
    		}
    		LSOLog.e("addVideoLayerAsync error. loading busy...");
    		return;
    	}
        // A null asset is ignored without calling the listener.
        if(asset!=null ){
        	
        	if(asset.isMV()){
        		// MV assets are limited to 5 s and 1280*720 = 921600 pixels. For example, 720x1280
        		// passes, but 1080x1920 is rejected through the listener.
        		if(asset.getDurationUs()>5*1000*1000 || (asset.getWidth()*asset.getHeight())>1280*720){
        			if(listener!=null){
        				listener.onAddAssetCompleted(null, false);
        			}
        			return;
        		}
        	}
        
        	this.pause();    // 设置成等待加载的状态
        	this.setOnAddVideoProgressListener(listener); //设置监听器
        	
    		synchronized (assetLock) {
    			pendingAssets = new ArrayList<LSOAsset>();
    			pendingAssets.add(asset);
    			// false routes a video to the overlay group at startTimeUs. A bitmap still goes
    			// into the sequence.
    			concatReplacing.set(false);
    			assetStartTimeUs=startTimeUs;
    			assetLoading.set(true);
    		}	
        }
    }
    
    public void addVideoEffectAsync(LSOAsset mvAsset, long startTimeUs, boolean isResume,OnAddAssetProgressListener listener){
    	if(assetLoading.get()){
    		LSOLog.e("正在加载其他视频文件, 请再增加完毕后在操作.");
    		if(listener!=null){
    			listener.onAddAssetCompleted(null, false);
    		}
    		return;
    	}
    	// Proceeds only for an MV asset with a listener; any other input returns silently with no
    	// callback.
    	if(mvAsset!=null && mvAsset.isMV() && listener!=null){
    		if(mvAsset.getDurationUs()>LSOMaxValue.maxVideoEffectDuration() || mvAsset.getWidth()*mvAsset.getHeight()>LSOMaxValue.maxVideoEffect720P()){
    			LSOLog.e("addMVLayerAsync error.  mv layer duration mast <5 seconds size < 720x1280");
    			listener.onAddAssetCompleted(null, false);
    			return;
    		}
    		this.pause();
    		this.assetStartTimeUs=startTimeUs;
    		// When true, addPendingAssets plays the new layer's time span once it is built.
    		this.effectPending=isResume;
    		this.setOnAddVideoProgressListener(listener); //设置监听器
	    	  
    		synchronized (assetLock) {
				pendingAssets = new ArrayList<LSOAsset>();
				pendingAssets.add(mvAsset);
				assetLoading.set(true);
			}
    	}
    }
    
    /*
     * 预览播放时, 按照片段进行预览.
     * */
	private void seekToRangeStart(){
		// Layers are prepared and the clock moved before the seek is marked pending, so the next
		// frame draws the range start.
		concatLayers.prepareLayers();
		overlayLayers.prepareLayers();
		timeline.seekTo(playRange.startTimeUs);
		
		pendingSeekUs = playRange.startTimeUs;
		seekPending.set(true);
		// Marking the range finished makes the next rendered frame pause and drop it, so a range
		// plays once and stops at its start.
		playRange.finished = true;
	}
	  
    public  void playTimeRange(long startTimeUs, long endTimeUs) {
    	// Ignored while assets load, because a batch can change the timing.
    	if(assetLoading.get()) return;    	      
    	if(!paused.get())
    		pause();
    	synchronized (rangeLock) {
    		// The range is built on first use. Later calls reuse it, re-arming it by setting
    		// enabled and clearing finished; the render loop then seeks to the start and resumes.
    		if(playRange==null){
    			playRange=new TimeRange(this,startTimeUs,endTimeUs);
    		}else{
    			playRange.startTimeUs=startTimeUs;
    			playRange.endTimeUs=endTimeUs;
    			playRange.enabled=true;
    			playRange.finished=false;
    		}
    	}
    }
    /*
     * 增加背景音乐.用于预览的时候播放
     * */
    public synchronized LSOAudioLayer addAudio(String audioPath, long startTimeUs) {
        // Pauses, then opens and prepares the file on the caller's thread. The layer is queued and
        // joins when the render thread calls applyPending. Returns null if the file cannot be
        // prepared or has no audio.
        pause();
        LSOAudioLayer audioLayer=null;
        MediaSource source = new MediaSource(audioPath);
        if(source.prepare() && source.hasAudio()){
				audioLayer = new LSOAudioLayer(source);
				
				audioLayer.setStartTimeOfComp(startTimeUs);
				audioLayer.prepare();
				audioLayer.setSuspended(false);
				audioLayer.setCompDurationUs(compositionDurationUs);
				audioLayers.queueAdd(audioLayer); 
        }else{
        	LSOLog.e( "addAudioLayer error.path is :" + audioPath);
        }
        return audioLayer;
    }

    public LSOLayer getCurrentConcatLayerByTime(long timeUs){
    	if(concatLayers!=null){
    		return concatLayers.getLayerAtTime(timeUs);
    	}
    	return null;
    }
    
    // 将预览时该Layer进行删除.
    public  synchronized void removeLayerAsync(LSOLayer moLayer){

    	// The owning group is not known here, so removal is asked of all three groups.
    	if(overlayLayers!=null){
    		overlayLayers.removeLayer(moLayer);
    	}
    	if(concatLayers!=null){
    		concatLayers.removeLayer(moLayer);
    	}
    	if(backgroundLayers!=null){
    		backgroundLayers.removeLayer(moLayer);
    	}
    }

    public void removeAllOverlayLayersAsync(){ 
    	if(overlayLayers!=null){
    		overlayLayers.requestClearIfNotConcat();    		
    	}
    }
  
    public void removeAudioLayerAsync(LSOAudioLayer audioLayer){
    	if(audioLayer!=null){
    		audioLayers.queueRemove(audioLayer);
    	}
    }
    
    public void removeALLAudioLayer(){
    	if(audioLayers!=null){
    		audioLayers.requestClear();
    	}
    }
    
    
    /**
     * Only the first call from state 601 starts the render thread. The call blocks until the
     * thread leaves state 602. A failed setup goes back to 601, so a later call tries again.
     * Later calls return true while the thread runs.
     */
    public boolean setup() {
    	
        // The state moves to 602 before the thread starts, so another caller arriving meanwhile
        // takes the other branch and gets true.
        if(renderState.get() == 601){
            renderState.set(602);
            Thread thread= new Thread(this);
            thread.start();
            waitForSetup();
            // Only 603 counts as success; a failed setup has put the state back to 601.
            if(renderState.get() == 603){
            	return true;
            }else{
            	return false;
            }
        }else{
        	if(renderState.get() > 601){
        		return true;
        	}else{
        		return false;
        	}
        }    
    }

    public void startPreview(boolean pauseAtFirst) {
		// Without a surface, the error is reported and nothing changes.
		if (surfaceTexture == null) {
			deliverError(1205);
			return;
		}
      this.pauseOnStart=pauseAtFirst;
      // Ignored during export, while the render thread is in runExport.
      if(exporting.get()){
    	  LSOLog.e( "startPreview error.  exporting.  code is 20013");
    	  return;
    	 
      }
      // First start: the move from 603 to 604 releases run() from its warm-up loop into
      // previewLoop. Later calls just resume a paused preview.
      if(renderState.get()==603){
    	   renderState.set(604);
    	   this.notifyStateChanged(LSOStateType.PLAYING);
      }else{
    	   if(!isPlaying()){
    		  resumePlayback();
    	   }else{
    		  LSOLog.w( "call start preview . nothing to do . is playing is true");
    	   }
       }
    }

    
    public void startExport(LSOExportType type) {
    	// Ignored if an export is running. Otherwise playback pauses and, only when running, the
    	// size is chosen and exporting is set; the preview loop sees the flag and exits, and run()
    	// then calls runExport.
    	if(exporting.get()) return;
    	this.pause();
        if(renderState.get() == 604){ //在运行的情况下,启动. 
           Vector2 in = new Vector2( inputWidth, inputHeight);
           Vector2 pa=in;
           
            // A type not listed here keeps the input size.
            if(type == LSOExportType.TYPE_360P){
                pa = TimeUtil.fitTo360x480(in);
            }else if(type == LSOExportType.TYPE_480P){
                pa = TimeUtil.fitTo480x848(in);
            }else if(type == LSOExportType.TYPE_540P){
                pa = TimeUtil.fitTo544x960(in);
            }else if(type == LSOExportType.TYPE_720P){
            	pa = TimeUtil.fitTo720(in);
            }else if(type == LSOExportType.TYPE_1080P){
            	pa = TimeUtil.fitTo1088(in);
            }else if(type == LSOExportType.TYPE_4K){
            	pa = TimeUtil.fitTo2160(in);
            }
            
            
              // For example, with input 0x0 and an unlisted type, pa is (0,0) and the composition
              // size is used.
              if(pa.x>0 && pa.y>0){
                  exportWidth=(int)pa.x;
                  exportHeight=(int)pa.y;
              }else{
            	 
                  exportWidth=compWidth;
                  exportHeight=compHeight;
              }          
              exporting.set(true);
           
        }else{
        	LSOLog.e(  getClass().getName() +" play error.  code is 20014");
       }
    }
  
    public void startExport( int outPutWidth, int outPutHeight ) {
    	if(exporting.get()) return;
    	this.pause();
        if(renderState.get() == 604){ //在运行的情况下,启动.  	
            Vector2 scaleSize = new Vector2(outPutWidth,outPutHeight);
           
              // A zero or negative side falls back to the composition size; for example, (0,720)
              // exports at compWidth x compHeight.
              if(scaleSize.x>0 && scaleSize.y>0){
                  exportWidth=(int)scaleSize.x;
                  exportHeight=(int)scaleSize.y;
              }else{
            	 
                  exportWidth=compWidth;
                  exportHeight=compHeight;
              }
              
              exporting.set(true);
        }else{
        	LSOLog.e(  "startExport  error.  code is 20014");
       }
    }
    
   
    /**
     * Body of the render thread. Setup reports to setup() through renderState and renderLock, then
     * the thread warms up at 603 and loops over preview and export passes until stop is requested,
     * then tears everything down.
     */
    @Override
    public void run() {
        try{
        	// Clears any loop-seek target left from a previous run.
        	loopSeekUs.set(-1);
        	// 进入预览模式
        	TimeUtil.logRunning(getClass().getName());
        	// Every early return goes back to 601 and calls notifySetup, so waitForSetup returns
        	// and setup() returns false.
        	if (this.surfaceTexture == null){        		  
        	    renderState.set(601);
        	    notifySetup();
        	    return;
          	}
        	
        	// A failed isEditEnabled check reports and abandons setup, just like a missing
        	// surface.
        	boolean  isGoodOutput=  TimeUtil.isEditEnabled();
         	if(isGoodOutput==false) {
         		TimeUtil.reportVideoAuthFailed();
         		renderState.set(601);
         		notifySetup();
    	        return;
         	 }
           	
           // The EGL context and window surface are created here so all GL calls stay on this
           // thread.
           eglCore = new EglCore(1);
	       windowSurface = new EglWindowSurface(eglCore, new Surface(surfaceTexture), false);
	       
	       boolean success=  windowSurface.create();
	       // On failure, the context is released and setup reports failure.
	       if(success==false){
	       	    if(eglCore!=null){
	       	    	eglCore.release();
	       	    	eglCore=null;
	       	    }
	       	    LSOLog.e(  getClass().getName()+" build window surface error."); 
	       	    renderState.set(601);
	       	    notifySetup();
			    return;
		   }

	       // Make current, set the viewport and clear once before reporting ready, so the surface
	       // shows the background color at once.
	       windowSurface.makeCurrent();
	       GlViewport.set(surfaceWidth, surfaceHeight);
	       GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
	       GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
	       LayerShader.init();
	       // 设置运行状态等
	       renderState.set(603);
	       // Wakes setup(), which sees 603 and returns true.
	       notifySetup();
	       
	       /*
	        * 在我们还没有开始之前, 我们可以进行一些努力,尤其是进行video编解码器之类的初始化.
	         * 例如在setup段, add一些素材.
	        * */
	       while(renderState.get() == 603 && !stopRequested.get()){
	    	   // Until startPreview sets 604, queued layer, audio and asset changes are applied
	    	   // every 10 ms but only the background color is drawn, so layers added after setup
	    	   // are ready before playback.
	    	   concatLayers.renderLayersSafe(eglCore);
	    	   if(backgroundLayers.renderLayersSafe(eglCore)){
	    		   backgroundLayer=backgroundLayers.getTransitionLayer();
	    	   }
	    	   overlayLayers.renderLayersSafe(eglCore);
	    	   
	    	   audioLayers.applyPending();
			   addPendingAssets();
	    	   
	    	   windowSurface.makeCurrent();
	   	       GlViewport.set(surfaceWidth, surfaceHeight);
	   	       GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
	   	       GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
	   	       TimeUtil.sleepMillis(10);
	       }
	       
	       // One more apply pass after the warm-up, for requests that arrived during its last
	       // sleep.
	       TimeUtil.sleepMillis(5);
	       
	       if(!stopRequested.get()){
	    	   if(backgroundLayers.renderLayersSafe(eglCore)){
		    		  backgroundLayer=backgroundLayers.getTransitionLayer();
		    	}
	    	   concatLayers.renderLayersSafe(eglCore);
	    	   overlayLayers.renderLayersSafe(eglCore);
	           audioLayers.applyPending();
	       }
	       
           
	       // Each pass previews until stopped or an export is asked for, then exports if asked,
	       // then pauses. Passes after the first start paused on their first frame.
	       boolean needStartPause=true;
	       while(!stopRequested.get()){
	    	   previewLoop(needStartPause);
	    	   needStartPause=false;

			   if(exporting.get()){
				   runExport();
			   }
		   
		      // 切换或结束, 回到最上方循环
	           pause();    // 等待恢复.
	           
	           // 尤其是我们在编辑或设置相关属性时, 最好是停止在第一帧.(方便于从0开始修改)
	           pauseOnStart=true;
	       }
           
	       //==============运行完毕============================
	       if(backgroundLayer!=null)
	    	   backgroundLayer.releaseResources();
	       
	       // The surface and layers are released before the EGL context, since they use it.
	       if(windowSurface!=null){
	    	   windowSurface.release();
	    	   windowSurface=null;
	       }    
	       overlayLayers.clearAllLayers();
	       concatLayers.clearAllLayers();
	       audioLayers.releaseAll();
	       
	       if(eglCore!=null){
	    	   eglCore.release();
	    	   eglCore=null;
	       }
	       
	       // The state goes back to 601 and the stop, pause and seek flags are reset, so setup()
	       // can start a fresh run.
	       SourcePool.getInstance().clear();
	       renderState.set(601);
	       stopRequested.set(false);
	       paused.set(false);
	       seekPending.set(false);
	       	 
	       renderState.set(601);
	       TimeUtil.logCompleted(getClass().getName());
	       // Wakes anyone in waitForPause: the run has ended.
	       signalRenderDone();  //==============完整的运行结束=======================
        }catch (Exception e) {  //这里用Exception指代所有异常
        	// On any exception, the same resources are torn down, error 1200 is reported and the
        	// state returns to 601. No notify is sent, but waitForSetup still returns within its
        	// 200 ms poll once the state is 601.
        	LSOLog.e(getClass().getName()+" run is error!!!", e);
        	LayerShader.shutdown();
        	if(backgroundLayer!=null)
	    	   backgroundLayer.releaseResources();
        	overlayLayers.clearAllLayers();
	        concatLayers.clearAllLayers();
	        audioLayers.releaseAll();
	        if(windowSurface!=null){
	    	   windowSurface.release();
	    	   windowSurface=null;
	        }    
	         
	        if(eglCore!=null){
	    	  eglCore.release();
	    	  eglCore=null;
	        }
	        notifyError(1200);

	        renderState.set(601);
	        TimeUtil.sleepMillis(10);
        }
    }

    /*
     * 刷新整个合成的时间.并设置给时间轴.
     * */
    void updateCompTime(boolean isForceUpdate){
        // Keeps the old duration to tell whether anything changed.
        long now=compositionDurationUs;
        
        synchronized (compLock) {
	        // Duration comes from the sequence alone; overlays and audio do not lengthen the
	        // composition.
	        compositionDurationUs = concatLayers.computeTotalDuration();
	        setDurationUs(compositionDurationUs);	   
	        if(timeline!=null){
	           timeline.setDurationUs(compositionDurationUs);
	        }
	        // 刷新层在合成中起始时间和持续时间.
	        concatLayers.updateLayerIndices();
	        concatLayers.updateDisplayTimes();
	        concatLayers.logLayers();
	        
	        // Listeners are told only on a real change or when forced; for example, going from
	        // 10,000,000 to 12,000,000 µs seeks all groups and audio and notifies.
	        if(now != compositionDurationUs || isForceUpdate){        
	        	concatLayers.seekLayers(compositionDurationUs);
	        	overlayLayers.seekLayers(compositionDurationUs);
	        	backgroundLayers.seekLayers(compositionDurationUs);
	        	audioLayers.setAllPosition(compositionDurationUs);
	            notifyDurationChanged();   //通知合成时间改变.	          
	            LSOLog.d( "composition time changed  now is:"+compositionDurationUs);
	        }
        }     
    }

    /*
     * 打印出所有的素材时间戳.
     * */
    public void printAllConcatLayerTime() {
        synchronized (compLock) {
            LSOLog.i("*******************************************************************");
            LSOLog.i("*  ");
            LSOLog.i("*   composition duration :"+compositionDurationUs);
            if(concatLayers!=null){
                concatLayers.logLayerTimes();
            }
            LSOLog.i("*  ");
            LSOLog.i("*******************************************************************");
        }
    }
    
    /**
     * Runs on the render thread under assetLock and builds layers for every staged asset. A batch
     * is processed whole in one call and then all loading state is cleared.
     */
    private void addPendingAssets()throws Exception {
        synchronized (assetLock) { 	  
        	List<LSOLayer> completed=new ArrayList<LSOLayer>();
        	if(assetLoading.get()&&pendingAssets!=null && pendingAssets.size()>0){
        		final int count=pendingAssets.size();
        		boolean isConcatLayer=false;
        		boolean isMVAssets=false;
        		LSOLayer layer=null;
        		for(int i=0;i<count;i++){
        			 final LSOAsset asset=pendingAssets.get(i);
        			 //当为替换当前layer, 则要删除和恢复相关.
        			 if(replacedLayer!=null){
        				 insertIndex=concatLayers.getLayers().indexOf(replacedLayer);
        				concatLayers.getLayers().remove(replacedLayer);
      	                replacedLayer.releaseResources();
      	                replacedLayer=null;
        			 }
        			 
        			 
        			 if(asset.isVideo()){
        				final VideoMeta source=asset.videoAsset.getSource();
          	          
          	      		// Layer type passed to the video layer: 1 for sequence clips, 7 otherwise.
          	      		int layerType=concatReplacing.get() ? 1 : 7;

          	      	
          	      	    ThumbnailVideoLayer videoLayer=new ThumbnailVideoLayer(source,layerType,context);
          	      	    
          	      	    if(concatReplacing.get()){
                        	// Each insert moves the index on, keeping list order; for example,
                        	// index 2 with three assets fills positions 2, 3 and 4.
                        	if(insertIndex>=0){
          	      	            concatLayers.insertLayer(videoLayer,insertIndex);
          	      	            insertIndex++;
                        	}else{
              	                concatLayers.addLayer(videoLayer);	
            	      	    }
          	      	    }else{
          	      	    	// The overlay video is added only when isBo1Ready is true; otherwise a
          	      	    	// failure is reported and the layer is not added to any group.
          	      	    	if(TimeUtil.isBo1Ready()){
          	      	    		overlayLayers.addLayer(videoLayer);
          	      	    	}else{
          	      	    		TimeUtil.reportAdvanceAuthFailed();
          	      	    	}
          	      	    	videoLayer.setStartTimeOfComp(assetStartTimeUs);
              	            videoLayer.setSourceEndTimeUs(compositionDurationUs);
          	      	    }
          	      	 
          	            videoLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);// 设置播放的大小和渲染的大小 
          	            
          	            videoLayer.initTransform();
          	            videoLayer.onAttach();
          	            
          	            videoLayer.setStartTimeListener(layerListener); 
          	            videoLayer.setEffectPlayListener(layerEventListener);

          	            // Holds the last asset's answer, so a mixed batch refreshes the duration
          	            // only if its last layer is a sequence layer.
          	            isConcatLayer=videoLayer.isConcatLayer();
          	            completed.add(videoLayer);
          	            
          	            notifyAddAssetProgress(100, i+1, count);
        			 }else if(asset.isMV()){
        				 // MV assets always become overlay layers and report progress as one of
        				 // one.
        				 isMVAssets=true;
        				 isConcatLayer=false;
        				 BufferLayer mvLayer=new BufferLayer(asset.mvAsset, context);
        				 mvLayer.setStartTimeOfComp(assetStartTimeUs);   
        				 mvLayer.setSourceEndTimeUs(compositionDurationUs);
        				 mvLayer.onAttach();
        				 notifyAddAssetProgress(0, 1, 1);
        				 
        			     mvLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);// 设置播放的大小和渲染的大小
        			     mvLayer.initTransform();
        			     
        			     overlayLayers.addLayer(mvLayer);
        			     
        			     mvLayer.setStartTimeListener(layerListener);
        			     mvLayer.setEffectPlayListener(layerEventListener);
        			     
        			     completed.add(mvLayer);
        			     layer=mvLayer;
        			 }else if(asset.bitmapAsset!=null){
        				 BitmapImageLayer  imageLayer=new  BitmapImageLayer(asset.bitmapAsset, 2,context);
        				 imageLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
        	        	 imageLayer.initTransform();
        	        	 imageLayer.setStartTimeListener(layerListener);
        	        	 imageLayer.setEffectPlayListener(layerEventListener);
        	        	 
        	        	 notifyAddAssetProgress(100, i+1, count);
        	             if(insertIndex>=0){
      	                    concatLayers.insertLayer(imageLayer,insertIndex);
      	                    insertIndex++;
        	             }else{
        	                concatLayers.addLayer(imageLayer);
        	             }   
        	             isConcatLayer=imageLayer.isConcatLayer();
        	            completed.add(imageLayer);	 
        			 }
        		}      		
        		// Loading state is cleared so the next request is accepted.
        		pendingAssets.clear();
        		pendingAssets=null;
        	   insertIndex=-1;
        	   concatReplacing.set(false);
        	   assetLoading.set(false);
        	   if(isConcatLayer){
        		   // Forced, so layers and audio are seeked and listeners told even if the total
        		   // length is unchanged.
        		   updateCompTime(true);  
        	   }
        	   notifyLayersChanged(completed);
        	   // For an MV batch with effectPending set, the new layer's span is previewed once.
        	   if(effectPending){
        		   if( isMVAssets && layer!=null){
        			   this.playTimeRange( layer.getStartTimeOfComp(), layer.getStartTimeOfComp()+layer.displayDurationUs);
        		   }
        	   }
        	}
        }
    }
    
    
 
	/**
	 * Runs preview until stop or export is requested, then returns true.
	 */
	private boolean previewLoop(boolean isFirst)  throws Exception {
		// Preview renders at composition size. Audio layers are disabled here; export enables
		// them.
		if(backgroundLayer!=null){
			backgroundLayer.setForceRender(false);
			backgroundLayer.setTextureSize(compWidth, compHeight);
		}
		
		overlayLayers.updateLayersViewport(false,compWidth, compHeight);
		concatLayers.updateLayersViewport(false,compWidth, compHeight);
        
		audioLayers.setAllEnabled(false);
   
        // On the first preview pass the new timeline runs from its first reading (pauseOnStart
        // holds it on the first frame); later passes start it again.
        if(!isFirst){
           timeline.start();
        }
        LSOLog.d(  getClass().getName()+" run preview model...");
        
        windowSurface.makeCurrent();
	    GlViewport.set(surfaceWidth, surfaceHeight);
	    GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
	    GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
        boolean  needPause=false;
        boolean  firstFrame=true;
        while (!stopRequested.get() && !exporting.get()) {
        	       	
			// Queued group changes are applied first. A changed sequence can change the duration,
			// so it is recomputed.
			if(concatLayers.renderLayersSafe(eglCore)){
				updateCompTime(false);
			}
			
			if(backgroundLayers.renderLayersSafe(eglCore)){
	    		backgroundLayer=backgroundLayers.getTransitionLayer();
	    	}
			overlayLayers.renderLayersSafe(eglCore);
			audioLayers.applyPending();
			addPendingAssets();	 	
        	
            // While the activity is paused, changes are still applied but nothing is drawn.
            if (activityPaused.get()) { // 如果Activity暂停, 休息.
                TimeUtil.sleepMillis(5);
                continue;
            }

            // 动态创建surface,在运行的时候
            if (windowSurface == null && surfaceTexture != null) {// 构造窗口surface
                windowSurface = new EglWindowSurface(eglCore, new Surface(surfaceTexture), false);
                if(windowSurface.create()==false){
                    if(eglCore!=null){
                        eglCore.release();
                        eglCore=null;
                    }
                    LSOLog.e(  getClass().getName()+" build window surface error.");
                    throw new Exception(getClass().getName()+" build window surface error.");
                }
            }

            // Applies a staged switch at the top of the pass, before anything is drawn with the
            // old sizes.
            if (surfaceSwitchPending.get() && this.newSurfaceTexture != null && newSurfaceHeight>0 && newSurfaceWidth>0) { // 如果有窗口变化(切换SurfaceView);需要先切换
                // surface
                if (newSurfaceTexture != surfaceTexture) {// 两个surfaceTexture不同.
                    if (windowSurface != null) {
                        windowSurface.release();
                        windowSurface = null;
                    }
                    surfaceTexture = newSurfaceTexture;
                    windowSurface = new EglWindowSurface(eglCore, new Surface(newSurfaceTexture), false);
                    if(windowSurface.create()==false){
                        if(eglCore!=null){
                            eglCore.release();
                            eglCore=null;
                        }
                        LSOLog.e(  getClass().getName()+" build window surface error.");
                        throw new Exception(getClass().getName()+" build window surface error.");
                    }
                }
                compWidth = newCompWidth;
                compHeight = newCompHeight;
                surfaceWidth = newSurfaceWidth;
                surfaceHeight = newSurfaceHeight;

                windowSurface.makeCurrent();
                GlViewport.set(surfaceWidth, surfaceHeight);
                GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
                GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);

	                // 改变所有层(包括背景层)的视图的大小..
                
                synchronized (backgroundLayers) { 
	                // Every layer gets the new composition and view sizes, including the
	                // background.
	                for (LSOLayer layer : backgroundLayers.getLayers()) {
	                    layer.setViewSizeOnly(compWidth, compHeight, surfaceWidth, surfaceHeight);
	                }
                }
                synchronized (concatLayers) {
	                for (LSOLayer layer : concatLayers.getLayers()) {
	                    layer.setViewSizeOnly(compWidth, compHeight, surfaceWidth, surfaceHeight);
	                }
                }
                synchronized (overlayLayers) {
	                for (LSOLayer layer : overlayLayers.getLayers()) {
	                    layer.setViewSizeOnly(compWidth, compHeight, surfaceWidth, surfaceHeight);
	                }
                }

                surfaceSwitchPending.set(false);
                surfaceSwitched.set(false);
            }
            
          // The clock reached the end: loop-seek, restart the range, or stop at the end, in that
          // order of priority.
          if (  timeline != null && timeline.completed.get()) { 
        	
        	   // A seekState of 1 means jump back to seekTargetUs and let the next frame publish
        	   // its time.
        	   if(seekState.get()==1){ // looper操作.
        		   pause();
        		   seekToTimeUs(seekTargetUs.get());
        		   seekState.set(2);
        	   }else{ // 非looper操作. playRange不为空.
        		if(playRange!=null){
        			seekToRangeStart();  // 从头开始设置时间戳.
        		}else{// playRange为空,
        			
        			// On the first pass after completion, the end time is reported once and
        			// preview pauses. needPause stops this repeating, and later passes sleep until
        			// a seek or resume makes the clock run again.
        			if(needPause==false){
        				needPause=true;
        				loopSeekUs.set(-1);
                        setCurrentTime(getDurationUs());
                        notifyTimeSeek(getDurationUs());
                        notifyPlayTick();
                        pause();  //设置为暂停. 然后退出. 继续等待资源释放.
                        LSOLog.d("play completed..." );	
        			}else{ // 播放完毕,并且未有设置新的时间点. 继续等待, 等待下一次资源释放.
        			       TimeUtil.sleepMillis(6); 
        			}
        		  }
        	   }
           } else {// 未播放完毕.
        	   needPause=false;// 因为未播放完毕, 确保needPause都为false;
               boolean shouldRender = false;// 是否应该render

               // The first frame skips this and renders at frameTimeUs. After that, paused beats
               // seek, which beats the clock.
               if (!firstFrame && timeline != null) {  //不是第一次循环, 且时间轴不为null
            	   long  newTimeUs=timeline.getCurrentTimeUs();
            	   
                   // While paused, every pass redraws at the clock's time, so edits show on the
                   // held frame.
                   if(paused.get()){
                	   frameTimeUs = newTimeUs;
                	   shouldRender = true;
                   }else if (seekPending.get() && pendingSeekUs >= 0) {
                       frameTimeUs = pendingSeekUs;
                       pendingSeekUs = -1;
                       seekPending.set(false);
                       shouldRender = true;
                   } else if (newTimeUs == 0 || newTimeUs > (frameTimeUs + timeToleranceUs)) {
                		   frameTimeUs = timeline.getCurrentTimeUs();
                           shouldRender = true;
                    }
               }
             
               if(firstFrame || shouldRender) {
                   final long newTimeUs = frameTimeUs;
                   // The public time moves only during normal play; seeks and pauses publish it
                   // through seekState 2 or notifyTimeSeek.
                   if (!seekPending.get() && !paused.get()) {
                	   setCurrentTime(newTimeUs);
                   }
                   
                   if(seekState.get()==2){
                       setCurrentTime(newTimeUs);
                       seekState.set(0);
                   }
                   
                   // Callbacks fire only when the time differs from the last drawn frame.
                   if(lastRenderTimeUs!=newTimeUs){
                	   sendBeforeRenderFrame(newTimeUs);
                	   notifyTimeSeek(newTimeUs);
                   }
                   lastRenderTimeUs=newTimeUs;
                   
                   // A failed check reports 1204 and requests a stop; nothing is drawn for this
                   // frame.
                   if(!LayerShader.isLayerValid(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha, 6)){
                	   notifyError(1204);
                       stopRequested.set(true);
                   } else {
                   
                   if (backgroundLayer != null) {
                       backgroundLayer.onTimeChanged(newTimeUs);
                   }
                   
                   // Times and transforms are updated before the clear and draw. The draw order is
                   // background, sequence, then overlay.
                   concatLayers.updateLayersTime(newTimeUs);
                   overlayLayers.updateLayersTime(newTimeUs);
                   
                   //取音频层数据.
                  audioLayers.seekAll(newTimeUs);
                  
                  if(backgroundLayer != null){
                     backgroundLayer.applyTransform();
                  }
                  concatLayers.refreshLayers();
                  overlayLayers.refreshLayers();
                   

                  windowSurface.makeCurrent();
                  GlViewport.set(surfaceWidth, surfaceHeight);
                  GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
                  GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
                  // Layers are skipped while a surface switch is flagged, so only the background
                  // color shows until it is applied.
                  if(surfaceSwitched.get() == false){
                      
                      if (backgroundLayer != null) {
                          backgroundLayer.refreshTexture();
                      }
                      	concatLayers.processLayers();
                      	overlayLayers.processLayers();
                      
                   }            
	               LayerShader.flushLayers();
	               
                   // Presentation time is in nanoseconds; for example, 40,000 µs becomes
                   // 40,000,000.
                   windowSurface.setPresentationTime(newTimeUs * 1000);
                   windowSurface.swapBuffers();
                  
                   synchronized (rangeLock) {
                       if(playRange!=null){
                    	   // A finished range pauses and is dropped.
                    	   if(playRange.finished==true){
                    		    pause();
                    		    playRange=null;
                    	   }
                    	   else if(playRange.enabled){
                    		    concatLayers.prepareLayers();
                            	overlayLayers.prepareLayers();
                            	playRange.enabled=false;
       				            timeline.seekTo(playRange.startTimeUs);
       				           
       				            pendingSeekUs = playRange.startTimeUs;
       				            seekPending.set(true);
       				            this.resumePlayback();
                    	   }else if(newTimeUs >= playRange.endTimeUs){
                    		   seekToRangeStart();
                    	   }
                       }
                   }
                   }
              
              // Pausing after drawing, not before, means the first frame is on screen while held.
              if(firstFrame && pauseOnStart){
            	  pause();
              }
              
              firstFrame=false;
              
              // Once the frame passes loopSeekUs, jump to seekTargetUs once and disarm.
              if(loopSeekUs.get()>=0){
            	  if(frameTimeUs>loopSeekUs.get()){
            		   seekToTimeUs(seekTargetUs.get());
            	       seekState.set(2);
            	       loopSeekUs.set(-1);
            	  }
              }
               } else {
                   // No frame is due yet, so poll again shortly.
                   TimeUtil.sleepMillis(2);
               }
          }

                // 让出一些时间.
            if (seekPending.get() || paused.get()) {
                    // Yield longer while held or seeking, since the clock is not advancing.
                    TimeUtil.sleepMillis(6);
            }
        }// while end.
        LSOLog.d(  getClass().getName()+ " exit preview mode...");
        return true;
	}

    /**
     * Encodes the whole composition at fixed frame steps, mixes the audio, and merges the two. On
     * cancel, the video file is deleted instead.
     */
    private boolean runExport() throws Exception {
        VideoEncoder vEncoder = null;
        LSOLog.d(  getClass().getName()+ " run export mode ....");
        
        // No size from startExport falls back to the composition size.
        if (exportWidth == 0 || exportHeight == 0) {
            exportWidth = compWidth;
            exportHeight = compHeight;
        }
         ExportHolder.getInstance().flushAll();

        // Both sides go through fixWidth1936 before the encoder sees them.
        exportHeight = TimeUtil.fixWidth1936(exportHeight);
        exportWidth = TimeUtil.fixWidth1936(exportWidth);

   	    // Selection is cleared before encoding starts.
   	    overlayLayers.deselectAll();
   	    concatLayers.deselectAll();
   	    backgroundLayers.deselectAll();
   	     
   	    LSOLog.d(  "concat composition export size is :"+exportWidth+" x " + exportHeight);
   	    
   	    // The background and layers switch to export size, and the background is forced to render.
   	    if(backgroundLayer!=null){  //导出模式时, 通知数据的大小也要变化
   	    	backgroundLayer.setForceRender(true);
   	    	backgroundLayer.setTextureSize(exportWidth, exportHeight);
   	    }
   	    overlayLayers.updateLayersViewport(true,exportWidth,exportHeight);
        concatLayers.updateLayersViewport(true,exportWidth, exportHeight);
        audioLayers.setAllEnabled(true);

		// Audio is set up and started before video, so its path is ready to wait on after
		// encoding.
		audioMixer = new AudioMixEncodePad();
		audioMixer.initHead(compositionDurationUs);
		prepareExportAudio();
		audioMixer.start();

        vEncoder = new VideoEncoder();
        vEncoder.init();
        exportVideoPath = FileUtils.createVideoPath();

        // The bit rate is exportBitRate, or one derived from the frame's pixel count when it is 0.
        int rate=frameRate==0?25:frameRate;
        int bitRate=exportBitRate;
        if(bitRate==0){
            bitRate = TimeUtil.bitrateForPixelsLow(exportWidth*exportHeight);
        }
        vEncoder.setup(eglCore, exportWidth, exportHeight,bitRate, rate, exportVideoPath);
        vEncoder.start();

        // 下面是将新的视频宽高设置进去.  通知需要导出的yuv数据的大小也要变化
        GlViewport.set(exportWidth, exportHeight);
        // The viewport and clear use the export size; the encoder surface is made current just
        // before the loop.
        GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
        GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
        LayerShader.init();

        // Export always starts at time 0, whatever the preview position was.
        frameTimeUs = 0;
        boolean  UpdateComp=true;
        int frameCounter=0;
        vEncoder.makeCurrent();
        // Includes the frame at exactly the duration; for example, 1,000,000 µs at 25 fps encodes
        // frames 0 to 25, 26 in all.
        while (exporting.get() && !stopRequested.get() && frameTimeUs<=compositionDurationUs) {
        	// On a failed check, 1204 is reported, a stop is requested, and the method returns at
        	// once.
        	if(!LayerShader.isLayerValid(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha, 6)){
        		 notifyError(1204);
        		 stopRequested.set(true);
        		 return false;
        	 }
        	
        	notifyTimeChanged(frameTimeUs);
        	sendBeforeRenderFrame(frameTimeUs);
      
            
            if (backgroundLayer != null) {
                backgroundLayer.onTimeChanged(frameTimeUs);
            }
            
            concatLayers.updateLayersTime(frameTimeUs);
            overlayLayers.updateLayersTime(frameTimeUs);
          
            if (backgroundLayer != null) {
                backgroundLayer.applyTransform();
            }
            
            // Only layers whose checkDisplayState is true get their transform; the loop stops
            // early on cancel or stop.
            for(LSOLayer layer:concatLayers.getLayers()){
            	if(stopRequested.get()|| !exporting.get() ){
            		break;
            	}
            	if(layer.checkDisplayState()){
            	   layer.applyTransform();
            	}
            }
            for(LSOLayer layer:overlayLayers.getLayers()){
            	if(stopRequested.get()|| !exporting.get() ){
            		break;
            	}
            	if(layer.checkDisplayState()){
            	   layer.applyTransform();
            	}
            }
        
            GlViewport.set(exportWidth, exportHeight);
            GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
            GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
            
            if (backgroundLayer != null) {
                backgroundLayer.refreshTexture();
            }
            
            
            concatLayers.processLayers();
            overlayLayers.processLayers();
          
            LayerShader.flushLayers();
         
             if(frameTimeUs>compositionDurationUs){
            	 frameTimeUs=compositionDurationUs;
             }
            
            vEncoder.encodeFrame(frameTimeUs);
            
            // The encoder state is checked from the second frame on; a value of -2 reports error
            // 1200 and export continues.
            if(UpdateComp==false){
            	long error=vEncoder.getEncodeState();
            	if(error==-2){
            		notifyError(1200);
            	}
            }
            UpdateComp=false;
            
            frameCounter++;
            // The long multiply avoids int overflow on long exports; for example, frame 3 at 25
            // fps is 3*1000000/25 = 120,000 µs.
            frameTimeUs = frameRate!=0 ? (frameCounter * 1000000L) / frameRate : (frameCounter * 1000000L) / 25;
        }

		// End of stream is signalled only for a finished export, not a cancelled one.
		if (!stopRequested.get() && exporting.get()) {
			vEncoder.signalEndOfStream();
		}
        LayerShader.shutdown();
        vEncoder.release();

		// *************************取消时不合并音频.******begin******************
		if (stopRequested.get() || !exporting.get()) {
			// A cancelled export leaves no file.
			FileUtils.deleteFile(exportVideoPath);
		} else {
			// Waits for the mixed audio; if it exists and merges, the merged file is reported,
			// otherwise the video-only file is.
			String audioPath = audioMixer.waitForPath();
			String mmp =FileUtils.createTempPath();

			boolean isMerged = false;
			if (FileUtils.fileExist(audioPath)) {
				isMerged = DrawPadAllRunnable2.mergeAudioVideo(exportVideoPath, audioPath, mmp);
			}
			if (isMerged) {
				FileUtils.deleteFile(exportVideoPath);
				notifyExportCompleted(mmp);
			} else {
				notifyExportCompleted(exportVideoPath);
			}
		}
		// ******************************************end******************************
       
        exporting.set(false);
        // With exporting now false, run() pauses and starts another preview pass.
        LSOLog.d(getClass().getName()+ " exit export mode ....");
        return true;
    }

    private void prepareExportAudio(){
        // The layers' clip settings go to the mixer first, then each audio layer as a segment.
        overlayLayers.applyClipSettings(audioMixer);
        concatLayers.applyClipSettings(audioMixer);

        for(LSOAudioLayer audioLayer: audioLayers.layers){
          AudioFileLayer afl=audioMixer.addSegment(audioLayer.getAudioFilePath(),  audioLayer.getOriginalDurationUs(), audioLayer.getStartTimeOfComp());
          if(afl!=null){
              // Each segment plays from its start for its display duration at its volume, without
              // looping.
              afl.setRange(0, audioLayer.getDisplayDurationUs());
              afl.setVolume(audioLayer.getAudioVolume());
              afl.setLooping(false);
          }
        }
    }
    
    
    public void pause(){  	
        // Can be called from any thread. It holds the flag, the clock and all three groups,
        // forwards to the audio layers, and notifies PAUSE.
        paused.set(true);
        timeline.setPaused(true);
        concatLayers.setLayersPaused(true);
        overlayLayers.setLayersPaused(true);
        backgroundLayers.setLayersPaused(true);        
        audioLayers.setAllPlaying(true);
        
        notifyStateChanged(LSOStateType.PAUSE);
    }
    
    /**
     * Called to inform the engine the activity is paused, called from another
     * thread, usually activities ui thread.
     */
    public void onActivityPaused( boolean pause) {
    	// Blocks for up to about 100 ms (five 20 ms waits) or until run() ends; the render loop
    	// reacts to the flag on its next pass.
    	activityPaused.set(pause);
        waitForPause();
    }
  
    //从pause或seek状态, 恢复过来.
     final void resumePlayback(){
    	// Does nothing unless paused. A pending seek target becomes frameTimeUs, so play resumes
    	// from it.
    	if(timeline!=null && paused.get()){
    		if (seekPending.get() && pendingSeekUs >= 0) {   // 预览时, 暂停状态下, 需要进行刷新.
                frameTimeUs = pendingSeekUs;
                pendingSeekUs = -1;
           }
    		
    		seekPending.set(false);
    		
    		paused.set(false);   		
    		 //设置时间轴为启动状态.
            timeline.setPaused(false);	      
            
            backgroundLayers.setLayersPaused(false);  
            concatLayers.setLayersPaused(false);
            overlayLayers.setLayersPaused(false);
		    
            audioLayers.setAllPlaying(false);
            
           // Resuming clears all selection.
           overlayLayers.deselectAll();
           concatLayers.deselectAll();
           backgroundLayers.deselectAll();
    	 }  
    }

    public void  seekToTimeUs(long timeUs){  	
    	if(timeline!=null ){
    		if(!paused.get()){
    			this.pause();
    		}
        	// pendingSeekUs is clamped to [0, duration]; for example, with a 10,000,000 µs
        	// composition, 12,000,000 becomes 10,000,000 and -5 becomes 0.
        	pendingSeekUs=timeUs;
        	if(pendingSeekUs<=0){
        		pendingSeekUs=0;
        	}
        	
        	if(pendingSeekUs>compositionDurationUs){
                 pendingSeekUs=compositionDurationUs;
            }
        	
        	concatLayers.prepareLayers(); // 预览时进行补足.
       	 	overlayLayers.prepareLayers(); // 预览时进行补足.
            timeline.seekTo(timeUs);
            seekPending.set(true);
            
            notifyStateChanged(LSOStateType.PLAYING);
        }
    } 
    
    public long getDurationUs(){
    	if(timeline!=null){
    		// The clock's duration is kept in step by updateCompTime.
    		return timeline.getDurationUs();
    	}else{
    		return compositionDurationUs;
    	}
    }

    public void setLooping(boolean isLooping){
        if(timeline!=null){
           timeline.setLooping(isLooping);
        }
    }

    public void  cancelExport(){
    	// runExport sees this on its next frame, stops, and deletes the partial file.
    	exporting.set(false);
    }
    
    public void cancel() {
        // Only from 602 on. The render loops see stopRequested, and teardown runs on the thread
        // that updateCompositionSize joins.
        if(renderState.get() >= 602){
            stopRequested.set(true);  // 告诉一下线程, 结束它.
    		renderThread=new Thread(new RenderCancelTask(this));
    		renderThread.start();
        }
    }

    public boolean isPlaying() {
        // True only at 604 and not paused.
        if(renderState.get() > 603 && !paused.get() ){
            return true;
        }else{
            return false;
        }
    }
    
    
    public boolean isRunning(){
    	// True only at 604; a thread that is set up but not started (603) reports false.
    	if(renderState.get() > 603 ){
    		return true;
    	}else{
    		return false;
    	}
    }
    
    public boolean isExporting(){
    	return exporting.get();
    }
   
	private void waitForSetup() {
		synchronized (renderLock) {
			// Polls every 200 ms, so even a missed notify only delays setup() until the state
			// leaves 602.
			while (renderState.get() == 602) {
				try {
					renderLock.wait(200);
				} catch (InterruptedException ignore) {
				}
			}
		}
	}

    private void notifySetup(){
        synchronized (renderLock) {
            renderLock.notify();
        }
    }
    
   final void waitForPause() {
        // A signal from an earlier run is discarded before waiting.
        signaled=false;
        int count=0;
        synchronized (renderLock) { 
            while (!signaled && count<5) {
                try {
                    renderLock.wait(20);
                    count++;
                } catch (InterruptedException ignore) {
                }
            }
        }
        signaled=false;
    }
    
    private void signalRenderDone() {
        synchronized (renderLock) {
        	signaled=true;
            renderLock.notify();
        }
    }
    
    
    
	@Override
	public  void release(){
	    // Stops the render thread and the slice scheduler that the constructor started.
	    cancel();
	    SliceTaskScheduler.getInstance().stopAll();
	}
}
