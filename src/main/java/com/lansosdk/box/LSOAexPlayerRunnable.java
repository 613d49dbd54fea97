/*
 * Plays and exports a template composition (background video, template image and text layers, an
 * optional second video, overlay layers and a logo) on a dedicated render thread. Callers set the
 * surface, module, layers and audio, then call setup(), which starts run() and blocks until the
 * EGL context and window surface exist. startPreview() moves run() out of its idle wait: it builds
 * the layers and loads textures, then alternates between playLoop, which renders frames to the
 * window by the playback clock, and exportLoop, which encodes fixed-rate frames and merges a mixed
 * audio track. The integer state and the atomic flags cancelled, paused, seeking and exporting are
 * the only hand-off between caller threads and the render thread. Touch events hit-test the
 * template layers so a layer can be dragged, pinched or rotated, and image or text selection is
 * reported through the feedback callbacks.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.view.MotionEvent;
import android.view.Surface;

import com.lansosdk.aex.LSOAexImage;
import com.lansosdk.aex.LSOAexText;
import com.lansosdk.aex.render.AexImageBody;
import com.lansosdk.aex.render.layer.AexLayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as both the render thread's Runnable and the feedback source: notify and dispatch calls
 * made here reach listeners registered on the superclass.
 */
public class LSOAexPlayerRunnable extends LSOAexCompositionFeedback implements Runnable{


    /**
     * Monitor for the two handshakes with the render thread: ready for setup() and finished for
     * awaitFinished().
     */
    final Object lock = new Object();
    volatile boolean finished = false;

    /**
     * Set by markReady() when run() finishes or fails to start, and read by awaitReady() inside
     * the lock.
     */
    private volatile boolean ready = false;

    private Context context;
    private int viewWidth; //预览的View的宽度
    private int viewHeight;
    private int surfaceWidth;  //送入Surface的宽度;
    private int surfaceHeight;

    /**
     * EGL context owned by the render thread; created at the start of run() and released at its
     * end or in its catch block.
     */
    private EglCore   glContext;

    private EglWindowSurface renderer;
    private Surface surface = null;
    /**
     * run() builds the window surface only while this is true and surface is non-null.
     */
    private AtomicBoolean surfaceValid = new AtomicBoolean(false);
    /**
     * Every loop in run(), playLoop and exportLoop checks this flag; run() clears it again on a
     * normal exit so the object can be set up once more.
     */
    AtomicBoolean cancelled = new AtomicBoolean(false);
    private AtomicBoolean paused = new AtomicBoolean(false);

    /**
     * Lifecycle value: 601 before setup and again after run() exits, 602 while the thread is
     * starting, 605 once GL is ready and the thread waits or sits between loops, 606 when playback
     * has been requested and the outer loop should enter playLoop.
     */
    private AtomicInteger state = new AtomicInteger(601);
    private AtomicBoolean looping = new AtomicBoolean(false);


    /**
     * Minimum clock advance between rendered preview frames; the default is 40000 us (25 fps), and
     * addAeModule replaces it with 1,000,000 divided by the template frame rate, e.g. 30 fps gives
     * 33333 us.
     */
    private long frameIntervalUs = 1000 * 1000 / 25;
    private int fps =25;
    private int bitrate =3*1024*1024;     //如果有导出的话,码率是多少;

    /**
     * Drives preview time; its completed flag ends or loops playback, and seekTo moves it for
     * seeks.
     */
    private PlaybackClock clock;
    /**
     * Audio add and remove requests are queued here and applied by applyPending on the render
     * thread.
     */
    private LayerScheduler audioMixer;
    /**
     * Caller-added bitmap, bitmap-list and GIF layers, drawn above the template layers and below
     * the logo.
     */
    private LayerGroup overlayLayers;
    /**
     * One source per template layer, built in prepareLayers in template order; that order sets
     * both draw order and which layer wins a hit test.
     */
    private List<AexLayerSource> layers=new ArrayList<AexLayerSource>();

    /**
     * Background video of the module, drawn first in every frame.
     */
    private VideoLayerSource compositionLayer;
    /**
     * Second module video, drawn after the template layers.
     */
    private OverlayLayer extraCompLayer;

    private LSOAexModule module=null;


    //Logo图层
    private BitmapLayerSource logoLayer=null;
    //改变音量
    private float  audioVolume=1.0f;
    private Bitmap logoBitmap=null;
    private LSOLayerPosition logoPosition=null;
    private LSOPoint logoPoint=null;
    private int pendingCount = 0;

    // 触摸缩放 移动的数据.
    private AexLayerSource selectedLayer;
    /**
     * Distance from the touch point to the layer position at touch-down, so a drag keeps the grip
     * where the finger first landed.
     */
    private float touchOffsetX = 0.0f;
    private float touchOffsetY = 0.0f;
    /**
     * Touch modes are tested as bits in the move handler: single means one-finger drag, pointer
     * means two-finger pinch and rotate.
     */
    private final int TOUCH_NONE = 0;
    private final int TOUCH_SINGLE = 1;
    private final int TOUCH_POINTER = 2;
    /**
     * Ratio of the current two-finger distance to the distance at pointer-down.
     */
    private float pinchScale = 1.0f;
    private float rotationDelta;
    /**
     * Two-finger distance and angle captured at pointer-down; moves are measured relative to them.
     */
    private float pinchStartDistance;
    private float pinchStartAngle;
    private int touchMode = TOUCH_NONE;
    /**
     * Layer scale and rotation captured at pointer-down, so pinch and rotate apply to the values
     * the layer had when the gesture began.
     */
    private float layerScaleX;
    private float layerScaleY;
    private float layerRotation;
    /**
     * Stops a second down event from re-running hit testing while a finger is already down.
     */
    private boolean touchDown = false;
    /**
     * A gesture counts as a tap only when no move arrived between down and up.
     */
    private boolean touchMoved = false;

    /**
     * Layer selected before the current touch; used to suppress repeat selection callbacks when
     * the same layer is touched again.
     */
    private AexLayerSource previousLayer=null;

    private boolean disableTouchAdjust=false;
    private boolean disableTouchImage=false;
    private boolean disableTouchText=false;

    private boolean unusedFlag=false;

    /**
     * Set by startPreview; makes playLoop pause right after drawing its first frame.
     */
    private boolean pauseAfterFirstFrame=false;
//--------------------模板相关-------------------------//
    private ArrayList<AexImageBody> compAssets = null;

    /**
     * In addAeModule this counts the leading image bodies with a source and bounds the texture
     * loading in prepareLayers; playLoop overwrites it with the number of dirty images and texts.
     */
    int readyImageCount = 0;
    /**
     * Number of bodies whose loading prepareLayers has started; passed to reportProgress with
     * readyImageCount.
     */
    int loadedCount = 0;

    private long durationUs;  //模板的时长
    private int compWidth;

    /**
     * Time of the last rendered or exported frame; seeks write the target here before the next
     * render.
     */
    private long currentTimeUs = 0;


    /**
     * True between a seek request and the render pass that applies pendingSeekUs; progress
     * notifications are withheld while set.
     */
    public AtomicBoolean seeking = new AtomicBoolean(false);




    private String  outputPath;
    /**
     * Set by startExport; makes playLoop return so run() can call exportLoop, which clears it when
     * done.
     */
    private AtomicBoolean exporting = new AtomicBoolean(false);

    private AudioMixEncodePad audioMixdown;


    private int exportWidth=0; //生成新视频的宽度;
    private int exportHeight=0;

    /**
     * Last time sent through notifyTimeChanged; repeated times are not sent again.
     */
    private long lastAexTimeUs=-1;

//--------------module-----------------
    private LSOAexImage currentImage = null;
    private LSOAexImage firstImage = null;
    private int currentImageIndex = 0;
    private List<LSOAexImage> aexImages = null;
    private List<LSOAexText>  aexTexts = null;
    /**
     * Target of the latest seek, or -1 when none is pending; consumed by resume() or by the end of
     * a playLoop pass.
     */
    private long pendingSeekUs = -1;

    /**
     * Clock, audio scheduler and overlay group are made here, so every method that uses them works
     * before setup().
     */
    public LSOAexPlayerRunnable(Context context) {
        super();
        clock = new PlaybackClock();
        audioMixer = new LayerScheduler();
        overlayLayers = new LayerGroup(false);
        this.context = context;
    }

    /**
     * Waits up to one second for a cancel still in progress before accepting the new view size, so
     * a restarted player does not overlap the old render thread's shutdown.
     */
    public void updateDrawPadSize(int viewWidth, int viewHeight) {
        if (cancelThread != null) {
            try {
                cancelThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            cancelThread = null;
        }
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    public void setPreviewLooping(boolean looping) {
        this.looping.set(looping);
    }

    /**
     * Must be called before setup(): run() takes the surface and its size when it builds the
     * window surface and viewport.
     */
    public void setSurface(Surface surface,int surfaceWidth,int surfaceHeight) {
        this.surface = surface;
        this.surfaceValid.set(true);

        this.surfaceWidth=surfaceWidth;
        this.surfaceHeight=surfaceHeight;
    }

    /**
     * Only clears the flag; the surface reference stays stored.
     */
    public void cancelSurface() {
        this.surfaceValid.set(false);
    }

    /**
     * Reads the template and computes the composition duration from the ready image bodies, then
     * queues audio layers for the background video, the second video and the module audio. Throws
     * when the module or its handle is null, or when no positive duration results.
     */
    public void addAeModule(LSOAexModule module) throws Exception{
        if(module!=null && module.aexHandle!=null){
            this.module = module;

            if(module.aexHandle.getImageBodies()!=null) {
                aexImages = module.getAexImageList();
                // firstImage is used by playLoop to skip image-change lookups while time is still
                // before the first image starts.
                firstImage = module.getAexImageList().get(0);
                compAssets=module.aexHandle.getImageBodies();
                compWidth = module.aexHandle.getWidth();
                frameIntervalUs = (long) (1000000.0f / module.aexHandle.getFrameRate());
                int preCompReady = 0;
                long durationUs = 0;
                long oldDurationUs=this.durationUs;
                // Counts only the leading bodies that have a source and stops at the first without
                // one; durationUs becomes the end of the last ready body. Example: A (start 0, 2
                // s) and B (start 2 s, 3 s) ready, C not ready gives 2 ready bodies and 5 s.
                for (int i = 0; i < compAssets.size(); i++) {
                    AexImageBody asset = compAssets.get(i);
                    boolean ready=asset.hasSource();
                    if (ready) {
                        preCompReady++;
                        durationUs = asset.startUs + asset.durationUs;
                    } else {
                        break;
                    }
                }

                if (preCompReady > compAssets.size()) preCompReady = compAssets.size();
                this.readyImageCount = preCompReady;

                // The template's own duration replaces the computed one only when every body is
                // ready and the computed end is shorter; a partly ready template stops at its last
                // ready body.
                if (durationUs < module.aexHandle.getDurationUs() && preCompReady == compAssets.size()) {
                    durationUs = module.aexHandle.getDurationUs();
                }
                this.durationUs = durationUs;
                totalDuration=this.durationUs;
                // The clock, the overlay group and the totalDuration reported to listeners all
                // take the same duration.
                clock.setDurationUs(this.durationUs);
                overlayLayers.seekLayers(this.durationUs);
                if(oldDurationUs!=this.durationUs){
                    LSOLog.i("updateCompDuration change is :"+durationUs);
                }
                if(this.durationUs<=0){
                    throw  new  Exception("addAeModule error.The template did not replace anything(没有替换素材)");
                }
            }
            // A template with texts still needs a positive duration from the image branch or an
            // earlier call; otherwise this throws.
            if(module.getAexTextList()!=null){
                aexTexts = module.getAexTextList();
                compWidth = module.aexHandle.getWidth();
                frameIntervalUs = (long) (1000000.0f / module.aexHandle.getFrameRate());
                if(this.durationUs<=0){
                    throw  new  Exception("addAeModule error.The template did not replace anything(没有替换素材)");
                }
            }

            if(module.backgroundVideo!=null){
                compositionLayer = new VideoLayerSource(module.backgroundPlayer);
                // Each audio layer starts suspended when nothing is playing, so adding the module
                // during playback or while paused matches the current state; during an export its
                // suspended flag is set as well.
                if (module.backgroundVideo.hasAudio()) {
                    LSOAudioLayer audioLayer = new LSOAudioLayer(module.backgroundVideo, !isPlaying());
                    audioLayer.setStartTimeOfComp(0);
                    if(!isPlaying()){
                        audioLayer.suspend();
                    }
                    audioLayer.setAudioVolume(module.getAudioVolume());
                    audioLayer.setSuspended(exporting.get());
                    audioMixer.queueAdd(audioLayer);
                }
            }
            if(module.mvVideo!=null){
                extraCompLayer = new OverlayLayer(module.mvVideo);
                MediaSource mvAudio = module.mvVideo.getAudioPath() != null ? new MediaSource(module.mvVideo.getAudioPath()) : null;
                if (mvAudio != null && mvAudio.prepare()) {
                    LSOAudioLayer audioLayer = new LSOAudioLayer(mvAudio, !isPlaying());
                    audioLayer.setStartTimeOfComp(0);
                    if(!isPlaying()){
                        audioLayer.suspend();
                    }
                    audioLayer.setAudioVolume(module.getDurationUs());
                    audioLayer.setSuspended(exporting.get());
                    audioLayer.setAudioVolume(module.getAudioVolume());
                    audioMixer.queueAdd(audioLayer);
                }
            }

            // The module audio is queued only when its source prepares; a failed prepare is
            // skipped without error.
            if(module.audioPath!=null){
                MediaSource audioSource = new MediaSource(module.audioPath);
                boolean ret = audioSource.prepare();
                if (ret){
                    LSOAudioLayer aex_audioLayers=new LSOAudioLayer(audioSource,!isPlaying());
                    aex_audioLayers.prepare();
                    aex_audioLayers.setStartTimeOfComp(0);

                    if(!isPlaying()){
                        aex_audioLayers.suspend();
                    }
                    aex_audioLayers.setAudioVolume(module.getAudioVolume());
                    aex_audioLayers.setSuspended(exporting.get());
                    audioMixer.queueAdd(aex_audioLayers);
                }
            }
        }else{
            throw  new  Exception("addAeModule error. module json is null");
        }
    }

    //设置音量
    public void setAudioVolume(float audio) {
        if(audio>=0 && audio<=10){
            this.audioVolume = audio;
            if(audioMixer!=null){
                audioMixer.setVolume(audio);
            }
        }
    }
    public float getAudioVolume(){
        return this.audioVolume;
    }

    /**
     * Only stored here; the logo layer is built on the render thread after prepareLayers, or by
     * exportLoop if it does not yet exist.
     */
    public void addLogoBitmap(Bitmap logo, LSOLayerPosition logoPosition){
        this.logoBitmap=logo;
        this.logoPosition=logoPosition;
    }
    /**
     * When both overloads have been called, the stored layer position is checked first and takes
     * precedence over this point.
     */
    public void addLogoBitmap(Bitmap logo, int px, int py){
        this.logoBitmap=logo;
        this.logoPoint=new LSOPoint(px,py);
    }

    /**
     * Returns null when the path cannot be prepared or has no audio. The layer is queued, so it is
     * heard only after the render thread's next applyPending; it is limited to the current
     * durationUs, so call this after addAeModule.
     */
    public LSOAudioLayer addAudioLayer(String path, long startTimeUs) {
        LSOAudioLayer audioLayers=null;
        MediaSource audioSource = new MediaSource(path);
        boolean ret = audioSource.prepare();
        if (ret && audioSource.hasAudio()){
                audioLayers=new LSOAudioLayer(audioSource, !isPlaying());
                audioLayers.prepare();
                audioLayers.setStartTimeOfComp(startTimeUs);
                if(!isPlaying()){
                    audioLayers.suspend();
                }
                audioLayers.setSuspended(exporting.get());
                audioLayers.setCompDurationUs(durationUs);
                audioMixer.queueAdd(audioLayers);
        }else{
            LSOLog.e("addAudioLayer error.path is :"+path);
        }
        return audioLayers;
    }

    /**
     * The layer is sized with the view and surface sizes current at this call and ends at the
     * current durationUs, so call this after updateDrawPadSize, setSurface and addAeModule.
     */
    public LSOBitmapLayer addBitmapLayer(Bitmap bitmap, long startTimeUs) {
        LSOBitmapLayer layer=null;
        if (bitmap != null) {
            layer=new LSOBitmapLayer(bitmap);
            layer.setCompAndViewSize(viewWidth, viewHeight,surfaceWidth,surfaceHeight);
            layer.setStartTimeOfComp(startTimeUs);
            layer.setSourceEndTimeUs(durationUs);
            overlayLayers.addLayer(layer);
            layer.initTransform();
        } else {
            LSOLog.w("addBitmapLayer error byteBuffer is null");
        }
        return layer;

    }

    public LSOBitmapLayer addBitmapLayer(LSOBitmapAsset bitmapAsset, long startTimeUs) {
        LSOBitmapLayer layer=null;
        if (bitmapAsset != null) {
            layer=new LSOBitmapLayer(bitmapAsset);
            layer.setCompAndViewSize(viewWidth, viewHeight,surfaceWidth,surfaceHeight);
            layer.setStartTimeOfComp(startTimeUs);
            overlayLayers.addLayer(layer);
            layer.setSourceEndTimeUs(durationUs);
            layer.initTransform();
        } else {
            LSOLog.w("addBitmapLayer error byteBuffer is null");
        }
        return layer;
    }

    /**
     * Only the first path is decoded, to obtain the width and height for the list layer; returns
     * null for an empty list or when the first file is missing or cannot be decoded.
     */
    public LSOBitmapListLayer addBitmapListLayerFromPaths(List<String> paths, long duration, long startTimeUs) {
        LSOBitmapListLayer bitmapListLayer=null;
        if (paths != null && paths.size() > 0) {
            String path0 = paths.get(0);
            if (FileUtils.fileExist(path0)) {
                Bitmap bitmap = TimeUtil.decodeBitmap(path0);
                if (bitmap != null) {
                    bitmapListLayer = new LSOBitmapListLayer(paths, duration, bitmap.getWidth(), bitmap.getHeight());
                    bitmapListLayer.setCompAndViewSize(viewWidth, viewHeight, surfaceWidth,surfaceHeight);
                    bitmapListLayer.setStartTimeOfComp(startTimeUs);
                    bitmapListLayer.setSourceEndTimeUs(durationUs);
                    overlayLayers.addLayer(bitmapListLayer);
                    bitmapListLayer.initTransform();
                }
            }
        }
        return bitmapListLayer;
    }

    public LSOGifLayer addGifLayer(LSOGifAsset gifAsset, long startTimeUs) {
        LSOGifLayer layer=null;
        if (gifAsset != null) {
            layer=new LSOGifLayer(gifAsset);
            layer.setCompAndViewSize(viewWidth, viewHeight,surfaceWidth,surfaceHeight);
            layer.setStartTimeOfComp(startTimeUs);
            overlayLayers.addLayer(layer);
            layer.setSourceEndTimeUs(durationUs);
            layer.initTransform();
        }
        return layer;
    }

    public void removeLayerAsync(LSOLayer layer) {

        if(overlayLayers!=null){
            overlayLayers.removeLayer(layer);
        }
    }

    /**
     * Requests the clear; the group carries it out on its own schedule instead of immediately.
     */
    public void removeAllOverlayLayersAsync(){
        if(overlayLayers!=null){
            overlayLayers.requestClear();
        }
    }

    public void removeAudioLayerAsync(LSOAudioLayer layer) {
        if(layer!=null){
            audioMixer.queueRemove(layer);
        }
    }


    public void removeALLAudioLayer() {
        if(audioMixer!=null){
            audioMixer.requestClear();
        }
    }
    /**
     * Linear search by asset equality; returns the first template layer built from that body, or
     * null.
     */
    private AexLayerSource findLayer(AexImageBody asset) {
        for (AexLayerSource layer : layers) {
            if (layer instanceof AexLayerSource) {
                AexLayerSource imageLayer = layer;
                if (imageLayer.getAsset().equals(asset)) {
                    return imageLayer;
                }
            }
        }
        return null;
    }

    /**
     * Turns raw touch events into drag, pinch-and-rotate and tap selection on template layers, and
     * returns true for every event so the view keeps the gesture.
     */
    public boolean onTextureViewTouchEvent(MotionEvent event) {

        // Masking removes the pointer index, so ACTION_POINTER_DOWN and ACTION_POINTER_UP match
        // for any finger.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchMode = TOUCH_SINGLE;
                if (!touchDown) {
                    touchDown = true;
                    setTouchDown(event.getX(),event.getY());
                }
                touchMoved =false;
                break;

            case MotionEvent.ACTION_MOVE:
                // With adjustment disabled, moves are ignored and touchMoved stays false, so a
                // touch still ends as a tap that can select.
                if (disableTouchAdjust) {
                    break;
                }
                touchMoved=true;
                if ((touchMode & TOUCH_SINGLE) != 0) {
                    touchMoved=true;
                    if (null != selectedLayer) {
                        // Example: a layer at (100,200) touched at (130,210) stores offset
                        // (30,10); moving the finger to (180,260) places the layer at (150,250).
                        float posX = event.getX() - touchOffsetX;
                        float posY = event.getY() - touchOffsetY;

                        // Selection is cleared while the layer moves; only a tap without movement
                        // sets it again on release.
                        selectedLayer.setSelected(false);
                        selectedLayer.setPosition(posX, posY);
                        touchMoved=true;
                    }

                } else if ((touchMode & TOUCH_POINTER) != 0) {
                    // Example: start distance 200 px, now 300 px gives 1.5; a captured scale of
                    // 0.8 becomes 1.2.
                    pinchScale = pinchDistance(event) / pinchStartDistance;
                    touchMoved=true;
                    //  touch放大;
                    if (selectedLayer != null) {
                        selectedLayer.setSelected(false);
                        selectedLayer.setScale(layerScaleX * pinchScale, layerScaleY * pinchScale);
                    }

                    // Rotation is the change in the angle of the line between the two fingers, in
                    // degrees, added to the angle captured at pointer-down.
                    rotationDelta = pinchAngle(event) - pinchStartAngle;
                    //touch旋转;
                    if (selectedLayer != null) {
                        selectedLayer.setRotation(layerRotation + rotationDelta);
                    }
                }

                break;

            // Lifting any finger ends the whole gesture: touchMode returns to none, so moves do
            // nothing until a new down arrives.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                touchDown = false;

                // Only taps change selection. A tap on empty space after an earlier selection
                // reports null for both image and text; a tap on a new layer pauses playback and
                // reports it as an image first, otherwise as a text.
                if(!touchMoved){
                        if (selectedLayer==null) {
                            if(previousLayer!=null){
                                notifyImageSelected(null);
                                notifyTextSelected(null);
                            }
                        }
                        else{
                            selectedLayer.setSelected(true);
                            if(previousLayer!=null && previousLayer==selectedLayer){
                                LSOLog.i("touch same layer. no send selected message.");
                            }
                            else{
                                LSOAexImage image = findImageForLayer(selectedLayer); //判断这个选择图层.是不是图片图层;
                                if (null != image) {
                                    pause();
                                    notifyImageSelected(image);
                                }else {
                                    LSOAexText aex_text = findTextForLayer(selectedLayer); //判断这个选择图层.是不是文本图层;
                                    if (null != aex_text) {
                                        pause();
                                        notifyTextSelected(aex_text);
                                    }
                                }
                            }
                        }
                }
                touchMode = TOUCH_NONE;
                if (selectedLayer != null) {
                    selectedLayer.setTouching(false);
                }
                break;

            // A cancelled gesture leaves touch state unchanged; the next down event resets it.
            case MotionEvent.ACTION_CANCEL:
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                touchMode = TOUCH_POINTER;

                // When the first finger already set touchDown, the second finger does not hit-test
                // again, and the layer picked by the first finger is the one pinched.
                if (!touchDown) {
                    touchDown = true;
                    setTouchPointerDown(event);
                }

                pinchStartDistance = pinchDistance(event);
                pinchStartAngle = pinchAngle(event);
                // Without a selected layer, the first pointer's position gets a normal hit test,
                // so a pinch can still begin on a layer.
                if (null == selectedLayer) {
                    setTouchDown(event.getX(),event.getY());
                }

                // 按下时，拿出缩放和角度
                if (selectedLayer != null && !disableTouchAdjust) {
                    layerScaleX = selectedLayer.getScaleX();
                    layerScaleY = selectedLayer.getScaleY();
                    layerRotation = selectedLayer.getRotation();
                }
                else{
                    LSOLog.e("MotionEvent.ACTION_POINTER_DOWN error: touch layer is null ");
                }
                break;
        }
        return true;
    }

    /**
     * Picks the topmost layer under the point, records the drag offset, and pauses playback when
     * the layer belongs to a template image or text; selection callbacks are left to the tap
     * handling in the up event.
     */
    public void setTouchDown(float touchX,float touchY) {
        previousLayer=selectedLayer;
        if(previousLayer!=null){
            // A previous layer that is no longer alive is forgotten, so touching its replacement
            // counts as a new selection.
            if(!previousLayer.isAlive()){  //以前被杀掉了,置空
                previousLayer=null;
            }
        }

        // Clears every highlight first, so at most the hit layer can be shown as selected
        // afterwards.
        for(AexLayerSource layer:layers){
            layer.setSelected(false);
        }
        selectedLayer=hitTestLayer(touchX, touchY);
        if (selectedLayer != null) {
            if(!disableTouchAdjust) {
                LSOPoint point = selectedLayer.getPosition();
                touchOffsetX = touchX - point.x;
                touchOffsetY = touchY - point.y;
                selectedLayer.setTouching(true);
            }
            // Touching the selected layer again skips the pause and the image and text lookups.
            if(previousLayer!=null && previousLayer==selectedLayer){  //同一个图层,不再发送选中消息;
                LSOLog.i("touch same layer. no send selected message.");
                return;
            }
            LSOAexImage image = findImageForLayer(selectedLayer); //判断这个选择图层.是不是图片图层;
            if (null != image) {
                pause();
            }
            LSOAexText aex_text = findTextForLayer(selectedLayer); //判断这个选择图层.是不是文本图层;
            if(null!=aex_text) {
                pause();
            }
        }
        else{
            // Touching empty space after a selection reports only a null image here; the up
            // handler reports null for both kinds.
            if(previousLayer!=null){
                notifyImageSelected(null);
            }
        }
    }

    // 找到触摸的图片
    private LSOAexImage findImageForLayer(AexLayerSource layer) {
        if(!this.disableTouchImage){
            for (int i = 0; i < aexImages.size(); i++) {
                LSOAexImage image = aexImages.get(i);
                if (layer.getAsset().equals(image.imageBody)) {
                    return image;
                }
            }
        }
        return null;
    }
    //查找触摸的文本
    private LSOAexText findTextForLayer(AexLayerSource layer) {
        if(!this.disableTouchText && aexTexts!=null){
            for (int i = 0; i < aexTexts.size(); i++) {
                LSOAexText image = aexTexts.get(i);
                if (layer.getAsset().equals(image.imageBody)) {
                    return image;
                }
            }
        }
        return null;
    }
    /**
     * Unlike setTouchDown, this marks the hit layer selected at once and sends no callbacks and no
     * pause.
     */
    public void setTouchPointerDown(MotionEvent event) {
        float touchX =event.getX();
        float touchY =event.getY();

        selectedLayer = hitTestLayer(touchX, touchY);
        for(AexLayerSource layer:layers){
            layer.setSelected(false);
        }
        if (null != selectedLayer) {
            selectedLayer.setSelected(true);

            LSOPoint point = selectedLayer.getPosition();
            touchOffsetX = touchX - point.x;
            touchOffsetY = touchY - point.y;
        }
    }
    /**
     * Distance between pointers 0 and 1; e.g. fingers at (0,0) and (3,4) give 5.
     */
    private static float pinchDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Angle of the vector from pointer 1 to pointer 0 in degrees, from -180 to 180; e.g. dx =
     * -100, dy = 0 gives 180.
     */
    private static float pinchAngle(MotionEvent event) {
        double deltaX = event.getX(0) - event.getX(1);
        double deltaY = event.getY(0) - event.getY(1);
        return (float) Math.toDegrees(Math.atan2(deltaY, deltaX));
    }
    public void setTouchActionUp() {

    }

    public void setTouchActionCancel() {

    }
    public void setDisableTouchAdjust(boolean disableTouchAdjust) {
        this.disableTouchAdjust = disableTouchAdjust;
    }
    public void setDisableTouchImage(boolean disableTouchImage) {
        this.disableTouchImage = disableTouchImage;
    }
    public void setDisableTouchText(boolean disableTouchText) {
        this.disableTouchText = disableTouchText;
    }
    public boolean isDisableTouchImage() {
        return disableTouchImage;
    }
    public boolean isDisableTouchText() {
        return disableTouchText;
    }
    /**
     * Every layer is tested and the last match is kept, so when layers overlap the one latest in
     * list order (drawn last, on top) wins.
     */
    private AexLayerSource hitTestLayer(float touchX, float touchY) {
        AexLayerSource hitLayer = null;
        for (AexLayerSource layer : layers) {
            if (hitTest(layer, touchX, touchY)) {
                hitLayer = layer;
            }
        }
        return hitLayer;
    }
    /**
     * Bounds are inclusive, e.g. x = 10 and width 100 accept touchX 10 to 110; a layer that
     * shouldRender rejects at the current time cannot be picked.
     */
    private boolean hitTest(AexLayerSource layer, float touchX, float touchY) {
        synchronized (this) {
            boolean insideLayer = false;
            if (layer != null) {
                LSORect rect = layer.getRect();
                insideLayer = (touchX >= rect.x) && (touchX <= (TimeUtil.absFloat(rect.x) + rect.width)) && (touchY >= rect.y) && (touchY <= (TimeUtil.absFloat(rect.y) + rect.height)) && layer.shouldRender();
            }
            return insideLayer;
        }
    }


    //获取当前显示图片的属性;
    public LSOAexImage getCurrentImageInfo(){
        long timeUs = getCurrentTimeUs();
        List<LSOAexImage> aexImages = module.getAexImageList();
        float time = TimeUtil.roundToHundredths(timeUs);
        for (int i = 0; i < aexImages.size(); i++) {
            LSOAexImage image = aexImages.get(i);
            if (time >= image.startTimeS && time <= image.startTimeS + image.durationS) {
                return image;
            }
        }

        LSOLog.e(" getCurrentImageInfo  error. return null");
        return null;
    }


    /**
     * From state 601 this starts the render thread and blocks until run() signals; it returns true
     * only when run() reached 605. A failed start leaves the state at 602, so it returns false.
     * Any later state returns true without starting another thread.
     */
    public boolean setup() {
        if (state.get() == 601) {
            state.set(602);
            ready = false;
            new Thread(this).start();
            awaitReady();
            if(state.get()==605){//说明设置创建成功;
                return true;
            }else{
                return false;
            }
        }else if(state.get()>601){
            return true;
        }
        return false;
    }

    /**
     * Without a valid surface this only dispatches error 1206. From 605 it moves to 606, which
     * lets run() leave its idle wait and build the layers; after that it resumes paused playback,
     * and it does nothing during an export.
     */
    public void startPreview(boolean pause_first_frame) {
        if (surface == null || !surface.isValid()) {
            dispatchError(1206);
            return;
        }
        this.pauseAfterFirstFrame=pause_first_frame;
        if(exporting.get()){
            LSOLog.e("startPreview error.  exporting.  code is 20013");
            return ;
        }
        if(state.get()==605){
            state.set(606);
            return ;
        }
        if (!isPlaying()) {
            resume();
        }else{
            LSOLog.e("startPreview play error.  code is 20013");
        }
        return ;
    }
//--------------------导出相关------------------------

    public void startExport(int exportWidth, int exportHeight){
        if(exportWidth>0 && exportHeight>0){
            this.exportWidth=exportWidth;
            this.exportHeight=exportHeight;
            startExport();
        }
    }

    /**
     * Only a player in state 606 can start an export; setting the flag makes playLoop return, and
     * run() then calls exportLoop.
     */
    public void startExport() {
        for(AexLayerSource layer :layers){ //导出时,控制点需要去除;
            layer.setSelected(false);
        }
        if(exporting.get()){
            return ;
        }
        if(state.get()==606){
            exporting.set(true);
        }else{
            LSOLog.e("play error.  code is 20014");
        }
    }
    /**
     * True only when playback was requested (state above 605) and nothing has paused it.
     */
    public boolean isPlaying() {
        if (state.get() > 605 && !paused.get()) {
            return true;
        }
        return false;
    }
    /**
     * Runs the whole lifecycle on one thread: GL setup, the idle wait until startPreview, layer
     * preparation, the play and export loop, then teardown. Teardown resets state and flags so
     * setup() can run again.
     */
    @Override
    public void run() {
        try {
            TimeUtil.logRunning(this.getClass().getName());

            glContext = new EglCore(1);

            // The window surface comes from the surface given to setSurface; a surface that cannot
            // be used releases the context and throws into the catch block.
            if (surface != null && surfaceValid.get()) {
                renderer = new EglWindowSurface(glContext, surface);
                if (!renderer.isValid()) {
                    if (glContext != null) {
                        glContext.release();
                        glContext = null;
                    }
                    LSOLog.e("LSOConcatCompositionRender build window surface error.");
                    throw new Exception("LSOConcatCompositionRender build window surface error.");
                }
            }
            renderer.makeCurrent();
            GlViewport.set(surfaceWidth, surfaceHeight);
            GlUtils.clearColor(backgroundRed,backgroundGreen,backgroundBlue,backgroundAlpha);

            GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);

            LayerShader.init();

            // The state is set before markReady, because setup() reads it as soon as it wakes.
            state.set(605);
            markReady();
            // Idle until startPreview or cancel: clears the screen and applies queued audio
            // changes every 10 ms.
            while (state.get() == 605 && !cancelled.get()) {
                renderer.makeCurrent();
                GlViewport.set(surfaceWidth, surfaceHeight);
                GlUtils.clearColor(backgroundRed,backgroundGreen,backgroundBlue,backgroundAlpha);
                GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);

                audioMixer.applyPending();
                TimeUtil.sleepMillis(10);
            }

            // Layers and textures are built here on the GL thread, after the caller has started
            // the preview.
            prepareLayers();
            audioMixer.applyPending();

            // The logo takes its size and offset from the view and surface, and the same
            // precedence as in addLogoBitmap: layer position first, then point.
            if(logoBitmap != null){
                logoLayer=new BitmapLayerSource(logoBitmap);
                logoLayer.setDimensions(viewWidth, viewHeight, durationUs);
                logoLayer.setOffset(surfaceWidth, surfaceHeight);
                logoLayer.prepareRender();
                if(logoPosition!=null){
                    logoLayer.setLayerPosition(logoPosition);
                }else if(logoPoint!=null){
                    logoLayer.setPosition(logoPoint.x,logoPoint.y);
                }
            }

            // Each pass plays until an export or cancel, exports if requested, then drops back to
            // 605 and pauses. resume() and the seek methods set 606 again, which brings the next
            // pass back into playLoop; until then it sleeps 20 ms per pass.
            while (!cancelled.get()) {
                if (state.get() == 606) {
                    playLoop();
                }
                overlayLayers.renderLayersSafe(glContext);
                if (exporting.get() && !cancelled.get()) {
                    exportLoop();
                }
                state.set(605);
                if (!paused.get()) {
                    pause();
                } else {
                    TimeUtil.sleepMillis(20);
                }

            }

            // Teardown: stops layer tasks, drops the template layers, resets the image bodies so a
            // new run loads them again, and releases the surface and context only after the GL
            // objects that use them.
            if (compositionLayer != null) {
                compositionLayer.clearTasks();
            }
            if (layers != null) {
                for (AexLayerSource layer : layers) {
                    layer.clearTasks();
                }
            }
            layers.clear();

            for (AexImageBody asset : compAssets) {
                asset.reset();
            }

            if (extraCompLayer != null) {
                extraCompLayer.clearTasks();
            }
            overlayLayers.clearAllLayers();

            audioMixer.releaseAll();

            if (renderer != null) {
                renderer.release();
                renderer = null;
            }

            if (glContext != null) {
                glContext.release();
                glContext = null;
            }
            // Restoring 601 and the flags lets setup() start a fresh thread; markFinished then
            // wakes the cancel helper.
            state.set(601);
            cancelled.set(false);
            paused.set(false);
            seeking.set(false);

            TimeUtil.logCompleted(this.getClass().getName());
            markFinished();
        } catch (Exception e) {
            LSOLog.e("AEX Render run is error!!!", e);

            dispatchError(1200);

            LayerShader.shutdown();

            audioMixer.releaseAll();
            overlayLayers.clearAllLayers();
            if (renderer != null) {
                renderer.release();
                renderer = null;
            }
            if (glContext != null) {
                glContext.release();
                glContext = null;
            }
            e.printStackTrace();
            markReady();
        }
    }
    /**
     * Builds the layers in draw order: background video, second video, then one source per
     * template layer. It waits for the background video feed before the template layers and loads
     * textures for the ready bodies, then reports the template as ready unless cancelled.
     */
    private void prepareLayers() throws Exception {
        if (compositionLayer != null) {
            compositionLayer.setDimensions(viewWidth, viewHeight, durationUs);
            compositionLayer.setOffset(surfaceWidth, surfaceHeight);
            compositionLayer.prepareRender();
            compositionLayer.setScaleType(LSOScaleType.FILL_COMPOSITION);
        }

        if (extraCompLayer != null) {
            reportProgress(20, loadedCount, readyImageCount);
            extraCompLayer.setDimensions(viewWidth, viewHeight, durationUs);
            extraCompLayer.setOffset(surfaceWidth, surfaceHeight);
            extraCompLayer.prepareRender();
            extraCompLayer.setScaleType(LSOScaleType.FILL_COMPOSITION);

        }
        if (compositionLayer != null) {
            // Blocks until the background video can supply frames, so the first preview frame is
            // not drawn without its background.
            compositionLayer.waitForFeeder();
        }

        List<AexLayer> layerList = module.aexHandle.getLayers();
        if (layerList != null && layerList.size() > 0) {
            for (int i = 0; i < layerList.size(); i++) {
                AexLayer layer = layerList.get(i);
                // Each template layer gets a source sized to the view and offset to the surface;
                // the list order becomes the draw order.
                AexLayerSource imageLayer = new AexLayerSource(layer.body);
                imageLayer.setDimensions(viewWidth, viewHeight, durationUs);
                imageLayer.setOffset(surfaceWidth,surfaceHeight);
                imageLayer.prepareRender();
                layers.add(imageLayer);
            }
        }
        // Loads only the ready prefix counted in addAeModule. prepareFrame loads on this thread, so
        // the first frame has all textures.
        loadedCount = 0;
        for (int i = 0; i < readyImageCount; i++) {
            AexImageBody asset = compAssets.get(i);
            // A cancel stops loading between bodies; notifyAexReady is then skipped.
            if (cancelled.get()) break;
            loadedCount++;
            AexLoadListener listener = new AexLoadListener(this);
            asset.prepareFrame(glContext, listener);
        }
        if (!cancelled.get()) {
            notifyAexReady();
        }
    }

    /**
     * Renders preview frames from the clock until cancelled or until an export starts. Handles end
     * of playback, looping, replaced images and texts, image-change callbacks and pending seeks;
     * resets currentTimeUs to 0 when it returns.
     */
    private boolean playLoop() throws Exception {
        totalDuration=durationUs;
        boolean reachedEnd = false;
        boolean firstFrame = true;

        // Brings the player out of the pause that run() applied at the end of its previous pass.
        resume();

        if (surfaceValid.get() && renderer == null) {
            renderer.makeCurrent();
        }
        audioMixer.setAllEnabled(true);

        GlViewport.set(surfaceWidth, surfaceHeight);
        GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
        GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);

        // The clock starts from its current position and audio playback starts with it.
        clock.start();
        clock.setPaused(false);
        audioMixer.setAllPlaying(true);
        while (!cancelled.get() && !exporting.get()) {
            audioMixer.applyPending();
            boolean videoEnded = (clock != null) ? clock.completed.get() : false;
            if (videoEnded) {
                // Looping seeks back to 0 between pause and resume; resume consumes the pending
                // seek, so currentTimeUs restarts at 0.
                if (looping.get()) {
                    pause();
                    seekToTimeUs(0);
                    resume();
                }
                else{
                    // reachedEnd makes the final progress, time and completed callbacks fire once;
                    // afterwards the loop polls every 40 ms.
                    if (!reachedEnd) {
                        reachedEnd = true;
                        notifyPlayProgress(durationUs);
                        notifyTimeChanged(durationUs);
                        notifyPlayCompleted();
                        pause();
                    } else {
                        TimeUtil.sleepMillis(40);
                    }
                }
            }
            else{
                reachedEnd = false;
                boolean renderFrame = false;
                if (clock != null) {
                    long clockPts = clock.getCurrentTimeUs();
                    // While paused each pass redraws at the clock time after a 10 ms sleep, so
                    // seeks and replaced content show up without playback.
                    if (paused.get()) {
                        currentTimeUs = clockPts;
                        TimeUtil.sleepMillis(10);
                        renderFrame = true;
                    }
                    else if (clockPts == 0 || clockPts > (currentTimeUs + frameIntervalUs)) {
                        currentTimeUs = clock.getCurrentTimeUs();

                        renderFrame = true;
                    }
                }
                if (renderFrame) {

                    boolean pauseForSwap = false;
                    List<LSOAexImage> aexImages = module.getAexImageList();
                    // Counts the images and texts replaced since the last frame; any such change
                    // pauses playback.
                    readyImageCount = 0;
                    for (LSOAexImage aex_image : aexImages) { //检查图片是否需要更新;
                        if (aex_image.imageBody.isDirty()) {
                            pause();
                            pauseForSwap = true;
                            readyImageCount++;
                        }
                    }

                    if (aexTexts != null)
                    for(LSOAexText  aex_text :  aexTexts){ //查找是否有需要更新的文本;
                        if (aex_text.imageBody.isDirty()) {
                            pause();
                            pauseForSwap = true;
                            readyImageCount++;
                        }
                    }
                    // Changed images are reloaded on this thread, and their layers are refreshed
                    // before drawing, so the frame never shows a half-replaced texture.
                    if (pauseForSwap) {
                        for (LSOAexImage aex_image : aexImages) {
                            if (aex_image.imageBody.isDirty()) {
                                AexLoadListener listener = new AexLoadListener(this);
                                // Only images are reloaded here with prepareFrame; changed texts
                                // just have their layers refreshed.
                                aex_image.imageBody.prepareFrame(glContext, listener);
                                AexLayerSource imageLayer = findLayer(aex_image.imageBody);
                                if (imageLayer != null) {
                                    imageLayer.refresh();
                                }else{
                                    LSOLog.e("error 20332 .find error.");
                                }
                            }
                        }

                        if (aexTexts != null)
                        for(LSOAexText  aex_text :  aexTexts){
                            if (aex_text.imageBody.isDirty()) {
                                AexLayerSource imageLayer = findLayer(aex_text.imageBody);
                                if (imageLayer != null) {
                                    imageLayer.refresh();
                                }else{
                                    LSOLog.e("error 20332 .find error.");
                                }

                            }
                        }
                        if (!cancelled.get()) {
                            notifyAexReady();
                        }
                    }

                    long timeUs = currentTimeUs;

                    // A failed check dispatches error 1204 and cancels, ending both this loop and
                    // run().
                    boolean success = LayerShader.isLayerValid(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha, 3);
                    if (!success) {
                        dispatchError(1204);
                        cancelled.set(true);
                    } else {
                        float aexTimeS=TimeUtil.roundToHundredths(timeUs);
                        // The image lookup runs only once time has reached the first image and has
                        // left the current image's window. Among images containing the time, the
                        // one whose start is nearest wins: at 4.5 s with A 3 to 5 s and B 4 to 6
                        // s, B (0.5 s away) beats A (1.5 s). With none containing it, time at or
                        // before 0 picks the first image, otherwise the last.
                        if(!(aexTimeS < firstImage.startTimeS) && (currentImage==null || aexTimeS>currentImage.startTimeS + currentImage.durationS || aexTimeS<currentImage.startTimeS)){
                            List<LSOAexImage> sameTimeImages = new ArrayList<>();
                            for (int k = 0; k < this.aexImages.size(); k++) {
                                LSOAexImage aexImage = this.aexImages.get(k);
                                if (aexTimeS >= aexImage.startTimeS && aexTimeS <= aexImage.startTimeS + aexImage.durationS) {
                                    currentImageIndex = k;
                                    sameTimeImages.add(aexImage);
                                }
                            }
                            LSOAexImage image;
                            if (!sameTimeImages.isEmpty()) {
                                if (sameTimeImages.size() == 1) {
                                    image = sameTimeImages.get(0);
                                } else {
                                    LSOAexImage nearestImage = sameTimeImages.get(0);
                                    for (int k = 1; k < sameTimeImages.size(); k++) {
                                        LSOAexImage temImage = sameTimeImages.get(k);
                                        if (TimeUtil.absFloat(temImage.startTimeS - aexTimeS) < TimeUtil.absFloat(nearestImage.startTimeS - aexTimeS)) {
                                            nearestImage = temImage;
                                        }
                                    }
                                    image = nearestImage;
                                }
                            } else if (aexTimeS <= 0) {
                                currentImageIndex = 0;
                                image = this.aexImages.get(0);
                            } else if (this.aexImages.size() > 0) {
                                currentImageIndex = this.aexImages.size() - 1;
                                image = this.aexImages.get(this.aexImages.size() - 1);
                            } else {
                                image = null;
                            }
                            currentImage = image;

                            if (currentImage != null) {
                                notifyAexImageChanged(currentImageIndex, currentImage);
                            }
                        }
                        // Progress is reported only during unpaused playback, but a changed time
                        // is reported even while paused or seeking.
                        if (!seeking.get() && !paused.get()) {
                            notifyPlayProgress(timeUs);
                        }

                        if (lastAexTimeUs != timeUs) {
                            lastAexTimeUs = timeUs;
                            notifyTimeChanged(timeUs);
                        }

                        // Audio is moved to the video time every frame so both stay aligned.
                        audioMixer.seekAll(timeUs);
                        // First pass: each layer loads its content for this time and applies
                        // effects; drawing happens after the clear, in the same order.
                        if (compositionLayer != null) {
                            compositionLayer.checkTimeReady(timeUs);
                            compositionLayer.applyEffects();
                        }

                        for (AexLayerSource layer : layers) {
                            layer.checkTimeReady(timeUs);
                            if (layer.shouldRender()) {
                                layer.applyEffects();
                            }
                        }

                        if (extraCompLayer != null) {
                            extraCompLayer.checkTimeReady(timeUs);
                            extraCompLayer.applyEffects();
                        }
                        {
                            overlayLayers.updateLayersTime(timeUs);
                            overlayLayers.refreshLayers();
                        }

                        if (logoLayer != null) {
                            logoLayer.checkTimeReady(timeUs);
                            logoLayer.applyEffects();
                        }

                        // Second pass draws back to front: background, visible template layers,
                        // second video, overlays, logo.
                        renderer.makeCurrent();
                        GlViewport.set(surfaceWidth, surfaceHeight);
                        GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);

                        GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);

                        if (compositionLayer != null) {
                            compositionLayer.applyFilter();
                        }
                        for (AexLayerSource layer : layers) {
                            if (layer.shouldRender()) {
                                layer.applyFilter();
                            }
                        }

                        if (extraCompLayer != null) {
                            extraCompLayer.applyFilter();
                        }
                        {
                            overlayLayers.processLayers();
                        }

                        if (logoLayer != null) {
                            logoLayer.applyFilter();
                        }

                        LayerShader.flushLayers();

                        // The encoder surface takes the presentation time in nanoseconds, hence
                        // microseconds times 1000.
                        renderer.setPresentationTime(timeUs * 1000);
                        renderer.swapBuffers();
                    }
                    // With pauseAfterFirstFrame the preview stops on its first drawn frame, which
                    // serves as a still preview.
                    if(firstFrame && pauseAfterFirstFrame){
                        pause();
                        firstFrame=false;
                    }
                }
                else {
                    TimeUtil.sleepMillis(15);
                }
            }
            if (seeking.get() || paused.get()) {
                TimeUtil.sleepMillis(6);
            }

            // The seek target becomes currentTimeUs, so the next pass, which draws while paused,
            // shows the target frame.
            if (seeking.get() && pendingSeekUs>= 0) {
                currentTimeUs=pendingSeekUs;
                pendingSeekUs=-1;
                seeking.set(false);
            }
        }

        currentTimeUs = 0;

        return true;
    }


    /**
     * Encodes the composition offline: frames at a fixed rate from 0 to durationUs into a new
     * file, audio mixed separately, then the two merged. Live audio is disabled, and the layers
     * are redrawn at the export size with the same two-pass order as preview.
     */
    private boolean exportLoop() throws Exception {
        int frameNum = 0;


        if(logoBitmap != null) {
            if(logoLayer==null) {
                logoLayer = new BitmapLayerSource(logoBitmap);
                logoLayer.setDimensions(viewWidth, viewHeight, durationUs);
                logoLayer.setOffset(surfaceWidth, surfaceHeight);
                logoLayer.prepareRender();
                if(logoPosition!=null){
                    logoLayer.setLayerPosition(logoPosition);
                }else if(logoPoint!=null){
                    logoLayer.setPosition(logoPoint.x,logoPoint.y);
                }
            }
        }

        // If either export dimension is 0, both take the view size; the fields keep these values
        // for later exports.
        if(exportWidth==0 || exportHeight==0){
            exportWidth=viewWidth;
            exportHeight=viewHeight;
        }

        if (compositionLayer != null) {
            compositionLayer.onDraw();
            compositionLayer.updateFilterSize(exportWidth,exportHeight);
        }
        for (AexLayerSource layer : layers) {
            layer.onDraw();
            layer.updateFilterSize(exportWidth,exportHeight);
        }
        {
            overlayLayers.updateLayersViewport(false,exportWidth,exportHeight);
        }
        if (extraCompLayer != null) {
            extraCompLayer.onDraw();
            extraCompLayer.updateFilterSize(exportWidth,exportHeight);
        }


        // Live audio is switched off; each audio layer's file, duration, start, volume and looping
        // are copied into the offline mixdown instead.
        audioMixer.setAllEnabled(false);

        audioMixdown = new AudioMixEncodePad();
        audioMixdown.initHead(durationUs);

        for (LSOAudioLayer layer: audioMixer.layers) {
            AudioFileLayer track = audioMixdown.addSegment(layer.getAudioFilePath(), layer.getOriginalDurationUs(), layer.getStartTimeOfComp());
            if (track != null) {
                track.setVolume(layer.getAudioVolume());
                track.setLooping(layer.isLooping());
            }
        }
        if (compositionLayer != null && !module.backgroundVideo.hasAudio()) {
            AudioFileLayer track = audioMixdown.addSegment(module.backgroundVideo.filePath, module.backgroundVideo.getDurationUs(), 0);
            if (track != null) {
                track.setVolume(module.getAudioVolume());
                track.setLooping(false);
            }
        }
        if (extraCompLayer != null) {
            AudioFileLayer track = audioMixdown.addSegment(module.mvVideo.getAudioPath(), module.mvVideo.getDurationUs(), 0);
            if (track != null) {
                track.setVolume(module.getAudioVolume());
                track.setLooping(false);
            }
        }

        audioMixdown.start();


        VideoEncoder exportSession = new VideoEncoder();
        exportSession.init();

        outputPath = FileUtils.createVideoPath();

        int rate=fps==0 ? 25 :fps;
        exportSession.setup(glContext, exportWidth, exportHeight, bitrate,rate,outputPath);

        exportSession.makeCurrent();
        GlViewport.set(exportWidth,exportHeight);
        GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
        GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
        // Shaders are set up again in the encoder's context and shut down when encoding ends.
        LayerShader.init();
        currentTimeUs = 0;
        exportSession.start();

        boolean firstFrame = true;
        // The end time is inclusive: 2,000,000 us at 25 fps encodes frames at 0, 40000, up to
        // 2,000,000, 51 frames in all.
        while (exporting.get() && !cancelled.get() && currentTimeUs <= durationUs) {
            // Each frame's time goes to listeners as export progress.
            notifySeekPosition(currentTimeUs);


            if (compositionLayer != null) {
                compositionLayer.checkTimeReady(currentTimeUs);
            }
            if (extraCompLayer != null) {
                extraCompLayer.checkTimeReady(currentTimeUs);
            }

            for (AexLayerSource layer : layers) {
                layer.checkTimeReady(currentTimeUs);
            }
            if (logoLayer != null) {
                logoLayer.checkTimeReady(currentTimeUs);
            }
            {
                overlayLayers.updateLayersTime(currentTimeUs);
            }



            if (compositionLayer != null) {
                compositionLayer.applyEffects();
            }
            for (AexLayerSource layer : layers) {
                if (layer.shouldRender()) {
                    layer.applyEffects();
                }
            }
            if (extraCompLayer != null) {
                extraCompLayer.applyEffects();
            }
            {
                overlayLayers.refreshLayers();
            }
            if (logoLayer != null) {
                logoLayer.applyEffects();
            }

            boolean success = LayerShader.isLayerValid(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha, 3);
            if (!success) {
                dispatchError(1204);
                cancelled.set(true);
                return false;
            }

            GlViewport.set(exportWidth,exportHeight);
            GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
            GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
            if (compositionLayer != null) {
                compositionLayer.applyFilter();
            }
            for (AexLayerSource layer : layers) {
                if (layer.shouldRender()) {
                    layer.applyFilter();
                }
            }
            if (extraCompLayer != null) {
                extraCompLayer.applyFilter();
            }

            {
                overlayLayers.processLayers();
            }
            if (logoLayer != null) {
                logoLayer.applyFilter();
            }

            LayerShader.flushLayers();


            if (currentTimeUs > durationUs) currentTimeUs = durationUs;

            exportSession.encodeFrame(currentTimeUs);
            // An encoder state of -2 after the first frame dispatches error 1200, but encoding
            // continues.
            if (!firstFrame && exportSession.getEncodeState() == -2) {
                dispatchError(1200);
            }

            frameNum++;

            long frameIndex = frameNum;
            // Time is derived from the frame count instead of summed, so rounding does not
            // accumulate: frame 3 at 25 fps is exactly 120000 us.
            currentTimeUs = fps != 0 ? frameIndex * 1000000L / fps : frameIndex * 1000000L / 25L;
            firstFrame = false;


        }

        exportSession.stop();
        LayerShader.shutdown();

        exportSession.release();

        // Clearing the flag before the merge lets resume() work again once the export has
        // finished.
        exporting.set(false);

        // A cancelled export deletes the partial video and sends no completion callback.
        if(cancelled.get()) {
            FileUtils.deleteFile(outputPath);
        }else{

            // Blocks until the mixdown has written its audio file.
            String bgm_audio=audioMixdown.waitForPath();

            String mp4_path=FileUtils.createVideoPath();
            boolean isok=FileUtils.fileExist(bgm_audio);
            if(isok){
                // On a successful merge the video-only file is deleted and the merged path
                // reported; if the merge fails or no audio file exists, the video-only file is
                // reported.
                boolean ret = DrawPadAllRunnable2.mergeAudioVideo(outputPath,bgm_audio,mp4_path);
                if(ret) {
                    FileUtils.deleteFile(outputPath);
                    notifyExportCompleted(mp4_path);
                }
                else {
                    notifyExportCompleted(outputPath);
                }
            }else{
                notifyExportCompleted(outputPath);
            }
        }

        currentTimeUs = 0;

        return true;
    }


    /**
     * Sets paused first, then pauses every video layer, overlays, the clock and audio; playLoop
     * keeps redrawing while paused instead of stopping.
     */
    public void pause() {
        paused.set(true);

        if (compositionLayer != null) {
            compositionLayer.onPrepare();
        }

        if (extraCompLayer != null) {
            extraCompLayer.onPrepare();
        }

        for (AexLayerSource layer : layers) {
            layer.onPrepare();
        }

        {
            overlayLayers.setLayersPaused(true);
        }

        clock.setPaused(true);

        audioMixer.setAllPlaying(false);
    }

    /**
     * Has effect only when paused and not exporting: state becomes 606 so run() re-enters
     * playLoop, a pending seek becomes currentTimeUs, and layers, overlays, clock and audio
     * restart.
     */
    public void resume() {

        // 如果正在导出,则阻止.
       if(exporting.get()){
         return;
        }

        for(AexLayerSource layer:layers){
            layer.setSelected(false);
        }


        if (clock != null && paused.get()) {
            state.set(606);

            if (seeking.get()) {  //如果暂停时,有了目标;
                if(pendingSeekUs>= 0){
                    currentTimeUs=pendingSeekUs;
                    pendingSeekUs=-1;
                }
            }

            if (compositionLayer != null) {
                compositionLayer.onStart();
            }
            if (extraCompLayer != null) {
                extraCompLayer.onStart();
            }
            for (AexLayerSource layer : layers) {
                layer.onStart();
            }

            seeking.set(false);
            paused.set(false);

            {
                overlayLayers.setLayersPaused(false);
            }

            clock.setPaused(false);

            audioMixer.setAllPlaying(true);
        }
    }

    /**
     * Clamps the target to 0 through durationUs (e.g. -5 becomes 0), pauses, and moves the clock;
     * playback stays paused, and state 606 makes run() re-enter playLoop so the target frame is
     * drawn.
     */
    public void seekToTimeUs(long aexTimeUs) {
        if (clock != null) {
            if (!paused.get()) {
                pause();
            }
            if (aexTimeUs < 0) aexTimeUs = 0;
            if (aexTimeUs > durationUs) aexTimeUs = durationUs;


            for(AexLayerSource layer:layers){
                layer.setSelected(false);
            }
            state.set(606);
            clock.seekTo(aexTimeUs);
            seeking.set(true);

            pendingSeekUs=aexTimeUs;
        }
    }

    /**
     * Seeks to the middle of the image: start 2.0 s and duration 3.0 s give 3,500,000 us.
     * Callbacks fire at once instead of waiting for the render thread; images not in the module's
     * list are ignored.
     */
    public void seekToAexImage(LSOAexImage aexImage) {
        if (clock != null && module.getAexImageList().contains(aexImage)) {
            if (!paused.get()) {
                pause();
            }

            for(AexLayerSource layer:layers){
               layer.setSelected(false);
            }

            long timeUs = (long) ((aexImage.startTimeS + aexImage.durationS / 2) * 1000 * 1000);

            clock.seekTo(timeUs);
            seeking.set(true);

            pendingSeekUs=timeUs;

            state.set(606);

            currentImage = aexImage;
            for (int j = 0; j < aexImages.size(); j++) {
                LSOAexImage eachAexImage = aexImages.get(j);
                if (eachAexImage.equals(currentImage)) {
                    currentImageIndex = j;
                    break;
                }
            }
            notifyAexImageChanged(currentImageIndex, currentImage);

            notifyPlayProgress(timeUs);
            lastAexTimeUs = timeUs ;
            notifyTimeChanged(timeUs);
        }
    }

    /**
     * Seeks to the middle of the text's time span; currentImage is cleared so the next rendered
     * frame looks up the image again.
     */
    public void seekToAexText(LSOAexText aexText) {
        if (clock != null && module.getAexTextList().contains(aexText)) {
            if (!paused.get()) {
                pause();
            }
            for(AexLayerSource layer:layers){
                layer.setSelected(false);
            }

            long timeUs = (long) ((aexText.startTimeS + aexText.durationS / 2) * 1000 * 1000);

            clock.seekTo(timeUs);
            seeking.set(true);

            pendingSeekUs=timeUs;

            state.set(606);

            currentImage = null;

            notifyPlayProgress(timeUs);
            lastAexTimeUs = timeUs ;
            notifyTimeChanged(timeUs);
        }
    }


    public long getCurrentTimeUs() {
        return currentTimeUs;
    }
    public long getDurationUs() {
        return durationUs;
    }


    /**
     * Has effect only once setup() has run; sets the flag every loop checks and starts a helper
     * thread that waits for run() to finish.
     */
    public void cancel() {
        if (state.get() >= 602) {
            cancelled.set(true);
            cancelThread = new Thread(new CancelTask(this));
            cancelThread.start();
        }
    }

    /**
     * Static, so it is shared by every player; updateDrawPadSize joins it before a new start.
     */
    static Thread cancelThread = null;

    /**
     * True once GL setup is complete, in states 605 and 606.
     */
    public boolean isRunning() {
        if (state.get() > 602) {
            return true;
        }
        return false;
    }
    /**
     * Polls every 200 ms so a missed notify cannot block forever. run() also calls markReady()
     * from its exception path, so a failed start releases the wait.
     */
    private void awaitReady() {
        synchronized (lock) {
            while (!ready) {
                try {
                    // Interrupts are ignored and the wait continues until ready is set.
                    lock.wait(1000 / 5);
                } catch (InterruptedException ie) {
                    /* not expected */
                }
            }
        }
    }

    /**
     * Called both after a successful start and from the failure path, so setup() never waits
     * without end.
     */
    private void markReady() {
        synchronized (lock) {
            ready = true;
            lock.notify();
        }
    }
    private void markFinished() {
        synchronized (lock) {
            finished = true;
            lock.notify();
        }
    }
    @Override
    public void release() {
        cancel();
    }

    @Override
    public void finalize() {
        release();
    }

    static int getDefaultValue() {
        return 0;
    }

    // 等待渲染线程退出
    static void awaitFinished(LSOAexPlayerRunnable runnable) {
        runnable.finished = false;
        synchronized (runnable.lock) {
            while (!runnable.finished) {
                try {
                    runnable.lock.wait(200);
                } catch (InterruptedException e) {
                }
            }
        }
        runnable.finished = false;
    }

    /**
     * Clears the shared cancel thread reference once the render thread has finished; always
     * returns null.
     */
    static Thread clearCancelThread() {
        cancelThread = null;
        return null;
    }

    /**
     * Body of the cancel helper thread: waits for run() to finish, then clears the static thread
     * reference.
     */
    private static final class CancelTask implements Runnable {
        private final LSOAexPlayerRunnable owner;

        CancelTask(LSOAexPlayerRunnable owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            awaitFinished(owner);
            clearCancelThread();
        }
    }
}
