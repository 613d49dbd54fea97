/*
 * Builds a video by drawing layers straight into the VideoEncoder's input surface on a dedicated
 * thread, without reading pixels back. setup() starts the thread, which creates the encoder and
 * its surface; setup() returns whether that succeeded. Layers added from other threads are posted
 * for the render thread, and concat layers take back-to-back ranges from the shared TimeCounter.
 * After startExport(), audio is laid out in an AudioEncodePad padded with silence, each frame is
 * drawn and encoded, and the result is either reported, stream-copied with the audio, or deleted
 * on cancel. Here running is a plain boolean that cancel() and drawLayers() can clear to end the
 * loops.
 */
package com.lansosdk.box;

import android.content.Context;
import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 以拼接方式渲染图层, 并编码导出。
 */
public class DrawPadConcatExeRender extends ListenerFeedback implements Runnable {
    /**
     * signalReady sets the flag and notifies one waiter; awaitReady here does not clear it, so
     * setup() and cancel() reset it before waiting.
     */
    private final Object frameLock = new Object();     //利用wait,notify实现等待.
    private volatile boolean frameReady = false;      //利用wait,notify实现等待.

    /**
     * Holds the result of the encoder setup in run(); setup() returns it after waking.
     */
    private boolean ready = false;  //是否准备好了;
    private AtomicBoolean cancelRequested = new AtomicBoolean(false);

    private Context context;
    private int width, height;
    /**
     * Both loops in run() continue only while true; cancel() and a failed draw set it false.
     */
    boolean running=false;

    /**
     * Each concat call appends a segment and gets its start; getDurationUs() is the total that
     * bounds the encode loop.
     */
    private TimeCounter timeCounter;   //计算本DrawPad面板总时长.
    /**
     * timeUs advances by this step on every pass of the encode loop; 40000 us is one frame at 25
     * fps.
     */
    private long frameIntervalUs = 40000; //帧间隔时间,
    private int frameRate = 25;  //当前设置的帧率.

    /**
     * Starts true; the render thread only services pending layers until startExport() sets it
     * false.
     */
    private AtomicBoolean exporting = new AtomicBoolean(true);  //导出状态

    private LayerQueue concatLayers;     //相加类型的Layer
    private LayerQueue overlayLayers;

    /**
     * Collects trimmed PCM layers; run() adds a silence layer for the whole timeline and starts
     * it.
     */
    private AudioEncodePad audioMixer; // 音频混合器.
    private boolean audioMixed = false; //是否添加了音频Layer

    private VideoEncoder mediaEncoder;//编码类.

    private String outputPath;
    private Thread renderThread;
    Thread cancelThread=null;

    private boolean sizeCheck = true; //需要检测分辨率
    private boolean bitRateCheck = true; //是否需要检查flag
    /**
     * 3 * 1048576 = 3145728 bits per second unless replaced.
     */
    private int bitrate = 1024 * 1024 * 3; // 默认3M

    public DrawPadConcatExeRender(Context ctx, int outwidth, int outHeight) {
        this.context=ctx;

        timeCounter = new TimeCounter();
        width = outwidth;
        height = outHeight;
        
        audioMixer = new AudioEncodePad();
        concatLayers = new LayerQueue();
        overlayLayers = new LayerQueue();
    }
    /**
     * True only on the thread running run(); before run() assigns renderThread it is false for any
     * caller.
     */
    private boolean isRenderThread(){
        if (Thread.currentThread() == renderThread) {
            return true;
        } else
            return false;
    }
    /**
     * 只能在未开始前设置,开始后设置无效.
     * 1. 设置视频帧率, 默认是25帧.
     * 2. 最小15帧.
     * 3. 最大30帧.
     */
    public void setFrameRate(int framerate) {
        // Out-of-range values are ignored, e.g. 40 leaves the previous rate.
        if (framerate >= 15 && framerate <= 30) {
            frameRate = framerate;
        }
    }

    /**
     * 只能在未开始前设置,开始后设置无效.
     * 1. 设置视频编码时的码率.
     * 2. 最小1M.
     */
    public void setEncodeBitrate(int rate) {
        // Exactly 1048576 is ignored because the test is strictly greater.
        if(rate>1048576){
            bitrate=rate;
        }
    }
    
    /***
     * 增加Bitmap显示图层,可支持PNG,WEBP等格式;
     * <p/>
     * 可设置显示的开始时间和结束时间(相对于整个DrawPad的总时长)
     *
     * @param bmpAsset 要显示的图片资源
     * @param start    要显示的开始时间, 单位微妙的.
     * @param end      要显示的结束时间, 单位微妙的.
     * @return 返回加入到DrawPad中的 BitmapLayer结构.
     */
    public BitmapLayer addBitmapLayer(LSOBitmapAsset bmpAsset, long start, long end) {

        BitmapLayer layer = null;
        if (bmpAsset != null) {

            layer = new BitmapLayer(bmpAsset.getBitmap(),width, height, null,DrawPadUpdateMode.AUTO_FLUSH);
            // On the render thread the layer is prepared and queued directly; elsewhere it is
            // posted for handlePendingAdd and isReady is called on it.
            if(isRenderThread()){
                layer.prepare();
                overlayLayers.addLayer(layer);
            }else{
                overlayLayers.postLayer(layer);
                layer.isReady();
            }
            layer.addDisplayTimeRange(start, end);
        } else
            LSOLog.w("addBitmapLayer error byteBuffer is null");

        return layer;
    }

    /**
     * 添加一个画笔层,利用Canvas,可对显示的内容进行更多操作!
     *
     * @return  返回的canvasLayer,利用Canvas 画,  默认整个drawpad周期都显示.
     */
    public CanvasLayer addCanvasLayer(){

        CanvasLayer canvasLayer= new CanvasLayer(width,height,null,DrawPadUpdateMode.AUTO_FLUSH);
        if(isRenderThread()){
            canvasLayer.prepare();
            overlayLayers.addLayer(canvasLayer);
        }else{
            overlayLayers.postLayer(canvasLayer);
            canvasLayer.isReady();
        }
        return canvasLayer;
    }

    /***
     * 增加GIF动画显示图层 */
    public GifLayer addGifLayer(String gifPath, long start, long end) {
        GifLayer layer = new GifLayer(gifPath,width,height);
        if(isRenderThread()){
            layer.prepare();
            overlayLayers.addLayer(layer);
        }else{
            overlayLayers.postLayer(layer);
            layer.isReady();
        }
        layer.addDisplayTimeRange(start, end);

        return layer;
    }
    /***
     * 增加GIF动画显示图层 */
    public GifLayer addGifLayer(LSOGifAsset asset, long start, long end) {
        GifLayer layer = new GifLayer(asset.path,width,height);
        if(isRenderThread()){
            layer.prepare();
            overlayLayers.addLayer(layer);
        }else{
            overlayLayers.postLayer(layer);
            layer.isReady();
        }
        layer.addDisplayTimeRange(start, end);

        return layer;
    }
    /**
     * 增加MV图层, 如果MV带有声音且不循环, 则同时增加音频.
     *
     * @param mvAsset  MV资源
     * @param start    开始显示的时间, 单位微秒.
     * @param end      结束显示的时间, 单位微秒.
     * @param loopFlag 为true时不增加MV中的声音.
     */
    public MVLayer addMVLayer(LSOMVAsset mvAsset, long start, long end, boolean loopFlag) {
        MVLayer layer = null;
        if (mvAsset != null) {
            layer = new MVLayer(mvAsset.getColorPath(), mvAsset.maskPath, width, height, DrawPadUpdateMode.AUTO_FLUSH);

            if(isRenderThread()){
                layer.prepare();
                overlayLayers.addLayer(layer);
            }else{
                overlayLayers.postLayer(layer);
                layer.isReady();
            }

            // MV audio is added only when the asset has a track and loopFlag is false, placed at
            // start, read from 0, with end-start as the last argument.
            if (mvAsset.hasAudio() && !loopFlag) {
                AudioLayer audioLayer = audioMixer.addTrimmedPcmLayer(mvAsset.getColorPath(), start, 0, ((end - start)));
                if (audioLayer != null) {
                    audioLayer.setLooping(true);
                }
            }

            layer.addDisplayTimeRange(start, end);
        }

        return layer;
    }

    /**
     * 添加音频Layer。
     *
     * @param asset     音频资源.
     * @param start     该Layer开始的时间.
     * @param audioSt   要截取的开始时间.
     * @param duration  要截取的时长.
     * @return 返回增加的音频Layer.
     */
    public AudioLayer addAudioLayer(LSOAudioAsset asset, long start, long audioSt, long duration) {
        if (asset != null) {
            // The last argument is audioSt + duration; e.g. audioSt 1000000 and duration 2000000
            // pass 3000000.
            return audioMixer.addTrimmedPcmLayer(asset.getAudioPath(), start, audioSt, audioSt + duration);
        } else
            return null;
    }

    /////////////////////////////////////////////////////////
    /***
     * 追加Bitmap显示图层, 以concat方式拼接, 与前面的内容重叠1秒, 可支持PNG,WEBP等格式;
     *
     * @param bmpAsset 要显示的图片资源
     * @param duration 要显示的时长, 单位微妙的.
     * @return 返回加入到DrawPad中的 BitmapLayer
     */
    public BitmapLayer concatBitmapLayer(LSOBitmapAsset bmpAsset, long duration) {

        BitmapLayer layer = null;
        if (bmpAsset != null) {

            layer = new BitmapLayer(bmpAsset.getBitmap(),width, height, null,DrawPadUpdateMode.AUTO_FLUSH);
            // Concat layers are always posted, whatever thread calls.
            concatLayers.postLayer(layer);
            layer.isReady();
            // Left-to-right evaluation makes getDurationUs() see the total after this segment was
            // appended.
            layer.setDisplayTimeRange(timeCounter.appendSegment(duration, 1000000L), timeCounter.getDurationUs());
        } else
            LSOLog.w("addBitmapLayer error byteBuffer is null");

        return layer;
    }
    
    /**
     * 增加一个视频图层,concat方式进行拼接.
     *
     * @param videoAssets 视频资源
     * @param cut         裁剪和重叠的参数, 为null时使用默认值.
     * @return 返回增加的视频图层, 资源为null时返回null.
     */
    public VideoConcatLayer concatVideoLayer(LSOVideoAssetOld videoAssets, LSOVideoOption2 cut) {
        VideoConcatLayer layer = null;
        if (videoAssets != null) {

            if (cut == null) {
                cut = new LSOVideoOption2();
            }
            layer = new VideoConcatLayer(videoAssets, cut, true, width, height);

            concatLayers.postLayer(layer);
            layer.isReady();

            long dur = TimeUtil.getCutDurationUs(videoAssets.getDurationUs(), cut.cutStartUS, cut.cutEndUS);
            // The segment starts where appendSegment places it given the overlap, and ends at the
            // new total.
            long start = timeCounter.appendSegment(dur, cut.overLapTimeUS);
            long end = timeCounter.getDurationUs();
            layer.addDisplayTimeRange(start, end);
            layer.setConcatTimeRange(start, end);

            if (videoAssets.hasAudio() && cut.isAudioAvaiable()) {
                // Audio is placed at the segment start, with cutStartUS and cutStartUS + dur as
                // the trim bounds.
                PcmInputAudioLayer audioLayer = audioMixer.addTrimmedPcmLayer(videoAssets.getVideoPath(), start, cut.cutStartUS, cut.cutStartUS + dur);
                if (audioLayer != null) {
                    audioLayer.setVolume(cut.audioVolume);
                }
            }

        } else
            LSOLog.w("addBitmapLayer error byteBuffer is null");

        return layer;
    }

    /**
     * 创建一个 widthxheight的DrawPad面板，并开始渲染该面板。
     *
     * @return 如果已经开启，返回false; 否则返回是否准备成功. 返回成功后需要等待创建线程才能添加图层。
     */
    public boolean setup() {
        // running is set before the thread starts so its loops see it true; frameReady is cleared
        // so only this run's signal wakes setup().
        if (!running) {
            exporting.set(true);
            frameReady = false;
            running = true;
            new Thread(this).start();

            awaitReady();  //一直等待ready
            return ready;
        } else
            return false;
    }

    /**
     * 导出准备:1.修改导出标志;
     *
     * 通过调用该方法, 渲染线程开始导出.
     */
    public void startExport() {
        // Joins any cancel thread before releasing the render thread into the encode loop.
        if (cancelThread != null) {
            try {
                cancelThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        exporting.set(false);
    }

    @Override
    public void run() {
        try {
            // Sizes are aligned before they reach the encoder and viewport.
            if (sizeCheck) {
                width = TimeUtil.alignTo16(width);
                height = TimeUtil.alignTo16(height);
            }
            renderThread=Thread.currentThread();

            // Bitrate is recomputed from the pixel count unless the check is off and a nonzero
            // bitrate is set.
            if (bitRateCheck || bitrate == 0) {
                bitrate = TimeUtil.maxBitrate(width*height,bitrate);
            }

            mediaEncoder = new VideoEncoder();
            mediaEncoder.init();
            
            outputPath = FileUtils.createVideoPath();
            
            int fr = frameRate;
            if (fr == 0)
                fr = 25;
           
            // Encoder setup creates the output for this size, bitrate and rate; its result decides
            // between rendering and the failure branch.
            ready = mediaEncoder.setup(width, height, bitrate, fr, outputPath);

            if (ready) {
                TimeUtil.logRunning(getClass().getName());

                // The encoder's surface context becomes current here, so all later draws land in
                // the encoder input.
                mediaEncoder.makeCurrent();

                GlUtils.clearColor(bgRed, bgGreen, bgBlue, bgAlpha);
                GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);  //默认的背景色

                GlViewport.set(width, height);
                GlUtils.bindFramebuffer(0);

                LayerShader.init();// 创建着色器

                long timeUs = 0;
                ready = true;

                signalReady();    //resume all

                // Spins without sleeping, applying posted adds and removes until startExport() or
                // cancel.
                while (exporting.get() && running) {
                    concatLayers.handlePendingAdd();
                    overlayLayers.handlePendingAdd();

                    concatLayers.handlePendingRemove();
                    overlayLayers.handlePendingRemove();
                }


                // Read only now, so only segments appended before startExport() count toward the
                // timeline.
                totalDuration = timeCounter.getDurationUs();
                audioMixer.addSilenceLayer(totalDuration);  //音频合成
                // The silence layer alone gives one layer, so audio is mixed only when real layers
                // were added; && skips start() in that case.
                audioMixed = audioMixer.layers.size() > 1 && audioMixer.start();

                if (mediaEncoder != null) {
                    if (mediaEncoder.isStarted() == false) {
                        mediaEncoder.start();
                    }
                }

                // The first pass only draws; every later pass drains the encoder after drawing.
                boolean nextFrame=true;  //第一帧不检查编码状态.
                // Unlike the pixel version, every pass draws and advances time, so a total of
                // 1000000 us yields 26 frames.
                while (running && timeUs <= totalDuration) {
                    concatLayers.handlePendingRemove();
                    overlayLayers.handlePendingRemove();

                    concatLayers.handlePendingAdd();
                    overlayLayers.handlePendingAdd();

                    concatLayers.updateLayers();
                    overlayLayers.updateLayers();
                    drawLayers(timeUs);
                    if (mediaEncoder != null && nextFrame==false) {
                        // A drain result of -2 reports error 1200 but the loop continues.
                        if(mediaEncoder.drainEncoder() == -2L){
                            notifyError(1200);
                        }
                    }

                    timeUs += frameIntervalUs;
                    nextFrame=false;
                }
                /////////////////////////////////////////////////////////////////////////////////////////////////////////
                LayerShader.shutdown();// 释放着色器
                // The encoder is stopped before layers are released and released after them.
                if (mediaEncoder != null) {
                    mediaEncoder.stop();//停止编码
                }
                concatLayers.releaseAll();
                overlayLayers.releaseAll();
                if (mediaEncoder != null) {
                    mediaEncoder.release();
                    mediaEncoder=null;
                }
                running = false;
                // On cancel the video and any mixed audio file are deleted and no output is sent.
                if (cancelRequested.get()) {
                    FileUtils.deleteFile(outputPath);

                    //如果需要合成音轨
                    if (audioMixed && audioMixer != null) {
                        String audio = audioMixer.getOutputPath();
                        audioMixer.release();
                        audioMixer=null;
                        audioMixed=false;

                        FileUtils.deleteFile(audio);
                    }
                } else if (audioMixed) {
                    // With audio, the encoded video and audio are stream-copied into a new file
                    // through BoxVideoEditor.
                    String audio = audioMixer.getOutputPath();
                    audioMixer=null;

                    String outPath=FileUtils.createVideoPath();
                    List<String> cmdList = new ArrayList<String>();
                    cmdList.add("-i");
                    cmdList.add(outputPath);

                    cmdList.add("-i");
                    cmdList.add(audio);

                    cmdList.add("-vcodec");
                    cmdList.add("copy");
                    cmdList.add("-acodec");
                    cmdList.add("copy");
                    cmdList.add("-y");
                    cmdList.add(outPath);

                    String[] command = new String[cmdList.size()];
                    for (int i = 0; i < cmdList.size(); i++) {
                        command[i] = cmdList.get(i);
                    }
                    boolean ret=false;

                    BoxVideoEditor editor=new BoxVideoEditor();
                    int status=editor.executeVideoEditor(command);
                    // Only exit status 0 with an existing file counts; otherwise the video-only
                    // file is sent and the audio deleted.
                    if(status==0){
                        if(FileUtils.fileExist(outPath)){
                            ret=true;
                        }
                    }

                    if(ret){    // 需要删除掉两个中间文件.
                        FileUtils.deleteFile(outputPath);
                        FileUtils.deleteFile(audio);
                        sendOutputPath(outPath);
                    }else{
                        FileUtils.deleteFile(audio);
                        sendOutputPath(outputPath);
                    }
                } else {
                    sendOutputPath(outputPath);
                }
                TimeUtil.logCompleted("DrawPadConcatExecuteRender");

                deleteTempFiles();
                // Wakes the thread waiting in awaitReady, such as CancelTask.
                signalReady();
            } else {
                // Encoder setup failed: ready is false, so setup() returns false after this wakes
                // it.
                running = false;
                signalReady();    //编码器准备失败, 唤醒setup()
            }
        } catch (Exception e) {
            // Reports error 1200 first, then frees shaders, layers and encoder, and signals so no
            // waiter stays blocked.
            LSOLog.e("AEComposition run is error!!!" , e);
            notifyError(1200);
            LayerShader.shutdown();

            concatLayers.releaseAll();
            overlayLayers.releaseAll();
            if (mediaEncoder != null) {
                try {
                    mediaEncoder.release();
                } catch (Exception r) {
                    r.printStackTrace();
                }
                mediaEncoder=null;
            }
            deleteTempFiles();
            e.printStackTrace();
            running = false;
            signalReady();
        }
    }


    public void cancel() {
        if (running) {
            // frameReady is cleared so CancelTask waits for the render thread's next signal, sent
            // when run() finishes.
            frameReady = false;
            running = false;
            cancelRequested.set(true);
            
            cancelThread=new Thread(new CancelTask(this));
            cancelThread.start();
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * 一直等待,直到 ready!
     */
    final void awaitReady() {
        synchronized (frameLock) {
            // Interrupts are swallowed; the wait ends only when the flag is set.
            while (!frameReady) {
                try {
                    frameLock.wait();
                } catch (InterruptedException ie) { }
            }
        }
    }

    @Override
    public void release() {
        // Cancels only while rendering.
        if (running)
            cancel();
    }


    /**
     * 设置不检查分辨率, 即不对宽和高进行调整, 直接使用.
     */
    public void setNotCheckDrawPadSize() {
        // Must be called before setup(), as run() reads it first.
        sizeCheck = false;
    }

    /**
     * 设置不检查码率.
     *
     *  默认情况下, 会根据分辨率对码率进行调整.<br>
     */
    public void setNotCheckBitRate() {
        // Must be called before setup() to keep the set bitrate.
        bitRateCheck = false;
    }





    /**
     * 渲染所有的Layer, 并送入编码器.
     *
     * @param timeUs 绘制当前图层的时间戳【值】.
     */
    private void drawLayers(long timeUs) {
        
        // The frame time goes to both queues and to both progress callbacks.
        concatLayers.setTimeUs(timeUs);
        overlayLayers.setTimeUs(timeUs);
        
        sendProgressTime(timeUs);
        notifyProgress(timeUs);
        // On failure error 1204 is sent and the loop is ended with cancelRequested cleared, so
        // run() goes on to report the output instead of deleting it.
        if (!LayerShader.isLayerValid(bgRed, bgGreen, bgBlue, bgAlpha, 6)) {
            notifyError(1204);
            running=false;
            cancelRequested.set(false);
            return;
        }
        // Canvas layers update first; then each layer, concat queue first, applies animations
        // (non-canvas), takes the time and draws. Nothing is drawn without an encoder.
        synchronized (this) {
            if (mediaEncoder != null) {
                ///先更新CanvasLayer的画面.
                for (Layer layer : concatLayers.getLayers()) {
                    if (layer instanceof CanvasLayer)
                        layer.applyAnimations();
                }
                for (Layer layer : overlayLayers.getLayers()) {
                    if (layer instanceof CanvasLayer)
                        layer.applyAnimations();
                }
                
                for (Layer layer : concatLayers.getLayers()) {
                    if (layer instanceof CanvasLayer == false)
                        layer.applyAnimations();

                    layer.setCurrentTimeUs(timeUs);
                    layer.drawContent();
                }
                for (Layer layer : overlayLayers.getLayers()) {
                    if (layer instanceof CanvasLayer == false)
                        layer.applyAnimations();

                    layer.setCurrentTimeUs(timeUs);
                    layer.drawContent();
                }

            }
        }
        
        // After all layers are flushed, the frame is submitted to the encoder with this frame's
        // time.
        LayerShader.flushLayers();
        if (mediaEncoder != null) {
            mediaEncoder.encodeFrame(timeUs);
        }
    }


    /**
     * 唤醒等待中的线程;
     */
    private void signalReady() {
        synchronized (frameLock) {
            frameReady = true;
            // Wakes one waiter; the flag stays set until setup() or cancel() clears it.
            frameLock.notify();    //一定要有一个notify唤醒.
        }
    }

    @Override
    public void finalize() {
        // Garbage collection triggers release(), which cancels a running render.
        this.release();
    }

    /**
     * Runs on cancelThread: waits for the render thread's final signal, then clears the owner's
     * reference; startExport() joins this thread.
     */
    private static final class CancelTask implements Runnable {
        private final DrawPadConcatExeRender owner;

        CancelTask(DrawPadConcatExeRender owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            owner.awaitReady();
            owner.cancelThread = null;
        }
    }
}
