/*
 * Records a video by drawing a stack of layers into a video encoder on a dedicated run thread,
 * with audio mixed in afterwards when any is registered. setup() starts the thread and blocks
 * until the thread signals through frameLock that encoder setup has either succeeded or failed.
 * The thread then idles, applying queued layer additions, removals and reorders, until start()
 * clears keepRunning or cancel() clears running. It then starts the encoder and renders one frame
 * per pass, advancing timestamps by 1,000,000 / frameRate microseconds, until the timestamp passes
 * duration. At the end it either deletes the output (cancel) or muxes in the AudioManager output
 * and reports the file through notifyCompleted. Other threads never change the layer list
 * directly: they queue work in pendingLayers, removedLayers or the position fields, and the run
 * thread applies it.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES30;

import com.lansosdk.LanSongAe.LSOAeDrawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 画板
 */
public class DrawPadTestCamera  extends  DrawPad implements java.lang.Runnable {

    /**
     * Pad size in pixels. The run thread rounds it with CommonUtils.alignSize unless
     * setNotCheckDrawPadSize was called. It is then used as the encoder size and as the pad size
     * of every layer this class creates.
     */
    private int width;// 容器宽高的设置.
    private int height;

    /**
     * Last timestamp, in microseconds, that the render loop encodes. The loop runs while f <=
     * duration, and renderFrame clamps encoder timestamps to it.
     */
    private long duration;

    private Context context;

    /**
     * 0 means not set. If it is still 0 when encoding begins, run() fills it from the average of
     * the video-layer rates collected in addVideoLayer. If it stays 0, the loop timestamps frames
     * at 25 per second.
     */
    private int frameRate = 0;

    private VideoEncoder encoder;

    /**
     * Handshake flag guarded by frameLock: signalFrame sets it and waitForSignal consumes it.
     */
    private volatile boolean frameReady = false;
    private final Object frameLock = new Object();

    /**
     * Result of encoder setup, and the value start() returns.
     */
    private boolean encodeReady = false;

    private String outputPath;

    private boolean audioReady = false;

    /**
     * Set only by cancel(), so that the run thread deletes the output instead of reporting it.
     */
    private boolean cancelled = false;

    /**
     * Set after the run thread has failed. It has already signalled and exited by then, so
     * cancel() returns at once instead of waiting.
     */
    private AtomicBoolean errored = new AtomicBoolean(false);

    /**
     * Draw order: renderFrame draws from index 0 upward. bringToBack moves a layer to index 0 and
     * bringToFront moves it to the end.
     */
    private ArrayList layers = new ArrayList();
    /**
     * Layers waiting to be released on the run thread. The list is also the lock for
     * removeAllPending.
     */
    private ArrayList removedLayers;
    private ArrayList pendingLayers; // layers waiting to be added on the run thread

    /**
     * Single-slot requests. A newer call overwrites one that has not been applied yet.
     */
    private Layer layerToBack = null;
    private Layer layerToFront = null;

    /**
     * Only the first request is kept. Further calls are dropped until applyPendingChanges consumes
     * it.
     */
    private LayerPositionChange pendingPosition = null;
    private Object positionLock = new Object();

    private boolean removeAllPending;

    private boolean checkDrawPadSize=true; //是否检查drawPad的尺寸,调用者设置,如果不需要检查:false

    /**
     * True until the first renderFrame completes. The encoder state check in the render loop is
     * skipped while it is true.
     */
    private boolean needFirstFrame =true; //是否需要第一帧.

    /**
     * 0 means run() computes the bitrate from the pixel count.
     */
    private int encodeBitrate =0;
    /**
     * Cleared by start(), which ends the idle loop so that encoding begins.
     */
    private boolean keepRunning =true; //setup后保持运行,直到调用start().
    /**
     * Sum and count of the integer frame rates of video layers whose rate lies in [20, 31]. For
     * example, layers at 25 and 30 give 55 / 2 = 27 by integer division when encoding starts.
     */
    private int  frameRateSum =0;
    private int frameRateCount=0;
    /**
     * True from successful encoder setup until the render loop ends. It gates setEncodeBitrate,
     * addVideoLayer and both loops in run().
     */
    private AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Compared by isRunThread to choose between direct adds and queued adds.
     */
    private Thread runThread;

    private AudioManager audioManager;


    /**
     * Frames rendered since encoding began. Each frame's timestamp is derived from it.
     */
    private long frameCount = 0;

    /**
     * Created on the run thread in run() and appended to layers only after the idle phase, so it
     * sits above every layer added before start().
     */
    private CameraLayer cameraLayer;



    /**
     * The lists are created here, so add and remove calls work before setup(). The duration is
     * shared with the base drawPadDuration and with AudioManager.
     */
    public DrawPadTestCamera(Context ctx,int w, int h,  long duration){
        super();
        drawPadDuration=duration;
        this.context=ctx;
        this.width=w;
        this.height=h;


        audioManager=new AudioManager();
        audioManager.setDuration(duration);

        removedLayers = new ArrayList();
        pendingLayers = new ArrayList();

        this.duration=duration;
    }

    /**
     * 设置视频帧率(15-60),如果不设置,默认是25帧,如果有视频图层,使用视频的帧率.
     * @param rate
     */
    public void setFrameRate(int rate){
        // Values outside 15–60 are ignored silently. For example, 10 leaves the previous rate in
        // place.
        if(rate<=60 && rate >= 15){
            frameRate =rate;
        }
    }

    /**
     * 如果需要手动设置码率,在调用run之前调用,否则,使用默认的算法计算码率.
     * @param bitrate
     */
    public void setEncodeBitrate(int bitrate){
        // The bitrate is read once at the start of run(). After running becomes true, calls are
        // ignored.
        if(!running.get()){
            encodeBitrate =bitrate;
        }
    }

    /**
     * True only on the thread executing run(), where encoder.makeCurrent() bound the GL context.
     * Only there can add methods call prepareGL directly.
     */
    private boolean isRunThread(){
        if(Thread.currentThread()==runThread){
            return true;
        }else{
            return false;
        }
    }
    /**
     * Does nothing if already running. It clears frameReady so that an earlier signal cannot
     * release it, then blocks until the run thread reports encoder setup success or failure.
     */
    public void setup() {
        if(!running.get()) {
            keepRunning =true;
            frameReady = false;
            new Thread(this).start();
            waitForSignal(); // wait for the run thread to finish setup
        }
    }

    /**
     * If not running, nothing changes and encodeReady is returned as it stands, which is false
     * after a failed setup.
     */
    public boolean start(){
        if(running.get()) {
            keepRunning =false; //如果已经运行了,则不在继续保持运行.
        }
        return encodeReady;
    }

    /**
     * Clearing running makes whichever loop is active exit. The caller then blocks until the run
     * thread finishes cleanup and signals.
     */
    public void cancel() {
        if(errored.get()){
            return ;
        }

        if(running.get()) {
            cancelled = true;
            running.set(false);
            waitForSignal();//释放时，等待运行结束。
        }
        running.set(false);
    }

    @Override
    public void release(){
        cancel();
    }

    /**
     * Counts render-loop passes that found no layers to draw.
     */
    private int emptyLoops =0;
    /**
     * Blocks the caller until signalFrame() is called. The flag is consumed after waking, so a
     * signal that came before this call also releases it. The run thread signals after setup, after an
     * encoder setup failure, and when the run ends or fails.
     */
    private void waitForSignal() {
        synchronized(frameLock) {
            // The loop guards against spurious wakeups. Interrupts are swallowed, so the caller
            // keeps waiting.
            while(!frameReady) {
                try {
                    frameLock.wait();
                } catch(InterruptedException e) {}
            }
            frameReady = false;
        }
    }

    /**
     * notify wakes a single waiter. If nobody is waiting yet, the flag stays set and the next
     * waitForSignal returns at once.
     */
    private void signalFrame() {
        synchronized(frameLock) {
            frameReady = true;
            frameLock.notify();
        }
    }

    public void run() {
        try {
            // Alignment happens before anything in run() reads width or height.
            if(checkDrawPadSize){
                this.width=CommonUtils.alignSize(this.width);
                this.height=CommonUtils.alignSize(this.height);
            }
            // Recorded so that add calls made from this thread, such as from callbacks, take the
            // direct path.
            runThread =Thread.currentThread();

            if(encodeBitrate ==0){  //如果不是制定,则自动计算码率
                // For example, a 1280x720 pad passes 921600 pixels to suggestBitrate.
                encodeBitrate = CommonUtils.suggestBitrate(this.width*this.height);
            }

            encoder=new VideoEncoder();
            encoder.init();

            // Temporary path for the video-only file. It is deleted on failure or cancel, or after
            // a successful mux.
            outputPath= FileUtils.createTempPath();

            int rate=25; //默认使用25帧的帧率录制.

            if(frameRate !=0){
                rate= frameRate;
            }

            // A false result sends the thread down the failure branch below.
            encodeReady = encoder.setup(this.width, this.height,  encodeBitrate, rate, outputPath);

            cameraLayer=new CameraLayer(context,true,this.width, this.height,null,  DrawPadUpdateMode.AUTO_FLUSH);
            cameraLayer.configure(25,true);
            cameraLayer.prepareGL();
            // The camera layer is built and given the encoder's EGL context whether or not encoder
            // setup succeeded.
            cameraLayer.mEGLContext = encoder.getEGLContext();



            // On failure, resources are released and the thread signals so that setup() returns.
            // running stays false, so start() returns false and addVideoLayer refuses.
            if (!encodeReady) {
                cameraLayer.releaseLayer();
                encoder.release();
                encoder=null;
                FileUtils.deleteFile(outputPath);
                signalFrame();
                return;
            }

            CommonUtils.markRunStart("DrawPadAllExecute2");

            // Binds the encoder's GL context to this thread. Every later GL call here depends on
            // it, including prepareGL in direct adds and in applyPendingChanges.
            encoder.makeCurrent();

            GLUtils.clearColor(clearRed,clearGreen,clearBlue,clearAlpha);// 用背景色清空, 0,0,0,0为全透明.
            GLUtils.clear(GLES30.GL_COLOR_BUFFER_BIT);

            // running is set before the signal, so isRunning() is already true when setup()
            // returns and addVideoLayer is accepted.
            running.set(true);
            encodeReady=true;
            signalFrame();

           GLViewport.set(this.width, this.height);

           GLUtils.clearColor(clearRed,clearGreen,clearBlue,clearAlpha);// 用背景色清空, 0,0,0,0为全透明.
           GLUtils.clear(GLES30.GL_COLOR_BUFFER_BIT);

           // Set up once for the whole run. It is released after the render loop or in the catch
           // block.
           LayerShader.setup();
           // Presentation time in microseconds of the next frame to draw.
           long  f =0;


           // Idle phase: keeps applying queued layer changes and state updates until start() or
           // cancel().
           while (keepRunning && running.get()) {
               updateLayers();
               applyPendingChanges();
            }

            // Audio is prepared after the idle phase, so audio layers registered during it are
            // included.
            if(audioManager !=null){
                audioReady = audioManager.prepare();
            }

            layers.add(cameraLayer);
             //在此加入cameraLayer.
            if (running.get() && encoder!=null)
            {
                if(!encoder.isEncoderStarted()){ //如果已经开始了,就不在开始
                    encoder.startEncoder();
                }
            }

            // Reset so that the first encoded frame has timestamp 0.
            this.frameCount=0;

            // Only fills frameRate when the caller never set one and at least one video layer
            // reported a rate.
            if(frameRateSum >0 && frameRateCount >0 && frameRate ==0){
                frameRate =frameRateSum / frameRateCount;
                LSOLog.d("set DrawPadAllExecute2 frame rate is :"+ frameRate);
            }
            //核心合成在此:
            while (running.get() && f <= duration) {
                updateLayers();
                applyPendingChanges();

                // With no layers, nothing is drawn and f does not advance, so the recording waits
                // for layers instead of advancing time.
                if(layers.size()>0){
                    updateMVLayers();
                    renderFrame(f);
                    if(encoder!=null){
                        //第一帧已绘制后,编码器返回-2时自动停止.
                        if(!needFirstFrame){
                            // Checked only after the first frame has been drawn, as needFirstFrame
                            // guards.
                            if(encoder.getEncodeState()==-2){
                                notifyError(1200);
                                running.set(false);
                            }
                        }
                    }
                    frameCount++;
                    if(frameRate !=0){
                        // Integer division on a long. At 30 fps, frameCount 7 gives 7,000,000 / 30
                        // = 233333.
                        f = this.frameCount * 1000000 / frameRate; // in microseconds
                    }else{
                        f = this.frameCount * 1000000 / 25; // in microseconds, 没有得到帧率的时候,使用25帧录制.
                    }

                }else{
                    CommonUtils.sleep(2);
                    if(layers.size()==0){
                        emptyLoops++;
                        if((emptyLoops /2000) ==0){
                            LSOLog.w("drawPad container is not Run.  no layer..");
                        }
                    }
               }
                // Fixed 20 ms pause on every pass, not tied to the frame rate.
                CommonUtils.sleep(20);
            }

            LayerShader.release();

            if (encoder!=null){
                encoder.stopEncoder();
            }

            releaseLayers();
            if(encoder !=null){
                encoder.release();
                encoder=null;
            }

            // Cleared before the completion callbacks, so isRunning() is already false inside
            // them.
            running.set(false);
            // On cancel, the video file and any prepared audio are discarded and nothing is
            // reported.
            if (cancelled) {
                FileUtils.deleteFile(outputPath);

                if (audioReady && audioManager != null) {
                    audioManager.release();
                    audioManager = null;
                    audioReady = false;
                }

            } else {
                // The mux is attempted only if audio was prepared and its output file exists. If
                // the mux fails, the video-only file is reported instead.
                if (audioReady) {
                    String audioOutputPath = audioManager.getOutputPath();
                    String out = FileUtils.createTempPath();
                    if (FileUtils.fileExist(audioOutputPath) && muxAudioVideo(outputPath, audioOutputPath, out)) {
                        FileUtils.deleteFile(outputPath);
                        notifyCompleted(out);
                    } else {
                        notifyCompleted(outputPath);
                    }
                } else {
                    notifyCompleted(outputPath);
              }
            }

            CommonUtils.markRunEnd("DrawPadAllExecute2");
            // Wakes a cancel() caller blocked in waitForSignal.
            signalFrame();  // 录制结束,及时唤醒.
        } catch (Exception e) {
            // Any exception in setup or rendering ends here. Resources are released, the output is
            // deleted, an error is reported, and a waiting setup() or cancel() is woken. errored
            // then stops later cancel() calls from waiting.
            LSOLog.e("DrawPadAllRunnable2 run is error!!!", e);
            LayerShader.release();
            releaseLayers();
            try {
                if (encoder !=null){
                    encoder.release();
                    encoder=null;
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            FileUtils.deleteFile(outputPath);
            running.set(false);
            encodeReady=false;
            notifyError(1200);
            signalFrame();  // 录制结束,及时唤醒.

            e.printStackTrace();
            errored.set(true);
        }
    }



    /**
     * Only records the request. applyPendingChanges moves the layer to index 0 on the run thread.
     */
    public void bringToBack(Layer l) {
        synchronized(positionLock) {
            layerToBack = l;
        }
    }

    /**
     * Only records the request. applyPendingChanges moves the layer to the end of the list on the
     * run thread.
     */
    public void bringToFront(Layer l) {
        synchronized(positionLock) {
            layerToFront = l;
        }
    }

    /**
     * Applied only if the layer is in the list and position < size.
     */
    public void changeLayerPosition(Layer l, int position) {
        synchronized(positionLock) {
            if(pendingPosition == null) {
                pendingPosition = new LayerPositionChange(l, position);
            }
        }
    }

    public void swapTwoLayerPosition(Layer l1, Layer l2) {
        synchronized(positionLock) {
            if(pendingPosition == null) {
                pendingPosition = new LayerPositionChange(l1, l2);
            }
        }
    }

    /**
     * A layer already in the list is ignored. Indexes are renumbered after every add, so
     * setLayerIndex always matches the list position.
     */
    private void addLayer(Layer l) {
        synchronized (layers) {
            if (!layers.contains(l)) {
                layers.add(l);
                updateLayerIndexes();
            }
        }
    }

    /**
     * For example, moving a layer from index 3 to 0 shifts the former entries 0–2 up to 1–3.
     */
    private void updateLayerIndexes() {
        for (int i = 0; i < this.layers.size(); i++) {
            Layer layer = (Layer)this.layers.get(i);
            layer.setLayerIndex(i);
        }
    }
    /**
     * 加入静态的图片图层,注意:同一时间加入的图层越多,对内存的消耗越大.
     */
    public BitmapLayer addBitmapLayer(Bitmap mBitmap, long startUs, long endUs) {
        // Every add method follows this pattern. On the run thread the layer is prepared and added
        // at once. From any other thread it is queued in pendingLayers, marked pending, and
        // prepared by applyPendingChanges on the next loop pass.
        if (mBitmap != null) {
            BitmapLayer layer=new BitmapLayer(mBitmap,this.width,this.height,null,DrawPadUpdateMode.AUTO_FLUSH);
            if (isRunThread()) {   //如果就是本线程,直接加入到layers中
                layer.prepareGL();
                addLayer(layer);
            } else {  //异步加入到layer中,运行在不同线程
                synchronized (pendingLayers) {
                    pendingLayers.add(layer);
                }
                layer.markPending();
            }
            // The time range is set after queuing, and the layer is returned even if it is not yet
            // in the list.
            layer.addDisplayTimeRange(startUs, endUs);
            return layer;
        } else {
            LSOLog.w("addBitmapLayer error byteBuffer is null");
            return null;
        }
    }
    /**
     * 加入静态的图片图层,注意:同一时间加入的图层越多,对内存的消耗越大.
     */
    public BitmapLayer addBitmapLayer(LSOBitmapAsset asset, long startUs, long endUs) {
        // Same flow as the Bitmap overload, but the layer is built from an asset. A null asset
        // returns null.
        if (asset != null) {
            BitmapLayer layer=new BitmapLayer(asset,this.width,this.height,null,DrawPadUpdateMode.AUTO_FLUSH);
            if (isRunThread()) {   //如果就是本线程,直接加入到layers中
                layer.prepareGL();
                addLayer(layer);
            } else {  //异步加入到layer中,运行在不同线程
                synchronized (pendingLayers) {
                    pendingLayers.add(layer);
                }
                layer.markPending();
            }
            layer.addDisplayTimeRange(startUs, endUs);
            return layer;
        } else {
            LSOLog.w("addBitmapLayer error byteBuffer is null");
            return null;
        }
    }

    public BitmapArrayLayer addBitmapArrayLayer(List lists, int col, boolean hasTouming, long startUs, long endUs) {
        // A null or empty list returns null. col and hasTouming are passed to the layer unchanged.
        if (lists != null && lists.size()>0) {
            BitmapArrayLayer layer=new BitmapArrayLayer(lists,col,hasTouming,this.width,this.height);
            if (isRunThread()) {   //如果就是本线程,直接加入到layers中
                layer.prepareGL();
                addLayer(layer);
            } else {  //异步加入到layer中,运行在不同线程
                synchronized (pendingLayers) {
                    pendingLayers.add(layer);
                }
                layer.markPending();
            }
            layer.addDisplayTimeRange(startUs, endUs);
            return layer;
        } else {
            LSOLog.w("addBitmapLayer error byteBuffer is null");
            return null;
        }
    }

    public BitmapArrayLayer addBitmapArrayLayer2(List lists, int col,boolean hasTouming) {
        if (lists != null && lists.size()>0) {
            BitmapArrayLayer layer=new BitmapArrayLayer(lists,col,hasTouming,null,this.width,this.height);
            if (isRunThread()) {   //如果就是本线程,直接加入到layers中
                layer.prepareGL();
                addLayer(layer);
            } else {  //异步加入到layer中,运行在不同线程
                synchronized (pendingLayers) {
                    pendingLayers.add(layer);
                }
                layer.markPending();
            }
            // The layer is shown for the whole recording, from 0 to Long.MAX_VALUE.
            layer.addDisplayTimeRange(0, Long.MAX_VALUE);
            return layer;
        } else {
            LSOLog.w("addBitmapLayer error byteBuffer is null");
            return null;
        }
    }



    public DataLayer addDataLayer(int displayWidth, int displayHeight,  long startUs, long endUs) {
        // displayWidth and displayHeight go to the layer alongside the pad size. The layer is
        // always created, since no argument is checked.
        DataLayer layer=new DataLayer( displayWidth, displayHeight,this.width,this.height,null,DrawPadUpdateMode.AUTO_FLUSH);
        if (isRunThread()) {   //如果就是本线程,直接加入到layers中
            layer.prepareGL();
            addLayer(layer);
        } else {  //异步加入到layer中,运行在不同线程
            synchronized (pendingLayers) {
                pendingLayers.add(layer);
            }
            layer.markPending();
        }
        layer.addDisplayTimeRange(startUs, endUs);
        return layer;
    }

    public VideoFrameLayer addVideoLayer(LSOVideoOption option,long startUs, long endUs,boolean loopAudio,boolean isVideoKeyFrame) {
      // Refused before setup succeeds and after the run ends, because the layer needs the
      // encoder's EGL context and AudioManager.
      if(!running.get()){
          LSOLog.e("addVideoLayer error.  running is  false ");
          return null;
      }
          VideoFrameLayer layer=new VideoFrameLayer(context,option.getWidth(),option.getHeight(),this.width,this.height,null,DrawPadUpdateMode.AUTO_FLUSH);

            layer.startTimeUs=startUs;
            layer.endTimeUs=endUs;

            layer.setLoopAudio(loopAudio);
            layer.setVideoKeyFrame(isVideoKeyFrame);
            layer.setVideoOption(option);
            if (isRunThread()) {   //如果就是本线程,直接加入到layers中
                layer.prepareGL();
                addLayer(layer);
            } else {  //异步加入到layer中,运行在不同线程
                synchronized (pendingLayers) {
                    pendingLayers.add(layer);
                }
                layer.markPending();
            }

            layer.mEGLContext = encoder.getEGLContext();
            // Only rates in [20, 31] count toward the average frame rate. For example, 29.97 adds
            // 29 to the sum.
            if(option.mediaInfo.vFrameRate<=31.0f && option.mediaInfo.vFrameRate >=20.0f ){
                int   rate= (int) option.mediaInfo.vFrameRate;
                if(option.mediaInfo.vFrameRate + 0.5f > 45f){  //如果大于45,则除以2.
                    rate=rate/2;
                }
                this.frameRateSum +=rate;
                this.frameRateCount++;
            }
            if(option.mediaInfo.hasAudio()){

                if(option.audioVolume>0.0f){ //音频音量大于0时，才抽取

                    // The audio span lasts the shorter of the display span and the cut span. For
                    // example, display 0–10 s and cut 2–5 s give 3 s, ending at cutStartUs + 3 s =
                    // 5 s.
                    long   time  =CommonUtils.min(endUs-startUs,option.cutEndUs-option.cutStartUs);
                    AudioLayer audioLayer =audioManager.addAudioLayer(option.getAudioPath(), startUs, option.cutStartUs, option.cutStartUs +time);
                    if(audioLayer !=null){
                        audioLayer.setLooping(option.audioLooping);
                        audioLayer.setVolume(option.audioVolume);
                    }
                }
            }

            float layerWidth, layerHeight;

            // 当图层和画板尺寸相差小于10时，直接按画板尺寸显示。
            layerWidth = layer.getLayerWidth();
            layerHeight = layer.getLayerHeight();


            // Differences under 10 pixels in either direction snap to the pad size. With a 720
            // pad, a 712 layer becomes 720, while a 700 layer stays 700.
            float xp = layer.getPadWidth()-layer.getLayerWidth();
            float yp = layer.getPadHeight()-layer.getLayerHeight();

             if(CommonUtils.abs(xp) < 10 ){
                layerWidth =layer.getPadWidth();
            }
            if(CommonUtils.abs(yp) < 10 ){
                layerHeight =layer.getPadHeight();
            }
           layer.setScaledValue(layerWidth,layerHeight);
        layer.addDisplayTimeRange(startUs, endUs);
        return layer;
    }

    public MVCacheLayer addMVLayer(String miccoPath, String smallVideoPath,long startUs, long endUs,boolean  isNetworkLayer) {
        // Both paths are required, otherwise null is returned.
        if (miccoPath != null && smallVideoPath != null) {
            MVCacheLayer layer=new MVCacheLayer(miccoPath, smallVideoPath,this.width,this.height, DrawPadUpdateMode.AUTO_FLUSH);
            if (isRunThread()) {   //如果就是本线程,直接加入到layers中
                layer.prepareGL();
                addLayer(layer);
            } else {  //异步加入到layer中,运行在不同线程
                synchronized (pendingLayers) {
                    pendingLayers.add(layer);
                }
                layer.markPending();
            }

            // Audio from the MV file loops over endUs - startUs. Network layers get no audio.
            if(layer.mediaInfo.hasAudio() && !isNetworkLayer){
                AudioLayer audioLayer =audioManager.addAudioLayer(layer.mediaInfo.filePath, startUs, 0, endUs - startUs );
                if(audioLayer !=null){
                    audioLayer.setLooping(true);
                }
            }

            layer.addDisplayTimeRange(startUs, endUs);
            return layer;
        } else {
            return null;
        }
    }

    public MVCacheLayer addMVLayer(LSOMVAsset asset,long startUs, long endUs,boolean  isNetworkLayer) {
        // Same as the path overload, using the asset's video and mask paths.
        if (asset != null) {
            MVCacheLayer layer=new MVCacheLayer(asset.mvVideoPath, asset.mvMaskPath,this.width,this.height, DrawPadUpdateMode.AUTO_FLUSH);
            if (isRunThread()) {   //如果就是本线程,直接加入到layers中
                layer.prepareGL();
                addLayer(layer);
            } else {  //异步加入到layer中,运行在不同线程
                synchronized (pendingLayers) {
                    pendingLayers.add(layer);
                }
                layer.markPending();
            }

            if(layer.mediaInfo.hasAudio() && !isNetworkLayer){
                AudioLayer audioLayer =audioManager.addAudioLayer(layer.mediaInfo.filePath, startUs, 0, endUs - startUs );
                if(audioLayer !=null){
                    audioLayer.setLooping(true);
                }
            }

            layer.addDisplayTimeRange(startUs, endUs);
            return layer;
        } else {
            return null;
        }
    }

    public GifLayer addGifLayer(LSOGifAsset asset,long startUs ,long endUs) {
        // Shown for startUs to endUs through addDisplayTimeRange.
        GifLayer layer = new GifLayer(asset.gifPath,this.width,this.height);
        if (isRunThread()) {   //如果就是本线程,直接加入到layers中
            layer.prepareGL();
            addLayer(layer);

        } else {  //异步加入到layer中,运行在不同线程
            synchronized (pendingLayers) {
                pendingLayers.add(layer);
            }
            layer.markPending();
        }
        layer.addDisplayTimeRange(startUs, endUs);
        return layer;
    }


    public GifLayer addGifLayer(String gifPath,long startUs ,long endUs) {
        GifLayer layer = new GifLayer(gifPath,this.width,this.height);
        if (isRunThread()) {   //如果就是本线程,直接加入到layers中
            layer.prepareGL();
            addLayer(layer);

        } else {  //异步加入到layer中,运行在不同线程
            synchronized (pendingLayers) {
                pendingLayers.add(layer);
            }
            layer.markPending();
        }
        layer.addDisplayTimeRange(startUs, endUs);
        return layer;
    }

    /**
     * Differs from addGifLayer(String, ...) only in calling setDisplayTimeRange rather than
     * addDisplayTimeRange.
     */
    public GifLayer addGifLayer2(String gifPath,long startUs ,long endUs) {
        GifLayer layer = new GifLayer(gifPath,this.width,this.height);
        if (isRunThread()) {   //如果就是本线程,直接加入到layers中
            layer.prepareGL();
            addLayer(layer);

        } else {  //异步加入到layer中,运行在不同线程
            synchronized (pendingLayers) {
                pendingLayers.add(layer);
            }
            layer.markPending();
        }
        layer.setDisplayTimeRange(startUs, endUs);
        return layer;
    }


    public GifLayer addGifLayer(int gifResId,long startUs ,long endUs) {
        // Loads the GIF from an Android resource id through the context.
        GifLayer layer = new GifLayer(context,gifResId,this.width,this.height);
        if (isRunThread()) {   //如果就是本线程,直接加入到layers中
            layer.prepareGL();
            addLayer(layer);

        } else {  //异步加入到layer中,运行在不同线程
            synchronized (pendingLayers) {
                pendingLayers.add(layer);
            }
            layer.markPending();
        }
        layer.addDisplayTimeRange(startUs, endUs);
        return layer;
    }

    public CanvasLayer addCanvasLayer() {
        // No time range is set. renderFrame prepares canvas layers before all other layers.
        CanvasLayer layer=new CanvasLayer(this.width,this.height,null,DrawPadUpdateMode.AUTO_FLUSH);
        if (isRunThread()) {   //如果就是本线程,直接加入到layers中
            layer.prepareGL();
            addLayer(layer);
        } else {  //异步加入到layer中,运行在不同线程
            synchronized (pendingLayers) {
                pendingLayers.add(layer);
            }
            layer.markPending();
        }
        return layer;
    }

    public YUVLayer  addYUVLayer(int dataWidth, int dataHeight, long startUs, long endUs){
        // dataWidth and dataHeight size the incoming YUV data. The pad size comes from this pad.
        YUVLayer layer=new YUVLayer(context,dataWidth,dataHeight,this.width,this.height,null,DrawPadUpdateMode.AUTO_FLUSH);
        if (isRunThread()) {   //如果就是本线程,直接加入到layers中
            layer.prepareGL();
            addLayer(layer);
        } else {  //异步加入到layer中,运行在不同线程
            synchronized (pendingLayers) {
                pendingLayers.add(layer);
            }
            layer.markPending();
        }
        layer.addDisplayTimeRange(startUs, endUs);
        return layer;
    }

    /**
     * Sub-layers are never given prepareGL or markPending. setLayoutByUser(true) is applied on
     * either path, in applyPendingChanges when queued. Returns true even when only queued.
     */
    public  boolean addSubLayer(SubLayer subLayer) {
        if (subLayer != null) {
            if (isRunThread()) {   //如果就是本线程,直接加入到layers中
                subLayer.setLayoutByUser(true);  //用户直接设置的值
                addLayer(subLayer);
            } else {  //异步加入到layer中,运行在不同线程
                synchronized (pendingLayers) {
                    pendingLayers.add(subLayer);
                }
            }
            return true;
        } else {
            return false;
        }
    }
    /**
     * 添加aecompositionLayer
     */

    public LSOAECompositionLayer addAECompositionLayer(LSOAeCompositionAsset asset , long startUs, long endUs) {
        // Uses setTimeRange rather than addDisplayTimeRange.
        LSOAECompositionLayer layer = new LSOAECompositionLayer(asset,this.width,this.height);
        if (isRunThread()) {   //如果就是本线程,直接加入到layers中
            layer.prepareGL();
            addLayer(layer);

        } else {  //异步加入到layer中,运行在不同线程
            synchronized (pendingLayers) {
                pendingLayers.add(layer);
            }
            layer.markPending();
        }
        layer.setTimeRange(startUs, endUs);
        return layer;
    }

    public LSOPhotoAlbumLayer addPhotoAlbumLayer(LSOPhotoAlbumAsset asset){
        if (asset != null ) {
            // The layer covers the whole recording, from 0 to Long.MAX_VALUE. A null asset returns
            // null.
            LSOPhotoAlbumLayer layer = new LSOPhotoAlbumLayer(asset,this.width,this.height);

            if (isRunThread()) {   //如果就是本线程,直接加入到layers中
                layer.prepareGL();
                addLayer(layer);
            } else {  //异步加入到layer中,运行在不同线程
                synchronized (pendingLayers) {
                    pendingLayers.add(layer);
                }
                layer.markPending();
            }
            layer.setTimeRange(0, Long.MAX_VALUE);
            return layer;
        } else {
            return null;
        }
    }
    /**
     * 添加一个AeJsonLayer层.
     */
    public AEJsonLayer addAeJsonLayer(LSOAeDrawable aeJsonDrawable, long startUs, long endUs) {
        // Requires a drawable with a composition. The layer is sized from the AE dimensions rather
        // than the pad.
        if (aeJsonDrawable != null  && aeJsonDrawable.getAeDrawable().getAeComposition()!=null) {
            AEJsonLayer layer = new AEJsonLayer(aeJsonDrawable.getAeDrawable(),aeJsonDrawable.getAeDrawable().getAeWidth(),aeJsonDrawable.getAeDrawable().getAeHeight());
            if (isRunThread()) {   //如果就是本线程,直接加入到layers中
                layer.prepareGL();
                addLayer(layer);
            } else {  //异步加入到layer中,运行在不同线程
                synchronized (pendingLayers) {
                    pendingLayers.add(layer);
                }
                layer.markPending();
            }
            layer.setTimeRange(startUs, endUs);
            return layer;
        } else {
            return null;
        }
    }

    public AudioLayer addAudioLayer(String audioPath,long startTimeUs,long endTimeUs,long atStartUs){
        // Returns null once a cancelled run has released audioManager.
        if(audioManager !=null){
           return audioManager.addAudioLayer(audioPath,startTimeUs,endTimeUs,atStartUs);
        }else{
            return null;
        }
    }
    /**
     * The layer is marked removed at once, but it is taken from the list and released on the run
     * thread's next pass. Null is ignored.
     */
    public void removeLayer(Layer layer) {
            if(layer !=null){
                layer.markRemoved();
                synchronized (removedLayers) {
                    removedLayers.add(layer);
                }
            }
        }

    /**
     * Applied on the run thread's next pass. It releases every listed layer, including the camera
     * layer once it has been added.
     */
    public void removeAllLayer() {
        synchronized (removedLayers) {
            removeAllPending = true;
        }
    }

    public boolean isRunning(){
        return running.get();
    }

    /**
     * Runs only on the run thread. Order: remove-all, single removals, queued additions, then
     * position requests, so a reorder can target a layer added in the same pass.
     */
    private void applyPendingChanges() {
        synchronized (removedLayers) {

            // Queued single removals are discarded along with the remove-all.
            if(removeAllPending) {
                synchronized (layers) {
                    for (int i = layers.size() - 1; i >= 0; i--) {
                        Layer l = (Layer) layers.get(i);
                        l.releaseLayer();
                        layers.remove(i);
                    }
                    layers.clear();
                }
                removedLayers.clear();
                removeAllPending = false;
            }

            // Each queued layer is released even if it was not in the list. Indexes are renumbered
            // after each removal.
            if (removedLayers.size() > 0) {
                for (int i = removedLayers.size() - 1; i >= 0; i--) {
                    Layer l = (Layer) removedLayers.get(i);
                    synchronized (layers) {
                        if (layers.contains(l)) {
                            layers.remove(l);
                            updateLayerIndexes();
                        }
                    }
                    l.releaseLayer();
                    removedLayers.remove(i);
                }
                removedLayers.clear();
            }
        }

        synchronized (pendingLayers) {
            if (pendingLayers.size() > 0) {
                for (int i = 0; i < pendingLayers.size(); i++) {
                    Layer l = (Layer) pendingLayers.get(i);


                    // Sub-layers skip prepareGL. Every other layer is prepared here while the
                    // encoder context is current.
                    if(l instanceof SubLayer){
                        SubLayer subLayer= (SubLayer) l;
                        subLayer.setLayoutByUser(true);
                    }else{
                        l.prepareGL();
                    }

                    addLayer(l);

                }
                pendingLayers.clear();
            }
        }

        synchronized(positionLock) {
            if(pendingPosition != null) {
                LayerPositionChange change = pendingPosition;
                synchronized (layers) {

                    if (change == null) {
                        return;
                    }

                    // Case 0 moves one layer to change.position. Case 1 swaps change.layer with
                    // change.otherLayer.
                    switch (change.type) {
                        case 0:
                            if (change.layer == null
                                    || !layers.contains(change.layer)
                                    || layers.size() <= change.position) {
                                LSOLog.e("DrawPadAllRunnable2 change Layer Position error.");

                            } else {
                                // [A,B,C] moving A to 2 becomes [B,C] and then [B,C,A].
                                layers.remove(change.layer);
                                layers.add(change.position, change.layer);
                                //变化位置,则坐标也更新,
                                updateLayerIndexes();
                            }
                            break;
                        case 1:
                            if (change.layer == null
                                    || change.otherLayer == null
                                    || !layers.contains(change.layer)
                                    || !layers.contains(change.otherLayer)) {
                                LSOLog.e("DrawPadAllRunnable2 change Layer Position error.");

                            } else {
                                int l1 = layers.indexOf(change.layer);
                                int l2 = layers.indexOf(change.otherLayer);
                                Collections.swap(layers, l1, l2);
                                updateLayerIndexes();
                            }
                            break;
                        default:
                            LSOLog.e("DrawPadAllRunnable2 change Layer Position error.");
                            break;
                    }
                }
                // Cleared whether the change was applied or rejected, which frees the slot for the
                // next request.
                pendingPosition = null;
            }

            if(layerToBack != null) {
                Layer l = layerToBack;
                synchronized (layers) {

                    if (l == null) {
                        return;
                    }

                    // A layer that is not in the list is dropped silently.
                    if (layers.contains(l)) {
                        layers.remove(l);
                        layers.add(0, l);

                        updateLayerIndexes();
                    }
                }
                layerToBack = null;
            }

            if(layerToFront != null) {
                Layer l = layerToFront;
                synchronized (layers) {
                    if (l == null) {
                        return;
                    }
                    if (layers.contains(l)) {
                        layers.remove(l);
                        layers.add(l);
                        updateLayerIndexes();
                    }
                }
                layerToFront = null;
            }
        }
    }




    /**
     * Called on the run thread after the render loop and in the catch block. Releases queued, then
     * removed, then listed layers.
     */
    private void releaseLayers() {
        if (pendingLayers.size() > 0) {
            for (int i = pendingLayers.size() - 1; i >= 0; i--) {
                Layer l = (Layer) pendingLayers.get(i);
                l.releaseLayer();
                pendingLayers.remove(i);
            }
            pendingLayers.clear();
        }

        if (removedLayers.size() > 0) {
            for (int i = removedLayers.size() - 1; i >= 0; i--) {
                Layer l = (Layer) removedLayers.get(i);
                l.releaseLayer();
                removedLayers.remove(i);
            }
            removedLayers.clear();
        }

        if (layers.size() > 0) {
            for (int i = layers.size() - 1; i >= 0; i--) {
                Layer l = (Layer) layers.get(i);
                l.releaseLayer();
                layers.remove(i);
            }
            layers.clear();
        }
    }


    public void setNotCheckDrawPadSize(){
        // Must be called before setup(), because run() reads the flag once at its start.
        this.checkDrawPadSize =false;
    }

    /**
     * Updates layer times and notifies listeners, then draws between beginDraw and endDraw, then
     * hands the frame to the encoder. Canvas layers are prepared before the others, but every
     * layer draws at its own list position.
     */
    private void renderFrame(long presentationTimeUs) {
        for (Layer layer : (ArrayList<Layer>) layers) {
            layer.updateFrameTime(presentationTimeUs);
        }

        notifyFrameUpdate(presentationTimeUs);

        notifyProgress(presentationTimeUs);

        // On failure nothing is encoded and needFirstFrame stays set. The loop still advances
        // frameCount, so that timestamp is skipped.
        if (!LayerShader.beginDraw(this.clearRed,this.clearGreen,this.clearBlue,this.clearAlpha, 6)){
            notifyError(1204);
            return;
        }

        synchronized (this) {
            if (encoder != null) {
                for (Layer layer : (ArrayList<Layer>) layers) {
                    if (layer instanceof CanvasLayer) {
                        layer.prepareFrame();
                    }
                }

                for (Layer layer : (ArrayList<Layer>) layers) {
                    if (!(layer instanceof CanvasLayer)) {
                        layer.prepareFrame();
                    }

                    layer.updateFrameTime(presentationTimeUs);
                    layer.drawFrame();
                }
            }
        }
        LayerShader.endDraw();

        if (encoder != null) {
            long time = presentationTimeUs;
            // Keeps encoder timestamps at or below duration.
            if(presentationTimeUs > duration){
                time =duration;
            }
           encoder.encodeFrame(time);
        }

        needFirstFrame=false;//第一帧已经显示后,设置为false.


    }

    /**
     * Counts only layers already in the list, not those still queued.
     */
    public int getLayerSize() {
        if (layers != null) {
            return layers.size();
        } else {
            return 0;
        }
    }

    /**
     * Runs on every pass of both loops in run(), before pending changes are applied.
     */
    private void updateLayers() {
        for (Layer layer : (ArrayList<Layer>) layers) {
            layer.updateState();
        }
    }

    /**
     * Null until run() creates the layer, which happens before setup() returns.
     */
    public CameraLayer getCameraLayer(){
        return cameraLayer;
    }
    /**
     * Called before each frame is drawn, so MV layers advance their frames first.
     */
    private void updateMVLayers() {
        for (Layer layer : (ArrayList<Layer>) layers) {
            if (layer instanceof MVLayer) {
                MVLayer  mvLayer=(MVLayer) layer;
                mvLayer.updateMVFrame();
            }

            if (layer instanceof MVCacheLayer) {
                MVCacheLayer  mvLayer=(MVCacheLayer) layer;
                mvLayer.updateCacheFrame();
            }
         }

    }

    private static boolean muxAudioVideo(String videoMp4,String audioMp4,String outPath){
        // Arguments in the usual command-line form: two inputs, both streams copied without
        // re-encoding, and -y to overwrite outPath.
        List<String> cmdList=new ArrayList<String>();
        cmdList.add("-i");
        cmdList.add(videoMp4);
        cmdList.add("-i");
        cmdList.add(audioMp4);
        cmdList.add("-vcodec");
        cmdList.add("copy");
        cmdList.add("-acodec");
        cmdList.add("copy");  // copy:直接复制不重新编码.
        cmdList.add("-y");
        cmdList.add(outPath);

        String[] commands = new String[cmdList.size()];
        for (int i = 0; i < cmdList.size(); i++) {
            commands[i] = cmdList.get(i);
        }

        BoxVideoEditor videoEditor=new BoxVideoEditor();
        int ret= videoEditor.executeVideoEditor(commands);
        // Success needs both a zero return code and an existing output file.
        if(ret ==0 && FileUtils.fileExist(outPath)){
            return true;
        }else{
            return false;
        }
    }
}
