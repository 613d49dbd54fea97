/*
 * Plays a VLog composition to a preview surface and can export it to a video file, using one
 * render thread that owns all GL work. setup starts run() on a new thread and blocks until the EGL
 * window surface exists. prepareAsync then moves the state to PREPARING, which makes the thread
 * build the layers, and start moves it to PLAYING, which makes the thread enter playLoop. playLoop
 * follows PlaybackClock and calls renderFrame to draw the file video, template compose layers, MV
 * layer, queued overlay layers and logo in that order. startExport ends playLoop so that
 * exportVideo redraws the same layers into a VideoEncoder and mixes audio. Caller threads only set
 * atomic flags and pending fields (surface switch, seek, pause, cancel), and the render thread
 * reads them on each pass.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.JsonReader;
import android.view.Surface;

import com.lansosdk.LanSongFilter.LanSongFilter;
import com.lansosdk.VLog.LSOVLogAsset;
import com.lansosdk.VLog.VLogBody;
import com.lansosdk.aex.parser.VLogJsonParser;
import com.lansosdk.aex.render.item.AeRenderItem;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class LSOVLogPlayerRender extends BaseRenderer implements Runnable{

    /**
     * The numeric order of these codes is relied on: cancel tests >= SETUP, isRunning tests >
     * SETUP and isPlaying tests >= PLAYING, so a new state must keep its place in the sequence.
     */
    private static final int RENDER_STATE_UNINITIALIZED = 601;  // 未初始化
    private static final int RENDER_STATE_SETUP = 602;          // 渲染线程启动中
    private static final int RENDER_STATE_INITIALIZED = 605;    // 初始化完成
    private static final int RENDER_STATE_PREPARING = 606;      // 准备中
    private static final int RENDER_STATE_PLAYING = 607;        // 播放中
    /**
     * Written by caller threads (prepareAsync, start, resume, seek) and by the render thread,
     * which waits in loops for it to change.
     */
    private AtomicInteger state = new AtomicInteger(RENDER_STATE_UNINITIALIZED);
    /**
     * Set by cancel, or by a failed LayerShader.isLayerValid check during rendering. Every render
     * loop polls it, and it is reset to false after cleanup so the renderer can be set up again.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Adds and removes are queued from any thread and only take effect when the render thread
     * calls applyChanges.
     */
    private LayerManager2 layerManager;
    /**
     * Source of playback time, of the completed flag and of seek targets. It is paused and resumed
     * together with the audio manager.
     */
    private PlaybackClock clock;
    // 音频
    private AudioLayerManager audioManager;
    // 显示
    private EglCore eglCore;                    // EGL核心环境
    /**
     * Created by run or playLoop on the render thread and released both in the normal cleanup and
     * in the finally block.
     */
    private EglWindowSurface windowSurface;     // 窗口 surface
    /**
     * Replaced in addVLogModule by 1,000,000 / template frame rate; for example, 30 fps gives
     * 33333 µs. playLoop redraws only when the clock has moved past the last drawn time by more
     * than this.
     */
    private long frameIntervalUs = 40000; // 帧间隔（默认25fps）
    /**
     * Read only by exportVideo to space frame timestamps; 0 falls back to 25.
     */
    private int frameRate = 25;                    // 输出帧率,用于硬编时设置
    /**
     * 0 means the bitrate is derived from the encode pixel count when export starts.
     */
    private int encodeBitrate=0;
    /**
     * Composition size. run passes it through TimeUtil.alignTo16 before any layer is set up.
     */
    private int playerWidth, playerHeight;
    /**
     * Window size, used for the viewport on every preview draw.
     */
    private int surfaceWidth, surfaceHeight;

    /**
     * True from a switchCompSurface request until playLoop applies it; while it is set, further
     * switch requests are ignored.
     */
    private AtomicBoolean switchPending = new AtomicBoolean(false);
    private AtomicBoolean switchRequested = new AtomicBoolean(false);
    /**
     * Written before switchPending is set and read on the render thread only after it sees that
     * flag.
     */
    private int pendingWidth, pendingHeight;
    private int pendingSurfaceWidth, pendingSurfaceHeight;
    private SurfaceTexture pendingTexture;

    /**
     * One compose layer per template render item, filled once by setupLayers. Filter and volume
     * setters walk it from the caller thread.
     */
    private List<VLogComposeLayer> layers = new ArrayList<>();

    /**
     * Template bodies; each one is destroyed during render-thread cleanup.
     */
    private ArrayList<VLogBody> bodies = null;
    private FileVideoLayer fileVideoLayer;
    private MvLayer mvLayer;

    private LSOVLogModule vlogModule = null;
    private BitmapLayer4 logoLayer = null;
    /**
     * Kept within 0..10. At export it also replaces the volume of every non-muted extra audio
     * layer.
     */
    private float audioVolume = 1.0f;
    private Bitmap logoBitmap = null;

    /**
     * When both are set, logoPosition takes precedence over logoPoint, both in run and in
     * exportVideo.
     */
    private LSOLayerPosition logoPosition = null;
    private LSOPoint logoPoint = null;
    /**
     * Guarded by synchronizing on the list itself. Caller threads append to it, and releaseRetired
     * destroys its entries on the render thread.
     */
    private ArrayList<VLogBody> retiredBodies; // 跨线程销毁转发

    // 结尾视频
    private VLogBody endTextBody;
    /**
     * Layers for the optional end segment, which starts where the template ends.
     */
    private ImageLayer endTextImageLayer;
    private VideoFrameLayer4 endTextVideoLayer;

    private boolean unusedFlag = false;
    /**
     * Set by setupLayers while render items are drawn. progress is the percentage done before each
     * item; with 4 items it takes the values 0, 25, 50 and 75, and progressStep is 0.25.
     */
    int  progress=0;
    float progressStep=1.0f;
    // 播放控制
    private long durationUs;
    /**
     * Last time drawn or sought. playLoop updates it from the clock, the seek methods set it, and
     * it goes back to 0 when playLoop or exportVideo returns.
     */
    private long currentTimeUs = 0;
    /**
     * Handshake flag between setup and the render thread, set by notifyReady and awaited by
     * waitForReady.
     */
    private volatile boolean ready = false;
    private AtomicBoolean paused = new AtomicBoolean(false);      // 暂停标志
    /**
     * Paired with pendingSeekUs; playLoop and resume clear it once the target time has been
     * applied.
     */
    private AtomicBoolean seekPending = new AtomicBoolean(false); // Seek 状态
    /**
     * The single background audio track picked by setupAudioLayer; once it is non-null, later
     * audio sources are skipped.
     */
    private LSOCamAudioLayer audioLayer;

    // 导出参数
    private String outputPath;
    private int encodeWidth,encodeHeight;
    /**
     * Set by startExport and cleared at the end of exportVideo; addAudioLayer, prepareAsync, start
     * and resume all check it.
     */
    private AtomicBoolean exporting = new AtomicBoolean(false);  // 是否正在导出
    private AudioMixEncodePad mixEncodePad;
    private Context context;
    /**
     * Time of the last notifyFrameUpdated call, so the same time is not reported twice in a row.
     */
    private long lastSeekUs=-1;
    /**
     * While true, playLoop idles in 10 ms sleeps and draws nothing.
     */
    private AtomicBoolean activityPaused = new AtomicBoolean(false);

    /**
     * Asset whose time range held the last rendered time; renderFrame searches again only when
     * time leaves this range.
     */
    private LSOVLogAsset currentAsset = null;   // 当前播放到 第几个切换的视频
    private LSOVLogAsset firstAsset = null;     // 第一个素材
    private int currentAssetIndex = 0;          // 当前播放的视频下标
    private List<LSOVLogAsset> assets  = null;
    /**
     * Seek target in µs; -1 means no seek is pending.
     */
    private long pendingSeekUs = -1;

    /**
     * Builds the clock, audio manager, layer manager and retired list here, so callers can add
     * layers and audio before setup.
     */
    public LSOVLogPlayerRender(Context context) {
        super();
        clock = new PlaybackClock();
        audioManager = new AudioLayerManager();
        layerManager = new LayerManager2();
        retiredBodies = new ArrayList<>();
        this.context = context;
    }

    /**
     * Pauses playback and marks the surface as not ready. Unpausing only restores the surface
     * flag; playback stays paused until resume or start is called.
     */
    public void onActivityPaused(boolean paused) {
        activityPaused.set(paused);
        if (paused) this.pause();
        surfaceReady.set(!paused);
    }

    /**
     * Records a request only when none is pending, the renderer is PLAYING, the texture is
     * non-null and all sizes are positive; playLoop applies it on the render thread. Invalid calls
     * are logged only while PLAYING and are otherwise ignored.
     */
    public void switchCompSurface(int compWidth, int compHeight, SurfaceTexture newSurface,int surfaceWidth,int surfaceHeight) {
        if (!switchPending.get() && newSurface != null && state.get() == RENDER_STATE_PLAYING
                && compWidth > 0 && compHeight > 0 && surfaceWidth > 0 && surfaceHeight > 0) {
            // Nothing is queued when texture and all four sizes equal the current ones.
            if (compWidth == playerWidth && compHeight == playerHeight
                    && surfaceWidth == this.surfaceWidth && surfaceHeight == this.surfaceHeight && newSurface == this.surfaceTexture) {
                LSOLog.d("all value is same  switchCompSurface method not work ");
                return;
            }
            // These writes happen before switchPending.set, so the render thread that sees the
            // flag through get also reads these values.
            this.pendingTexture     = newSurface;
            this.pendingWidth       = compWidth;
            this.pendingHeight      = compHeight;
            this.pendingSurfaceWidth  = surfaceWidth;
            this.pendingSurfaceHeight = surfaceHeight;
            switchRequested.set(true);
            switchPending.set(true);

            LSOLog.d("switchCompSurface work . newSurface != this.surface is: "+(newSurface != this.surfaceTexture));
            return;
        }
        if (state.get() == RENDER_STATE_PLAYING) {
            LSOLog.e(" switchCompSurface error. comp size :" + compWidth + " x " + compHeight + " surface:" + surfaceWidth + " x " + surfaceHeight);
        }
    }

    /**
     * Static, so it is shared by all instances and holds the thread started by the most recent
     * cancel of any of them.
     */
    static Thread cancelThread=null;

    /**
     * 更新预览播放的目标大小
     *
     * @param width  宽度
     * @param height 高度
     */
    public void updatePlayerSize(int width, int
            height) {
        // Blocks for up to 1000 ms on that cancel thread, then drops the reference before applying
        // the new size.
        if(cancelThread!=null){
            try {
                cancelThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            cancelThread=null;
        }
        // Stored as given; alignment to 16 happens only in run, so a call after setup skips it.
        this.playerWidth = width;
        this.playerHeight = height;
    }

    private AtomicBoolean looping = new AtomicBoolean(false);

    // 是否循环播放
    public void setLooping(boolean enabled) {
        looping.set(enabled);
    }

    private SurfaceTexture surfaceTexture;
    private AtomicBoolean surfaceReady = new AtomicBoolean(false);

    /**
     * 设置显示（播放preview）目标
     *
     * @param surface 渲染表面
     * @param width   宽度
     * @param height  高度
     */
    public void setSurface(SurfaceTexture surface, int width, int height) {
        // Must happen before setup: run builds the window surface only when surfaceTexture is
        // non-null and surfaceReady is true.
        this.surfaceTexture = surface;
        this.surfaceReady.set(true);
        this.surfaceWidth = width;
        this.surfaceHeight = height;
    }

    public void cancelSurface() {
        // Only clears the flag; an existing window surface is left in place.
        this.surfaceReady.set(false);
    }

    public void addVLogModule(LSOVLogModule value) throws Exception {
        // Precondition is a non-null module with vlogData. It must be added before prepareAsync,
        // because setupLayers, setupAudioLayer and renderFrame all read it.
        if (value == null || value.vlogData == null) {
            throw new Exception("addAeModule error. module json is null");
        }
        this.vlogModule = value;

        if (vlogModule.videoSource != null) {
            fileVideoLayer = new FileVideoLayer(context, vlogModule.videoSource);
        }

        // The asset list must not be empty, since get(0) is used as firstAsset, the lower bound
        // for asset tracking in renderFrame.
        if (vlogModule.vlogData.getAssetList() != null) {
            assets = vlogModule.getVLogAssetList();
            bodies = vlogModule.vlogData.getBodies();
            firstAsset = vlogModule.getVLogAssetList().get(0);

            // The interval comes from the template frame rate; 25 fps gives 40000 µs.
            this.frameIntervalUs =(long)(1000000f/vlogModule.vlogData.getFrameRate()) ;
            updateDuration(vlogModule.getDurationUs());

            // A template whose assets add up to no time is rejected here.
            if (this.getDurationUs() <= 0) {
                throw new Exception("addAeModule error.The template did not replace anything(没有替换素材)");
            }
        }

        if(vlogModule.mvSource!=null){
            // The MV layer spans the module duration.
            mvLayer=new MvLayer(vlogModule.mvSource,vlogModule.getDurationUs());
        }
    }

    public void setAudioVolume(float volume) {
        // Values outside 0..10 are ignored without any message.
        if(volume>=0 && volume<=10.0f){
            this.audioVolume=volume;
            if(this.audioManager!=null){
                this.audioManager.setVolume(audioVolume);
            }
        }
    }

    public float getAudioVolume() {
        return audioVolume;
    }

    public void addLogoBitmap(Bitmap logoBitmap, LSOLayerPosition logoPos) {
        // Stored only. The logo layer is built by run after preparing, or by exportVideo if none
        // exists yet; once built, a later bitmap is not picked up.
        this.logoBitmap = logoBitmap;
        this.logoPosition = logoPos;
    }

    public void addLogoBitmap(Bitmap logoBitmap, int x, int y) {
        this.logoBitmap = logoBitmap;
        this.logoPoint = new LSOPoint(x, y);
    }


    public LSOCamAudioLayer addAudioLayer(String audioPath, long startTimeUs) {
        // Returns null when the file cannot be prepared or has no audio track. Otherwise the layer
        // starts at startTimeUs in composition time, starts paused if playback is not running, is
        // held during export and loops up to the current duration.
        MediaSource preview = new MediaSource(audioPath);
        if (preview.prepare() && preview.hasAudio()) {
            LSOCamAudioLayer result = new LSOCamAudioLayer(preview);
            result.setStartTimeOfComp(startTimeUs);
            if(!isPlaying()){
                result.pausePlayback();
            }
            result.setHeld(this.exporting.get());
            result.setLoopEndUs(durationUs);
            audioManager.addLayer(result);
            return result;
        }

        LSOLog.e("addAudioLayer error.path is :" + audioPath);
        return null;
    }

    public LSOVLogLayer addBitmapLayer(LSOAsset asset, long startTimeUs) {
        // The layer takes the player and surface sizes current at this call and is only queued; it
        // appears after the render thread's next applyChanges. Its end time is the duration known
        // now.
        if(asset!=null && asset.isBitmap()){
            BitmapLayer4 newLayer = new BitmapLayer4(asset.bitmapAsset);
            newLayer.setCompAndViewSize(playerWidth, playerHeight, surfaceWidth, surfaceHeight);
            newLayer.setStartTimeUs(startTimeUs);
            layerManager.queueAdd(newLayer);
            newLayer.setCompEndTime(durationUs);
            newLayer.canDraw();
            return newLayer;
        }else{
            LSOLog.w( "addBitmapLayer error byteBuffer is null");
            return null;
        }
    }

    public void removeLayerAsync(LSOVLogLayer layer) {
        // Queued; the layer stays on screen until the next applyChanges.
        if (layerManager != null) layerManager.queueRemove(layer);
    }

    public void removeAudioLayerAsync(LSOCamAudioLayer audioLayer) {
        if (audioLayer != null)
            audioManager.removeLayer(audioLayer);
    }

    public void removeALLAudioLayer() {
        if (audioManager != null)
            audioManager.removeAllLayers();
    }

    public LSOVLogLayer getLayerWithAsset(LSOVLogAsset asset) {
        // Matches the asset by identity between its videoBody and a compose layer's source. Before
        // setupLayers has run, layers is empty and null is returned.
        if (asset != null && assets != null && assets.contains(asset)) {
            for(VLogComposeLayer layer : layers){
                if(layer.source==asset.videoBody){
                    return layer;
                }
            }
        }
        LSOLog.e("getLayerWithAsset error. return null. asset is:" + (asset==null?"null":asset.videoName));
        return null;
    }

    public void setFilterForAllVideo(LanSongFilter filter) {
        // Only affects compose layers that already exist, so calling it before setupLayers has no
        // effect.
        for (VLogComposeLayer layer : layers) {
            layer.setFilter(filter);
        }
    }

    public void setVolumeForAllVideo(float vol) {
        for (VLogComposeLayer layer : layers) {
            layer.setAudioVolume(vol);
        }
    }

    private void updateDuration(long newDurationUs) {
        // Does nothing when the value is unchanged. Otherwise it pushes the new end to both
        // end-text layers, the clock and the layer manager, and it needs vlogModule set for its
        // log line.
        if (newDurationUs != this.durationUs) {
            this.durationUs = newDurationUs;
            duration = this.durationUs;
            if (endTextImageLayer != null) {
                endTextImageLayer.setCompEndTime(newDurationUs);
            }

            if (endTextVideoLayer != null) {
                endTextVideoLayer.setCompEndTime(newDurationUs);
            }
            clock.setDurationUs(durationUs);
            layerManager.seekLayers(durationUs);
            clock.setDurationUs(durationUs);
            layerManager.seekLayers(durationUs);

            LSOLog.e(this.getClass().getName() + " : update duration is :" + newDurationUs + " module duration is : " + vlogModule.getDurationUs());
        }
    }

    public void seekToEndJsonVideo() {
        // When an end segment has extended the duration, seeks 5000 µs past the template end so
        // the segment shows. Example: template 10 s plus end text 3 s gives a seek to 10,005,000
        // µs. Otherwise it seeks to 1 s before the template end.
        if (this.durationUs > this.vlogModule.getDurationUs()) {
            this.seekToTimeUs(vlogModule.getDurationUs() + 5000, false);
        } else {
            this.seekToTimeUs(vlogModule.getDurationUs() - 1000000, false);
            LSOLog.e("seekToEndJsonVideo error. durationUs<= module duration.");
        }
        this.resume();
    }

    public void setEndTextVideo(String json, String vPath, OnSetCompletedListener listener) {
        // Old end layers are queued for removal and the old body goes to retiredBodies, so it is
        // destroyed on the render thread.
        if (endTextVideoLayer != null) {
            layerManager.queueRemove(endTextVideoLayer);
            endTextVideoLayer = null;
        }

        if (endTextImageLayer != null) {
            layerManager.queueRemove(endTextImageLayer);
            endTextImageLayer = null;
        }

        if (endTextBody != null) {
            synchronized (retiredBodies) {
                retiredBodies.add(endTextBody);
            }

            endTextBody = null;
        }

        setCompletedListener(listener);

        MediaSource preview = new MediaSource(vPath);
        // When the video prepares, the JSON load is enqueued on the new video layer through
        // RenderPathTask. Otherwise loadEndText runs right away on the calling thread with no end
        // video.
        if (preview.prepare()) {
            endTextVideoLayer = new VideoFrameLayer4(preview);
            endTextVideoLayer.enqueue(new RenderPathTask(this, json));
        } else {
            loadEndText(json);
        }
    }

    public void updateEndText(String path) {
        // Has effect only after loadEndText has parsed a body.
        if (endTextBody != null) {
            endTextBody.setImagePath(path);
        } else {
            LSOLog.e("updateEndText  error. body is null");
        }
    }

    private void loadEndText(String json) {
        // Both the end video and the image body start at the template end. The new duration is the
        // template duration plus the body time; when both exist, the image body's duration wins.
        // Example: template 10,000,000 µs with a 3,000,000 µs video gives 13,000,000 µs.
        long bodyTime = 0;

        if (endTextVideoLayer != null) {
            endTextVideoLayer.setCompAndViewSize(playerWidth, playerHeight, surfaceWidth, surfaceHeight);
            layerManager.queueAdd(endTextVideoLayer);
            endTextVideoLayer.canDraw();
            endTextVideoLayer.setScaleType(LSOScaleType.VIDEO_SCALE_TYPE);
            endTextVideoLayer.setStartTimeUs(vlogModule.getDurationUs());
            bodyTime = endTextVideoLayer.getDisplayDurationUs();
        }

        if (json != null) {
            try {

                InputStreamReader inputStreamReader = null;
                FileInputStream fileInputStream = null;

                // json is a file path, and the file is read as a JSON document.
                fileInputStream = new FileInputStream(json);
                inputStreamReader = new InputStreamReader(fileInputStream);

                JsonReader reader = new JsonReader(inputStreamReader);
                // Only the first parsed asset is used. An empty list or a parse error lands in the
                // catch, and the duration then counts only the end video, if any.
                LSOVLogAsset asset = VLogJsonParser.parse(reader).getAssetList().get(0);
                endTextBody = asset.videoBody;
                if (endTextBody != null) {
                    endTextImageLayer = new ImageLayer(endTextBody);
                    endTextImageLayer.setCompAndViewSize(playerWidth, playerHeight, surfaceWidth, surfaceHeight);
                    layerManager.queueAdd(endTextImageLayer);
                    endTextImageLayer.canDraw();
                    endTextImageLayer.setScaleType(LSOScaleType.VIDEO_SCALE_TYPE);
                    endTextImageLayer.setStartTimeUs(vlogModule.getDurationUs());
                    bodyTime = endTextBody.durationUs;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        updateDuration(vlogModule.getDurationUs() + bodyTime);

        // The set-completed listener fires even when parsing failed.
        notifySetCompleted();
    }

    public LSOVLogAsset getCurrentAssetInfo() {
        long currentUs = this.getCurrentTimeUs();

        List<LSOVLogAsset> list = this.vlogModule.getVLogAssetList();
        // Time goes through TimeUtil.roundToHundredths and is compared with each asset's inclusive
        // range in seconds. The first match wins, so on a shared boundary the earlier asset is
        // returned, whereas renderFrame picks the later one.
        float s = TimeUtil.roundToHundredths(currentUs);
        for(int i=0 ;i <list.size() ;i++){
            LSOVLogAsset asset = list.get(i);
            if(s>=asset.startTimeS && s <=(asset.startTimeS+asset.durationS)){
                return asset;
            }
        }
        LSOLog.e(" getCurrentAssetInfo  error. return null");
        return null;
    }

    public boolean setup() {
        // Only from UNINITIALIZED does this start the render thread and block until notifyReady;
        // it returns true if the thread reached INITIALIZED. A later call while playing returns
        // true without starting a new thread.
        if (state.get() == RENDER_STATE_UNINITIALIZED) {
            state.set(RENDER_STATE_SETUP);
            ready = false;
            new Thread(this).start();
            waitForReady();
            return state.get() == RENDER_STATE_INITIALIZED;
        }
        return state.get() > RENDER_STATE_UNINITIALIZED;
    }

    public void prepareAsync(OnPrepareListener listener) {
        // A null listener is ignored. Otherwise, moving from INITIALIZED to PREPARING ends the
        // render thread's first waiting loop and triggers setupLayers. If already PLAYING, the
        // listener gets true at once.
        if (listener == null) return;
        if (surfaceTexture == null) {
            postError(1205);
            return;
        }
        if (exporting.get()) {
            listener.onSuccess(false);
            LSOLog.e("prepareAsync error.  exporting.  code is 20013");
            return;
        }
        if (state.get() == RENDER_STATE_INITIALIZED) {
            state.set(RENDER_STATE_PREPARING);
            this.setPrepareListener(listener);
            notifyPrepareProgress(10);
        } else if (state.get() == RENDER_STATE_PLAYING) {
            listener.onSuccess(true);
        } else {
            LSOLog.e("prepareAsync play error.  code is 20013");
            listener.onSuccess(false);
        }
    }

    public void start() {
        if (surfaceTexture == null) {
            postError(1205);
            return;
        }
        if (exporting.get()) {
            LSOLog.e("startPreview error.  exporting.  code is 20013");
            return;
        } else if (state.get() == RENDER_STATE_PREPARING){
            state.set(RENDER_STATE_PLAYING);
            notifyStateChanged(LSOStateType.PLAYING);
        }else if(!isPlaying()){
            resume();
        }else {
            LSOLog.e("startPreview play error.  code is 20013");
        }
    }

    public void startExport() {
        // Selection is cleared even when an export is already running.
        for(LSOVLogLayer layer : this.layers){
            layer.setSelected(false);
        }
        if (exporting.get()) return;
        // Only from PLAYING: setting exporting ends playLoop's while loop, and the main loop then
        // calls exportVideo.
        if (state.get() == RENDER_STATE_PLAYING) {
            exporting.set(true);
        } else {
            LSOLog.e(this.getClass().getName() + " play error.  code is 20014");
        }
    }

    public boolean isPlaying() {
        // True from PLAYING upward while not paused.
        if (state.get() >= RENDER_STATE_PLAYING && !paused.get()) {
            return true;
        }

        return false;
    }

    /**
     * One monitor serves both the ready handshake with setup and the done handshake with
     * waitForRenderDone.
     */
    final Object lock = new Object();
    volatile boolean done = false;

    /**
     * Runs the whole life of the renderer on one thread: build EGL, wait for prepare, build
     * layers, wait for start, then loop over playback and export until cancelled, and finally
     * release everything.
     */
    @Override
    public void run() {
        try {
            TimeUtil.logRunning(getClass().getName());

            boolean useGpuPipeline = false;

            // The GPU path needs both a texture and a ready surface, plus TimeUtil.isVLogEnabled;
            // otherwise the auth failure is reported and the thread ends early.
            if (surfaceTexture != null && surfaceReady.get()) {
                if (TimeUtil.isVLogEnabled()) {
                    // A failed surface creation releases the EGL core and throws, and the catch
                    // below then frees both waiters.
                    eglCore = new EglCore(1);
                    windowSurface = new EglWindowSurface(eglCore, new Surface(surfaceTexture), false);
                    boolean valid= windowSurface.create();
                    if (!valid) {
                        if (eglCore != null) {
                            eglCore.release();
                            eglCore = null;
                        }
                        LSOLog.e( this.getClass().getName() + " build window surface error.");
                        throw new Exception(this.getClass().getName() + " build window surface error.");
                    }
                    windowSurface.makeCurrent();
                    useGpuPipeline = true;
                }else{
                    TimeUtil.reportVLogAuthFailed();
                }
            }


            // Without a GPU pipeline the waiting caller is still released, but the state goes back
            // to UNINITIALIZED, so setup returns false.
            if(useGpuPipeline==false){
                state.set(RENDER_STATE_UNINITIALIZED);
                this.notifyReady();  //解锁
                // done is signalled too, so a caller in waitForRenderDone is not left blocked.
                synchronized (lock) {
                    done = true;
                    lock.notify();
                }
            } else {
                // ==== 初始化通用资源 ====
                playerWidth = TimeUtil.alignTo16(playerWidth);
                playerHeight = TimeUtil.alignTo16(playerHeight);

                GlViewport.set(surfaceWidth, surfaceHeight);
                GlUtils.clearColor(bgRed, bgGreen, bgBlue, bgAlpha);
                GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);

                // Shaders are set up after the context is current and before the state is
                // published as INITIALIZED.
                LayerShader.init();

                state.set(RENDER_STATE_INITIALIZED);
                this.notifyReady();

                // ==== 等待准备 ====
                while (state.get() == RENDER_STATE_INITIALIZED && !cancelled.get()) {
                    windowSurface.makeCurrent();
                    GlViewport.set(surfaceWidth, surfaceHeight);
                    GlUtils.clearColor(bgRed, bgGreen, bgBlue, bgAlpha);
                    GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
                    audioManager.processPending();
                    this.releaseRetired();
                    TimeUtil.sleepMillis(10);
                }

                // ==== 初始化图层 ====
                setupLayers();

                // ==== 准备中 ====
                while (state.get() == RENDER_STATE_PREPARING && !cancelled.get()) {
                    audioManager.processPending();
                    this.releaseRetired();
                    TimeUtil.sleepMillis(30);
                }

                audioManager.processPending();

                // The logo layer is built once here, so a bitmap added later is used only by an
                // export that finds no logo layer.
                if (logoBitmap != null) {
                    logoLayer = new BitmapLayer4(logoBitmap);
                    logoLayer.setCompAndViewSize(playerWidth, playerHeight, surfaceWidth, surfaceHeight);
                    logoLayer.setCompEndTime(durationUs);
                    logoLayer.initialize();
                    if (logoPosition != null) {
                        logoLayer.setPosition(logoPosition);
                    } else if (logoPoint != null) {
                        logoLayer.setPosition(logoPoint.x, logoPoint.y);
                    }
                }

                // ==== 主循环 ====
                while (!cancelled.get()) {
                    if (state.get() == RENDER_STATE_PLAYING) {
                        playLoop();
                    }

                    layerManager.applyChanges();

                    if (exporting.get() && !cancelled.get()) {
                        exportVideo();
                    }

                    // playLoop returns only on cancel or export, so this keeps the next pass from
                    // replaying until something sets PLAYING.
                    state.set(RENDER_STATE_PREPARING);

                    // 等待状态切换
                    if (!paused.get()) {
                        this.pause();
                    } else {
                        TimeUtil.sleepMillis(20);
                    }
                }

                // ==== 清理 ====
                if (fileVideoLayer != null) {
                    fileVideoLayer.releaseResources();
                }

                if(layers!=null){
                    for (LSOVLogLayer layer : layers) {
                        layer.releaseResources();
                    }
                }
                layers.clear();

                if(bodies!=null){
                    for(VLogBody body :bodies){
                        body.destroy();
                    }
                }

                if(mvLayer!=null){
                    mvLayer.releaseResources();
                }
                layerManager.releaseLayers();
                audioManager.release();

                if (windowSurface != null) {
                    windowSurface.release();
                    windowSurface = null;
                }
                if (eglCore != null) {
                    eglCore.release();
                    eglCore = null;
                }

                // Resetting these flags lets setup start a new thread on this same instance.
                state.set(RENDER_STATE_UNINITIALIZED);
                this.cancelled.set(false);
                this.paused.set(false);
                this.seekPending.set(false);

                TimeUtil.logCompleted(getClass().getName());

                // Wakes the thread waiting in waitForRenderDone.
                synchronized (lock) {
                    done = true;
                    lock.notify();
                }
            }
        } catch (Exception e) {
            LSOLog.e("VLog Render run is error!!!", e);
            this.notifyError(1200);
            LayerShader.shutdown();
            e.printStackTrace();
            state.set(RENDER_STATE_UNINITIALIZED);
            this.notifyReady();
            synchronized (lock) {
                done = true;
                lock.notify();
            }
        } finally {
            // Runs on every exit; the window surface and EGL core are null-checked because the
            // normal cleanup may already have released them.
            audioManager.release();
            layerManager.releaseLayers();

            if (windowSurface != null) {
                windowSurface.release();
                windowSurface = null;
            }
            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }
        }
    }

    private void releaseRetired() {
        // Called only on the render thread, so bodies handed over from other threads are destroyed
        // there.
        synchronized (retiredBodies) {
            if (retiredBodies.size() > 0) {
                for (VLogBody body : retiredBodies) {
                    body.destroy();
                }
                retiredBodies.clear();
            }
        }
    }

    private void applyAexTasks(){
        // Each render item redraws only if its content changed. The bitwise |= makes sure every
        // item is asked, and if any reports a change, notifyCompressCompleted fires once.
        List<AeRenderItem> aexTask  = this.vlogModule.vlogData.getRenderItems();
        if(aexTask!=null && aexTask.size()>0){
            boolean needSeek=false;
            for(int i=0 ;i<aexTask.size(); i++){
                needSeek |= aexTask.get(i).renderer.drawFrameIfChanged(eglCore, new RenderSeekCallback(this));
            }
            if(needSeek){
                this.notifyCompressCompleted();
            }
        }
    }


    // 初始化所有图层
    private void setupLayers() throws Exception {
        // Runs once on the render thread after INITIALIZED is left, sizing the file video and MV
        // layers to the aligned composition and filling them to it.
        if (fileVideoLayer != null) {
            fileVideoLayer.setCompAndViewSize(playerWidth, playerHeight, surfaceWidth, surfaceHeight);
            fileVideoLayer.setCompEndTime(durationUs);
            fileVideoLayer.initialize();
            fileVideoLayer.setScaleType(LSOScaleType.FILL_COMPOSITION);
        }

        if(mvLayer!=null){
            mvLayer.setCompAndViewSize(playerWidth, playerHeight, surfaceWidth, surfaceHeight);
            mvLayer.setCompEndTime(durationUs);
            mvLayer.initialize();
            mvLayer.setScaleType(LSOScaleType.FILL_COMPOSITION);
        }



        // Each template render item is drawn once with a progress callback, then wrapped in a
        // compose layer that starts at the renderer's startUs and ends at the composition end.
        List<AeRenderItem> list  = this.vlogModule.vlogData.getRenderItems();
        if(list!=null && list.size()>0){
                progressStep=1.0f/list.size();
                progress=0;
            for(int i=0 ;i<list.size(); i++){
                AeRenderItem item =list.get(i);
                // Integer percentage before item i; for example, i = 2 of 3 gives 66.
                progress=(i*100)/list.size();
                item.renderer.drawFrame(eglCore, new RenderProgressCallback(this));
                VLogComposeLayer layer = new VLogComposeLayer(item.renderer);
                layer.setStartTimeUs(item.renderer.startUs);
                layer.setCompAndViewSize(playerWidth, playerHeight, surfaceWidth, surfaceHeight);
                layer.setCompEndTime(durationUs);
                layer.initialize();
                layers.add(layer);
            }
        }
        // Audio is set up last; it also sends the prepare-completed notice.
        setupAudioLayer();
    }

    /**
     * Plays from the clock until cancel or export; it resumes first so that clock, audio and
     * layers run together.
     */
    private boolean playLoop() throws Exception {
        boolean isLoopped = false;
        duration = this.durationUs;
        this.resume();

        if (surfaceReady.get() && windowSurface == null) {
                windowSurface.makeCurrent();
        }

        // Preview audio runs live again after any earlier export.
        audioManager.setExporting(false);

        GlViewport.set(surfaceWidth, surfaceHeight);
        GlUtils.clearColor(bgRed, bgGreen, bgBlue, bgAlpha);
        GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);

        // The clock is reset before each playback session.
        clock.reset();
        clock.setPaused(false);
        audioManager.setPaused(false);

        while (!cancelled.get() && !exporting.get()) {
            if (activityPaused.get()) {
                TimeUtil.sleepMillis(10);
                continue;
            }

            // Rebuilds the window surface if it is missing, on the same EGL core.
            if (windowSurface == null && this.surfaceTexture != null) {
                windowSurface = new EglWindowSurface(eglCore, new Surface(surfaceTexture), false);
                boolean valid= windowSurface.create();
                if (!valid) {
                    if (eglCore != null) {
                        eglCore.release();
                        eglCore = null;
                    }
                    LSOLog.e( this.getClass().getName() + " build window surface error.");
                    throw new Exception(this.getClass().getName() + " build window surface error.");
                }
            }

            // Applies a queued switch. A new window surface is built only when the texture
            // changed, but the player and surface sizes are always taken over, followed by a clear
            // of the window.
            if (switchPending.get()) {
                if (pendingTexture != null && pendingSurfaceHeight > 0 && pendingSurfaceWidth > 0) {
                    if (pendingTexture != surfaceTexture) {
                        this.surfaceTexture = pendingTexture;
                        if (windowSurface != null) {
                            windowSurface.release();
                            windowSurface = null;
                        }
                        windowSurface = new EglWindowSurface(eglCore, new Surface(pendingTexture), false);
                        boolean valid= windowSurface.create();
                        if (!valid) {
                            if (eglCore != null) {
                                eglCore.release();
                                eglCore = null;
                            }
                            LSOLog.e( this.getClass().getName() + " build window surface error.");
                            throw new Exception(this.getClass().getName() + " build window surface error.");
                        }
                    }
                    playerWidth = pendingWidth;
                    playerHeight = pendingHeight;
                    surfaceWidth = pendingSurfaceWidth;
                    surfaceHeight = pendingSurfaceHeight;

                    windowSurface.makeCurrent();
                    GlViewport.set(surfaceWidth, surfaceHeight);
                    GlUtils.clearColor(bgRed, bgGreen, bgBlue, bgAlpha);
                    GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);


                    switchPending.set(false);
                    switchRequested.set(false);
                }
            }

            // Per pass, in this order: pending audio, queued layer adds and removes, retired
            // bodies, then redraw of changed template items.
            audioManager.processPending();
            this.layerManager.applyChanges();

            this.releaseRetired();
            this.applyAexTasks();

            // At the end: with looping on, seeks to 0 and resumes. Otherwise final progress, frame
            // and completion are sent once, and isLoopped prevents repeating them while the clock
            // stays completed.
            if (clock != null && clock.completed.get()) {
                // got the end of the video.
                if (looping.get()) {
                    seekToTimeUs(0, false);
                    resume();
                } else {
                    if (!isLoopped) {
                        this.notifyProgress(durationUs);
                        this.notifyFrameUpdated(durationUs);
                        notifyPlayCompleted();
                        pause();
                        isLoopped = true;
                    } else {
                        TimeUtil.sleepMillis(40);
                    }
                }
            } else {
                isLoopped = false;

                boolean needReflush = false;

                if (clock != null) {
                    // While paused, a frame is drawn every pass at the clock time so that seeks
                    // show. While playing, a frame is drawn only at time 0 or after more than one
                    // interval: with 40000 µs and last 1,000,000, a clock at 1,030,000 sleeps
                    // while 1,041,000 draws.
                    long newTimeUs = clock.getCurrentTimeUs();
                    if (paused.get()) {
                        this.currentTimeUs = newTimeUs;
                        TimeUtil.sleepMillis(10);
                        needReflush = true;
                    } else if (newTimeUs == 0 || newTimeUs > this.currentTimeUs + this.frameIntervalUs) {
                        this.currentTimeUs = clock.getCurrentTimeUs();
                        needReflush = true;
                    }
                }

                if (needReflush) {
                    renderFrame(this.currentTimeUs);
                } else {
                    TimeUtil.sleepMillis(15);
                }
            }
            if (seekPending.get() || paused.get()) {
                TimeUtil.sleepMillis(6);
            }

            // The seek target becomes the current time after the pass, and the pending flag is
            // cleared.
            if (this.seekPending.get() && pendingSeekUs >= 0) {
                this.currentTimeUs = this.pendingSeekUs;
                pendingSeekUs = -1;
                seekPending.set(false);
            }
        }
        currentTimeUs = 0;
        return true;
    }

    private boolean exportVideo() throws Exception {
        // Builds the logo if run never did. Encode size defaults to the composition size, and both
        // are aligned to 16.
        if (logoBitmap != null && logoLayer == null) {
            logoLayer = new BitmapLayer4(logoBitmap);
            logoLayer.setCompAndViewSize(playerWidth, playerHeight, surfaceWidth, surfaceHeight);
            logoLayer.setCompEndTime(durationUs);
            logoLayer.initialize();
            if (logoPosition != null) {
                logoLayer.setPosition(logoPosition);
            } else if (logoPoint != null) {
                logoLayer.setPosition(logoPoint.x, logoPoint.y);
            }
        }

        if(this.encodeWidth==0 || this.encodeHeight==0){      //输出0的话，默认采用composition一致的
               this.encodeWidth=this.playerWidth;
               this.encodeHeight=this.playerHeight;
        }
        this.encodeWidth=TimeUtil.alignTo16(this.encodeWidth);
        this.encodeHeight=TimeUtil.alignTo16(this.encodeHeight);

        // Every layer is switched to the encode output size before frames are drawn.
        if (this.fileVideoLayer != null) {
            this.fileVideoLayer.drawFrame(true);
            this.fileVideoLayer.setOutputSize(encodeWidth, encodeHeight);
        }

        // 更新所有层的输出尺寸
        for (LSOVLogLayer layer : layers) {
            layer.drawFrame(true);
            layer.setOutputSize(encodeWidth, encodeHeight);
        }
        layerManager.resizeLayers(encodeWidth,encodeHeight);

        if(this.mvLayer!=null){
            this.mvLayer.drawFrame(true);
            this.mvLayer.setOutputSize(encodeWidth, encodeHeight);
        }
        audioManager.setExporting(true);

        // 音频编码
        this.mixEncodePad = new AudioMixEncodePad();
        this.mixEncodePad.initHead(this.durationUs);
        updateExportPosition(0);


        for (VLogComposeLayer layer : layers) {
            // Only compose layers whose ensureColorFilters() result is non-null and whose volume
            // is above 0 add an audio segment at their composition start.
            if (layer.ensureColorFilters() != null && layer.getAudioVolume() > 0) {
                long originalDur = layer.getOriginalDurationUs();

                AudioFileLayer segment = this.mixEncodePad.addSegment(
                        layer.ensureColorFilters(),
                        originalDur,
                        layer.getStartTimeOfComp()
                );

                segment.setVolume(layer.getAudioVolume());
            }
        }

        // Extra audio layers keep 0 when muted; otherwise the global audioVolume replaces their
        // own. Example: a layer at 0.5 with global 1.0 exports at 1.0.
        for (LSOCamAudioLayer layer : this.audioManager.audioLayers) {
            AudioFileLayer segment = this.mixEncodePad.addSegment(
                    layer.deleteFiles(),
                    layer.getOriginalDurationUs(),
                    layer.getStartTimeOfComp()
            );
            if (segment != null) {
                segment.setVolume(layer.getAudioVolume() == 0 ?layer.getAudioVolume():this.audioVolume);
                segment.setLooping(layer.isLooping());
            }
        }

        this.mixEncodePad.start();
        // ===== 合成开始 =====

        VideoEncoder encoder = new VideoEncoder();
        encoder.init();

        outputPath = FileUtils.createVideoPath();
        int rate = (frameRate==0) ? 25 : frameRate;
        if(encodeBitrate==0){
            // Derived from the encode pixel count unless a bitrate was set.
            encodeBitrate=TimeUtil.bitrateForPixels(encodeWidth*encodeHeight);
        }
        encoder.setup(eglCore, encodeWidth, encodeHeight,encodeBitrate, rate, outputPath);
        encoder.start();

        GlViewport.set(this.encodeWidth, this.encodeHeight);
        GlUtils.clearColor(bgRed, bgGreen, bgBlue, bgAlpha);
        GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
        LayerShader.init();

        this.currentTimeUs = 0;
        boolean isFirstFrame = true;
        int frameIndex = 0;
        // From here on, drawing goes to the encoder surface instead of the window.
        encoder.makeCurrent();

        // The end is inclusive: at 25 fps over 2 s, frame 50 lands at exactly 2,000,000 µs and is
        // encoded, giving 51 frames.
        while (exporting.get() && !cancelled.get() && this.currentTimeUs <= durationUs) {

            updateExportPosition(this.currentTimeUs);

            // The first pass updates visibility and renders each layer at the frame time; the
            // second pass below draws the results into the cleared encode viewport.
            if (this.fileVideoLayer != null) {
                this.fileVideoLayer.isVisibleAt(this.currentTimeUs);
            }
            if(this.mvLayer!=null){
                this.mvLayer.isVisibleAt(currentTimeUs);
            }

            for (LSOVLogLayer layer : layers) {
                layer.isVisibleAt(this.currentTimeUs);
            }

            if (logoLayer != null) {
                logoLayer.isVisibleAt(this.currentTimeUs);
            }

            layerManager.updateTime(currentTimeUs);

            if (this.fileVideoLayer != null) {
                this.fileVideoLayer.renderFrame();
            }

            for (LSOVLogLayer layer : layers) {
                if (layer.isActive())
                    layer.renderFrame();
            }
            if(this.mvLayer!=null){
                this.mvLayer.renderFrame();
            }

            layerManager.drawLayers();

            if (logoLayer != null) {
                logoLayer.renderFrame();
            }

            // 如果发生了错误,也退出.
            if(!LayerShader.isLayerValid(bgRed, bgGreen, bgBlue, bgAlpha,6)){
                this.notifyError(1204);
                this.cancelled.set(true);
                return false;
            }


              GlViewport.set(this.encodeWidth, this.encodeHeight);
              GlUtils.clearColor(bgRed, bgGreen, bgBlue, bgAlpha);
              GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);

            if(this.fileVideoLayer!=null){
                this.fileVideoLayer.drawToViewport();
            }

            for (LSOVLogLayer layer : layers) {
                if (layer.isActive())
                    layer.drawToViewport();
            }
            if(this.mvLayer!=null){
                this.mvLayer.drawToViewport();
            }

            layerManager.updateLayers();

            if (logoLayer != null) {
                logoLayer.drawToViewport();
            }
            LayerShader.flushLayers();

            if (this.currentTimeUs > durationUs) {
                this.currentTimeUs = durationUs;
            }

            encoder.encodeFrame(currentTimeUs);
            // The encoder is drained from the second frame on; a return of -2 reports error 1200
            // but encoding continues.
            if (!isFirstFrame) {
                if(encoder.drainEncoder()==-2){
                    notifyError(1200);
                }
            }
            isFirstFrame = false;

            frameIndex++;
            // Time is computed from the frame index, so rounding does not add up: at 30 fps frame
            // 3 is exactly 100,000 µs.
            currentTimeUs = frameRate != 0 ? (frameIndex * 1_000_000L / frameRate) : (frameIndex * 1_000_000L / 25);
        }

        encoder.stop();
        LayerShader.shutdown();

        encoder.release();

        // Clearing the flag here lets resume and prepareAsync work again.
        exporting.set(false);

        // A cancelled export deletes the file and sends no completion notice.
        if (this.cancelled.get()) {
          FileUtils.deleteFile(outputPath);
        } else {
            // Waits for the mixed audio. If merging succeeds, the merged file is reported and the
            // silent one deleted; otherwise the video-only path is reported.
            String audioPath = this.mixEncodePad.waitForPath();
            String outputFilePath = FileUtils.createVideoPath();

            boolean validAudio = FileUtils.fileExist(audioPath);
            if (validAudio && DrawPadAllRunnable2.mergeAudioVideo(outputPath, audioPath,outputFilePath)) {
                FileUtils.deleteFile(outputPath);
                notifyExportCompleted(outputFilePath);
            } else {
                notifyExportCompleted(outputPath);
            }
        }
        currentTimeUs = 0;
        return true;
    }


    private void setupAudioLayer() throws Exception {
        // Picks one background track in priority order: the video source's own extracted audio,
        // then the MV audio, then musicPath. Each step runs only while audioLayer is still null.
        if (vlogModule != null && vlogModule.vlogData != null) {
            LSOVLogModule module=this.vlogModule;
            if (module.videoSource != null && audioLayer == null && module.videoSource.hasAudio()) {

                AudioCommandEditor editor = new AudioCommandEditor();

                String audioPath = editor.executeGetAudioTrack(module.videoSource.filePath);
                MediaSource preview = new MediaSource(audioPath);
                preview.prepare();
                audioLayer = new LSOCamAudioLayer(preview);
                audioLayer.setStartTimeOfComp(0L);
                if(!this.isPlaying()){
                    this.audioLayer.pausePlayback();
                }
                audioLayer.setHeld(false);
                audioManager.addLayer(audioLayer);
            }
            if(module.mvSource!=null && audioLayer==null){
                String audioPath=module.mvSource.getAudioPath();
                if(audioPath!=null){
                    MediaSource preview = new MediaSource(audioPath);
                    preview.prepare();
                    audioLayer = new LSOCamAudioLayer(preview);
                    audioLayer.setStartTimeOfComp(0L);
                    // MV audio always starts paused, whatever the playback state.
                    audioLayer.pausePlayback();
                    audioLayer.setHeld(this.exporting.get());
                    audioManager.addLayer(audioLayer);
                }
            }
            if (module.musicPath != null && audioLayer == null) {
                MediaSource preview = new MediaSource(module.musicPath);
                if (preview.prepare()) {
                    audioLayer = new LSOCamAudioLayer(preview);
                    audioLayer.setStartTimeOfComp(0L);
                    if(!this.isPlaying()){
                        this.audioLayer.pausePlayback();
                    }
                    audioLayer.setHeld(this.exporting.get());
                    audioManager.addLayer(audioLayer);
                }
            }
            // Prepare completion fires whether or not a track was found; a missing module throws
            // instead.
            notifyPrepareCompleted();
        } else {
            throw new Exception("addAeModule error. module json is null");
        }
    }

    /**
     *  渲染(显示)某帧
     */
    private void renderFrame(long timeUs) {

        // A failed layer check cancels the renderer, which ends playLoop and then the main loop.
        if(!LayerShader.isLayerValid(bgRed, bgGreen, bgBlue, bgAlpha,6)){
            this.notifyError(1204);
            this.cancelled.set(true);
            return;
        }

        // Audio is driven by the frame time.
        audioManager.updateTime(timeUs);

        // The first pass sets visibility and renders each active layer at timeUs, in the same
        // order the second pass draws them.
        if (fileVideoLayer != null) {
            fileVideoLayer.isVisibleAt(timeUs);
            if(fileVideoLayer.isActive()){
                fileVideoLayer.renderFrame();
            }
        }

        for (LSOVLogLayer layer : layers) {
            layer.isVisibleAt(timeUs);
            if (layer.isActive())
                layer.renderFrame();
        }

        if(mvLayer!=null){
            mvLayer.isVisibleAt(timeUs);
            if(mvLayer.isActive()){
                mvLayer.renderFrame();
            }
        }

        layerManager.updateTime(timeUs);  //给所有层,更新时间

        layerManager.drawLayers();

        if (logoLayer != null) {
            logoLayer.isVisibleAt(timeUs);
            if(logoLayer.isActive()){
                logoLayer.renderFrame();
            }
        }

        // The window is made current and cleared, then the active layers are drawn into the
        // surface viewport.
        windowSurface.makeCurrent();
        GlViewport.set(surfaceWidth, surfaceHeight);
        GlUtils.clearColor(bgRed, bgGreen, bgBlue, bgAlpha);
        GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);

        if (fileVideoLayer != null) {
            if(fileVideoLayer.isActive()){
                fileVideoLayer.drawToViewport();
            }
        }
        for (LSOVLogLayer layer : layers) {
            if (layer.isActive()){
                layer.drawToViewport();
            }
        }
        if(mvLayer!=null){
            if(mvLayer.isActive()){
                mvLayer.drawToViewport();
            }
        }

        layerManager.updateLayers();

        if (logoLayer != null) {
            if(logoLayer.isActive()){
                logoLayer.drawToViewport();
            }
        }
        LayerShader.flushLayers();

        // EGL presentation time is in nanoseconds, so µs are multiplied by 1000.
        windowSurface.setPresentationTime(timeUs * 1000);
        windowSurface.swapBuffers();

        // Searches only when time is not before the first asset and has left the current asset's
        // range. The last match wins: with A at 0 to 5 s and B at 5 to 8 s, time 5.0 selects B at
        // index 1.
        float s=TimeUtil.roundToHundredths(timeUs);
        // 当前时间离开了当前素材的范围时,重新查找当前素材
        if (!(s < firstAsset.startTimeS)
                && (currentAsset == null || s > (currentAsset.startTimeS + currentAsset.durationS) || s < currentAsset.startTimeS)) {

            List<LSOVLogAsset> visibleAssetList = new ArrayList<>();

            for (int i = 0; i < assets.size(); i++) {
                LSOVLogAsset asset = assets.get(i);
                if (s >= asset.startTimeS && s <= (asset.startTimeS + asset.durationS)) {
                    currentAssetIndex = i;
                    visibleAssetList.add(asset);
                }
            }

            currentAsset = visibleAssetList.isEmpty() ? null : visibleAssetList.get(visibleAssetList.size() - 1);
            if (currentAsset != null) {
                notifyAssetChanged(currentAssetIndex, currentAsset);
            }
        }

        if (seekPending.get() == false && !this.paused.get()) {   //如果不是seek或用户手动暂停时,才能回调给客户端
            notifyProgress(timeUs);
        }
        // Frame updates are skipped when the time equals the last reported one, for example right
        // after seekToVLogAsset.
        if (this.lastSeekUs != timeUs) {
            this.lastSeekUs = timeUs;
            notifyFrameUpdated(timeUs);
        }
    }

    public void pause() {
        // Repeated calls do nothing. Otherwise layers are stopped through onInitialize, and the
        // layer manager, clock and audio are paused before PAUSE is reported.
        if (paused.get()) {
            return;
        }
        paused.set(true);

        if (fileVideoLayer != null) {
            fileVideoLayer.onInitialize();
        }

        if(mvLayer!=null){
            mvLayer.onInitialize();
        }
        for (LSOVLogLayer layer : layers) {
            layer.onInitialize();
        }

        layerManager.setLayersPaused(true);
        clock.setPaused(true);
        audioManager.setPaused(true);

        this.notifyStateChanged(LSOStateType.PAUSE);
    }


    public void resume() {
        // Ignored during export or when not paused. Setting PLAYING also releases the main loop's
        // wait. A pending seek time is applied before the layers restart.
        if (exporting.get()) return;
        if (!paused.get()) {
            return;
        }
        for(LSOVLogLayer layer : this.layers){
            layer.setSelected(false);
        }
        if (clock != null) {
            state.set(RENDER_STATE_PLAYING);
            if (seekPending.get() && this.pendingSeekUs >= 0) {
                this.currentTimeUs = this.pendingSeekUs;
                this.pendingSeekUs = -1;
            }
            if (fileVideoLayer != null) {
                fileVideoLayer.onStart();
            }
            if(mvLayer!=null){
                mvLayer.onStart();
            }
            for (LSOVLogLayer layer : layers) {
                layer.onStart();
            }
            seekPending.set(false);
            paused.set(false);
            layerManager.setLayersPaused(false);
            clock.setPaused(false);
            audioManager.setPaused(false);
        }
        notifyStateChanged(LSOStateType.PLAYING);
    }


    public void seekToTimeUs(long timeUs, boolean isForce) {
        // Clamps into 0..durationUs; for example, -5 becomes 0 and 20 s on a 13 s composition
        // becomes 13 s. With isForce, playback is paused first. PLAYING is set so the main loop
        // enters playLoop, which draws the sought frame.
        if (clock != null) {
            if (!paused.get() && isForce) {
                this.pause();
            }

            if (timeUs < 0) {
                timeUs = 0;
            }
            if (timeUs > durationUs) {
                timeUs = durationUs;
            }

            this.state.set(RENDER_STATE_PLAYING);

            this.clock.seekTo(timeUs);
            seekPending.set(true);
            this.pendingSeekUs = timeUs;
        }
    }

    public void seekToVLogAsset(LSOVLogAsset vLogAsset) {
        // Rejects assets not in the module's list, then pauses and clears selection.
        if (clock == null || vlogModule == null || !vlogModule.getVLogAssetList().contains(vLogAsset)) {
            LSOLog.e("--seekToVLogAsset error. asset :" + vLogAsset);
            return;
        }

        if (!this.paused.get()) {
            this.pause();
        }

        for(LSOVLogLayer layer : this.layers){
            layer.setSelected(false);
        }
        // 1. 计算目标帧时间（取VLogAsset的中间时间点）
        long targetTimeUs = (long) ((vLogAsset.startTimeS + vLogAsset.durationS / 2.0f) * 1000 * 1000);

        // 2. 设置seek目标并更新时钟
        clock.seekTo(targetTimeUs);
        seekPending.set(true);
        pendingSeekUs= targetTimeUs;
        state.set(RENDER_STATE_PLAYING);

        // 3. 更新当前Asset和索引（确保currentAsset/currentAssetIndex与seek目标一致）
        currentAsset = vLogAsset;
        // The index is taken from the first equal entry in assets.
        for (int i = 0; i < assets.size(); i++) {
            if (assets.get(i).equals(currentAsset)) {
                currentAssetIndex = i;
                break;
            }
        }

        // 4. 通知当前素材和时间
        notifyAssetChanged(currentAssetIndex, currentAsset);
        notifyProgress(targetTimeUs);
        this.lastSeekUs = targetTimeUs;
        notifyFrameUpdated(targetTimeUs);

    }

    public long getCurrentTimeUs() {
        return currentTimeUs;
    }

    public long getDurationUs() {
        return durationUs;
    }

    public void cancel() {
        // Only after setup has begun. The cancel task runs on a new thread, kept in the static
        // cancelThread.
        if (state.get() >= RENDER_STATE_SETUP) {
            this.cancelled.set(true);
            cancelThread=new Thread(new RenderCancelTask2(this));
            cancelThread.start();
        }
    }

    public boolean isRunning() {
        // True from INITIALIZED onward.
        if (state.get() > RENDER_STATE_SETUP) {
            return true;
        }

        return false;
    }

    private void waitForReady() {
        // Waits in 200 ms slices until ready is set; interruptions are ignored.
        synchronized (lock) {
            while (ready == false) {
                try {
                    lock.wait(200);
                } catch (InterruptedException ie) { /* not expected */ }
            }
        }
    }

    private void notifyReady() {
        synchronized (lock) {
            // The flag is set under the lock before notify, so the wait loop sees it even if it
            // was not yet waiting.
            ready = true;
            lock.notify();    // signal waitForReady()
        }
    }


    @Override
    public void release() {
        this.cancel();
    }

    @Override
    public void finalize() {
        this.release();
    }

    /**
     * Static entry so that other classes in the package can run loadEndText.
     */
    static void runLoadEndText(LSOVLogPlayerRender render, String json) {
        render.loadEndText(json);
    }

    // 等待渲染线程清理完成
    static void waitForRenderDone(LSOVLogPlayerRender render) {
        // done is cleared first, then the call waits in 200 ms slices until the render thread sets
        // it, and it is cleared again so the next wait starts fresh.
        render.done = false;
        synchronized (render.lock) {
            while (!render.done) {
                try {
                    render.lock.wait(200);
                } catch (InterruptedException ie) { /* not expected */ }
            }
        }
        render.done = false;
    }

    static Thread clearCancelThread() {
        // Drops the static reference; the return value is always null.
        cancelThread = null;
        return null;
    }
}
