/*
 * Builds a video offscreen on a dedicated GL thread, reads each rendered frame back as RGBA,
 * converts it to YUV420 semi-planar bytes and feeds it to a VideoEncoder, then optionally joins a
 * mixed audio track. setup() starts the thread and blocks until the GL surface, pixel buffers and
 * shaders exist. Layers are then added: from other threads they are posted to a queue that the
 * render thread drains, and the caller waits for init. Concat layers take back-to-back ranges from
 * the shared TimeCounter, and overlay layers use explicit ranges. startExport() clears the
 * exporting flag, which moves the thread into the timed encode loop; completion, cancel or error
 * then decides which files are kept and reported.
 */
package com.lansosdk.box;

import android.content.Context;
import android.opengl.GLES20;

import com.lansosdk.LanSongAe.convert.ColorConverter;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 使用像素方式渲染。
 */
public class DrawPadConcatExePixelRender extends ListenerFeedback implements Runnable {

    /**
     * Handshake between the render thread and waiters: signalReady sets the flag and notifies one
     * waiter, and awaitReady waits until it is set.
     */
    private final Object frameLock = new Object();     //利用wait,notify实现等待.
    private volatile boolean frameReady = false;      //利用wait,notify实现等待.

    /**
     * Set true by run() once GL and buffers are built; setup() returns it after waking, so it
     * stays false if run() fails first.
     */
    private boolean ready = false;  //是否准备好了;
    /**
     * Set by cancel(); after the encode loop it selects deleting the outputs instead of reporting
     * completion.
     */
    private AtomicBoolean cancelRequested = new AtomicBoolean(false);

    private int width, height;
    /**
     * Package-visible; both loops in run() continue only while this is true, and run() clears it
     * when it finishes or fails.
     */
    AtomicBoolean running = new AtomicBoolean(false);  //是否正在渲染

    /**
     * Each concat call appends a segment here and gets back its start; getDurationUs() is the
     * running total that later bounds the encode loop.
     */
    private TimeCounter timeCounter;   //计算本DrawPad面板总时长.
    /**
     * timeUs advances by this fixed step per encoded frame; 40000 us is one frame at 25 fps.
     */
    private long frameIntervalUs = 40000; //帧间隔时间,
    private int frameRate = 25;  //当前设置的帧率.

    /**
     * Starts true; while true the render thread only services pending layer adds and removes;
     * startExport() sets it false to begin encoding.
     */
    private AtomicBoolean exporting = new AtomicBoolean(true);  //导出状态

    /**
     * Concat layers are drawn before overlay layers, so overlays appear on top.
     */
    private LayerQueue concatLayers;     //相加类型的Layer
    private LayerQueue overlayLayers;

    private AudioMixer audioMixer; // 音频混合器.
    /**
     * Becomes true after mixing if the mixer produced audio, and selects the mux step at the end
     * of run().
     */
    private boolean audioMixed = false; //是否添加了音频Layer

    private IntBuffer intBuffer;
    private GlRenderer glRenderer;

    private PixelReader pixelReader = null;
    private int errorCount = 0;
    /**
     * Sized in run() after alignment: rgbaBuffer is rowStride*height, yBuffer w*h, uvBuffer w*h/2,
     * yuvBuffer w*h*3/2; at 640x480 that is 307200, 153600 and 460800 bytes.
     */
    private byte[] rgbaBuffer = null;
    private byte[] yBuffer = null;
    private byte[] uvBuffer = null;
    private byte[] yuvBuffer = null;

    private VideoEncoder videoEncoder;//视频编码类.

    private String outputPath;
    /**
     * Assigned at the start of run(); until then isRenderThread() is false for every caller.
     */
    private Thread renderThread;

    /**
     * startExport() joins this thread before export begins.
     */
    Thread cancelThread = null;

    private boolean autoSizeCheck = true;  //是否需要检测分辨率
    private boolean bitRateCheck = true; //是否需要检查flag
    /**
     * 3 * 1048576 = 3145728 bits per second unless replaced by setEncodeBitrate or the size-based
     * suggestion in run().
     */
    private int bitrate = 1024 * 1024 * 3; // 默认3M

    /**
     * Only stores the size and creates the mixer and queues; no GL work happens until setup()
     * starts the thread.
     */
    public DrawPadConcatExePixelRender(Context ctx, int outwidth, int outHeight) {

        timeCounter = new TimeCounter();
        width = outwidth;
        height = outHeight;

        audioMixer = new AudioMixer();
        concatLayers = new LayerQueue();
        overlayLayers = new LayerQueue();
    }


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
        // Values outside 15..30 are ignored and the previous rate stays; for example 10 leaves 25.
        // run() reads frameRate only after export begins.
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
        // The test is strictly greater, so exactly 1048576 is ignored; run() may still replace the
        // value unless setNotCheckBitRate() was called.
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

            layer = new BitmapLayer(bmpAsset,width, height, null,DrawPadUpdateMode.AUTO_FLUSH);
            // On the render thread the GL context is current, so the layer is initialised and
            // queued at once; elsewhere it is posted for handlePendingAdd on the render thread and
            // the caller blocks in waitForInit.
            if(isRenderThread()){
                layer.initOnGlThread();
                overlayLayers.addLayer(layer);
            }else{
                overlayLayers.postLayer(layer);
                layer.waitForInit();
            }
            layer.keepUpdating=true;

            // start and end are microseconds on the whole pad timeline, not relative to any concat
            // segment.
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

        // No display range is set here, so the layer covers the whole timeline.
        CanvasLayer canvasLayer= new CanvasLayer(width,height,null,DrawPadUpdateMode.AUTO_FLUSH);
        if(isRenderThread()){
            canvasLayer.initOnGlThread();
            overlayLayers.addLayer(canvasLayer);
        }else{
            overlayLayers.postLayer(canvasLayer);
            canvasLayer.waitForInit();
        }
        canvasLayer.keepUpdating=true;
        return canvasLayer;
    }
    /***
     * 增加GIF动画显示图层 */
    public GifLayer addGifLayer(String gifPath, long start, long end) {
        GifLayer layer = new GifLayer(gifPath,width,height);
        if(isRenderThread()){
            layer.initOnGlThread();
            overlayLayers.addLayer(layer);
        }else{
            overlayLayers.postLayer(layer);
            layer.waitForInit();
        }
        layer.keepUpdating=true;
        layer.addDisplayTimeRange(start, end);

        return layer;
    }
    /***
     * 增加GIF动画显示图层 */
    public GifLayer addGifLayer(LSOGifAsset asset, long start, long end) {
        GifLayer layer = new GifLayer(asset.gifPath,width,height);
        if(isRenderThread()){
            layer.initOnGlThread();
            overlayLayers.addLayer(layer);
        }else{
            overlayLayers.postLayer(layer);
            layer.waitForInit();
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
            layer = new MVLayer(mvAsset, width, height, DrawPadUpdateMode.AUTO_FLUSH);

            if(isRenderThread()){
                layer.initOnGlThread();
                overlayLayers.addLayer(layer);
            }else{
                overlayLayers.postLayer(layer);
                layer.waitForInit();
            }

            // Audio is added only when the asset has a track and loopFlag is false; it starts at
            // start, reads from source offset 0 and lasts end-start, e.g. start 2000000 and end
            // 5000000 give 3000000 us.
            if (mvAsset.hasAudioTrack() && !loopFlag) {
                AudioLayer audioLayer = audioMixer.addAudioLayer(mvAsset.getMediaPath(), start, 0, ((end - start)));
                if (audioLayer != null) {
                    audioLayer.setLooping(true);
                }
            }
            layer.keepUpdating=true;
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
            // A null asset returns null and adds no audio.
            return audioMixer.addAudioLayer(asset.getAudioPath(), start, audioSt, duration);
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

            layer = new BitmapLayer(bmpAsset,width, height, null,DrawPadUpdateMode.AUTO_FLUSH);
            // Concat layers are always posted and waited on, whatever thread calls.
            concatLayers.postLayer(layer);
            layer.waitForInit();
            // Java evaluates arguments left to right, so appendSegment runs first and
            // getDurationUs() already includes this segment, giving the new layer's end.
            layer.setDisplayTimeRange(timeCounter.appendSegment(duration, 1000000L), timeCounter.getDurationUs());
            layer.keepUpdating=true;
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
            layer.waitForInit();

            layer.keepUpdating=true;

            // Length of the source after its cut start and end; the segment is appended with the
            // option's overlap.
            long dur = CodecUtils.getCutDurationUs(videoAssets.getDurationUs(), cut.cutStartUS, cut.cutEndUS);
            long start = timeCounter.appendSegment(dur, cut.overLapTimeUS);
            long end = timeCounter.getDurationUs();
            layer.addDisplayTimeRange(start, end);
            // The same start/end pair is used both as the visible range and as the concat range.
            layer.setConcatRange(start, end);

            if (videoAssets.hasAudio() && cut.isAudioAvaiable()) {
                // The audio is placed at the segment's start, read from cutStartUS for dur, with
                // the option's volume.
                AudioLayerTrack audioLayer = audioMixer.addAudioLayer(videoAssets.getVideoPath(), start, cut.cutStartUS, dur);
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
     * @return 如果渲染线程没有开启，开始渲染线程,否则返回false. 返回成功后需要等待创建线程才能添加图层。
     */
    public boolean setup() {
        if (!running.get()) {

            // Flags are set before the thread starts so its first loop sees exporting and running
            // true; clearing frameReady keeps an earlier signal from satisfying this wait.
            exporting.set(true);
            running.set(true);
            frameReady = false;
            new Thread(this).start();

            // Blocks until run() calls signalReady. If run() throws before that point, the error
            // handler signals and ready stays false.
            awaitReady();  //一直等待ready
            return ready;
        } else {
            return false;
        }
    }
    /**
     * 导出准备:1.修改导出标志;
     *
     * 通过调用该方法, 渲染线程开始导出.
     */
    public void startExport() {
        // Waits for any cancel thread to finish before moving the render thread into the encode
        // loop.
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
            // Width and height are aligned first, because every buffer, the surface and the
            // encoder are sized from them afterwards.
            if (autoSizeCheck) {
                width = CodecUtils.alignSize(width);
                height = CodecUtils.alignSize(height);
            }

            renderThread=Thread.currentThread();

            // Bitrate is recomputed from the pixel count unless the check is off and a nonzero
            // bitrate is set.
            if (bitRateCheck || bitrate == 0) {
                bitrate = CodecUtils.suggestBitrate(width*height,bitrate);
            }


            outputPath = FileUtils.createVideoPath();

            CodecUtils.markStart(getClass().getName());

            // The GL surface and context are made current on this thread; every later GL call in
            // run() depends on that.
            glRenderer = new GlRenderer();
            glRenderer.createSurface(width, height);
            glRenderer.makeCurrent();

            GlUtils.clearColor(bgRed, bgGreen, bgBlue, bgAlpha);
            GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);  //默认的背景色

            //视频编码的类.
            videoEncoder = new VideoEncoder();

            pixelReader = new PixelReader(width, height);
            intBuffer = IntBuffer.allocate(width * height);

            // The RGBA buffer uses the reader's row stride rather than width*4, since rows may be
            // padded.
            rgbaBuffer = new byte[pixelReader.getRowStride() * height];
            yBuffer = new byte[width * height];
            uvBuffer = new byte[width * height / 2];
            yuvBuffer = new byte[width * height * 3 / 2];

            GlSurfaceHelper.setViewport(width, height);

            GlUtils.clearColor(bgRed, bgGreen, bgBlue, bgAlpha);
            GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);  //默认的背景色

            LayerShader.createShaders();

            running.set(true);
            // ready is set before the signal, so setup() returns true while the thread goes on
            // to service layer additions.
            ready = true;
            signalReady();    //resume all

            // Spins without sleeping until startExport() or cancel; its handlePendingAdd calls are
            // what release callers blocked in waitForInit.
            while (exporting.get() && running.get()) {
                concatLayers.handlePendingAdd();
                overlayLayers.handlePendingAdd();

                concatLayers.handlePendingRemove();
                overlayLayers.handlePendingRemove();
            }

            //////////////////////////////////////////////////////// video/////////////////
            int fr = frameRate;
            // A frame rate of 0 falls back to 25 fps.
            if (fr == 0) fr = 25;

            // This path is the encoder's output, and later deletion and reporting use it.
            outputPath = FileUtils.createVideoPath();

            videoEncoder.prepare(width, height, fr, bitrate, outputPath);
            videoEncoder.start();

            GlUtils.clearColor(bgRed, bgGreen, bgBlue, bgAlpha);
            GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT); //背景色

            GlSurfaceHelper.setViewport(width, height);
            GlSurfaceHelper.bindDefaultSurface();

            LayerShader.createShaders();// 创建着色器

            long timeUs = 0;
            ready = true;

            // The total is read only now, so only segments concatenated before startExport()
            // extend the encode loop.
            duration = timeCounter.getDurationUs();

            audioMixer.mix(duration);  //音频合成

            audioMixed = audioMixer.hasAudio();

            // Ensures one draw per encoded slot: a new frame is drawn only after the previous one
            // has been read and the time advanced.
            boolean nextFrame=true;
            // The bound is inclusive: a total of 1000000 us gives frames at 0, 40000, ...,
            // 1000000, i.e. 26 frames.
            while (running.get() && timeUs <= duration) {

                // Removes are handled before adds here, the reverse of the setup loop.
                concatLayers.handlePendingRemove();
                overlayLayers.handlePendingRemove();

                concatLayers.handlePendingAdd();
                overlayLayers.handlePendingAdd();

                concatLayers.updateLayers();
                overlayLayers.updateLayers();

                if(nextFrame){
                    drawLayers(timeUs);
                    nextFrame=false;
                }
                ///go to encoder.

                if (nextFrame==false && videoEncoder.isInputReady()) {
                    // A failed read skips encoding this slot; errorCount is tested before the
                    // increment, so the log appears from the fourth failure on.
                    if (pixelReader.readPixels(rgbaBuffer)) {
                        videoEncoder.beginFrame();

                        // The stride passed here is the reader's row stride, the same one used to
                        // size rgbaBuffer.
                        ColorConverter.rgbaToYuv420sp(rgbaBuffer, pixelReader.getRowStride(), width, height, yBuffer, uvBuffer);

                        // The Y plane goes first, then the interleaved UV plane right after it; at
                        // 640x480 UV starts at byte 307200 and is 153600 bytes.
                        CodecUtils.copyBytes(yBuffer, 0, yuvBuffer, 0, width * height);
                        CodecUtils.copyBytes(uvBuffer, 0, yuvBuffer, width * height, (width * height) / 2);

                        videoEncoder.encodeFrame(yuvBuffer, timeUs);
                    } else {
                        if (errorCount > 2) {
                            LSOLog.e("concatPixel render data error....");
                        }
                        errorCount++;
                    }
                    nextFrame=true;
                    // The timestamp advances only on passes where a frame was taken. Slow encoder
                    // input therefore delays timeline time rather than dropping it.
                    timeUs += frameIntervalUs;
                } else
                    CodecUtils.sleepMs(1);
            }
            // Teardown runs shaders, encoder stop/release/close, GL surface, then both layer
            // queues.
            LayerShader.releaseShaders();

            if (videoEncoder != null) {
                videoEncoder.stop();
                videoEncoder.release();
                videoEncoder.close();
                videoEncoder=null;
            }
            if (glRenderer != null) {
                glRenderer.release();
                glRenderer = null;
            }
            concatLayers.releaseAll();
            overlayLayers.releaseAll();

            running.set(false);

            // On cancel both the video file and any mixed audio file are deleted and no completion
            // is sent.
            if (cancelRequested.get()) {
                FileUtils.deleteFile(outputPath);
                //如果需要合成音轨
                if (audioMixed && audioMixer!=null) {
                    String audio = audioMixer.getAudioPath();
                    audioMixer.release();
                    audioMixer=null;
                    audioMixed=false;
                    FileUtils.deleteFile(audio);
                }
            } else if (audioMixed) {

                // With audio, video and audio are stream-copied into a new file through
                // BoxVideoEditor.
                String audio = audioMixer.getAudioPath();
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
                for (int j = 0; j < cmdList.size(); j++) {
                    command[j] = (String) cmdList.get(j);
                }
                boolean ret=false;

                BoxVideoEditor editor=new BoxVideoEditor();
                int status=editor.executeVideoEditor(command);
                // Success needs both exit status 0 and an existing output file; otherwise the
                // video-only file is reported and the audio file deleted.
                if(status==0){
                    if(FileUtils.fileExists(outPath)){
                        ret=true;
                    }
                }

                if(ret){    // 需要删除掉两个中间文件.
                    FileUtils.deleteFile(outputPath);
                    FileUtils.deleteFile(audio);
                    notifyCompleted(outPath);
                }else{
                    FileUtils.deleteFile(audio);
                    notifyCompleted(outputPath);
                }
            } else {
                notifyCompleted(outputPath);
            }
            CodecUtils.markEnd("DrawPadConcatExecuteRender");

            // The final signal wakes one thread blocked in awaitReady.
            onRenderFinished();
            signalReady();
        } catch (Exception e) {
            LSOLog.e("DrawPad run is error!!!" , e);
            LayerShader.releaseShaders();

            if (videoEncoder != null) {
                try {
                    videoEncoder.release();
                    videoEncoder.close();
                } catch (Exception r) {
                    r.printStackTrace();
                }
                videoEncoder=null;
            }
            if (glRenderer != null) {
                glRenderer.release();
                glRenderer = null;
            }
            concatLayers.releaseAll();
            overlayLayers.releaseAll();
            onRenderFinished();

            FileUtils.deleteFile(outputPath);
            running.set(false);
            notifyError(1200);
            signalReady();
        }
    }


    public void cancel() {
        // Has an effect only while running; it flags the cancel and starts PixelCancelTask on its
        // own thread, which startExport() joins.
        if (running.get()) {
            running.set(true);
            cancelRequested.set(true);

            cancelThread=new Thread(new PixelCancelTask(this));
            cancelThread.start();
        }
    }

    public boolean isRunning() {
        return running.get();
    }

    /**
     * 一直等待,直到 ready!
     */
    final void awaitReady() {
        // The flag is consumed after waking, so each signal satisfies one wait and a signal sent
        // before the wait begins is not lost.
        synchronized (frameLock) {
            // Interrupts are swallowed, so the wait continues until a signal arrives.
            while (!frameReady) {
                try {
                    frameLock.wait();
                } catch (InterruptedException ie) { }
            }
            frameReady = false;
        }
    }

    @Override
    public void release() {
        // Cancels only while rendering; otherwise it does nothing.
        if (running.get())
            cancel();
    }


    /**
     * 设置不检查分辨率, 即不对宽和高进行调整, 直接使用.
     */
    public void setNotCheckDrawPadSize() {
        // Must be called before setup(), since run() reads the flag as its first step.
        autoSizeCheck = false;
    }
    /**
     * 设置不检查码率.
     *
     *  默认情况下, 会根据分辨率对码率进行调整.<br>
     */
    public void setNotCheckBitRate() {
        // Must be called before setup(); with the check off the set bitrate is kept unless it is
        // 0.
        bitRateCheck = false;
    }



    /**
     * 渲染所有的Layer.
     *
     * @param timeUs 绘制当前图层的时间戳【值】.
     */
    private void drawLayers(long timeUs) {

        // Both queues get the frame time before drawing, and progress is reported with that same
        // time.
        concatLayers.setTimeUs(timeUs);
        overlayLayers.setTimeUs(timeUs);

        updateFrameTime(timeUs);
        notifyProgress(timeUs);

        // If drawing cannot begin, error 1204 is sent and this frame is not drawn; the caller
        // still goes on to read pixels.
        if (!LayerShader.beginDraw(bgRed, bgGreen, bgBlue, bgAlpha, 6)) {
            notifyError(1204);
            return;
        }

        // Canvas layers in both queues refresh their content first; then every layer runs
        // beginFrame, content update (non-canvas), update(timeUs) and draw, concat queue first.
        synchronized (this) {
            ///先更新CanvasLayer的画面.
            for (Layer layer : concatLayers.getLayers()) {
                if (layer instanceof CanvasLayer) {
                    layer.updateContent();
                }
            }
            for (Layer layer : overlayLayers.getLayers()) {
                if (layer instanceof CanvasLayer) {
                    layer.updateContent();
                }
            }

            for (Layer layer : concatLayers.getLayers()) {
                layer.beginFrame();

                if (layer instanceof CanvasLayer == false){
                    layer.updateContent();
                }

                layer.update(timeUs);
                layer.draw();
            }

            for (Layer layer : overlayLayers.getLayers()) {
                layer.beginFrame();

                if (layer instanceof CanvasLayer == false){
                    layer.updateContent();
                }

                layer.update(timeUs);
                layer.draw();
            }
        }

        LayerShader.finishDraw();
    }


    /**
     * 唤醒等待中的线程;
     */
    private void signalReady() {
        // notify wakes only one waiter, and awaitReady clears the flag for the next signal.
        synchronized (frameLock) {
            frameReady = true;
            frameLock.notify();    //一定要有一个notify唤醒.
        }
    }

    @Override
    public void finalize() {
        // Garbage collection triggers release(), which cancels a render that is still running.
        this.release();
    }
}
