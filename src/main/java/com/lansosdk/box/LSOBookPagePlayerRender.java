/*
 * Drives a page-turning slideshow of bitmaps on its own OpenGL thread. Callers hand over bitmaps,
 * audio and surface changes from the UI thread, and the render thread picks them up between frames
 * through atomic flags and queued layer and audio changes. setup starts run(), which builds the
 * EGL context on the surface and idles until startPreview moves the state from ready to playing.
 * It then alternates between runPreview, which draws the composition clocked by PlaybackClock, and
 * runExport, which redraws every frame into a VideoEncoder and merges mixed audio into the output
 * file. Touch events select, drag, pinch-scale and rotate the layer under the finger, and cancel
 * ends the thread, which releases GL and layer resources and signals any waiter.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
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

/**
 * One instance owns one render thread. Every public control method either reads or changes
 * renderState, or sets a flag that the thread polls on its next pass.
 */
public class LSOBookPagePlayerRender extends LSOEditPlayerFeedback implements Runnable{
    private final Object threadLock = new Object();

    /**
     * Set by notifySignal when run() has finished tearing down; waitForSignal writes it outside
     * threadLock, hence volatile.
     */
    private volatile boolean signaled=false;
    private AtomicBoolean paused = new AtomicBoolean(false);
    /**
     * Thread life cycle: 601 idle, 602 set by setup while run() starts, 603 once the EGL surface
     * is ready, 604 after startPreview. run() puts it back to 601 on exit or error.
     */
    private AtomicInteger renderState = new AtomicInteger(601);
    private AtomicBoolean cancelled = new AtomicBoolean(false);

    private EglWindowSurface windowSurface;
    private EglCore eglCore;

    private int compWidth;	// composition width
    private int compHeight;  // composition height
    private int surfaceWidth;  // surface width
    private int surfaceHeight;  // surface height
    private Context context;

    private LayerGroup layerManager;
    private LayerScheduler audioManager;
    private PlaybackClock playbackClock;
    /**
     * Minimum lead, in microseconds, of the clock over the last drawn time before a new preview
     * frame is drawn; 40,000 us is one frame at 25 fps.
     */
    private long seekThresholdUs=40_000;

    private int frameRate = 25;
    private int exportBitRate = 0;

    private SurfaceTexture surfaceTexture;
    /**
     * Raised by switchCompSurface and cleared by the render thread once the new surface and sizes
     * are in use; while it is set, further switch requests are ignored.
     */
    private AtomicBoolean surfaceSwitchPending = new AtomicBoolean(false);
    /**
     * While true, runPreview still clears and swaps the surface but skips drawing layers.
     */
    private AtomicBoolean compSurfaceDirty = new AtomicBoolean(false);

    /**
     * Values staged by switchCompSurface and copied into the live sizes only on the render thread.
     */
    private int newCompWidth;
    private int newCompHeight;
    private int newSurfaceWidth;
    private int newSurfaceHeight;
    private SurfaceTexture newSurfaceTexture;

    /**
     * Source size that startExport(LSOExportType) fits to the chosen preset.
     */
    private int inputWidth;
    private int inputHeight;

    /**
     * Page layers in page order, rebuilt by loadBitmapLayers; startPreview walks them under
     * _listLock.
     */
    private List<BitmapLayer2> videoLayers = new ArrayList<BitmapLayer2>();

    private LSOLayer selectedLayer;
    private float touchOffsetX =0;
    private float touchOffsetY =0;

    private final int TOUCH_NONE = 0;
    private final int TOUCH_DRAG = 1;
    private final int TOUCH_ZOOM = 2;

    /**
     * Finger span at pointer-down, and the latest span divided by it, used to scale the selected
     * layer.
     */
    private float startPinchDis, touchDistance=0, pinchRatio=1.0f;
    private int touchMode = TOUCH_NONE;

    // Start scale width / height when starting to pinch.
    private float startLayerScaleWidth, startLayerScaleHeight,startLayerRotation, startLayerR;
    private boolean touchAngleFlag=false;
    /**
     * Finger positions appended two per zoom move (first pointer, then second), so the last four
     * entries are the previous pair and the current pair.
     */
    private List<PointF> mPointList = new ArrayList<PointF>();
    private LSOLayer lastSelectedLayer = null;

    /**
     * When true, second-finger and move events are refused and onTextureViewTouchEvent returns
     * false; down and up events still run.
     */
    private boolean stopTouch = false;

    /**
     * Bitmaps waiting to become page layers; setListAsync writes them and loadBitmapLayers
     * consumes them and then sets the field to null, both under _listLock.
     */
    private List<Bitmap> _imageFileList = null;
    private Object _listLock = new Object();

    private Object _renderLock = new Object();

    /**
     * Back-page colour; applied only to pages created by a later loadBitmapLayers.
     */
    private boolean backTextureColorSet;
    private float backTextureR, backTextureG, backTextureB;
    /**
     * When true, runPreview pauses right after drawing its first frame.
     */
    private boolean  mPreviewPauseAfterOneFrame=false;
    // Seek state: 0=idle, 1=request seek, 2=completed
    private AtomicInteger seekState = new AtomicInteger(0);
    /**
     * Time that the completed-playback seek and the loop jump go to.
     */
    private AtomicLong seekTargetUs = new AtomicLong(-1);
    /**
     * End of an A-B loop in microseconds; a negative value means no loop.
     */
    private AtomicLong mLoopStartEndUs = new AtomicLong(-1);
    /**
     * Length passed to every BitmapLayer2 built from the page list (5,000,000 us).
     */
    private long clipDurationUs=5000_000;
    /**
     * Overlap between consecutive pages, used by recomputeCompDurationUs and for each page's
     * texture time range.
     */
    private long transitionDurationUs=1500_000;
    /**
     * Total composition length; set by loadBitmapLayers and used to clamp seeks and to end the
     * export.
     */
    private long compDurationUs;
    /**
     * Time of the frame being drawn; written by the render thread, and by startPreview when it
     * applies a pending seek.
     */
    private long currentTimeUs=0;
    private String mOutputFile;
    private AtomicBoolean exporting = new AtomicBoolean(false);

    private AudioMixEncodePad audioMixer;

    private int exportWidth = 0;
    private int exportHeight = 0;

    private long mLastPreviewLoggedTimeUs=-1;
    private AtomicBoolean activityPaused = new AtomicBoolean(false);

    /**
     * Seek target clamped to the composition, applied when playback resumes; a negative value
     * means none.
     */
    private long pendingSeekUs = -1;
    private AtomicBoolean isManualSeek = new AtomicBoolean(false);
    static Thread delayCancelThread=null;// thread started by cancel(); updateCompositionSize waits for it

    /**
     * Starts the shared SliceTaskScheduler singleton, which release stops; GL objects are made
     * later in run().
     */
    public LSOBookPagePlayerRender(Context context){
        this.context=context;
        playbackClock=new PlaybackClock();
        layerManager=new LayerGroup(false);
        audioManager=new LayerScheduler();
        SliceTaskScheduler.getInstance().start();
    }
    @Override
    public void setBackGroundColor(float red, float green, float blue, float alpha){
        super.setBackGroundColor(red, green, blue, alpha);
    }
    /**
     * Accepts 20 to 60 inclusive; any other value is logged and the previous rate (25 by default)
     * is kept.
     */
    public void setFrameRate(int frameRate) {
        if(frameRate>=20 && frameRate<=60){
            this.frameRate = frameRate;
        }else {
            LSOLog.e("setFrameRate error. value must >=20 and <=60; input is :" + frameRate);
        }
    }

    /**
     * Values of 307,200 or below are refused; the default 0 makes runExport derive a bit rate from
     * the export pixel count.
     */
    public void setExportBitRate(int exportBitRate) {
        if(exportBitRate>300*1024){
            this.exportBitRate = exportBitRate;
        }else {
            LSOLog.e("setExportBitRate error. value must >300*1024 :" + exportBitRate);
        }
    }

    /**
     * Waits up to one second for the waiter thread of a previous cancel(), so a size set right
     * after cancel follows the old thread's teardown signal or that thread's bounded wait. An
     * interrupt is only logged.
     */
    public void updateCompositionSize(int width, int height){
        if(delayCancelThread!=null){
            try {
                delayCancelThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            delayCancelThread=null;
        }
        compWidth = width;
        compHeight = height;
    }


    /**
     * Used when run() creates its window surface or rebuilds it in runPreview; while playing,
     * switchCompSurface changes the surface.
     */
    public void setSurface(SurfaceTexture surfaceTexture,int surfaceWidth, int surfaceHeight){
        this.surfaceTexture = surfaceTexture;
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
    }

    public void setInputSize(int inputWidth, int inputHeight){
        this.inputWidth = inputWidth;
        this.inputHeight = inputHeight;
    }
    /**
     * 注意: 这个函数仅在预览时有效, 用于切换新的surface.
     * @param newCompWidth 合成区的长度
     * @param newCompHeight 合成区的高度
     * @param newSurface 用于生成最终图像的surface,来自TextureView或者Surface.
     * @param newSurfaceWidth 生成surface的长度
     * @param newSurfaceHeight 生成surface的高度
     */
    public void switchCompSurface(int newCompWidth, int newCompHeight, SurfaceTexture newSurface, int newSurfaceWidth, int newSurfaceHeight) {
        // Only honoured while playing (state 604), with no switch already pending, a non-null
        // surface and positive sizes. Bad arguments in state 604 are logged; requests in any other
        // state are dropped silently.
        if ( !surfaceSwitchPending.get() && newSurface!=null && renderState.get() ==604 && newCompWidth>0 && newCompHeight>0 && newSurfaceWidth>0 && newSurfaceHeight>0) {
            if (newCompWidth == compWidth && newCompHeight == compHeight && newSurfaceWidth == surfaceWidth && newSurfaceHeight == surfaceHeight && newSurface==this.surfaceTexture) {
                LSOLog.d("all value is same  switchCompSurface method not work ");
                return;
            }
            // The staged fields are written before the flags, so the render thread, which reads
            // them only after seeing surfaceSwitchPending set, sees the new values.
            this.newSurfaceTexture = newSurface;

            this.newCompWidth = newCompWidth;
            this.newCompHeight = newCompHeight;
            this.newSurfaceWidth = newSurfaceWidth;
            this.newSurfaceHeight = newSurfaceHeight;

            // Layers are not drawn until the GL thread has applied the switch.
            compSurfaceDirty.set(true);

            // Raised last, after compSurfaceDirty, so the render thread never applies the switch
            // and clears both flags before drawing has been held back.
            surfaceSwitchPending.set(true);
            LSOLog.d("switchCompSurface work . newSurface == this.surface is: " + (newSurface == this.surfaceTexture));
        } else if ( renderState.get() ==604){
            LSOLog.e(" XXX switchCompSurface error. comp size :" + newCompWidth + " x " + newCompHeight + " surface:" + newSurfaceWidth + " x " + newSurfaceHeight);
        }
    }

    /**
     * Returns false only for a second finger or a move while touch is disabled; every other event
     * is consumed. Pointer 0 and pointer 1 are the two fingers used for zoom and rotation.
     */
    public boolean onTextureViewTouchEvent(MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            // A first finger starts a drag of whatever setTouchDown selects.
            case MotionEvent.ACTION_DOWN:
                touchMode = TOUCH_DRAG;
                setTouchDown(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:

                if(stopTouch){
                    return false;
                }

                touchMode = TOUCH_ZOOM;
                setTouchPointerDown(event);
                touchAngleFlag = true;
                // Distance between the first two pointers at the start of the pinch; later scale
                // is the current span divided by this.
                startPinchDis = touchSpan(event);
                startLayerRotation = (float) Math.toDegrees(Math.atan2(event.getY(0) - event.getY(1), event.getX(0) - event.getX(1)));
                // If the first finger picked nothing, the first pointer's position is hit-tested
                // again.
                if (selectedLayer == null) {
                    setTouchDown(event.getX(), event.getY());
                }

                // Scale is measured from the layer size at pinch start, so repeated move events do
                // not compound.
                if (selectedLayer != null) {
                    startLayerScaleWidth = selectedLayer.layerWidth;
                    startLayerScaleHeight = selectedLayer.layerHeight;
                    startLayerR = selectedLayer.rotation;
                }else{
                    LSOLog.e("MotionEvent.ACTION_POINTER_DOWN error: touch layer is null ");
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(stopTouch){
                    return false;
                }
                if (touchMode == TOUCH_DRAG) {
                    if (selectedLayer != null) {
                        // Subtracting the grab offset keeps the finger at the same spot on the
                        // layer. For example, grabbing 20 px right of the centre and moving to
                        // x=300 places the centre at x=280.
                        float x = event.getX() - touchOffsetX;
                        float y = event.getY() - touchOffsetY;

                        selectedLayer.setCenterPositionInView(x, y);

                        notifyLayerTouchMove(selectedLayer, selectedLayer.getPositionX(), selectedLayer.getPositionY());
                    }
                } else if (touchMode == TOUCH_ZOOM) {

                    // Example: fingers 200 px apart at pinch start and 300 px now give 1.5, so a
                    // layer that was 400 x 300 at start becomes 600 x 450.
                    pinchRatio = touchSpan(event) / startPinchDis;

                    if (selectedLayer != null) {

                        selectedLayer.setScaledValue(startLayerScaleWidth * pinchRatio, startLayerScaleHeight * pinchRatio);

                        notifyLayerTouchScale(selectedLayer, selectedLayer.getScaleWidth(), selectedLayer.getScaleHeight());
                    }
                    if (selectedLayer != null && event.getPointerCount() > 1) {
                        mPointList.add(new PointF(event.getX(0), event.getY(0)));
                        mPointList.add(new PointF(event.getX(1), event.getY(1)));

                        int len = mPointList.size();
                        // Needs two pairs: p1 and p2 are the previous first and second finger, and
                        // p3 and p4 are the current ones.
                        if (len >= 4) {
                            PointF p1 = mPointList.get(len - 4);
                            PointF p2 = mPointList.get(len - 3);
                            PointF p3 = mPointList.get(len - 2);
                            PointF p4 = mPointList.get(len - 1);
                            double dis = distance(p1, p3) + distance(p2, p4);
                            // If the two fingers together moved under 5 px, the new pair is
                            // dropped, so tiny jitter does not rotate the layer and the older pair
                            // stays as the reference.
                            if (dis < 5) {
                                mPointList.remove(len - 1);
                                mPointList.remove(len - 2);
                            } else {
                                double angle;
                                PointF v1 = new PointF(p2.x - p1.x, p2.y - p1.y);
                                PointF v2 = new PointF(p4.x - p3.x, p4.y - p3.y);
                                double lenV1 = length(v1);
                                double lenV2 = length(v2);
                                // Cosine of the angle between the old and new finger-to-finger
                                // vectors; it is clamped at 1 because rounding can push it just
                                // past the domain of acos.
                                double cosAngle = (v1.x * v2.x + v1.y * v2.y) / (lenV1 * lenV2);
                                if (cosAngle > 1) cosAngle = 1;
                                angle = Math.acos(cosAngle) * 180.0d / 3.14d;
                                v1.x /= lenV1;
                                v1.y /= lenV1;
                                v2.x /= lenV2;
                                v2.y /= lenV2;
                                // n2 is v2 turned a quarter turn; the sign of v1 against it gives
                                // the direction of the turn, and the angle is made negative when
                                // that dot product is not positive.
                                PointF n2 = new PointF(v2.y, -v2.x);
                                if (!(v1.x * n2.x + v1.y * n2.y > 0)) {
                                    angle = -angle;
                                }

                                // The first step after pointer-down is skipped, because the
                                // previous pair in mPointList may date from an earlier gesture.
                                if (touchAngleFlag) {
                                    touchAngleFlag = false;
                                } else {
                                    if (selectedLayer != null) {
                                        // Angles accumulate on the layer, so each move adds only
                                        // the step between consecutive finger pairs.
                                        selectedLayer.touchRotateAngle += angle;
                                    }
                                }
                            }
                        }
                        selectedLayer.setRotation(selectedLayer.touchRotateAngle);
                        notifyLayerTouchRotate(selectedLayer, selectedLayer.touchRotateAngle);
                    }
                }
                break;
            // Lifting any finger ends drag and zoom; later moves do nothing until the next down.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = TOUCH_NONE;
                notifyLayerTouchUp();
                if (selectedLayer != null) {
                    selectedLayer.setTouching(false);
                }
                break;
        }
        return true;
    }

    private static double distance(PointF p1, PointF p2){
        return Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
    }

    private static double length(PointF p){
        return Math.sqrt(p.x*p.x + p.y*p.y);
    }

    /**
     * The previous selection survives a tap only on the same layer. With layer A selected, a tap
     * on B deselects A and leaves nothing selected, and a second tap on B then selects it; a tap
     * on empty space deselects the previous layer.
     */
    public void setTouchDown(float x, float y) {
        lastSelectedLayer = selectedLayer;
        // A layer deselected elsewhere no longer counts as the previous selection.
        if(selectedLayer!=null && !selectedLayer.isSelected()) lastSelectedLayer = null;

        selectedLayer = findLayerAt(x, y);
        // deselectAll runs before the checks, so the explicit setSelected(false) calls below serve
        // to pair each deselection with notifyLayerSelected.
        layerManager.deselectAll();
        if (selectedLayer != null) {
            if(lastSelectedLayer!=null){
                if (lastSelectedLayer != selectedLayer) {
                    lastSelectedLayer.setSelected(false);
                    notifyLayerSelected(lastSelectedLayer, false);
                    lastSelectedLayer = null;
                    selectedLayer = null;
                    return;
                }
            }
            notifyLayerSelected(selectedLayer, true);
            selectedLayer.setSelected(true);
            LSOPoint p = selectedLayer.getCenterPositionInView();
            // Offset from the layer centre to the finger, used by drag moves.
            touchOffsetX = x - p.x;
            touchOffsetY = y - p.y;
            selectedLayer.setTouching(true);
            notifyLayerTouchDown(selectedLayer);
        } else {
            if (lastSelectedLayer != null) {
                lastSelectedLayer.setSelected(false);
                notifyLayerSelected(lastSelectedLayer, false);
                lastSelectedLayer = null;
            }
        }
    }

    /**
     * Selects a layer from code, without notifications or a grab offset; null just clears the
     * selection.
     */
    public void setSelectLayer(LSOLayer selectLayer) {
        layerManager.deselectAll();
        this.selectedLayer = selectLayer;
        if (this.selectedLayer != null) {
            this.selectedLayer.setSelected(true);
        }
    }

    /**
     * Queues the reorder on layerManager; null layers and negative indexes are ignored.
     */
    public void setLayerIndex(LSOLayer layer, int newIndex){
        if(layer!=null && newIndex>=0 && layerManager!=null){
            layerManager.setPendingMove(layer, newIndex);
        }
    }

    /**
     * Re-picks the layer under the first pointer when a second finger lands, without the select
     * and deselect notifications of setTouchDown.
     */
    public void setTouchPointerDown(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        selectedLayer = findLayerAt(x, y);
        layerManager.deselectAll();
        if (selectedLayer != null) {
            selectedLayer.setSelected(true);
            LSOPoint p = selectedLayer.getCenterPositionInView();
            touchOffsetX = x - p.x;
            touchOffsetY = y - p.y;
        }
    }

    /**
     * Also copies the flag into the static TimeUtil.initialized.
     */
    public void  setDisableTouchEvent(boolean flag){
        this.stopTouch = flag;

        TimeUtil.initialized =flag;
    }
    /**
     * Straight-line distance between pointer 0 and pointer 1.
     */
    private static float touchSpan(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private LSOLayer findLayerAt(float x, float y) {
        return layerManager.findLayerAt(x, y);
    }

    public LSOLayer getTouchPointLayer(float x, float y) {
        return layerManager.findLayerAt(x, y);
    }

    /**
     * Creates the layer at the current composition and view size and queues it. Its source end is
     * the composition length at call time, which is 0 before a page list has loaded; returns null
     * for a null or non-bitmap asset.
     */
    public LSOLayer addBitmapLayer(LSOAsset asset, long startTimeOfComp){
        if(asset!=null && asset.isBitmap()) {
            BitmapImageLayer layer = new BitmapImageLayer(asset.bitmapAsset, 3,context);
            layer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
            layer.shiftStartTime(startTimeOfComp);

            layerManager.addPendingLayer(layer);

            layer.setSourceEndTimeUs(compDurationUs);
            layer.canProcessOnGpu();
            return layer;
        }else {
            LSOLog.w("addBitmapLayer error byteBuffer is null");
        }
        return null;
    }

    /**
     * Pauses, then copies the list under _listLock. run() turns the copy into page layers only
     * through loadBitmapLayers in its ready loop (state 603).
     */
    public void setListAsync(List<Bitmap> imageFileList, OnAddAssetProgressListener listener) {
        pause();
        setOnAddVideoProgressListener(listener);
        synchronized (_listLock) {
            this._imageFileList = new ArrayList<Bitmap>();
            this._imageFileList.addAll(imageFileList);
        }
    }

    public long getCurrentTimeUs(){
        return this.currentTimeUs;
    }

    /**
     * @param audioPath 音频路径. 会同步添加和处理;
     * @param startTimeCompUs 在合成中的起始时间;
     */
    public synchronized LSOAudioLayer addAudio(String audioPath, long startTimeCompUs) {

        // Pauses first. The media is prepared synchronously on the caller's thread, and the layer
        // is only queued on audioManager.
        pause();

        MediaSource mediaSource=new MediaSource(audioPath);
        if(mediaSource.prepare() && mediaSource.hasAudio()){
           LSOAudioLayer layer=new LSOAudioLayer(mediaSource);

           layer.setStartTimeOfComp(startTimeCompUs);
           layer.suspend();
           layer.setSuspended(false);
           // The layer's current time starts at the composition length as it stands at call time.
           long curTimeUs = compDurationUs;
           layer.setCurrentTimeUs(curTimeUs);
           audioManager.queueAdd(layer);
           return layer;
        }else {
            LSOLog.e("addAudioLayer error.path is :" + audioPath);
        }
        return null;
    }

    public void setBackPageColor(float r, float g,float b){
        this.backTextureR=r;
        this.backTextureG=g;
        this.backTextureB=b;
        this.backTextureColorSet=true;
    }

    /**
     * Queued on audioManager rather than removed at once; null is ignored.
     */
    public void removeAudioLayerAsync(LSOAudioLayer audioLayer) {
        if (audioLayer != null) {
            audioManager.queueRemove(audioLayer);
        }
    }

    public void removeALLAudioLayer() {
        if(audioManager!=null){
            audioManager.requestClear();
        }
    }

    /**
     * Blocks the caller until run() leaves state 602: returns true when it reached 603, and false
     * when it failed and went back to 601. Calling again after a start returns true without
     * waiting.
     */
    public boolean setup(){
        if(renderState.get() == 601){//未初始化.
            renderState.set(602);
             new Thread(this).start();
           waitForReady();
          if(renderState.get() ==603){
           return true;
          }
        }else if(renderState.get() >601){//已经初始化.直接返回true
            return true;
        }
       return  false;
    }

    /**
     * Needs a surface and no export in progress. From 603 it sets 604, which ends run()'s ready
     * loop and starts runPreview; from a paused 604 it applies any pending seek and restarts the
     * clock, layers and audio.
     */
    public void startPreview(boolean pause) {  // pause: after first frame in preview, auto-pause

        if(surfaceTexture==null){
            deliverError(1205);
            return;
        }
        this.mPreviewPauseAfterOneFrame = pause;

        if(this.exporting.get()){
            LSOLog.e("startPreview error.  exporting.  code is 20013");
            return;
        }

        synchronized (_listLock) {
            // Each page's curl is reset before playback starts or resumes.
            for (BitmapLayer2 videoLayer : videoLayers) {
                videoLayer.resetPageCurl();
            }
        }
         if(renderState.get()==603){  // ready
             renderState.set(604);  // playing
             notifyStateChanged(LSOStateType.PLAYING);
        }else if(!isPlaying()){
            if(playbackClock!=null && paused.get()){
                // A seek made while paused is taken over here: seekToTimeUs(2,000,000) followed by
                // startPreview plays on from 2,000,000 us.
                if(isManualSeek.get() && pendingSeekUs>=0){
                    currentTimeUs = pendingSeekUs;
                    pendingSeekUs = -1;
                }
                isManualSeek.set(false);
                paused.set(false);
                playbackClock.setPaused(false);
                layerManager.setLayersPaused(false);
                audioManager.setAllPlaying(false);
                layerManager.deselectAll();//pause, 将选择状态取消;
                notifyStateChanged(LSOStateType.PLAYING);
            }
        }else{
             LSOLog.w("call start preview . nothing to do . is playing is true");
         }
    }
    /**
     * Requires state 604. Setting exporting makes runPreview return so that run() calls runExport.
     * A preset result that is not positive falls back to the composition size, and types without a
     * preset keep the input size.
     */
    public void startExport(LSOExportType type){
        if(exporting.get()){
            return;
        }
        pause();

        if(renderState.get()==604){
            Vector2 vec = new Vector2(inputWidth, inputHeight);
            if(type ==LSOExportType.TYPE_360P){
                vec = TimeUtil.fitTo360x480(vec);
            }else if(type ==LSOExportType.TYPE_480P){
                vec = TimeUtil.fitTo480x848(vec);
            }else if(type==LSOExportType.TYPE_540P){
               vec = TimeUtil.fitTo544x960(vec);
            }else if(type== LSOExportType.TYPE_720P){
               vec = TimeUtil.fitTo720(vec);
            }else if(type ==LSOExportType.TYPE_1080P){
                vec = TimeUtil.fitTo1088(vec);
            }else if(type == LSOExportType.TYPE_4K){
                vec = TimeUtil.fitTo2160(vec);
            }
            if(vec.x>0 && vec.y>0){
                exportWidth = (int) vec.x;
                exportHeight = (int) vec.y;
            }else {
                exportWidth = compWidth;
                exportHeight = compHeight;
            }
            this.exporting.set(true);
        }else {
            LSOLog.e(this.getClass().getName() +" play error.  code is 20014");
        }
    }
    /**
     * Same as the preset form but with an explicit size; a zero or negative dimension selects the
     * composition size.
     */
    public void startExport(int outputWidth,int outputHeight){
        if(exporting.get()){
            return;
        }
        pause();
        if(renderState.get()==604){
            Vector2 vec = new Vector2(outputWidth, outputHeight);
            if(vec.x>0 && vec.y>0){
                exportWidth = (int) vec.x;
                exportHeight = (int) vec.y;
            }else {
                exportWidth = compWidth;
                exportHeight = compHeight;
            }
            this.exporting.set(true);
        }else{
            LSOLog.e("startExport  error.  code is 20014" );
        }
    }

    /**
     * Render thread body. It builds the EGL core and window surface, sets 603 and wakes setup,
     * then previews and exports until cancelled. Any exception tears down GL and layers, reports
     * 1200 and returns the state to 601, so setup returns false.
     */
    @Override
    public void run() {
            try {
                mLoopStartEndUs.set(-1);

                TimeUtil.logRunning(this.getClass().getName());
                // create egl core. create window surface

                 eglCore = new EglCore(1);

                if (surfaceTexture != null) {
                    windowSurface = new EglWindowSurface(eglCore, new Surface(surfaceTexture), false);
                    if (!windowSurface.isValid()) {//error
                        if(eglCore!=null){
                            eglCore.release();
                            eglCore=null;
                        }
                        LSOLog.e(this.getClass().getName() + " build window surface error.");
                        throw new Exception(this.getClass().getName() + " build window surface error.");
                    }
                }
                windowSurface.makeCurrent();
                GlViewport.set(surfaceWidth, surfaceHeight);
                GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
                GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
                LayerShader.init();
                // Ready: setup's waitForReady stops waiting once the state is no longer 602.
                renderState.set(603);//ready...

                notifyReady();

                // Idle loop: apply pending layers and audio, load added bitmaps.
                while ( renderState.get()==603 && !cancelled.get()) {
                    layerManager.renderLayersSafe(eglCore);

                    audioManager.applyPending();

                    // Page bitmaps given by setListAsync become layers only in this loop, which
                    // runs until startPreview sets 604 or cancel is called.
                    loadBitmapLayers();
                    windowSurface.makeCurrent();
                    GlViewport.set(surfaceWidth, surfaceHeight);
                    GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
                    GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT );
                    TimeUtil.sleepMillis(10);
                }
                TimeUtil.sleepMillis(5);

                // One more pass applies changes queued between the last idle pass and the switch
                // to playing.
                if(!cancelled.get()) {
                    layerManager.renderLayersSafe(eglCore);
                    audioManager.applyPending();
                }
                // Preview and export alternate. runPreview returns when an export starts or on
                // cancel, and after an export the thread pauses, so the next preview draws one
                // frame and then stays paused.
                while (!cancelled.get()){
                    runPreview();
                    if(exporting.get()){
                        runExport();
                    }
                    pause();
                    mPreviewPauseAfterOneFrame =true;
                }

                // Teardown order: window surface, then layers and audio, then the EGL core they
                // were created under, then the shared SourcePool.
                if (windowSurface != null) {
                    windowSurface.release();
                    windowSurface = null;
                }
                layerManager.clearAllLayers();
                audioManager.releaseAll();
                if (eglCore != null) {
                    eglCore.release();
                    eglCore = null;
                }
                SourcePool.getInstance().clear();

                // Back to idle so setup can start a new thread; flags are reset before
                // notifySignal wakes waitForSignal callers.
                renderState.set(601);//idle
                cancelled.set(false);
                paused.set(false);
                isManualSeek.set(false);
                renderState.set(601);//idle
                TimeUtil.logCompleted(this.getClass().getName());
                notifySignal();

            } catch (Exception e) {
                // Any failure, including a window surface that does not build, ends here. Shaders,
                // layers, audio and EGL are released and the state goes back to 601 without
                // notifySignal, so waiters end after their bounded wait.
                LSOLog.e(this.getClass().getName() + " run is error!!!", e);
                LayerShader.shutdown();
                layerManager.clearAllLayers();
                audioManager.releaseAll();
                if (windowSurface != null) {
                    windowSurface.release();
                    windowSurface = null;
                }
                if (eglCore != null) {
                    eglCore.release();
                    eglCore = null;
                }
                notifyError(1200);
                renderState.set(601);
                TimeUtil.sleepMillis(10);
            }
    }
    /**
     * Lays the pages end to end, with each consecutive pair overlapping by transitionDurationUs,
     * and returns the total. With three pages of 5,000,000 us and 1,500,000 us transitions, the
     * total is 15,000,000 - 2 x 1,500,000 = 12,000,000 and the start times are 0, 3,500,000 and
     * 7,000,000.
     */
    public long recomputeCompDurationUs(List<BitmapLayer2> videoLayers) {
        synchronized (this) {
            long totalDurationUs = 0;
            long totalTransitionUs = 0;

            for (int i = 0; i < videoLayers.size(); i++) {
                totalDurationUs += videoLayers.get(i).displayDurationUs;
                if (i < videoLayers.size() - 1) {
                    totalTransitionUs += transitionDurationUs;
                }
            }

            totalDurationUs -= totalTransitionUs;

            long nextStartTime = 0L;
            long accumulatedTransitionUs = 0L;

            for (BitmapLayer2 videoLayer : videoLayers) {
                videoLayer.setStartTimeOfComp(nextStartTime - accumulatedTransitionUs);
                nextStartTime += videoLayer.displayDurationUs;
                accumulatedTransitionUs += transitionDurationUs;
            }

            // Thumbnail length of each page after the first is its display length minus the
            // previous layer's own transitionDurationUs field (not this renderer's): 5,000,000 -
            // 1,500,000 = 3,500,000 when that field holds 1,500,000.
            long cumulativeUs = 0L;
            if (videoLayers.size() > 0) {
                LSOLayer firstLayer = videoLayers.get(0);
                firstLayer.thumbnailDurationUs = firstLayer.displayDurationUs;
                cumulativeUs = firstLayer.transitionDurationUs;
            }

            if (videoLayers.size() > 1) {
                for (int j = 1; j < videoLayers.size(); j++) {
                    LSOLayer currentLayer = videoLayers.get(j);
                    currentLayer.thumbnailDurationUs = currentLayer.displayDurationUs - cumulativeUs;
                    cumulativeUs = currentLayer.transitionDurationUs;
                }
            }
            return totalDurationUs;
        }
    }
    /**
     * Runs on the render thread and holds _listLock, so setListAsync cannot swap the list midway;
     * does nothing when no list is waiting.
     */
    private void loadBitmapLayers() throws Exception {
        synchronized (_listLock) {
            if (_imageFileList != null && _imageFileList.size() > 0) {
                compDurationUs = _imageFileList.size() * 3 * 1000 * 1000; // initial estimate; recomputed below with transitions
                // A new list replaces the pages of the one before.
                for (BitmapLayer2 oldLayer : videoLayers) {
                    layerManager.removeLayer(oldLayer);
                }
                videoLayers.clear();
                for (int i=0; i < _imageFileList.size(); i++) {
                    // Every page except the last gets true as the third argument.
                    BitmapLayer2 layerBitmap = new BitmapLayer2(_imageFileList.get(i), clipDurationUs, i != _imageFileList.size() - 1, context);
                    layerBitmap.setCompAndViewSize(compWidth, compHeight,surfaceWidth, surfaceHeight);
                    layerBitmap.initTransform();
                    videoLayers.add(layerBitmap);

                    if (backTextureColorSet && layerBitmap.textureLoader != null) {
                        layerBitmap.textureLoader.setBackColor(backTextureR, backTextureG, backTextureB);
                    }
                }
                // The real length replaces the estimate above once the overlaps are known.
                compDurationUs = recomputeCompDurationUs(videoLayers);

                for (BitmapLayer2 layerBitmap : videoLayers) {
                    layerBitmap.setSourceEndTimeUs(compDurationUs);
                    long transitionDur = this.transitionDurationUs;
                    // Each page's texture time range starts transitionDurationUs before its
                    // original length and lasts transitionDurationUs, for example 3,500,000 and
                    // 1,500,000 for a 5,000,000 us page.
                    layerBitmap.textureLoader.setTimeRange(layerBitmap.getOriginalDurationUs() - transitionDur, transitionDur);
                }
                // Queued from the last page to the first, so layerManager receives them in reverse
                // page order.
                for (int j=videoLayers.size() - 1; j >= 0; j--) {
                    layerManager.addPendingLayer(videoLayers.get(j));
                }
                // Setting the list to null marks it as consumed, so the next idle pass does not
                // rebuild the pages.
                _imageFileList.clear();
                _imageFileList = null;
                setDurationUs(compDurationUs);
                // The duration goes both to the base class and to the clock, which getDurationUs
                // reads.
                if (playbackClock != null) playbackClock.setDurationUs(compDurationUs);
                notifyLayersChanged(new ArrayList<LSOLayer>(videoLayers));
            }
        }
    }

    /**
     * Preview loop on the render thread; returns when cancelled or when an export starts. Each
     * pass first applies queued layer and audio changes, then handles activity pause, surface
     * rebuild or switch, and end of playback, and finally draws at most one frame.
     */
    private boolean runPreview() throws Exception {

        // Layers return to the composition viewport and audio layers get setAllEnabled(false), the
        // opposite of runExport's settings.
        layerManager.updateLayersViewport(false, compWidth, compHeight);
        audioManager.setAllEnabled(false);
        playbackClock.start();
        LSOLog.d(this.getClass().getName() + " run preview mode...");

        for (BitmapLayer2 videoLayer : videoLayers) {

            videoLayer.resetPageCurl();
        }

        windowSurface.makeCurrent();
        GlViewport.set(surfaceWidth, surfaceHeight);
        GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
        GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);

        boolean completePaused = false;

        boolean firstFrameFlag = true;

        while (!cancelled.get() && !exporting.get()) {

            layerManager.renderLayersSafe(eglCore);
            audioManager.applyPending();

            if (activityPaused.get()) {   //如果activity暂停了;
                // While the activity is paused nothing is drawn, but the queued layer and audio
                // changes above are still applied.
                TimeUtil.sleepMillis(5);
                continue;
            }

            // Rebuilds the window surface if it was released; a failure releases the EGL core and
            // ends run() through its catch.
            if ( windowSurface == null && surfaceTexture != null) {
                windowSurface = new EglWindowSurface(eglCore, new Surface(surfaceTexture), false);
                if(!windowSurface.isValid()){
                    if(eglCore!=null){
                        eglCore.release();
                        eglCore=null;
                    }
                    LSOLog.e(this.getClass().getName() + " build window surface error.");
                    throw new Exception(this.getClass().getName() + " build window surface error.");
                }
            }

            // Handle surface switch: old surface released on this GL thread, new surface created here
            if (surfaceSwitchPending.get() && newSurfaceTexture != null && newSurfaceHeight > 0 && newSurfaceWidth > 0) {
                // A switch that keeps the same SurfaceTexture keeps the window surface and only
                // changes sizes.
                if (newSurfaceTexture != surfaceTexture) {
                    if (windowSurface != null) {
                        windowSurface.release();
                        windowSurface = null;
                    }
                    surfaceTexture = newSurfaceTexture;
                    windowSurface = new EglWindowSurface(eglCore, new Surface(surfaceTexture), false);
                    if (!windowSurface.isValid()) {
                        if (eglCore != null) { eglCore.release(); eglCore = null; }
                        LSOLog.e(this.getClass().getName() + " build window surface error.");
                        throw new Exception(this.getClass().getName() + " build window surface error.");
                    }
                }

                compWidth = newCompWidth;
                compHeight = newCompHeight;
                surfaceWidth = newSurfaceWidth;
                surfaceHeight = newSurfaceHeight;

                // Update layer viewport masks for new surface size
                windowSurface.makeCurrent();
                GlViewport.set(surfaceWidth, surfaceHeight);
                GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
                GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);

                // Every layer gets the new composition and view sizes; the loop holds
                // layerManager's monitor while walking them.
                synchronized (layerManager) {
                    for (LSOLayer layer : layerManager.getLayers()) {
                        layer.setViewSizeOnly(compWidth, compHeight, surfaceWidth, surfaceHeight);
                    }
                }

                surfaceSwitchPending.set(false);
                compSurfaceDirty.set(false);
            }

            // At the end of the clock, the first pass pins the time to the full duration, notifies
            // listeners and pauses. completePaused keeps later passes from repeating that, so they
            // only sleep 6 ms each.
            if (playbackClock != null && playbackClock.completed.get()) {// playback completed.

                // A pending request (seekState 1) seeks to seekTargetUs instead and marks the seek
                // done (2), so the next drawn frame reports its time.
                if (seekState.get() == 1) {
                    pause();
                    seekToTimeUs(seekTargetUs.get());
                    seekState.set(2);
                } else if (!completePaused) {
                    mLoopStartEndUs.set(-1);
                    setCurrentTime(getDurationUs());
                     notifyTimeSeek(getDurationUs());
                     notifyPlayTick();
                    pause();
                    completePaused = true;
                    LSOLog.d("play completed...");
                } else {
                    TimeUtil.sleepMillis(6);
                }
            } else {
                completePaused = false;

                renderFrame:
                {
                    // The first frame of a preview is always drawn; later frames are drawn only
                    // when one of the branches below sets shouldRender.
                    if (!firstFrameFlag) {  // not first frame in preview mode
                        boolean shouldRender = false;
                        long masterTimeUs = 0;

                        if (playbackClock != null) {
                            masterTimeUs = playbackClock.getCurrentTimeUs();
                            // While paused, a frame at the clock's time is drawn on every pass,
                            // throttled by the 6 ms sleep at the end of the loop.
                            if (paused.get()) {
                                currentTimeUs = masterTimeUs;
                                shouldRender = true;  // render new position on seek while paused
                            } else if (isManualSeek.get() && pendingSeekUs >= 0) {
                                currentTimeUs = pendingSeekUs;  // re-render at new position so canvas updates
                                pendingSeekUs = -1;
                                isManualSeek.set(false);
                                shouldRender = true;
                            } else if (masterTimeUs==0 || masterTimeUs > currentTimeUs + seekThresholdUs) {
                                currentTimeUs = playbackClock.getCurrentTimeUs();  // start position or clock moved ahead
                                shouldRender = true;
                            }
                        }

                        if (!shouldRender) {
                            TimeUtil.sleepMillis(2);
                            break renderFrame;
                        }
                    }

                    long frameTimeUs = this.currentTimeUs;

                    // The reported time follows playback only while no seek is pending and
                    // playback runs. A finished seek (seekState 2) reports once and resets the
                    // state to 0.
                    if(!isManualSeek.get() && !paused.get() ){
                        this.setCurrentTime(frameTimeUs);
                    }

                    if(seekState.get() == 2){
                        this.setCurrentTime(frameTimeUs);
                        seekState.set(0);
                    }

                    // Callbacks fire only when the time changed since the last frame, so paused
                    // redraws at the same time do not repeat them.
                    if (mLastPreviewLoggedTimeUs != frameTimeUs) {
                        sendBeforeRenderFrame(frameTimeUs);

                        notifyTimeSeek(frameTimeUs);
                    }
                    mLastPreviewLoggedTimeUs = frameTimeUs;

                    // If the shader check fails, the error is reported and the whole render thread
                    // is cancelled, not just the preview.
                    if (!LayerShader.isLayerValid(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha, 6)) {
                        notifyError(1204);
                        cancelled.set(true);
                    } else {
                        // Layers and audio are moved to the frame time before drawing.
                        // processLayers is skipped while a surface switch is pending, so nothing
                        // is drawn with stale sizes.
                        layerManager.updateLayersTime(frameTimeUs);
                        audioManager.seekAll(frameTimeUs);
                        layerManager.refreshLayers();

                        windowSurface.makeCurrent();
                        GlViewport.set(surfaceWidth, surfaceHeight);
                        GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
                        GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);

                        // Skip layer drawing during pending surface switch
                        if (!compSurfaceDirty.get()) {
                            layerManager.processLayers();
                        }
                        LayerShader.flushLayers();

                        // Presentation time is in nanoseconds, hence microseconds x 1000.
                        windowSurface.setPresentationTime(frameTimeUs * 1000L);
                        windowSurface.swapBuffers();

                        // An empty synchronized block: the thread waits here until no other thread
                        // holds _renderLock.
                        synchronized (_renderLock) {
                        }
                    }


                    // Set by startPreview(true), and by run() after every export.
                    if (firstFrameFlag && mPreviewPauseAfterOneFrame) {  // pause after first frame
                        pause();
                    }
                    firstFrameFlag = false;

                    // Handle A-B loop: when playback passes EndTime, jump back to StartTime
                    if (mLoopStartEndUs.get() >= 0 && this.currentTimeUs > mLoopStartEndUs.get()) {
                        // Jumps back by seeking, which pauses playback; seekState 2 lets the next
                        // drawn frame report the new time.
                        seekToTimeUs(seekTargetUs.get());
                        seekState.set(2);
                        mLoopStartEndUs.set(-1);
                    }
                }
            }
            // Sleeps between passes while paused or seeking, so the loop does not spin.
            if(isManualSeek.get() || paused.get()){
                TimeUtil.sleepMillis(6);
            }
        }
        LSOLog.d(this.getClass().getName() + " exit preview mode...");

        return true;
    }

    /**
     * Export loop on the render thread. It renders frames at 1,000,000 x index / frameRate
     * microseconds, from 0 to compDurationUs inclusive, into a VideoEncoder that shares eglCore,
     * then merges the mixed audio. At 25 fps and 12,000,000 us that gives times 0, 40,000, up to
     * 12,000,000, which is 301 frames.
     */
    private boolean runExport() throws Exception {
        LSOLog.d(getClass().getName() + " run export mode ....");
        // A zero size means startExport chose none, so the composition size is used.
        if(exportWidth==0 || exportHeight==0){
            exportWidth =compWidth;
            exportHeight = compHeight;
        }

        for (BitmapLayer2 videoLayer : videoLayers) {
            videoLayer.resetPageCurl();
        }

        ExportHolder.getInstance().flushAll();
        exportHeight = TimeUtil.fixWidth1936(exportHeight);
        exportWidth = TimeUtil.fixWidth1936(exportWidth);
        layerManager.deselectAll();
        layerManager.updateLayersViewport(true, exportWidth, exportHeight);
        audioManager.setAllEnabled(true);

        // The audio mixer is sized to the whole composition and gets the clip settings plus one
        // segment per audio layer. It runs alongside video encoding, and its output path is
        // awaited after the video ends.
        audioMixer = new AudioMixEncodePad();
        audioMixer.initHead(compDurationUs);// prepare audio mixer for audio export

        applyAudioLayers();  // apply audio layers to mixer

        audioMixer.start();
        VideoEncoder encoder = new VideoEncoder();
        encoder.init();//创建视频编码
        mOutputFile = FileUtils.createVideoPath();

        int openSlFPS = frameRate == 0 ? 25 : frameRate;
        int bitRate = exportBitRate;
        // With the default bit rate of 0, the rate is derived from the export pixel count.
        if (bitRate == 0) {
            bitRate = TimeUtil.bitrateForPixelsLow(exportWidth * exportHeight);
        }
        encoder.setup(eglCore, exportWidth, exportHeight, bitRate, openSlFPS, mOutputFile);//采用外部的egl
        encoder.start();//开始编码
        GlViewport.set(exportWidth, exportHeight);
        GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
        GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);

        LayerShader.init();
        // Export always starts at time 0, whatever the preview position.
        currentTimeUs =0;
        encoder.makeCurrent();

        boolean isFirstFrame=true;
        int index=0;
        // Stops on cancel, on cancelExport, or after the frame at compDurationUs.
        while (exporting.get() && !cancelled.get() && currentTimeUs <=compDurationUs) {

            if (!LayerShader.isLayerValid(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha, 6)) {
                notifyError(1204);
                exporting.set(false);
                break;
            }

            notifyTimeChanged(currentTimeUs);
            sendBeforeRenderFrame(currentTimeUs);

            layerManager.updateLayersTime(currentTimeUs);

            // Only layers whose checkDisplayState is true at this time get their transform
            // applied.
            for (LSOLayer videoLayer : layerManager.getLayers()) {
                if (cancelled.get() || !exporting.get()) break;
                if(videoLayer.checkDisplayState()){
                    videoLayer.applyTransform();
                }
            }
            GlViewport.set(exportWidth, exportHeight);
            GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
            GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);

            layerManager.processLayers();
            LayerShader.flushLayers();
            if(currentTimeUs >compDurationUs){
                currentTimeUs =compDurationUs;
            }
            encoder.encodeFrame(currentTimeUs);
            // The first frame is not drained. From then on each frame drains the encoder once, and
            // a -2 result is reported as error 1200 without stopping the export.
            if(!isFirstFrame){
                long ret = encoder.drainEncoder();
                if(ret==-2){
                    notifyError(1200);
                }
            }

            index++;
            if(frameRate!=0){
                // Time is computed from the frame index rather than summed, so rounding does not
                // accumulate: at 30 fps frame 1 is 33,333 us and frame 3 is exactly 100,000 us.
                currentTimeUs =(1000000L*index/frameRate);
            }else{
                currentTimeUs =(1000000L*index/25L);
            }
            isFirstFrame=false;
        }
        // End of stream is signalled only for an export that ran to the end; a cancelled one just
        // releases the encoder and deletes its file.
        if(!cancelled.get() && exporting.get()){
            encoder.signalEndOfStream();
        }
        LayerShader.shutdown();
        encoder.release();
        if(!cancelled.get() && exporting.get()){
            // If the mixed audio file exists and merging succeeds, the merged file replaces the
            // silent video; otherwise the video-only file is delivered.
            String audioFile = audioMixer.waitForPath();
            String retFile = FileUtils.createVideoPath();
            if(FileUtils.fileExist(audioFile) && DrawPadAllRunnable2.mergeAudioVideo(mOutputFile,audioFile, retFile)){
                FileUtils.deleteFile(mOutputFile);
                notifyExportCompleted(retFile);
            }else {
                notifyExportCompleted(mOutputFile);
            }
        }else {
            FileUtils.deleteFile(mOutputFile);
        }
        // Cleared in every case, so run() goes back to preview afterwards.
        exporting.set(false);
        LSOLog.d(getClass().getName() + " exit export mode ....");
        return true;
    }

    /**
     * Each audio layer becomes a non-looping segment at its composition start, limited to its
     * display duration and played at its volume.
     */
    private void applyAudioLayers(){
        layerManager.applyClipSettings(audioMixer);
        for (LSOAudioLayer audioLayer : audioManager.layers) {
            AudioFileLayer segment = audioMixer.addSegment(audioLayer.getAudioFilePath(), audioLayer.getOriginalDurationUs(), audioLayer.getStartTimeOfComp());
            if (segment != null) {
                segment.setRange(0L, audioLayer.getDisplayDurationUs());
                segment.setVolume(audioLayer.getAudioVolume());
                segment.setLooping(false);
            }
        }
    }

    /**
     * Only sets flags and notifies; the render thread acts on them on its next pass. It is also
     * called from the render thread itself at playback end, on seeks and after exports.
     */
    public void pause() {
        paused.set(true);
        playbackClock.setPaused(true);
        layerManager.setLayersPaused(true);
        audioManager.setAllPlaying(true);
        notifyStateChanged(LSOStateType.PAUSE);
    }
    /**
     * Sets the flag runPreview checks, then waits at most five 20 ms waits for notifySignal, which
     * only run()'s normal exit sends.
     */
    public void onActivityPaused(boolean paused) {
        this.activityPaused.set(paused);
        waitForSignal();
    }
    /**
     * Pauses, clamps the target into [0, compDurationUs] for pendingSeekUs, and moves the clock.
     * For a 12,000,000 us composition, -100 becomes 0 and 20,000,000 becomes 12,000,000. The
     * paused render loop then draws at the clock's time, and startPreview resumes from
     * pendingSeekUs.
     */
    public void seekToTimeUs(long targetTimeUs) {
        if(playbackClock!=null){
            pause();
           pendingSeekUs = targetTimeUs;
           if(pendingSeekUs<=0){
               pendingSeekUs = 0;
           }
           if(pendingSeekUs>compDurationUs){
               pendingSeekUs = compDurationUs;
           }

            layerManager.prepareLayers();

            playbackClock.seekTo(targetTimeUs);
            isManualSeek.set(true);
        }
    }

    /**
     * The clock is created in the constructor, so this returns the clock's duration, which
     * loadBitmapLayers sets.
     */
    public long getDurationUs() {
        if(playbackClock!=null){
            return playbackClock.getDurationUs();
        }else {
            return compDurationUs;
        }
    }
    public void setLooping(boolean looping) {
        if(playbackClock!=null){
            playbackClock.setLooping(looping);
        }
    }

    /**
     * Only clears the flag; runExport notices it between frames, deletes the partial file and
     * returns to preview.
     */
    public void cancelExport(){
        this.exporting.set(false);
    }

    /**
     * Does nothing before setup. It sets the flag the render thread polls, then starts a thread
     * that waits for the teardown signal, and updateCompositionSize joins that thread.
     * delayCancelThread is static, so all instances share it.
     */
    public void cancel() {
        if(renderState.get()>=602){
            cancelled.set(true);
            delayCancelThread = new Thread(new CancelRunnable(this));
            delayCancelThread.start();
        }
    }
    /**
     * True only in state 604 while not paused.
     */
    public boolean isPlaying(){
        if(renderState.get() > 603 && !paused.get()){
            return true;
        }
        return false;
    }

    public boolean isRunning(){
        if(renderState.get() > 603){
            return true;
        }
        return false;
    }
    public boolean isExporting(){
        return  this.exporting.get();
    }
    /**
     * Wakes every 200 ms to recheck the state as well as on notifyReady, so a notify sent before
     * the wait began is not lost.
     */
    private void waitForReady(){
        synchronized (threadLock) {
            while (renderState.get()==602) {
                try {
                    threadLock.wait(200);
                } catch (InterruptedException ie) {
                }
            }
        }
    }
    private void notifyReady(){
        synchronized (threadLock) {
            threadLock.notify();
        }
    }


    /**
     * Bounded wait: returns after notifySignal or after five 20 ms waits, about 100 ms. signaled
     * is reset on entry and on exit, so each call needs a fresh signal.
     */
    final void waitForSignal() {
        signaled=false;
        synchronized (threadLock) {
            int i = 0;
            while (!signaled && i < 5) {
                try {
                    threadLock.wait(20);
                    i++;
                } catch (InterruptedException ie) {
                }
            }
        }
        signaled=false;
    }
    private void notifySignal() {
        synchronized (threadLock) {
            signaled=true;
            threadLock.notify();
        }
    }

    /**
     * Cancels the render thread and stops the shared SliceTaskScheduler started in the
     * constructor.
     */
    @Override
    public void release() {
        cancel();
        SliceTaskScheduler.getInstance().stopAll();
    }

    /**
     * Waits for the render thread's teardown signal off the caller's thread, then clears the
     * static handle so updateCompositionSize stops joining it.
     */
    private static final class CancelRunnable implements Runnable {
        private final LSOBookPagePlayerRender render;

        CancelRunnable(LSOBookPagePlayerRender render) {
            this.render = render;
        }

        @Override
        public void run() {
            render.waitForSignal();
            delayCancelThread = null;
        }
    }
}
