/*
 * Renders a timeline of back-to-back clip layers, with overlay and background layers on top of and
 * behind them, to a display Surface on its own GL thread, and exports the same timeline to a video
 * file with mixed audio. A caller sets the composition size and surface and calls setup(), which
 * starts run() on a new thread and blocks until GL is ready; startPreview() then moves run() from
 * its pre-load loop into runPreviewLoop(), and startExport() switches it to runExportLoop(). The
 * public add/insert/replace calls only build layers and queue them under addingLayerLock; the
 * render thread applies them in addPendingLayers(). Touch handling selects, drags, pinch-scales
 * and rotates layers. Threads coordinate through atomic flags, timeLock for the timeline length,
 * and lock for the ready and exit handshakes.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.view.MotionEvent;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 拼接合成渲染器;
 */
public class LSOConcatCompositionRender extends LSOEditPlayerFeedback implements Runnable {
	/**
	 * Shared by waitForReady/notifyReady during setup and by signalStopped/waitForStopped during
	 * cancel.
	 */
	final Object lock = new Object();//线程退出,或者线程异步操作,需要用到此lock.
	/**
	 * Set true by signalStopped at the end of a normal run(); waitForStopped clears it before and
	 * after waiting.
	 */
	volatile boolean renderExited = false;//Flag indicates whether the thread is exited or not.
	private AtomicBoolean paused = new AtomicBoolean(false);
	/**
	 * Render state as the code moves it: 601 at start and after the thread ends, 602 set by
	 * setup() just before the thread starts, 603 once GL is prepared, 604 once startPreview() is
	 * called from 603; isPlaying/isRunning treat anything above 603 as started.
	 */
	private AtomicInteger state = new AtomicInteger(601);
	/**
	 * Set by cancel() or by a failed LayerShader validity check; every loop in run() ends on it,
	 * and run() resets it to false after cleanup.
	 */
	AtomicBoolean cancelled = new AtomicBoolean(false);
	
	private EglWindowSurface windowSurface;
	private EglCore eglCore;
	/**
	 * Display surface given by setSurface(); run() wraps it in windowSurface.
	 */
	private Surface surface = null; //输出surface.
    private int compWidth =0;      //合成宽度
    private int compHeight =0;     //高度
	
    private int surfaceWidth;   		//渲染输出view的宽度
	private int surfaceHeight;          //渲染输出view的高度

    private Context context;
    
    /**
     * The only group built with the true flag; computeTotalDuration() on this group defines
     * compositionSizeUs and so the preview and export length.
     */
    private LayerGroup concatLayers;   //拼接图层管理类
    private LayerGroup overlayLayers; //叠加图层
    private LayerGroup backgroundLayers; //用于管理背景图层的,包括纯色的背景和图片背景.
	/**
	 * Audio adds and removes are queued here and only take effect when the render thread calls
	 * applyPending().
	 */
	private LayerScheduler audioLayers;//音频图层管理类，非渲染
		
	/**
	 * Gives the preview its current time, duration and completion flag; seekToTimeUs moves it and
	 * pause/resume stop and restart it.
	 */
	private PlaybackClock playbackClock; //画布上合成时间线,同 "时钟" 类似; PlaybackClock

	/**
	 * Minimum gap between preview draws; setFrameRate only changes it for rates 21 to 59, e.g. 30
	 * fps gives 1000000 / 30 = 33333 us.
	 */
	private  long frameIntervalUs = 40000;// 25帧, 40ms预览一次. ;
	/**
	 * Also sets export frame timestamps, where 0 falls back to 25.
	 */
	private int frameRate = 25;
	/**
	 * 5 * 1048576 = 5242880 bits per second, passed to the encoder in runExportLoop.
	 */
	private int bitRate = 5 * 1048576; // 5Mbps.
	
	private LSOLayer selectedLayer;//选中的图层
	/**
	 * Difference between the finger and the layer centre at touch down; subtracting it on each
	 * move keeps the layer from jumping so its centre sits under the finger.
	 */
	private float touchOffsetX = 0.0f; //拖动时的x坐标和图层中心x坐标的偏移
	private float touchOffsetY = 0.0f;
	private final int MODE_NONE       = 0;//无触摸
	private final int MODE_DRAG       = 1;//单指拖动
	private final int MODE_ZOOM       = 2;//双指缩放和旋转
	
	private float pOffset=0.0f; //旋转的偏移值
	/**
	 * Ratio of the current pinch distance to pinchStartDistance, applied to the size captured at
	 * the second finger's down event.
	 */
	private float scale = 1.0f; //缩放的值
	
	/**
	 * Distance between the first two pointers when the second finger lands; the pinch scale is
	 * measured against it.
	 */
	private float pinchStartDistance;//手指的初始距离
	private int touchMode  = MODE_NONE; //拖动的模式:拖动
	private float startScaleX; //开始点击时的缩放X
	private float startScaleY;//开始点击的缩小Y
	private float startRotation;
	private float startLayerRotation;
	/**
	 * True on the first zoom move after a second finger lands, so that move only primes the
	 * rotation history and adds no angle.
	 */
	private boolean pFirstRotate; //第一次旋转

	
    /**
     * Finger positions appended in pairs (pointer 0, then pointer 1) on each zoom move; rotation
     * compares the last two pairs.
     */
    private List<PointF> touchPoints = new ArrayList<PointF>();
    
    /**
     * Previous selection, kept only if it is still selected, so tapping the same layer again does
     * not resend selection events.
     */
    private LSOLayer oldLayer =null;
    private boolean touchDoubleClick=false;
    
    /**
     * True from the moment a public add call queues mPendingLayers until addPendingLayers has
     * handled them; while true, further add calls fail at once.
     */
    private AtomicBoolean addingLayers=new AtomicBoolean(false);
    /**
     * Holds the value from concatLayers.indexAtTime; each inserted layer goes in at this value,
     * which is then incremented so a list keeps its order. -1 means append.
     */
    private int insertTimeUs=-1;
    List<LSOLayer> mPendingLayers=null;
    private Object addingLayerLock=new Object();//增加图层时的lock
    /**
     * Concat layer to be swapped for the pending layer; reset to null after addPendingLayers runs.
     */
    private LSOLayer replaceLayer=null;
    
    /**
     * When true, the next preview pass pauses right after drawing its first frame; run() sets it
     * true after each preview or export round.
     */
    private boolean previewFlag=false;
    
    /** 事件监听实例, 主要用来广播各个事件. */
	private OnLanSongSDKAddEffectCompletedListener effectListener = new EffectCompletedAdapter(this);
	private LayerEventListener frameListener = new LayerFrameAdapter(this);
	private EdgeHandler layerListener = new LayerLoadAdapter(this);


	/**
	 * Taken from backgroundLayers.getTransitionLayer() whenever that group's renderLayersSafe
	 * returns true, and dropped once the group no longer holds it.
	 */
	private BackgroundBitmapLayer bgBitmapLayer;
	/**
	 * Preview pauses once the drawn time passes this value, which is then reset; -1 turns the
	 * check off.
	 */
	AtomicLong seekStopTimeUs = new AtomicLong(-1);
	/**
	 * Guards the recomputation and printing of compositionSizeUs, which both the render thread and
	 * the layer listener can trigger.
	 */
	private Object timeLock = new Object();

	int addedCount = 0;
    /**
     * pendingCount and addedCount give the total and the 1-based index of the layer being added,
     * for progress callbacks.
     */
    int pendingCount = 0;
    private int setupFailedCount = 0;

    /**
     * Total concat duration; used as the end time for overlay layers, the audio mix length and the
     * export loop limit.
     */
    private long compositionSizeUs;

    /**
     * Last drawn preview time, or the current frame time while exporting; getCurrentTimeUs returns
     * it.
     */
    private long mTimeUs = 0;
	private String exportPath;
	private AtomicBoolean exporting = new AtomicBoolean(false);
	private AudioMixEncodePad audioMixDown;
	
	
	private int exportWidth=0; //export宽度
	private int exportHeight=0; //export高度

	/**
	 * Last time for which sendBeforeRenderFrame/notifyTimeSeek fired, so redrawing the same paused
	 * time does not notify again.
	 */
	private long mMixerVedioTimeUs=-1; //预览时上一次渲染的时间
	/**
	 * Pending seek target clamped to [0, compositionSizeUs]; the preview loop or resume() copies
	 * it into mTimeUs and resets it to -1.
	 */
	private long seekTimeUs = -1;
	private AtomicBoolean seeking = new AtomicBoolean(false);
    /**
     * Static, so the cancel thread of one instance is seen by updateCompositionSize of any
     * instance.
     */
    static Thread cancelThread = null;
    
    /**
     * LSOConcatCompositionRender 类的构造器
     * @param context   用传入的context生成
     */
    public LSOConcatCompositionRender(Context context) {
		this.context = context;
		// TimeUtil keeps the context in a static field for use elsewhere.
		TimeUtil.context=context;
		playbackClock=new PlaybackClock();
		// Only the concat group is built with true; overlay and background groups use false.
		concatLayers= new LayerGroup(true);
		overlayLayers= new LayerGroup(false);
		backgroundLayers= new LayerGroup(false);
		
		audioLayers = new LayerScheduler();
	}

	/**
	 * 设置LSOConcatCompositionRender 背景色(必须在设置合成尺寸之后,否则无效) <br/>
	 * 
	 * 
	 */
	@Override
	public void setBackGroundColor(float r, float g, float b, float a) {
		super.setBackGroundColor(r,g,b,a);
		backgroundLayers.requestClearIfNotConcat();
	}
	/**
	 * 用传入的图片生成一个背景图层; <br/>
	 * 
	 * @param asset
	 */
	public LSOBGBitmapLayer setBackGroundBitmapAsset(LSOBitmapAsset asset) {
		// Removes any current background bitmap layer first, then adds a new one that loops,
		// crop-fills the composition and ignores touches. Returns null when asset is null. The
		// bgBitmapLayer field itself is only updated later by the render thread.
		LSOBGBitmapLayer mLayerPtr=null;
		if (asset!=null ) {
			if(bgBitmapLayer!=null && backgroundLayers!=null){
				backgroundLayers.removeLayer(bgBitmapLayer);
			}
			mLayerPtr= new LSOBGBitmapLayer(asset);
			mLayerPtr.setCompAndViewSize(compWidth, compHeight,surfaceWidth,surfaceHeight);
			mLayerPtr.setLooping(true);
			mLayerPtr.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
			
			mLayerPtr.setTouchEnable(false);//背景不可触摸;
			backgroundLayers.addLayer(mLayerPtr);
			mLayerPtr.canProcessOnGpu();
		}else{
			LSOLog.w("addBitmapLayer error byteBuffer is null");
		}
		return mLayerPtr;
	}
	
	/**
	 * frameRate is always stored, but frameIntervalUs changes only for rates from 21 to 59, so 60
	 * keeps the previous preview interval while export still steps at 60 fps.
	 */
	public void setFrameRate(int _rate) {
		frameRate = _rate;
		if (frameRate > 20 && frameRate < 60) {
			frameIntervalUs = (1000 * 1000 / frameRate);
		}
	}
	
	/**
	 * 设置导出视频比特率, 建议设置到5M即可.
	 * 
	 * 最低设置到1M以上. <br/>
	 * 
	 * @param _bitrate
	 */
	public void setEncoderBitRate(int _bitrate) {
		// Values of 1048576 or less are ignored and the previous bitrate stays.
		if (_bitrate > (1048576)) {
			bitRate = _bitrate;
		} 
	}
	
	/**
	 * 设置合成图大小
	 * @param _width		单位是：象素.
	 * @param _height
	 */
	public void updateCompositionSize(int _width, int _height) {
	    
	    // 等待上一次的取消线程结束
	    if(cancelThread != null){
            try {
                // Waits up to 1000 ms for an earlier cancel thread, which itself waits up to about
                // 1 s for the render thread to exit, so the new size is not applied while the old
                // thread is still tearing down.
                cancelThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            cancelThread = null;
        }
        
        // resize
		compWidth = _width;
		// Only the fields change here; layers created afterwards read them through
		// setCompAndViewSize, and the loops read them on their next pass.
		compHeight = _height;
	}
	
	/**
	 * 设置输出的surface以及size, 一般是UI传过来的.surface生成是UI提前做好的.
	 * 
	 * 这个方法必须是一开始调用. <br/>
	 *  
	 */
	public void setSurface(Surface _surface, int _width, int _height) {
		// Must be set before setup(), because run() builds the EGL window surface from it and sets
		// the viewport to this size.
		surface = _surface;
		surfaceWidth = _width;
		surfaceHeight = _height;
	}
 
	
	/**
	 * 通过此函数,操作图层,比如移动,角度,缩放等.
	 * 
	 * 此函数应该放在要操作的UI的onTouch函数里面.方法;
     *
	 * @param event
	 * @return
	 */
	public boolean onTextureViewTouchEvent(MotionEvent event) {
		// Drives a small gesture state machine: one finger selects and drags, a second finger
		// switches to pinch scale plus rotation, and any finger lifting ends the gesture. Always
		// returns true, so the view keeps receiving the rest of the event stream.
		float x,y;
		float newDistance;

		// Masking drops the pointer index bits so secondary-finger down and up events match their
		// cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		// 第一根手指
		case MotionEvent.ACTION_DOWN:
			// 判断手点击中图层的逻辑
			touchMode  = MODE_DRAG;
			// A single finger always starts a drag and does hit-testing through setTouchDown.
			setTouchDown(event.getX(),event.getY());
			break;
		// 抬起手指时触发
		case MotionEvent.ACTION_POINTER_UP:
		// Lifting either finger ends the gesture, so after releasing one of two fingers, moves do
		// nothing until a new down event.
		case MotionEvent.ACTION_UP:
			touchMode  = MODE_NONE;
			notifyLayerTouchUp();
			if(selectedLayer!=null)
				selectedLayer.setTouching(false);//释放选中的图层
			break;

		case MotionEvent.ACTION_POINTER_DOWN: //多点触摸
			// Hit-tests at the first pointer, then records the starting finger distance and angle
			// for the pinch.
			touchMode  = MODE_ZOOM;
			setTouchPointerDown(event);//设置多点触摸选择图层
			pFirstRotate = true;
			pinchStartDistance = pointerDistance(event);
            startRotation = (float) Math.toDegrees(Math.atan2(
                    event.getY(0) - event.getY(1),
                    event.getX(0) - event.getX(1)));
            
            // If setTouchPointerDown found nothing, falls back to setTouchDown at the same point,
            // which also sends selection notifications.
            if(selectedLayer==null)
            	setTouchDown(event.getX(), event.getY());
            
            if(selectedLayer!=null){
            	// Pinch scale multiplies the layer size at this moment: a 200x100 layer with
            	// fingers going from 100 px to 150 px apart becomes 300x150.
            	startScaleX = selectedLayer.layerWidth;
				startScaleY = selectedLayer.layerHeight;
				startLayerRotation = selectedLayer.rotation;
            }else{
            	LSOLog.e("MotionEvent.ACTION_POINTER_DOWN error: touch layer is null ");
            }
			break;

		case MotionEvent.ACTION_MOVE:
			if (touchMode == MODE_DRAG) {
				if(selectedLayer!=null){
					// Subtracts the offset taken at touch down so the layer keeps its grab point
					// under the finger.
					x = event.getX() - touchOffsetX;
					y = event.getY()- touchOffsetY;
					//实现拖动的逻辑，计算位置
					selectedLayer.setCenterPositionInView(x, y);
					notifyLayerTouchMove(selectedLayer, selectedLayer.getPositionX(), selectedLayer.getPositionY());
				}
			} else if (touchMode == MODE_ZOOM) {
				//图片的放大倍率=图片的开始倍率*（这一次的手指距离/初始的手指距离）
				newDistance = pointerDistance(event);
				scale = newDistance / pinchStartDistance;
				if(selectedLayer!=null){
					selectedLayer.setScaledValue(startScaleX*scale, startScaleY*scale);
					notifyLayerTouchScale(selectedLayer,selectedLayer.getScaleWidth(),selectedLayer.getScaleHeight());
				}

				// 旋转角度: 累加两次手指连线之间的夹角
                if (selectedLayer != null && event.getPointerCount() > 1) {
                    // Appends both finger positions each move; once four points exist, entries
                    // count-4/count-3 are the previous pair and count-2/count-1 the current pair.
                    touchPoints.add(new PointF(event.getX(0), event.getY(0)));
                    touchPoints.add(new PointF(event.getX(1), event.getY(1)));

                    int count = touchPoints.size();
                    if (count >= 4) {
                        PointF last = touchPoints.get(count - 2);
                        PointF last2 = touchPoints.get(count - 1);

                        PointF last_last = touchPoints.get(count - 3);
                        PointF last_last2 = touchPoints.get(count - 4);

                        // distance1 is how far pointer 0 moved and distance2 how far pointer 1
                        // moved since the previous pair.
                        double distance1 = distance(last_last2, last);
                        double distance2 = distance(last_last, last2);

                        if ((distance1 + distance2) < 5) { // 手指按在一个地方的时候 不需要计算
                            // Under 5 px of total movement the new pair is dropped, so small moves
                            // build up against the older pair. The higher index is removed first
                            // so count-2 still points at the right entry.
                            touchPoints.remove(count - 1);
                            touchPoints.remove(count - 2);
                        } else {

                            PointF centerPoint = new PointF(
                                    (last.x + last2.x) / 2,
                                    (last.y + last2.y) / 2);
                            // oldLine runs from pointer 0 to pointer 1 at the previous sample,
                            // newLine the same at the current sample.
                            PointF oldLine = new PointF(last_last.x
                                    - last_last2.x, last_last.y
                                    - last_last2.y);
                            PointF newLine = new PointF(last2.x - last.x,
                                    last2.y - last.y);

                            double oldSlope = length(oldLine);
                            double newSlope = length(newLine);

                            // Cosine of the angle between the two lines from dot product over
                            // lengths; values above 1 from float rounding are clamped so acos
                            // stays defined.
                            double cosv = (oldLine.x * newLine.x + oldLine.y
                                    * newLine.y)
                                    / (oldSlope * newSlope);
                            if (cosv > 1) {
                                cosv = 1;
                            }

                            double r = Math.acos(cosv);
                            // Converts to degrees; e.g. lines (1,0) then (0,1) give cos 0 and r
                            // about 90.
                            r = r * 180 / 3.14;
                            oldLine.x = (float) (oldLine.x / oldSlope);
                            oldLine.y = (float) (oldLine.y / oldSlope);

                            newLine.x = (float) (newLine.x / newSlope);
                            newLine.y = (float) (newLine.y / newSlope);

                            // newLine turned a quarter turn gives a normal whose dot with oldLine
                            // sets the sign: for (1,0) then (0,1) the normal is (1,0), the dot is
                            // 1 and r stays positive.
                            PointF normalLine = new PointF(newLine.y,
                                    -newLine.x);

                            float dotNumber = (oldLine.x * normalLine.x)
                                    + (oldLine.y * normalLine.y);
                            if (dotNumber > 0)
                                r = r;
                            else
                                r = -r;

                            // The first move after the second finger lands only seeds the history;
                            // later moves add r to the layer's running angle.
                            if (pFirstRotate) {
                                pFirstRotate = false;
                            } else {
                                if (selectedLayer != null)
                                    selectedLayer.touchRotateAngle += r;

                            }

                        }

                    }
                    // The accumulated angle is reapplied and reported on every zoom move, even
                    // when this move added nothing.
                    if (selectedLayer != null) {
                        selectedLayer.setRotation(selectedLayer.touchRotateAngle);

                        notifyLayerTouchRotate(selectedLayer, selectedLayer.touchRotateAngle);

                    }
                }

			}
			break;

		}
		return true;
	}
	
    /**
     * Euclidean distance between two points, used to measure how far each finger moved.
     */
    private static double distance(PointF p1, PointF p2) {
        return Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y)
                * (p1.y - p2.y));
    }

    private static double length(PointF p) {
        return Math.sqrt(p.x * p.x + p.y * p.y);
    }
	
	 /**
     * 根据触摸点选中图层, 并更新选中状态.
     *
     * @param x 触摸点x坐标
     * @param y 触摸点y坐标
     */
	public  void setTouchDown(float x,float y){
		// Hit-tests, clears selection in all three groups, then selects and marks the hit layer as
		// touched, storing the drag offset from its centre. Tapping the already selected layer
		// sends no events, and tapping empty space after a selection sends a deselect event.
		oldLayer = selectedLayer;
		LSOPoint p;
		if (oldLayer != null && !oldLayer.isSelected()) {
           oldLayer = null;
        }
		
		
		selectedLayer = findLayerAt(x,y);
		overlayLayers.deselectAll();
		concatLayers.deselectAll();
		backgroundLayers.deselectAll();
		
		if (selectedLayer != null) {
            selectedLayer.setSelected(true);

            // 设置单指拖动偏移点
            p = selectedLayer.getCenterPositionInView();
            touchOffsetX = x - p.x;
            touchOffsetY = y - p.y;
            
            selectedLayer.setTouching(true);

            if (oldLayer != null && oldLayer == selectedLayer) {
                LSOLog.i("touch same layer. no send selected message.");
                return;
            }
            notifyLayerTouchDown(selectedLayer);
            notifyLayerSelected(selectedLayer,true);
        } else {
        	//如果没点上图层，并且之前有选中的图层
            if (oldLayer != null) {
                notifyLayerSelected(null,false);
            }

        }
	}
	/**
	 * 强制把图层设置为选中的. <br/>
	 * @param layer
	 */
	public void setSelectLayer(LSOLayer layer){
		
		// Clears selection in every group and selects the given layer without sending any events;
		// null just clears.
		overlayLayers.deselectAll();
		concatLayers.deselectAll();
		backgroundLayers.deselectAll();
		
		selectedLayer =layer;
		
		if (selectedLayer != null) {
			selectedLayer.setSelected(true);
        }
	}
	 /**
     * 多点触摸时根据触摸点选中图层, 并更新选中状态.
     *
     * @param event 触摸事件
     */
	public void setTouchPointerDown(MotionEvent event){
        // Used for a second finger: reselects and stores the drag offset but, unlike setTouchDown,
        // sends no events and does not mark the layer as touched.
        LSOPoint p;
        float x,y;
        x = event.getX() ;
        y = event.getY() ;
		selectedLayer = findLayerAt(x, y);
		overlayLayers.deselectAll();
		concatLayers.deselectAll();
		backgroundLayers.deselectAll();
		if (selectedLayer != null) {
            selectedLayer.setSelected(true);
            p = selectedLayer.getCenterPositionInView();
            touchOffsetX = x- p.x;
            touchOffsetY = y - p.y;
		}
	}
	

	/**
	 * 设置是否所有的图层都可以Touch
	 * @param enable
	 */
	public void setAllLayerTouchEnable(boolean enable) {
		// Applies the same touch flag to all three groups at once.
		overlayLayers.setTouchEnable(enable);
		concatLayers.setTouchEnable(enable);
		backgroundLayers.setTouchEnable(enable);
	}

    /**
     * Distance between pointers 0 and 1; callers use it only when a second pointer is down.
     */
    private static float pointerDistance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
    
	/**
	 * Hit priority goes from front to back, the same order the groups are drawn in reverse:
	 * overlay first, then concat, then background, and the first hit wins.
	 */
	private LSOLayer findLayerAt(float x,float y) {
		LSOLayer ptr = overlayLayers.findLayerAt(x, y);
		if (ptr != null) {
			return ptr;
		}
		
		ptr = concatLayers.findLayerAt(x, y);
		if (ptr != null) {
			return ptr;
		}

		return backgroundLayers.findLayerAt(x, y);
	}
	

	

	/**
	 * Adds a still-image overlay straight into overlayLayers on the caller's thread, without the
	 * pending queue. Its end is set to the composition duration at the time of the call, and it
	 * returns null for a null bitmap.
	 */
	public LSOBitmapLayer addBitmapLayer(Bitmap bitmap, long _start) {
		LSOBitmapLayer mLayerPtr=null;
		if (bitmap!=null) {
			mLayerPtr= new LSOBitmapLayer(bitmap);
			mLayerPtr.setCompAndViewSize(compWidth, compHeight,surfaceWidth,surfaceHeight);
			mLayerPtr.setStartTimeOfComp(_start);
			mLayerPtr.setSourceEndTimeUs(compositionSizeUs);
			overlayLayers.addLayer(mLayerPtr);
			mLayerPtr.canProcessOnGpu();
		}else{
			LSOLog.w("addBitmapLayer error byteBuffer is null");
		}
		return mLayerPtr;
	}
	/**
	 * 
	 * @param asset
	 * @param startTime:图层开始时间,单位是:微妙. 如果插入的时间是:10秒,则是 10*1000*1000
	 * @return
	 */
	public LSOBitmapLayer addBitmapLayer(LSOBitmapAsset asset, long startTime) {
		// Same as the bitmap overload but built from an asset; the end time is taken from
		// compositionSizeUs as it is at the time of the call.
		LSOBitmapLayer mLayerPtr=null;
		if (asset!=null ) {
			mLayerPtr= new LSOBitmapLayer(asset);
			mLayerPtr.setCompAndViewSize(compWidth, compHeight,surfaceWidth,surfaceHeight);
			mLayerPtr.setStartTimeOfComp(startTime);
			overlayLayers.addLayer(mLayerPtr);
			mLayerPtr.setSourceEndTimeUs(compositionSizeUs);
			mLayerPtr.canProcessOnGpu();
		}else{
			LSOLog.w("addBitmapLayer error byteBuffer is null");
		}
		return mLayerPtr;
	}
	
	
	
	/**
	 * Besides adding the layer, wires frameListener so its start-time changes recompute the
	 * timeline, and layerListener so it can request an effect preview range.
	 */
	public LSOGifLayer addGifLayer(LSOGifAsset asset, long start) {
		LSOGifLayer mLayerPtr=null;
		if (asset!=null ) {
			mLayerPtr= new LSOGifLayer(asset);
			mLayerPtr.setCompAndViewSize(compWidth, compHeight,surfaceWidth,surfaceHeight);

			mLayerPtr.setStartTimeOfComp(start);

			overlayLayers.addLayer(mLayerPtr);
			mLayerPtr.setSourceEndTimeUs(compositionSizeUs);
			mLayerPtr.canProcessOnGpu();
			mLayerPtr.setStartTimeListener(frameListener);
			mLayerPtr.setEffectPlayListener(layerListener);
		}
		return mLayerPtr;
	}

	/**
	 * Decodes only the first image, to learn the frame size for all of them; returns null when the
	 * list is empty or the first file is missing or cannot be decoded.
	 */
	public LSOBitmapListLayer addBitmapListLayerFromPaths(List<String> imgList,long _intervalUs,long start) {
		LSOBitmapListLayer mLayerPtr=null;
		String firstPath =null;
		Bitmap firstBm =null;
		
		if (imgList!=null && imgList.size()>0) {
			firstPath=imgList.get(0);
			if(FileUtils.fileExist(firstPath)){
				firstBm= TimeUtil.decodeBitmap(firstPath);
				if(firstBm!=null){
					mLayerPtr= new LSOBitmapListLayer(imgList,_intervalUs,firstBm.getWidth(), firstBm.getHeight());
					mLayerPtr.setCompAndViewSize(compWidth, compHeight,surfaceWidth,surfaceHeight);
					mLayerPtr.setStartTimeOfComp(start);
					mLayerPtr.setSourceEndTimeUs(compositionSizeUs);
					overlayLayers.addLayer(mLayerPtr);
					mLayerPtr.canProcessOnGpu();
					mLayerPtr.setStartTimeListener(frameListener);
					mLayerPtr.setEffectPlayListener(layerListener);
				}
			}
		}
		return mLayerPtr;
	}
	
	/**
	 * Builds a frame-sequence overlay from in-memory bitmaps shown one after another at the given
	 * interval; returns null for a null or empty list.
	 */
	public LSOBitmapListLayer addBitmapListLayerFromBitmaps(List<Bitmap> bitmaps,long _intervalUs,long startTimeUs) {
		LSOBitmapListLayer mLayerPtr=null;
		if (bitmaps!=null && bitmaps.size()>0) {
			mLayerPtr= new LSOBitmapListLayer(bitmaps,_intervalUs);
			mLayerPtr.setCompAndViewSize(compWidth, compHeight,surfaceWidth,surfaceHeight);
			mLayerPtr.setStartTimeOfComp(startTimeUs);
			overlayLayers.addLayer(mLayerPtr);
			mLayerPtr.setSourceEndTimeUs(compositionSizeUs);  
			mLayerPtr.canProcessOnGpu();
			mLayerPtr.setStartTimeListener(frameListener);
			mLayerPtr.setEffectPlayListener(layerListener);
		}
		return mLayerPtr;
	}
	
	/**
	 * Like the list version but the frames come from a map keyed by time; returns null for a null
	 * or empty map.
	 */
	public LSOBitmapListLayer addBitmapListLayerFromMaps(Map<Long ,Bitmap> bitmaps, long _intervalUs,long startUs) {
		LSOBitmapListLayer mLayerPtr=null;
		if (bitmaps!=null && bitmaps.size()>0) {
			mLayerPtr= new LSOBitmapListLayer(bitmaps,_intervalUs);
			mLayerPtr.setCompAndViewSize(compWidth, compHeight,surfaceWidth,surfaceHeight);
			mLayerPtr.setStartTimeOfComp(startUs);
			overlayLayers.addLayer(mLayerPtr);
			mLayerPtr.setSourceEndTimeUs(compositionSizeUs);  
			mLayerPtr.canProcessOnGpu();
			mLayerPtr.setStartTimeListener(frameListener);
			mLayerPtr.setEffectPlayListener(layerListener);
		}
		return mLayerPtr;
	}
	/**
	 * 这个用来传入语音图层; <br/>
	 * @param bitmaps
	 * @param layer 参考图层; 生成的语音图层开始时间和这个图层一致.
	 * @return
	 */
	public LSOBitmapListLayer addVoiceRecognitionFromLayer(Map<Long ,Bitmap> bitmaps, LSOLayer layer) {
		// Uses the reference layer's display duration as the interval argument and its composition
		// start time as the new layer's start, so both begin together; returns null when any input
		// is missing or empty.
		LSOBitmapListLayer mLayerPtr=null;
		if (bitmaps!=null && bitmaps.size()>0 && layer !=null) {
			mLayerPtr= new LSOBitmapListLayer(bitmaps, layer.getDisplayDurationUs());
			mLayerPtr.setCompAndViewSize(compWidth, compHeight,surfaceWidth,surfaceHeight);
			mLayerPtr.setStartTimeOfComp(layer.getStartTimeOfComp());
			overlayLayers.addLayer(mLayerPtr); 
			mLayerPtr.setSourceEndTimeUs(compositionSizeUs);  
			mLayerPtr.canProcessOnGpu();
			mLayerPtr.setStartTimeListener(frameListener);
			mLayerPtr.setEffectPlayListener(layerListener);
		}
		return mLayerPtr;
	}
	/**
	 * 增加合成图层列表到当前合成
	 * @param listForAdd
	 * @param listener  
	 */
	public void addConcatLayerListAsync(List<LSOAsset> listForAdd, OnAddAssetProgressListener listener) {
    	// Refuses with onAddAssetCompleted(null, false) while an earlier add is still pending.
    	if (addingLayers.get()) {
    		if (listener != null) {
    			listener.onAddAssetCompleted(null, false);
    		}
    		LSOLog.e("正在加载其他视频文件, 请再增加完毕后在操作.");
    		return;
    	}
    	// Layers are built on the caller's thread: video assets become concat video layers over a
    	// shared cached VideoAsset, bitmap assets become background bitmap layers, and other asset
    	// types are skipped.
    	setOnAddVideoProgressListener(listener);
    	
    	LSOLayer layer;
    	
    	List<LSOLayer> tmpLayers = new ArrayList<LSOLayer>();
    	for(LSOAsset assetItem : listForAdd){
    		if(assetItem.isVideo()){
    			layer = new LSOConcatVideoLayer(createVideoSource((LSOVideoAsset)assetItem));
    			tmpLayers.add(layer);
    		}else if(assetItem.isBitmap()){
    			tmpLayers.add(new LSOBGBitmapLayer((LSOBitmapAsset)assetItem));
    		}
    	}//end of for
    	  
    	// Handed over under addingLayerLock with addingLayers set last, so the render thread only
    	// acts once the full list is in place; insertTimeUs and replaceLayer are left unset, so
    	// the layers are appended.
    	synchronized (addingLayerLock) {
			mPendingLayers = new ArrayList<LSOLayer>();
			mPendingLayers.addAll(tmpLayers);
			addingLayers.set(true);
		}
    }
    
    /**
     * 插入合成图层列表到当前合成
     * @param listForAdd
     * @param _time  要插入的起始时间，单位是微妙;
     * @param listener
     */
    public void insertConcatLayerListAsync(List<LSOAsset> listForAdd,long _time, OnAddAssetProgressListener listener) {
    	// Same queueing as addConcatLayerListAsync, except an insert position is stored first, so
    	// addPendingLayers inserts instead of appending.
    	if (addingLayers.get()) {
    		if (listener != null) {
    			listener.onAddAssetCompleted(null, false);
    		}
    		LSOLog.e("正在加载其他视频文件, 请再增加完毕后在操作.");
    		return;
    	}
    	setOnAddVideoProgressListener(listener);
    	if (concatLayers != null) {
			// The value from indexAtTime for the given time becomes the starting insert position.
			insertTimeUs=concatLayers.indexAtTime(_time);
		} else {
			insertTimeUs=-1;
		}
    	

    	LSOLayer layer;
    	List<LSOLayer> tmpLayers = new ArrayList<LSOLayer>();
    	for(LSOAsset assetItem : listForAdd){
    		if(assetItem.isVideo()){
    			layer = new LSOConcatVideoLayer(createVideoSource((LSOVideoAsset)assetItem));
    			tmpLayers.add(layer);
    		}else if(assetItem.isBitmap()){
    			tmpLayers.add(new LSOBGBitmapLayer((LSOBitmapAsset)assetItem));
    		}
    	}
    	  
    	synchronized (addingLayerLock) {
			mPendingLayers = new ArrayList<LSOLayer>();
			mPendingLayers.addAll(tmpLayers);
			addingLayers.set(true);
		}
    }
    
    /**
     * 替换当前合成中的拼接图层
     * @param asset
     * @param layer 要替换的图层，需要是已经添加到拼接图层中的图层
     * @param listener
     */
    public void replaceConcatLayerListAsync(LSOAsset asset, LSOLayer layer,
            OnAddAssetProgressListener listener) {
    	// Also refuses a null layer or one not active in the concat group; one refusal message is
    	// logged for all three cases.
    	if ((addingLayers.get()) || (layer==null) || (!concatLayers.containsActiveLayer(layer))) {
    		if (listener != null) {
    			listener.onAddAssetCompleted(null, false);
    		}
    		LSOLog.e("正在加载其他视频文件, 请再增加完毕后在操作.");
    		return;
    	}
    	setOnAddVideoProgressListener(listener);
    	// Only a single new layer is queued; addPendingLayers puts it where replaceLayer was.
    	replaceLayer=layer;
    	
    	LSOLayer newLayer;
    	List<LSOLayer> tmpLayers = new ArrayList<LSOLayer>();
    	if(asset.isVideo()){
			newLayer = new LSOConcatVideoLayer(createVideoSource((LSOVideoAsset)asset));
			tmpLayers.add(newLayer);
		}else if(asset.isBitmap()){
			tmpLayers.add(new LSOBGBitmapLayer((LSOBitmapAsset)asset));
		} 	
    	
    	synchronized (addingLayerLock) {
    		mPendingLayers = new ArrayList<LSOLayer>();
			mPendingLayers.addAll(tmpLayers);
			addingLayers.set(true);
		}
    }

    /**
     * Returns null only if the concat group is missing.
     */
    public List<LSOLayer> getAllConcatLayers() {
    	if (concatLayers != null) {
    		return concatLayers.getLayers();    		
    	} else {
    		return null;
    	}
    				
    }
    
    public List<LSOLayer> getAllOverLayLayers() {
    	if (overlayLayers != null) {
    		return overlayLayers.getLayers();    		
    	} else {
    		return null;
    	}
    }
    
    /**
     * Returns the result of copyLayers on the audio scheduler, or null if there is none.
     */
    public List<LSOAudioLayer> getAllAudioLayers() {
        if (audioLayers != null) {
            return audioLayers.copyLayers();         
        } else {
            return null;
        }
    }
    
    /**
     * Reflects what the render thread last drew, or the current frame time during export.
     */
    public long getCurrentTimeUs() {
    	return mTimeUs;
    }
    


	
	/**
	 * Queues a video overlay through the pending path; addPendingLayers adds it to overlayLayers
	 * and prepares its asset on the render thread.
	 */
	public void addVideoLayerAsync( final LSOVideoAsset asset,long _time,
			OnAddAssetProgressListener l) {
		
    	if (addingLayers.get()) {
    		if (l != null) {
    			l.onAddAssetCompleted(null, false);
    		}
    		LSOLog.e("正在加载其他视频文件, 请再增加完毕后在操作.");
    		return;
    	}
		final LSOVideoLayer videoLayer = new LSOVideoLayer(createVideoSource(asset));
    	setOnAddVideoProgressListener(l);
    	videoLayer.setStartTimeOfComp(_time);
    	videoLayer.setSourceEndTimeUs(compositionSizeUs);
    	
		synchronized (addingLayerLock) {
			mPendingLayers = new ArrayList<LSOLayer>();
			mPendingLayers.add(videoLayer);
			addingLayers.set(true);
		}
	}
	
	/**
	 * Queued like a video overlay, but addPendingLayers places it by its type checks since it is
	 * not a video layer.
	 */
	public void addMVLayerAsync( final LSOMVAsset mvAsset,long _time,
			OnAddAssetProgressListener l) {
    	if (addingLayers.get()) {
    		if (l != null) {
    			l.onAddAssetCompleted(null, false);
    		}
    		LSOLog.e("正在加载其他视频文件, 请再增加完毕后在操作.");
    		return;
    	}
    	final LSOMVLayer videoLayer = new LSOMVLayer(mvAsset);
    	videoLayer.setStartTimeOfComp(_time);
    	videoLayer.setSourceEndTimeUs(compositionSizeUs);
    	setOnAddVideoProgressListener(l);
    	synchronized (addingLayerLock) {
			mPendingLayers = new ArrayList<LSOLayer>();
			mPendingLayers.add(videoLayer);
			addingLayers.set(true);
		}
	}

	/**
	 * Reuses one VideoAsset per file path through AssetCache, so two layers of the same file share
	 * it.
	 */
	private static VideoAsset createVideoSource(LSOVideoAsset asset) {
		int mediaDecoderType = TimeUtil.getDecoderType(asset.probe);
		boolean exists = AssetCache.getInstance().contains(asset.videoPath);
		VideoAsset videoAsset = null;
		// First use of a path: the decoder type comes from the probe, but is forced to 0 when the
		// asset is not fast-decodable, and is cached with the new VideoAsset.
		if (!exists) {
			videoAsset = new VideoAsset(asset, asset.videoPath);

			if(!asset.fastDecodable){
				mediaDecoderType = 0;
			}
			AssetCache.getInstance().put(asset.videoPath, mediaDecoderType,
					videoAsset);
		} else {
			videoAsset = AssetCache.getInstance().get(asset.videoPath).videoAsset;
		}
		return videoAsset;
	}

	/**
	 * Returns null when the file cannot be prepared or has no audio track.
	 */
	public LSOAudioLayer addAudioLayer(String path, long _time) {
		LSOAudioLayer mLayerPtr=null;
		MediaSource info = new MediaSource(path);
		if (info.prepare() && info.hasAudio()) {
			mLayerPtr =new LSOAudioLayer(info, !isPlaying());
			mLayerPtr.prepare();
			mLayerPtr.setStartTimeOfComp(_time);
			// A layer added while the composition is not playing starts suspended, and its
			// suspended flag then follows whether an export is running.
			if(!isPlaying())
				mLayerPtr.suspend();
			mLayerPtr.setSuspended(exporting.get());
			mLayerPtr.setCompDurationUs(compositionSizeUs); 

			// Only queued; the render thread applies it on its next applyPending().
			audioLayers.queueAdd(mLayerPtr);
		} else{
			LSOLog.e("addAudioLayer error.path is :"+path);
		}
		return mLayerPtr;
	}
	
	/**
	 * Returns the concat layer covering the given composition time, or null when there is no
	 * concat group.
	 */
	public LSOLayer getCurrentConcatLayerByTime(long _time){
		if (concatLayers != null) {
			return concatLayers.getLayerAtTime(_time);    		
    	} 
		return null;
	}
	
	/**
	 * Asks each of the three groups to remove the layer, so the caller need not know which group
	 * holds it.
	 */
	public void removeLayerAsync(final LSOLayer layer) {
		if (overlayLayers != null) {
			overlayLayers.removeLayer(layer);
		}
		if (concatLayers != null) {
			concatLayers.removeLayer(layer);
		}
		if (backgroundLayers != null) {
			backgroundLayers.removeLayer(layer);
		}
	}
	/**
     * 移除所有叠加图层  <br/>
     */
    public void removeAllOverlayLayersAsync() {
        // Requests that the overlay group clear its layers; the removal itself happens in the
        // group.
        if (overlayLayers != null) {
            overlayLayers.requestClearIfNotConcat();
        }
    }
	/**
	 * 移除音频图层;
	 * @param layerPtr
	 */
	public void removeAudioLayerAsync(LSOAudioLayer layerPtr) {
		// Queued like additions; ignored for null.
		if(layerPtr!=null)
			audioLayers.queueRemove(layerPtr);
	}
	/**
	 *  移除所有音频图层; <br/>
	 */
	public void removeALLAudioLayer() {
		if(audioLayers!=null)
			audioLayers.requestClear();
	}
	
	/**
	 * Starts the render thread only from 601, then blocks until run() leaves 602. Returns true
	 * only if GL came up (603); after a failure run() sets 601 and this returns false. A later
	 * call while already started returns true without starting another thread.
	 */
	public boolean setup() {

		if (state.get() == 601) {
			state.set(602);
			new Thread(this).start();
			
			waitForReady();
			
			if (state.get() == 603) {
				return true;
			} else {
				return false;
			}
		} else if (state.get() > 601) {
			// has called start
			return true;
		}

		return false;
	}
	
	/**
     * Description: 开始预览 </br>
     *
     * @param intoFirstFrame 预览是否只渲染到第一帧 </br>
     *
     *                    note: 如果设置为真的话表示此次预览只渲染第一帧 </br>
     *                    设置为假则渲染全部内容 </br>
     */
    public void startPreview(boolean intoFirstFrame) {
    	
    	// An invalid surface is reported through notifyError and nothing else changes.
    	if (surface == null || !surface.isValid()) {
    		notifyError(1206);
			return;
		}
    	
		// Stored even if the call then returns because an export is running.
		previewFlag = intoFirstFrame;

		if (exporting.get()) {
			LSOLog.e("startPreview error.  exporting.  code is 20013");
			return;
		}

		// The first call moves 603 to 604, which ends run()'s pre-load loop; later calls only
		// resume a paused preview.
		if (state.get() == 603) {
			state.set(604);
		} else {
			if (!isPlaying()) {
				resume();
			} else {
				LSOLog.w("call start preview . nothing to do . is playing is true");
			}
		}
	}
    
    /**
     * 输出时，设置导出视频的宽度和高度，单位是象素。
     *
     * @param width  导出视频的宽度
     * @param height 导出视频的高度
     */
    public void startExport(int width, int height) {
        // A zero or negative size is ignored entirely and no export starts; runExportLoop falls
        // back to the composition size only when these fields are still 0.
        if (width > 0 && height > 0) {
        	exportWidth = width;
        	exportHeight = height;
        	startExport();
        }
    }
    
    /**
     * 开始导出
     * 先调用 startPreview, 然后这个接口被调用, 即可暂停预览,进行导出.
     *
     *
     * note: 在预览下调用才有效。
     **/
    public void startExport() {
    	// Only valid while state is 604; setting exporting makes runPreviewLoop exit so run()
    	// enters runExportLoop.
    	if (exporting.get()) {
    		return;
    	}

    	if (state.get() == 604) { // 只有在预览下才可以让其导出
            exporting.set(true);
        } else {
        	LSOLog.e("play error.  code is 20014");
        }
	}
	
    @Override
    public void run() {
		// Render thread body: build EGL on the surface, signal ready, pre-load until startPreview,
		// then alternate preview and export until cancelled, then release everything.
		try {
			seekStopTimeUs.set(-1);
			TimeUtil.logRunning(this.getClass().getName());

			// All textures, layer preparation and the encoder surface share this one EGL context.
			eglCore = new EglCore(1);
			if (surface != null) {
			    // A failed window surface releases EGL and throws into the catch block below,
			    // which reports the error and resets state.
			    windowSurface = new EglWindowSurface(eglCore, surface);
			    if(!windowSurface.create()) {
			    	if(eglCore != null){
						eglCore.release();
						eglCore = null;
					}
			    	LSOLog.e("LSOConcatCompositionRender build window surface error.");
			    	throw new Exception("LSOConcatCompositionRender build window surface error.");
                }
            }
			windowSurface.makeCurrent();
			GlViewport.set(surfaceWidth, surfaceHeight);

			GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
			GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
			
			LayerShader.init();

			// Change state to prepared
			state.set(603);
			notifyReady();

			//预加载所有图层
			while (state.get() == 603 && !cancelled.get()) {
				// While waiting for startPreview, groups are prepared and queued additions
				// applied, clearing the screen every 10 ms.
				concatLayers.renderLayersSafe(eglCore);
				if(backgroundLayers.renderLayersSafe(eglCore)) {
                    bgBitmapLayer = backgroundLayers.getTransitionLayer();
                }
                overlayLayers.renderLayersSafe(eglCore);
				audioLayers.applyPending();

				addPendingLayers();

				windowSurface.makeCurrent();
				GlViewport.set(surfaceWidth, surfaceHeight);
				GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
				GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);

				TimeUtil.sleepMillis(10);
			}

			// One more pass after the state changes, so changes queued just before startPreview
			// are picked up before the first preview frame.
			TimeUtil.sleepMillis(5);

            if(!cancelled.get()) {
            	if(backgroundLayers.renderLayersSafe(eglCore)){
            		bgBitmapLayer = backgroundLayers.getTransitionLayer();
            	}
                concatLayers.renderLayersSafe(eglCore);
                overlayLayers.renderLayersSafe(eglCore);
                audioLayers.applyPending();
            }

			// Each round: preview until an export starts or a cancel, run the export, then pause
			// and set previewFlag so the next preview draws one frame and waits for resume().
			while (!cancelled.get()) {
				runPreviewLoop();

				if (exporting.get()) {
					runExportLoop();
				}

				pause();
				previewFlag = true;
			}

            // releaseGL
			if(bgBitmapLayer != null){
			    // Releases GL resources in order while the context still exists, then resets flags
			    // and state so setup() can be called again, and wakes waitForStopped through
			    // signalStopped.
			    bgBitmapLayer.releaseResources();
			}
            if(windowSurface != null){
    			windowSurface.release();
    			windowSurface = null;
            }
            overlayLayers.clearAllLayers();
            concatLayers.clearAllLayers();
            audioLayers.releaseAll();

            if(eglCore != null){
            	eglCore.release();
            	eglCore = null;
            }

            SourcePool.getInstance().clear();
            state.set(601);
			cancelled.set(false);
			paused.set(false);
			seeking.set(false);
			state.set(601);

            TimeUtil.logCompleted(this.getClass().getName());
			signalStopped();

		} catch (Exception ex) {
			// On any failure: release GL and layers, report the error, return state to 601 (which
			// also ends a waiting setup()), then sleep 30 s before the thread ends. signalStopped
			// is not called here, so waitForStopped returns after its own time limit.
			LSOLog.e("LSOConcatCompositionRender run is error!!!", ex);
			LayerShader.shutdown();

            if(bgBitmapLayer != null){
                bgBitmapLayer.releaseResources();
            }
            overlayLayers.clearAllLayers();
            concatLayers.clearAllLayers();
            audioLayers.releaseAll();

            if(windowSurface != null){
                windowSurface.release();
    			windowSurface = null;
            }

            if(eglCore != null){
            	eglCore.release();
            	eglCore = null;
            }
            notifyError(1200);
            state.set(601);
            TimeUtil.sleepMillis(30 * 1000); // 暂停30秒
		}
	}
    /**
     * Recomputes the total length from the concat group and pushes it to durationUs and the clock,
     * then refreshes layer indices and display times. Only when the length changed or forced is
     * true are all groups and the audio scheduler given the new length and listeners told. Runs
     * under timeLock because the layer listener can also call it.
     */
    private void updateCompositionTime(boolean forced) {
		long mCurrentTime = compositionSizeUs;
		synchronized (timeLock) {
			compositionSizeUs = concatLayers.computeTotalDuration();
			durationUs = compositionSizeUs;
			if(playbackClock!=null)
				playbackClock.setDurationUs(compositionSizeUs);
			concatLayers.updateLayerIndices();
			concatLayers.updateDisplayTimes();
			concatLayers.logLayers();
			if (mCurrentTime != compositionSizeUs || forced) {
				concatLayers.seekLayers(compositionSizeUs);
				overlayLayers.seekLayers(compositionSizeUs);
				backgroundLayers.seekLayers(compositionSizeUs);
				audioLayers.setAllPosition(compositionSizeUs);

				notifyDurationChanged();
				LSOLog.d("composition time changed  now is(合成时间变化了,当前时间是):" + compositionSizeUs);
			}

		}
	}
	/**
	 * Logs the total duration and every concat layer's times under timeLock, so the output matches
	 * one consistent timeline.
	 */
	public void printAllConcatLayerTime() {
		synchronized (timeLock) {
			LSOLog.i("*******************************************************************");
			LSOLog.i("*  ");
			LSOLog.i("*   composition duration :" + compositionSizeUs);
			if (concatLayers != null) {
				concatLayers.logLayerTimes();
			}
			LSOLog.i("*  ");
			LSOLog.i("*******************************************************************");
		}

	}
	
    /**
     * Runs on the render thread and does nothing unless a public add call set addingLayers.
     */
    private void addPendingLayers() throws Exception {
    	LSOLayer layer;
    	VideoAsset previewAsset;
		synchronized (addingLayerLock) {
			if (addingLayers.get()) {
				// Playback is paused while layers are added and resumed afterwards only if it was
				// playing before.
				boolean paussTemp = paused.get();
				pause();
                //copy mPendingLayers
                ArrayList<LSOLayer> layerList = new ArrayList<LSOLayer>();
                // Copy kept for notifyLayersChanged, because mPendingLayers is set to null before
                // that call.
                layerList.addAll(mPendingLayers);
				
				if (mPendingLayers != null && mPendingLayers.size() > 0) {
					pendingCount = mPendingLayers.size();
					for (int i = 0; i < pendingCount; i++) {
						addedCount = (i + 1);
						layer = mPendingLayers.get(i);
						// add layer.
						if(paused.get()){
							layer.rewind();
						}
						
						if (layer.isConcatVideoLayer() || layer.isVideoLayer()) {

							if (layer.isConcatVideoLayer()) {
								previewAsset = ((LSOConcatVideoLayer)layer).getComposition();
								// Priority for concat placement: replace an existing layer, else
								// insert at the stored position, else append.
								if(replaceLayer!=null){
									concatLayers.replaceLayer(replaceLayer, layer);
								}else if(insertTimeUs>=0){
									concatLayers.insertLayer(layer, insertTimeUs); //如果是插入模式的话,按照时间插入.
									insertTimeUs++;
								}else{
									concatLayers.addLayer(layer);
								}
							} else {
								// Plain video layers always go into the overlay group, never the
								// concat timeline.
								previewAsset = ((LSOVideoLayer)layer).getVideoAsset();
								overlayLayers.addLayer(layer);
							}
							// An unprepared asset is prepared on this thread's context and reports
							// readiness through VideoReadyListener; an already prepared one
							// reports 100% progress at once.
							if (!previewAsset.isPrepared()) {
								previewAsset.setReadyListener(new VideoReadyListener(this));
								previewAsset.prepare(eglCore);
							}else{
								notifyAddAssetProgress(100, addedCount, mPendingLayers.size());
							}
							layer.setCompAndViewSize(compWidth, compHeight,surfaceWidth,surfaceHeight);
							layer.initTransform();
							layer.setStartTimeListener(frameListener);
							layer.setEffectPlayListener(layerListener);
						} else {
							
							// Video effect layers go to the overlay group with progress reported
							// as (0, 1, 1) and get no start-time listener.
							if (layer.isVideoEffectLayer()) {
								notifyAddAssetProgress(0, 1, 1);
								layer.setCompAndViewSize(compWidth, compHeight,surfaceWidth,surfaceHeight);
								layer.initTransform();
								overlayLayers.addLayer(layer);
								layer.setEffectPlayListener(layerListener);
							} else {
								// Every other layer, including bitmap layers from the concat
								// calls, is placed in the concat group using the same
								// replace/insert/append rule.
								layer.setCompAndViewSize(compWidth, compHeight,surfaceWidth,surfaceHeight);
								layer.initTransform();
								layer.setStartTimeListener(frameListener);
								layer.setEffectPlayListener(layerListener);
								notifyAddAssetProgress(100, addedCount, mPendingLayers.size());
								if(replaceLayer!=null){
									concatLayers.replaceLayer(replaceLayer, layer);
								}else if(insertTimeUs>=0){
									concatLayers.insertLayer(layer, insertTimeUs); //如果是插入模式,按照时间插入.
									insertTimeUs++;
								}else{
									concatLayers.addLayer(layer);
								}
							}
						}
					}
					// Cleared so the same list is never applied twice.
					mPendingLayers = null;  //执行完毕后,强制它为空.
				}
				replaceLayer=null;
				insertTimeUs=-1;
				if (!paussTemp) {
					resume();
				}
				
				// Forced, so all groups and the audio scheduler receive the timeline length and
				// listeners are told even if the total did not change.
				updateCompositionTime(true);
				
                notifyLayersChanged(layerList);
				// Cleared last, so a new add call is accepted only after this batch is fully in
				// place.
				addingLayers.set(false);
				LSOLog.d("add video or bitmap asset is completed...");
			}
		}
	}
	
	/**
	 * 运行预览模式;
	 */
	private boolean runPreviewLoop() throws Exception {
	      // Prepares preview mode: the background is not forced, layers render at composition
	      // size, audio playback is enabled and the clock restarts.
	      if(bgBitmapLayer != null){
	            bgBitmapLayer.setForceRender(false);
	            bgBitmapLayer.setTextureSize(compWidth, compHeight);
	        }
	        overlayLayers.updateLayersViewport(false,compWidth, compHeight);
	        concatLayers.updateLayersViewport(false,compWidth, compHeight);
            audioLayers.setAllEnabled(true);
	        playbackClock.reset(); //时钟复位
	        
	        boolean playCompleted=false;
	        boolean firstFrame=true; //第一次进入,肯定画;
	        LSOLog.d(getClass().getName()+" run preview mode...");
			windowSurface.makeCurrent();
			GlViewport.set(surfaceWidth, surfaceHeight);
			GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
			GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
			LSOLog.d("concat composition render:: compSize :" + compWidth + " x " + compHeight + " surface:" + surfaceWidth + " x "
					+ surfaceHeight);

			// Runs until cancelled or until startExport sets exporting.
			while (!cancelled.get() && !exporting.get() ) {
			    // A true result from the concat group triggers a non-forced timeline recompute.
			    boolean shouldComposition = concatLayers.renderLayersSafe(eglCore);
			    if (shouldComposition) {
                    updateCompositionTime(false);

			    }
                if(backgroundLayers.renderLayersSafe(eglCore)) {
                    bgBitmapLayer = backgroundLayers.getTransitionLayer();
                }
                overlayLayers.renderLayersSafe(eglCore);
				audioLayers.applyPending();
				
				addPendingLayers();
				
				//loop check.
				boolean isOver = playbackClock !=null && playbackClock.completed.get()? true:false;
				
				if (isOver) {
					if(!playCompleted){
						// not loop. play completed.
						seekStopTimeUs.set(-1);
						setCurrentTime(getDurationUs());
						notifyTimeSeek(getDurationUs());//回调函数.
						notifyPlayTick();
						pause();
						playCompleted=true;
						LSOLog.d("play completed...");
					} else {
						TimeUtil.sleepMillis(6);
					}
				}else{
					playCompleted=false;
					boolean readyForDraw = true;
					if(!firstFrame){
						readyForDraw = false;
						if (playbackClock != null) {
						    long intervalTime = playbackClock.getCurrentTimeUs();
						    // Draw pacing: the first frame always draws; while paused every pass
						    // redraws at the clock time so seeks show; while playing a frame draws
						    // only at time 0 or once the clock is more than frameIntervalUs past
						    // the last drawn time, e.g. last 80000 with a 40000 interval draws
						    // from 120001.
						    if (paused.get()) {
                                mTimeUs = intervalTime; // for pause mode
                                readyForDraw = true;
                            } else if (intervalTime == 0 || intervalTime > mTimeUs + frameIntervalUs) {
                                mTimeUs = playbackClock.getCurrentTimeUs();
                                readyForDraw = true;
                            }
                        }
						if(!readyForDraw){
							TimeUtil.sleepMillis(2);
						}
					}

					if (readyForDraw) {
						long timeSeek =mTimeUs;
						
						// Playback time is reported only while playing and not seeking, so a
						// pending seek target is not overwritten.
						if(!seeking.get() && !paused.get()) {
	                        setCurrentTime(timeSeek);
	                    }

	                    // Pauses once the drawn time passes a requested stop time, as used for
	                    // effect range previews.
	                    if(seekStopTimeUs.get() >=0 && timeSeek > seekStopTimeUs.get()){
	                        pause();
						    seekStopTimeUs.set(-1);
					    }
						
						// Notifies only when the drawn time changed, so paused redraws of the same
						// time are silent.
						if (mMixerVedioTimeUs != timeSeek) {
							mMixerVedioTimeUs = timeSeek;
							sendBeforeRenderFrame(timeSeek);
							notifyTimeSeek(timeSeek);
						}

						// A failed LayerShader validity check reports the error and cancels the
						// whole render, ending run().
						if(!LayerShader.isLayerValid(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha, 6)){
							notifyError(1204);
							cancelled.set(true);
						} else {
							//0. background.
							if(bgBitmapLayer != null){
							    bgBitmapLayer.onTimeChanged(timeSeek);
							    // The background layer is dropped and its resources freed once its
							    // group no longer holds it.
							    if(!backgroundLayers.containsActiveLayer(bgBitmapLayer)){
							        bgBitmapLayer.releaseResources();
							        bgBitmapLayer = null;
		                        }
		                    }
							//0.1 concat before frame
							concatLayers.updateLayersTime(timeSeek);
							
							//0.2 overlay before frame
							overlayLayers.updateLayersTime(timeSeek);
							
		                    //0.3  audio before frame
							audioLayers.seekAll(timeSeek);

							//1. background.
							if(bgBitmapLayer != null){
		                        bgBitmapLayer.applyTransform();
		                    }
							//1.1 concat .
							concatLayers.refreshLayers();
							//1.2overlay.
							overlayLayers.refreshLayers();
							
							// Steps per frame: set layer times, apply transforms, then clear and
							// draw background, concat and overlay in that order, which puts
							// overlays on top.
							windowSurface.makeCurrent();
							GlViewport.set(surfaceWidth, surfaceHeight);
							GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
							GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
							//2. background.
							if(bgBitmapLayer != null){
		                        bgBitmapLayer.refreshTexture();
		                    }
							//2.1 concat
							concatLayers.processLayers();
							//2.2 overlay
							overlayLayers.processLayers();
							
							LayerShader.flushLayers();
							
							// The EGL presentation time is in nanoseconds, so microseconds are
							// multiplied by 1000.
							windowSurface.setPresentationTime(timeSeek * 1000);
							windowSurface.swapBuffers();
						}
						
						//只渲染第一帧时, 画完后暂停.
						if(firstFrame && previewFlag) {
						    // With previewFlag set, only the first drawn frame is shown before
						    // pausing.
						    pause();
						}
						firstFrame = false;
					}
				}
				
				// Backs off 6 ms per pass while seeking or paused.
				if(seeking.get() || paused.get()){
					TimeUtil.sleepMillis(6);
				}

				//last
				if( seeking.get() && seekTimeUs>=0L){
					// A pending seek becomes the draw time for the next pass; the clock was
					// already moved in seekToTimeUs.
					mTimeUs = seekTimeUs;
					seekTimeUs = -1;
					seeking.set(false);
				}
			}
			LSOLog.d(getClass().getName()+" exit preview mode...");
			return true;
	}
	
	/**
	 * 渲染到硬编码器surface上.进行编码.
	 * @return
	 * @throws Exception
	 */
	private boolean runExportLoop() throws Exception {
		// Renders every frame to an encoder surface at fixed timestamps, mixes audio separately,
		// then merges the two into one file.
		LSOLog.d(getClass().getName()+" run export mode ....");
		// Without a size from startExport(width, height), the export uses the composition size.
		if(exportWidth==0 || exportHeight==0){
			exportWidth=compWidth;
			exportHeight = compHeight;
		}

		// Selection is cleared in all groups before frames are encoded.
		overlayLayers.deselectAll();
		concatLayers.deselectAll();
		backgroundLayers.deselectAll();
		
		LSOLog.d("concat composition export size is :" + exportWidth + " x " + exportHeight);

		// The background is forced to render and all layers switch to the export size; audio
		// preview playback is turned off.
		if (bgBitmapLayer != null) {
			bgBitmapLayer.setForceRender(true);
			bgBitmapLayer.setTextureSize(exportWidth, exportHeight);
		}
		overlayLayers.updateLayersViewport(true,exportWidth, exportHeight);
		concatLayers.updateLayersViewport(true,exportWidth, exportHeight);
        audioLayers.setAllEnabled(false);

		// The audio mixer is limited to the composition length, and all clip and audio-layer
		// segments are added before it starts.
		audioMixDown = new AudioMixEncodePad();
		audioMixDown.initHead(compositionSizeUs); // set duration. 用于裁剪.

        applyAudioLayers();
		audioMixDown.start();

		VideoEncoder videoEncoder = new VideoEncoder();
		videoEncoder.init();
		exportPath = FileUtils.createVideoPath();

		// Used only for encoder setup; a frame rate of 0 falls back to 25.
		int fps = frameRate == 0 ? 25 : frameRate; // 未设置时默认25帧.

		videoEncoder.setup(eglCore, exportWidth, exportHeight, bitRate, fps, exportPath);
		// Makes the encoder's input surface current, so the draws below go to the encoder rather
		// than the display.
		videoEncoder.makeCurrent();

		GlViewport.set(exportWidth, exportHeight);
		GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
		GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
		LayerShader.init();
		// Export always starts at time 0, whatever the preview time was.
		mTimeUs=0;

		videoEncoder.start();

		boolean firstFrame = true;
		int i = 0; //按帧序号计算时间
		long value = 0;

		// Runs while exporting, not cancelled, and the frame time is within the composition, so
		// the last encoded frame is at or before compositionSizeUs.
		while (exporting.get() && !cancelled.get() && mTimeUs <= compositionSizeUs) {
			
		     if(!LayerShader.isLayerValid(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha, 6)){
		        	notifyError(1204);
		        	cancelled.set(true);
		    		break;
		     }
			// Same per-frame steps as preview, without the window surface and without audio
			// seeking.
			notifyTimeChanged(mTimeUs);
			sendBeforeRenderFrame(mTimeUs);
			//0
			if(bgBitmapLayer != null){
                bgBitmapLayer.onTimeChanged(mTimeUs);
            }
			//0.1
			concatLayers.updateLayersTime(mTimeUs);
			//0.2
			overlayLayers.updateLayersTime(mTimeUs);

			//1.
            if(bgBitmapLayer != null){
                bgBitmapLayer.applyTransform();
            }

			//1.1
			concatLayers.refreshLayers();
			//1.2
			overlayLayers.refreshLayers();

			GlViewport.set(exportWidth, exportHeight);
			GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
			GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
			//2
            if(bgBitmapLayer != null){
                bgBitmapLayer.refreshTexture();
            }

			//2.1
			concatLayers.processLayers();
			//2.2
			overlayLayers.processLayers();
	
			LayerShader.flushLayers();

			if(mTimeUs>compositionSizeUs){
				mTimeUs=compositionSizeUs;
			}
				
			// Each frame is encoded with the current frame time as its timestamp.
			videoEncoder.encodeFrame(mTimeUs);
			
			// The drain result is checked from the second frame on; a -2 result is reported but
			// the loop keeps going.
			if(!firstFrame && videoEncoder.drainEncoder()==-2L){
		    	notifyError(1200);
		    }

			i++;
			value = i;
			// Times come from the frame index rather than adding an interval, so rounding does not
			// build up: at 30 fps frames 1, 2, 3 get 33333, 66666 and 100000 us.
			mTimeUs = frameRate != 0 ? value * 1000000L / frameRate : value * 1000000L / 25L;
			firstFrame = false;
		}

		videoEncoder.stop();
	
		LayerShader.shutdown();

		videoEncoder.release();

		// Cleared before the merge so isExporting() turns false; run() then pauses and returns to
		// preview.
		exporting.set(false);
		// On a normal finish, waits for the mixed audio; if the audio file is missing or the merge
		// fails the video-only file is reported, else the video-only file is deleted and the
		// merged one reported. A cancel discards both.
		if (!cancelled.get()) {
			String temMp3 = audioMixDown.waitForPath();
			String temPath = FileUtils.createVideoPath();
			if ( !FileUtils.fileExist(temMp3) || !DrawPadAllRunnable2.mergeAudioVideo(exportPath, temMp3, temPath) ){
				// call finish.
				notifyExportCompleted(exportPath);
			} else{
				FileUtils.deleteFile(exportPath);
				notifyExportCompleted(temPath);
			}
		} else {
			audioMixDown.release();
			FileUtils.deleteFile(exportPath);
		}
		LSOLog.d(getClass().getName()+" exit export mode ....");
		return true;
	}

    /**
     * Overlay and concat groups first add their clips' audio settings; then each audio layer
     * becomes a mix segment with its cut range, volume and looping.
     */
    private void applyAudioLayers() {
        overlayLayers.applyClipSettings(audioMixDown);
        concatLayers.applyClipSettings(audioMixDown);
        for(LSOAudioLayer audioLayer : audioLayers.layers){
            AudioFileLayer track = audioMixDown.addSegment(audioLayer.getAudioFilePath(), audioLayer.getOriginalDurationUs(), audioLayer.getStartTimeOfComp());
            // A segment the mixer could not create is skipped.
            if (track != null) {
                track.setRange(audioLayer.getCutStartTimeUs(), audioLayer.getCutEndTimeUs());
                track.setVolume(audioLayer.getAudioVolume());
                track.setLooping(audioLayer.isLooping());
            }
        }
    }

    /**
     * Stops the clock, the concat and overlay layers and the audio layers together, so video and
     * sound stay in step.
     */
    public void pause() {
		paused.set(true);
		playbackClock.setPaused(true); // paused
		concatLayers.setLayersPaused(true);
		overlayLayers.setLayersPaused(true);
		audioLayers.setAllPlaying(false);
	}
	
	/**
	 * Acts only when paused; a pending seek target becomes the current time before the clock and
	 * layers restart.
	 */
	public void resume(){
		if(playbackClock !=null && paused.get()){
			if (seeking.get() && seekTimeUs >= 0) {
				mTimeUs = seekTimeUs;
				seekTimeUs = -1;
			}
			seeking.set(false);
			paused.set(false);
			playbackClock.setPaused(false); 
			concatLayers.setLayersPaused(false);
			overlayLayers.setLayersPaused(false);
			audioLayers.setAllPlaying(true);
		}
	}

	/**
	 * Seeking always leaves playback paused; the preview loop applies the clamped target on its
	 * next pass.
	 */
	public void seekToTimeUs(final long timeUs) {
		if (playbackClock!=null) {
			if (!paused.get()) {
				pause();
			}
			seekTimeUs = timeUs;
			// Negative targets become 0 and targets past the end become compositionSizeUs.
			if(seekTimeUs<=0){
				seekTimeUs = 0;
			}
			if(seekTimeUs> compositionSizeUs){
				seekTimeUs= compositionSizeUs;
			}
			// The clock is given the time as passed in; only seekTimeUs holds the clamped value.
			playbackClock.seekTo(timeUs); // set timeOffset;
			
			seeking.set(true);
		}

	}

	/**
	 * playbackClock is created in the constructor, so this returns the clock's duration as set by
	 * updateCompositionTime.
	 */
	public long getDurationUs() {
		if (playbackClock != null) {
			return playbackClock.getDurationUs();
		} else {
			return compositionSizeUs;   //当是0时,表示无图层,那么合成时间就是0.
		}
	}
	
	/**
	 * Passes the looping flag to the clock, which decides whether the preview reaches completion.
	 */
	public void setLooping(boolean looping) {
		if(playbackClock!=null){
			playbackClock.setLooping(looping);
		}
	}

	
	/**
	 * Only acts once setup() has begun (602 or above); it does not block the caller, and the
	 * helper thread waits for the render thread to exit.
	 */
	public void cancel() {
		if (state.get() >= 602) {
			cancelled.set(true);
			// Stored in the static field so updateCompositionSize can join it before a new size is
			// applied.
			cancelThread = new Thread(new CancelTask2(this));
			cancelThread.start();
		}
	}

	/**
	 * Playing means the preview has started (604) and is not paused.
	 */
	public boolean isPlaying() {
		if (state.get() > 603 && !paused.get()) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * True once startPreview has moved the state past 603, paused or not.
	 */
	public boolean isRunning() {
		if (state.get() > 603) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isExporting() {
		return exporting.get();
	}
	
	/**
	 * Polls every 200 ms as well as waking on notify, so a missed notification only delays setup()
	 * briefly.
	 */
	private void waitForReady() {
		synchronized (lock) {
			while ((state.get() == 602)) {
				try {
					lock.wait(200);
				} catch (InterruptedException ex) {
				}
			}
		}
	}
	/**
	 * Wakes setup() blocked in waitForReady once state has left 602.
	 */
	private void notifyReady() {
		synchronized (lock) {
			lock.notify();
		}
	}

	/**
	 * Sets the flag inside the lock before notifying, so the waiter cannot miss it between its
	 * check and its wait.
	 */
	private void signalStopped() {
		synchronized (lock) {
			renderExited = true;
			lock.notify();
		}
	}

	/**
	 * 等待渲染线程退出, 最多等待约1秒.
	 */
	void waitForStopped() {
		// At most five 200 ms waits, about 1 s, so a render thread that ends through its error
		// path does not block this forever.
		renderExited = false;
		synchronized (lock) {
			int count = 0;
			while (!renderExited && count < 5) {
				try {
					lock.wait(200);
					count++;
				} catch (InterruptedException ex) {
				}
			}
		}
		renderExited = false;
	}
	
	/**
	 * Release and finalize both go through cancel(), so resources are freed on the render thread
	 * during its own cleanup.
	 */
	@Override
	public void release() {
		cancel();
	}
	
	@Override
	public void finalize() {
		release();
	}
	

	/**
	 * Waits for the render thread to exit, then clears the static handle so a later
	 * updateCompositionSize need not join it.
	 */
	private static final class CancelTask2 implements Runnable {
		private final LSOConcatCompositionRender owner;

		CancelTask2(LSOConcatCompositionRender owner) {
			this.owner = owner;
		}

		@Override
		public void run() {
			owner.waitForStopped();
			cancelThread = null;
		}
	}

	/**
	 * Kept for effects added to the composition; nothing is done when one completes.
	 */
	private static final class EffectCompletedAdapter implements OnLanSongSDKAddEffectCompletedListener {
		private final LSOConcatCompositionRender render;

		EffectCompletedAdapter(LSOConcatCompositionRender render) {
			this.render = render;
		}

		@Override
		public void onAddEffectCompleted() {
		}
	}

	/**
	 * A layer's start time changed: the timeline is recomputed.
	 */
	private static final class LayerFrameAdapter implements LayerEventListener {
		private final LSOConcatCompositionRender render;

		LayerFrameAdapter(LSOConcatCompositionRender render) {
			this.render = render;
		}

		@Override
		public void onLayerEvent() {
			// Non-forced, so seeks and duration notifications happen only when the total actually
			// changes.
			render.updateCompositionTime(false);
		}
	}

	/**
	 * A layer asks to preview one of its effects: play from start and stop at finish.
	 */
	private static final class LayerLoadAdapter implements EdgeHandler {
		private final LSOConcatCompositionRender render;

		LayerLoadAdapter(LSOConcatCompositionRender render) {
			this.render = render;
		}

		@Override
		public void onTimeRange(long start, long finish) {
			// The stop time is stored before seeking so the preview loop sees it; seekToTimeUs
			// pauses and resume() starts playback from the start, e.g. start 2 s and finish 3 s
			// plays one second and pauses.
			render.seekStopTimeUs.set(finish);
			render.seekToTimeUs(start);
			render.resume();
		}
	}
}
