/*
 * Mixes image, GIF, image-list, video, MV and audio layers into one composition and draws it on a
 * single background GL thread. setup starts that thread, which builds an EGL context on the given
 * Surface, reports readiness through readyLock, and then idles until startPreview moves the state
 * to 604. The preview loop draws the layers at the playback clock's time, while pause, resume and
 * seek change shared atomic flags that each pass reads. When exporting is set, the thread leaves
 * preview, renders every frame from zero into an encoder at fixed steps, mixes all audio
 * separately and merges the two into one file. Videos added from other threads wait in a pending
 * list that the GL thread applies, and cancel ends the loops while a helper thread waits for the
 * GL thread to finish.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 编辑合成渲染器.
 */
public class LSOEditCompositionRender extends LSOEditPlayerFeedback implements Runnable {
  // ////////////////////////////////////////////////////////////////////////////////////////////////

  private Context context;

  // ////////////////////////////////////////////////////////////////////////////////////////////////

  private EglWindowSurface eglHelper;

  /**
   * Created in renderLoop on the GL thread. It is released by exportLoop, at the end of
   * renderLoop, or in run when a failure occurs.
   */
  private EglCore eglCore;

  /**
   * renderLoop builds its window surface from this, so it has to be set before setup.
   */
  private Surface surface = null;

  /**
   * Copied into each layer when the layer is added, and used as the export size when startExport
   * got no size.
   */
  private int compWidth;

  private int compHeight;

  /**
   * Viewport size for preview drawing, also handed to each layer as its view size.
   */
  private int surfaceWidth;

  private int surfaceHeight;

  /************************ 渲染器的相关参数 *****************************/
  final Object readyLock = new Object();
  /**
   * Set true by renderLoop as the thread ends. waitForFinish reads it.
   */
  volatile boolean finished = false;
  private AtomicBoolean paused = new AtomicBoolean(false); // 暂停; 预览时有用.
  /**
   * 601 is idle. setup sets 602 while the thread starts, renderLoop sets 603 once GL is ready, and
   * startPreview sets 604, which ends the idle loop. The state returns to 601 when the thread ends
   * or fails.
   */
  private AtomicInteger state = new AtomicInteger(601);    // 状态
  /**
   * Checked by every loop on the GL thread. renderLoop clears it again before finishing, so the
   * object can be set up anew.
   */
  AtomicBoolean cancelled = new AtomicBoolean(false);      // 是否取消.

  // ===============================================
  private PlaybackClock timer;           // 时钟.
  /**
   * Minimum clock advance between two drawn preview frames. Only setFrameRate changes it, and only
   * for rates from 21 to 59.
   */
  private long frameIntervalUs = 40000L; // 25FPS
  private LayerGroup layerManager;
  /**
   * Holds the LSOAudioLayer objects. Adds and removes are queued and take effect when the GL
   * thread calls applyPending.
   */
  private LayerScheduler audioManager;
  private int frameRate = 25;                // 25fps
  private int bitRate = 4 * 1024 * 1024;     // 4M
  /**
   * True while pendingLayers holds a layer the GL thread has not yet applied. While it is true,
   * further async adds are refused.
   */
  private AtomicBoolean loadingVideo = new AtomicBoolean(false);
  private int pendingIndex = -1;
  /**
   * Written under layersLock by the async add methods, then consumed and set to null by
   * applyPendingLayers on the GL thread.
   */
  List pendingLayers = null;
  private Object layersLock = new Object();
  private LSOLayer currentLayer = null;
  private boolean pauseOnFrame = false;
  private Object gLock = new Object();
  /**
   * Read by ConcatFrameListener so that progress reports say which pending layer is preparing.
   */
  int layerIndex = 0;                         // 第几个视频图层, 从1开始计数.
  private int layerCount = 0;                 // 图层的总数, 与layerIndex搭配使用.

  // ======================================
  private int frameCounter = 0;           // 临时用于计算当前的时间戳.
  /**
   * In preview, the time of the last drawn frame. During export, the time of the frame about to be
   * encoded.
   */
  private long currentTimeUs = 0;

  // ===============================================
  private String outputPath;
  /**
   * Set by startExport. previewLoop stops once it sees this, exportLoop runs while it is true, and
   * exportLoop clears it when done.
   */
  private AtomicBoolean exporting = new AtomicBoolean(false);
  private AudioEncodePad audioMixer;
  /**
   * A value of 0 makes exportLoop fall back to the composition size.
   */
  private int exportWidth = 0;
  private int exportHeight = 0;

  /**
   * Stays -1 while no seek is pending.
   */
  private long seekTargetUs = -1; // 需要跳转的目标.
  private AtomicBoolean seeking = new AtomicBoolean(false); // 是否跳转.
  /**
   * Static, so it is shared by all instances. It holds the cancel helper thread, not the GL
   * thread, and updateCompositionSize joins it.
   */
  static Thread renderThread = null;

  /**
   * Drawn before all other layers in each frame, so it lies beneath them.
   */
  private LSOBGBitmapLayer bgLayer;
  private LSOBGBitmapLayer oldBgLayer;// 用于更新背景图片时,保存旧的背景.
  private Object bgLock = new Object();

  // ////////////////////////////////////////////////////////////////////////////////////////////////

  public LSOEditCompositionRender(Context ctx) {
    // durationUs is inherited from the feedback base class and is copied into the clock here.
    super();
    context = ctx;
    timer = new PlaybackClock();
    timer.setDurationUs(durationUs);
    layerManager = new LayerGroup(false);
    audioManager = new LayerScheduler();
  }

  /**
   * 设置合成的帧率, 默认25fps
   *
   * @param rate 例如25,
   */
  public void setFrameRate(int rate) {
    // frameRate is always stored and is used by export even outside 21 to 59. The preview interval
    // uses integer division: 30 fps gives 1000000 / 30 = 33333 us, while 60 fps leaves the
    // previous interval unchanged.
    frameRate = rate;
    if (frameRate > 20 && frameRate < 60) {
      frameIntervalUs = (long) (1000000 / frameRate);
    }
  }

  /**
   * 设置视频编码的比特率,默认4M;
   *
   * @param rate 比特率.
   */
  public void setEncoderBitRate(int rate) {
    // Rates of 1048576 or less are ignored, keeping the 4194304 default or the last accepted rate.
    if (rate > 1048576) {
      this.bitRate = rate;
    }
  }

  /**
   * 更新合成的大小(视频的大小).
   *
   * @param w
   * @param h
   */
  public void updateCompositionSize(int w, int h) {
    // If a cancel helper thread is still waiting on an earlier render, this blocks for up to one
    // second so that shutdown can end before the new size is stored.
    if (LSOEditCompositionRender.renderThread != null) {
      try {
        LSOEditCompositionRender.renderThread.join(1000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      LSOEditCompositionRender.renderThread = null;
    }

    // Only layers added after this call get the new size, because each add method copies the size
    // at that moment.
    this.compWidth = w;
    this.compHeight = h;
  }

  /**
   * Like the composition size, these values are copied into each layer when it is added, so set
   * them before adding layers.
   */
  public void setSurface(Surface sf, int w, int h) {
    surface = sf;
    surfaceWidth = w;
    surfaceHeight = h;
  }

  /**
   * 添加一个图片图层
   *
   * @param bitmap      bitmap形式的资源.
   * @param startTimeUs 图层在合成中的开始时间.
   * @return LSOBitmapLayer  如果bitmap为null,return null.
   */
  public LSOBitmapLayer addBitmapLayer(Bitmap bitmap, long startTimeUs) {
    // A null bitmap logs a warning and returns null. Otherwise the layer gets the current
    // composition and surface sizes and is queued in layerManager.
    if (bitmap != null) {
      LSOBitmapLayer layer = new LSOBitmapLayer(bitmap);
      layer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
      layer.setStartTimeOfComp(startTimeUs);
      layerManager.addLayer(layer);
      layer.canProcessOnGpu();
      return layer;
    } else {
      LSOLog.w("addBitmapLayer error byteBuffer is null");
      return null;
    }
  }

  /**
   * Same as the Bitmap overload, but the layer is built from an LSOBitmapAsset.
   */
  public LSOBitmapLayer addBitmapLayer(LSOBitmapAsset asset, long startTimeUs) {
    if (asset != null) {
      LSOBitmapLayer layer = new LSOBitmapLayer(asset);
      layer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
      layer.setStartTimeOfComp(startTimeUs);
      layerManager.addLayer(layer);
      layer.canProcessOnGpu();
      return layer;
    } else {
      LSOLog.w("addBitmapLayer error byteBuffer is null");
      return null;
    }
  }

  /**
   * A null asset returns null without logging anything.
   */
  public LSOGifLayer addGifLayer(LSOGifAsset asset, long layerStartTimeUs) {
    if (asset != null) {
      LSOGifLayer layer = new LSOGifLayer(asset);
      layer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
      layer.setStartTimeOfComp(layerStartTimeUs);
      layerManager.addLayer(layer);
      layer.canProcessOnGpu();
      return layer;
    } else {
      return null;
    }
  }

  /**
   * 添加一组bitmap的图层.
   */
  public LSOBitmapListLayer addBitmapListLayerFromPaths(List bitmaps, long layerDurationUs, long layerStartTimeUs) {
    // Only the first path is checked and decoded. Its width and height are given as the size of
    // the whole list, so the other images are assumed to match it.
    if (bitmaps != null && bitmaps.size() > 0) {
      String imgPath = (String) bitmaps.get(0);

      if (!FileUtils.fileExist(imgPath)) {
        return null;
      }
      Bitmap testBit = TimeUtil.decodeBitmap(imgPath);
      if (testBit == null) {
        return null;
      }
      LSOBitmapListLayer layer = new LSOBitmapListLayer(bitmaps, layerDurationUs, testBit.getWidth(), testBit.getHeight());
      layer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
      layer.setStartTimeOfComp(layerStartTimeUs);
      layerManager.addLayer(layer);
      layer.canProcessOnGpu();
      return layer;
    } else {
      return null;
    }
  }

  /**
   * 支持Bitmap类型的.
   */
  public LSOBitmapListLayer addBitmapListLayerFromBitmaps(List bitmaps, long layerDurationUs, long layerStartTimeUs
  )
  {
    // An empty or null list returns null. The bitmaps are handed to the layer as they are.
    if (bitmaps != null && bitmaps.size() > 0) {
      LSOBitmapListLayer layer = new LSOBitmapListLayer(bitmaps, layerDurationUs);
      layer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
      layer.setStartTimeOfComp(layerStartTimeUs);
      layerManager.addLayer(layer);
      layer.canProcessOnGpu();
      return layer;
    } else {
      return null;
    }
  }


  /**
   * @return 当前的时间;
   */
  public long getCurrentTimeUs() {
    // previewLoop updates this when it draws a frame, resume and seeking update it, and exportLoop
    // steps it during export.
    return currentTimeUs;
  }

  /**
   * 异步后台加载一个视频文件
   * 通过监听OnLanSongSDKAddVideoProgressListener来获取加载的进度
   *
   * @param asset     LSOVideoAsset对象, 封装了视频的一个引用.
   * @param startTime 加入Common中的开始时间
   */
  public boolean addVideoLayerAsync(LSOVideoAsset asset, long startTime, OnAddAssetProgressListener listener
  ) {
    // Only one async add can be pending at a time. This returns false until the GL thread has
    // applied the previous one.
    if (loadingVideo.get()) {
      LSOLog.e("正在加载其他视频文件, 请再增加完毕后在操作.");
      return false;
    }
    this.pause();//如果此时正在播放,则需要暂停.

    // The weight comes from the probed decoder type and is forced to 0 for assets that cannot be
    // decoded fast. It only matters when a new cache entry is made.
    int cacheWeight = TimeUtil.getDecoderType(asset.probe);
    VideoAsset bgLayer;

    // VideoAsset instances are shared per file path through AssetCache, so adding the same file
    // again reuses the cached asset instead of decoding it again.
    if (!AssetCache.getInstance().contains(asset.videoPath)) {
      bgLayer = new VideoAsset(asset, asset.videoPath);
      if (!asset.fastDecodable) {
        cacheWeight = 0;
      }
      AssetCache.getInstance().put(asset.videoPath, cacheWeight, bgLayer);
    } else {
      bgLayer = AssetCache.getInstance().get(asset.videoPath).videoAsset;
    }

    LSOVideoLayer layer = new LSOVideoLayer(bgLayer);

    // Replaces any earlier listener, so progress for this add goes to the new one.
    setOnAddVideoProgressListener(listener);
    layer.setStartTimeOfComp(startTime);
    synchronized (layersLock) {
      pendingLayers = new ArrayList();  // 如果重复加载,则会加载多个文件, 这里要new出来.
      pendingLayers.add(layer);
      // The flag is set inside the same lock as the list, so applyPendingLayers always sees both
      // together.
      loadingVideo.set(true);
    }
    return true;
  }

  /**
   * Unlike addVideoLayerAsync, this neither pauses playback nor uses AssetCache.
   * applyPendingLayers picks its branch from the layer's own type checks.
   */
  public boolean addMVLayerAsync(LSOMVAsset asset, long startUs, OnAddAssetProgressListener listener) {
    if (loadingVideo.get()) {
      LSOLog.e("正在加载其他视频文件, 请再增加完毕后在操作.");
      return false;
    }
    LSOMVLayer layer = new LSOMVLayer(asset);
    layer.setStartTimeOfComp(startUs);
    setOnAddVideoProgressListener(listener);
    synchronized (layersLock) {
      pendingLayers = new ArrayList();  // 如果重复加载,则会加载多个文件, 这里要new出来.
      pendingLayers.add(layer);
      loadingVideo.set(true);
    }
    return true;
  }

  /**
   * 增加一个音频图层
   *
   * @param aacPath        音频文件
   * @param layerStartTime 音频加入Common中的开始时间
   * @return LSOAudioLayer 或null
   */
  public LSOAudioLayer addAudioLayer(String aacPath, long layerStartTime) {
    // Returns null when the source fails to prepare. Otherwise the layer is queued and joins the
    // mix on the GL thread's next pass.
    MediaSource audioDecoder = new MediaSource(aacPath);
    if (audioDecoder.prepare()) {
      LSOAudioLayer layer = new LSOAudioLayer(audioDecoder, !this.isPlaying());
      layer.prepare();
      layer.setStartTimeOfComp(layerStartTime);
      // When nothing is playing, the new layer starts suspended so it stays silent until resume
      // calls setAllPlaying.
      if (!this.isPlaying()) {
        layer.suspend();
      }
      layer.setSuspended(exporting.get());
      audioManager.queueAdd(layer);
      return layer;
    } else {
      return null;
    }
  }

  /**
   * 移除一个图层
   *
   * @param layer 图层
   */
  public void removeLayer(LSOLayer layer) {
    // Delegates to layerManager, which decides when the layer actually leaves the render list.
    if (null != layerManager) {
      layerManager.removeLayer(layer);
    }
  }

  /**
   * 从图层队列中删除所有的图层
   */
  public void removeAllLayers() {
    if (null != layerManager) {
      layerManager.requestClear();
    }
  }

  /**
   * 删除一个已加入到Common中的音频.
   */
  public void removeAudioLayer(LSOAudioLayer audioLayer) {
    if (null != audioLayer) {
      // A null layer is ignored. Otherwise the removal is queued, like adds, for the GL thread.
      audioManager.queueRemove(audioLayer);
    }
  }

  /**
   * 删除所有的音频.
   */
  public void removeALLAudioLayer() {
    if (null != audioManager) {
      audioManager.requestClear();
    }
  }

  /**
   * 启动一个后台的渲染线程, 并初始化渲染环境.
   *
   * @return 执行的的结果.
   */
  public boolean setup() {
    // Only the first call, made from state 601, starts a thread. The call blocks until the thread
    // leaves 602 and returns true only if GL setup reached 603. Later calls made while the thread
    // is alive return true at once.
    if (state.get() == 601) {
      state.set(602);
      new Thread(this).start();
      this.waitForReady();
      if (state.get() == 603) {
        return true;
      } else {
        return false;
      }
    } else if (state.get() > 601) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * 线程启动后,您可以马上调用这个函数开始播放.
   *
   * @param pauseOnFrame 表示在每一帧都暂停, 主要用于测试情况,
   */
  public void startPreview(boolean pauseOnFrame) {
    // Needs a valid surface, otherwise error 1206 is reported. The call is refused while exporting
    // and logs an error if setup has not reached 603.
    if (surface != null && surface.isValid()) {
      this.pauseOnFrame = pauseOnFrame;
      if (exporting.get()) {
        LSOLog.e("startPreview error.  exporting.  code is 20013");
        return;
      }
      if (state.get() >= 603) {
        this.resume();
        // Moving from 603 to 604 ends renderLoop's idle loop and starts previewLoop.
        state.set(604);
      } else {
        LSOLog.e("play error.  code is 20013");
      }
    } else {
      notifyError(1206);
    }
  }

  /**
   * 开始使用编码器, 渲染并导出视频. 可以放在任何线程.
   *
   * @param width  编码器宽度
   * @param height 编码器高度
   */
  public void startExport(int width, int height) {
    // A width or height of 0 or less is ignored and leaves the previous export size in place.
    if (width > 0 && height > 0) {
      exportWidth = width;
      exportHeight = height;
      this.startExport();
    }
  }

  /**
   * 使用当前的参数开始导出视频文件,可以放在任意线程
   */
  public void startExport() {
    if (exporting.get()) {
      return;
    }
    // Export can only start while previewing. Setting the flag makes previewLoop exit, and
    // renderLoop then calls exportLoop on the GL thread.
    if (state.get() == 604) {

      exporting.set(true);
    } else {
      LSOLog.e("play error.  code is 20014");
    }
  }

  @Override
  public void run() {
    try {
      renderLoop();
    } catch (Exception e) {
      LSOLog.e("LSOConcatCompositionRender run is error!!!", e);
      // 出错时释放所有资源.
      LayerShader.shutdown();

      if (bgLayer != null) {
        bgLayer.release();
      }

      layerManager.clearAllLayers();
      audioManager.releaseAll();

      if (eglHelper != null) {
        eglHelper.release();
        eglHelper = null;
      }

      if (eglCore != null) {
        eglCore.release();
        eglCore = null;
      }
      notifyError(1200);
      state.set(601);
      TimeUtil.sleepMillis(30000);
    }
  }

  /**
   * Runs three phases on the GL thread: idle at 603 until preview starts, previewLoop, then
   * exportLoop if export was requested. After these it tears down GL and resets the flags.
   */
  private void renderLoop() throws Exception {
    TimeUtil.logRunning(getClass().getName());

    eglCore = new EglCore(1);
    if (surface != null) {
      eglHelper = new EglWindowSurface(eglCore, surface);
      if (!eglHelper.create()) {
        if (eglCore != null) {
          eglCore.release();
          eglCore = null;
        }
        LSOLog.e("LSOConcatCompositionRender build window surface error.");

        throw new Exception("LSOConcatCompositionRender build window surface error.");
      }
    }
    // The context has to be current before the first clear and before LayerShader.init, which
    // needs a GL context.
    eglHelper.makeCurrent();
    GlViewport.set(surfaceWidth, surfaceHeight);
    GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
    GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
    LayerShader.init();
    // Setting 603 before the notify lets waitForReady see the ready state when it wakes.
    state.set(603);

    synchronized (readyLock) {
      readyLock.notify();
    }

    // 最主要的预览渲染状态.
    while (state.get() == 603) {

      // Each idle pass applies queued layer, audio and async video changes, so assets prepare
      // before playback starts. It also clears the screen to the background colour and sleeps 10
      // ms.
      if (cancelled.get()) {
        break;
      }

      layerManager.renderLayersSafe(eglCore); // 当前有带更新的层吗? 马上给其设置上下文环境
      audioManager.applyPending();
      applyPendingLayers();
      eglHelper.makeCurrent();
      GlViewport.set(surfaceWidth, surfaceHeight);
      GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
      GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
      TimeUtil.sleepMillis(10);

      // A background that setBackGroundBitmapAsset replaced is released here on the GL thread,
      // between frames, while the new background is already in use.
      synchronized (bgLock) {
        if (oldBgLayer != null) {
          oldBgLayer.release();
          oldBgLayer = null;
        }
      }
    }

    // One more pass after the idle loop ends picks up changes queued just before startPreview.
    TimeUtil.sleepMillis(5);
    if (!cancelled.get()) {
      layerManager.renderLayersSafe(eglCore);
      this.audioManager.applyPending();

      synchronized (bgLock) {
        if (oldBgLayer != null) {
          oldBgLayer.release();
          oldBgLayer = null;
        }
      }
    }

    // 预览状态 + 导出模式
    if (!cancelled.get()) {
      // previewLoop returns on cancel or when export starts, and exportLoop then runs only if
      // export was requested.
      this.previewLoop();
    }
    if (!cancelled.get() && exporting.get()) {
      this.exportLoop();
    }
    // By this point previewLoop has released the window surface, and exportLoop has released
    // eglCore if it ran, hence the null checks.
    if (eglCore != null) {
      LayerShader.shutdown();
      if (eglHelper != null) {
        eglHelper.release();
        eglHelper = null;
      }
      eglCore.release();
      eglCore = null;
    }
    // Clearing the flags and returning to 601 allows setup to start a fresh thread later.
    cancelled.set(false);
    paused.set(false);
    seeking.set(false);
    state.set(601);
    TimeUtil.logCompleted(getClass().getName());
    // Wakes waitForFinish on the cancel helper thread.
    synchronized (readyLock) {
      finished = true;
      readyLock.notify();
    }
  }

  /**
   * 这里不能放在UpdateViewport之后.
   * 一定要放在渲染的前面,也就是状态函数的后面.
   */
  private void applyPendingLayers() throws Exception {

    // Holding layersLock means an async add on another thread cannot swap the list in the middle
    // of this. The method is called on every idle and preview pass.
    synchronized (layersLock) {
      if (loadingVideo.get()) {
        ArrayList readyLayers = new ArrayList();
        // The copy is handed to notifyLayersChanged, because pendingLayers is set to null after
        // the loop.
        readyLayers.addAll(pendingLayers);
        if (pendingLayers != null && pendingLayers.size() > 0) {

          // These feed the progress listener. A single pending layer is reported as index 1 of 1.
          layerCount = pendingLayers.size();
          for (int i = 0; i < layerCount; i++) {
            layerIndex = i + 1;
            LSOLayer layer = (LSOLayer) pendingLayers.get(i);

            // While paused, a newly applied layer is rewound to its start.
            if (paused.get()) {
              layer.rewind();// 重新设置视频到开始位置
            }
            // Concat and plain video layers are both handled as LSOVideoLayer.
            if (layer.isConcatVideoLayer() || layer.isVideoLayer()) {
              LSOVideoLayer videoLayer = (LSOVideoLayer) layer;
              VideoAsset bgLayer = videoLayer.getVideoAsset();

              layerManager.addPendingLayer(layer);

              // The frame listener must be attached before bgLayer.prepare(eglCore), as the original
              // comment notes.
              bgLayer.setReadyListener(new ConcatFrameListener(this)); // 必须放在setup前.
              // The asset prepares on this thread's EGL core and reports progress through
              // ConcatFrameListener.
              bgLayer.prepare(eglCore);
              layer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
              layer.initTransform();
            } else if (layer.isVideoEffectLayer()) {

              layer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
              layer.initTransform();
              layerManager.addPendingLayer(layer);
            } else {
              // Layers of other types are only sized and given their transform here.
              layer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
              layer.initTransform();
            }
          }
          pendingLayers = null;
        }
        // The flag is cleared and listeners are notified even when the pending list was empty.
        loadingVideo.set(false);
        pendingIndex = -1;
        notifyLayersChanged(readyLayers);

      }
    }
  }

  /**
   * 预览过程中, 按照时间戳来绘制所有的图层.
   */
  private boolean previewLoop() throws Exception {
    // Prevents the end-of-playback handling from running again on every pass while the clock stays
    // completed.
    boolean ended = false;
    timer.start();

    eglHelper.makeCurrent();

    GlViewport.set(surfaceWidth, surfaceHeight);
    GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
    GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);

    while (!cancelled.get()) {

      // Leaving now keeps the layers alive, because the check near the end skips clearing them
      // while exporting.
      if (exporting.get()) {// 预览时点击导出, 此时要立即停止预览并导出.
        break;
      }

      // Pending layer and audio changes are applied before drawing on each pass.
      layerManager.renderLayersSafe(eglCore); // 当前有带更新的层吗? 马上给其设置上下文环境
      audioManager.applyPending();

      synchronized (bgLock) {
        if (oldBgLayer != null) {
          oldBgLayer.release();
          oldBgLayer = null;
        }
      }

      applyPendingLayers();

      // When the clock completes, the time is pinned to the duration, a final tick is sent and
      // playback pauses, all once. ended resets when the clock runs again.
      if (timer != null && timer.completed.get()) {
        // 总计时器结束.
        if (!ended) {
          setCurrentTime(getDurationUs());
          notifyPlayTick();
          pause();
          ended = true;
        }
      } else {
        // 预览时保持帧率.
        ended = false;
        // While paused, every pass redraws at the clock's time, so a seek is shown at once. While
        // playing, a frame is drawn only at time 0 or when the clock is more than one interval
        // past the last frame: with a 40000 us interval and the last frame at 80000, a clock of
        // 119000 waits, while 120500 draws.
        boolean shouldSwapFrame = false;
        if (timer != null) {
          long curTime = timer.getCurrentTimeUs();
          if (paused.get()) {
            shouldSwapFrame = true;
            currentTimeUs = curTime;
          } else if (curTime == 0 || curTime > currentTimeUs + frameIntervalUs) { // 为0时,或者与上一次的时间间隔超过预计中的间隔,就绘制.
            shouldSwapFrame = true;
            currentTimeUs = timer.getCurrentTimeUs();
          }
        }

        if (shouldSwapFrame) {
          long thisTime = currentTimeUs;
          // Drawing is skipped, and 1204 is reported, when the shader check fails.
          if (!LayerShader.isLayerValid(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha, 3)) {
            notifyError(1204);
          } else {
            // The feedback time is only advanced during normal playback, not while seeking or
            // paused.
            if (!seeking.get() && !paused.get()) {
              setCurrentTime(thisTime);
            }

            // 背景图片层
            if (bgLayer != null) {
              bgLayer.onTimeChanged(thisTime);
              if (!bgLayer.isDisplayAtCurrentTime()) {
                bgLayer.release();
                bgLayer = null;
              }
            }
            // Order of each frame: advance layer times and audio, apply transforms, clear, then
            // draw the background before the other layers so it lies beneath them.
            layerManager.updateLayersTime(thisTime);
            audioManager.seekAll(thisTime);

            if (bgLayer != null) {
              bgLayer.applyTransform();
            }
            layerManager.refreshLayers();
            GlViewport.set(surfaceWidth, surfaceHeight);
            GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
            GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
            if (bgLayer != null) {
              bgLayer.refreshTexture();
            }
            layerManager.processLayers();

            // 渲染完毕后释放着色器
            LayerShader.flushLayers();

            // The time is converted from microseconds to nanoseconds before the buffers are
            // swapped.
            eglHelper.setPresentationTime(thisTime * 1000);  // 将要输出的时间戳放去EGL,用来显示.
            eglHelper.swapBuffers();
          }

          // Pauses after every drawn frame when startPreview was asked to do so.
          if (pauseOnFrame) {
            pause();
          }
        } else {
          TimeUtil.sleepMillis(2);
        }
      }
      // Slows the loop down while nothing is advancing.
      if (seeking.get() || paused.get()) {
        TimeUtil.sleepMillis(6);
      }

      // A pending seek target becomes the current time on this pass. The next paused pass re-reads
      // the clock, which seekToTimeUs already moved.
      if (seeking.get() && seekTargetUs >= 0) {
        currentTimeUs = seekTargetUs;
        seekTargetUs = -1;
        seeking.set(false);
      }
    }

    // When export follows, the layers and audio stay alive for exportLoop, which frees them
    // itself.
    if (!exporting.get()) {
      layerManager.clearAllLayers(); //如果是导出操作，由导出完毕后释放.
      this.audioManager.releaseAll();
    }

    // Export draws into the encoder's surface, so the window surface is no longer needed.
    if (eglHelper != null) {
      eglHelper.release();
      eglHelper = null;
    }
    return true;
  }

  /**
   * 导出时, 按照时间戳顺序同步所有的视频,并把帧显示到图层上.
   */
  private boolean exportLoop() throws Exception {
    // With no export size given, the composition size is used.
    if (0 == exportWidth || 0 == exportHeight) {
      exportWidth = compWidth;
      exportHeight = compHeight;
    }
    if (bgLayer != null) {
      //先释放资源，再更新大小。
      bgLayer.releaseResources();
      bgLayer.setTextureSize(exportWidth, exportHeight);
    }
    // Layers are switched to the export size, and live audio playback is turned off because sound
    // comes from the mixer instead.
    layerManager.updateLayersViewport(true, exportWidth, exportHeight);
    this.audioManager.setAllEnabled(false);

    // 先用AudioMixer将所有的音频二合一, 然后再与视频合并.
    audioMixer = new AudioEncodePad();
    // The silent track makes the mixed audio last the whole composition.
    audioMixer.addSilenceLayer(getDurationUs());
    ArrayList<LSOLayer> vLayers = (ArrayList<LSOLayer>) layerManager.getLayers();
    // Each visual layer's source audio is added at its start time with the layer's volume. A null
    // result is skipped.
    for (LSOLayer layer : vLayers) {
      PcmInputAudioLayer atp = audioMixer.addTrimmedPcmLayer(layer.getSourcePathInternal(), layer.getStartTimeOfComp(), 0, -1);
      if (null != atp) {
        atp.setVolume(layer.getAudioVolume());
        atp.setLooping(layer.needsRefresh());
      }
    }
    // Audio layers are mixed the same way, keeping their own looping setting.
    ArrayList<LSOAudioLayer> aLayers = this.audioManager.layers;
    for (LSOAudioLayer layer : aLayers) {
      PcmInputAudioLayer atp = audioMixer.addTrimmedPcmLayer(layer.getAudioFilePath(), layer.getStartTimeOfComp(), 0, -1);
      if (null != atp) {
        atp.setVolume(layer.getAudioVolume());
        atp.setLooping(layer.isLooping());
      }

    }
    audioMixer.start();
    //---------------------------------------------------------//
    boolean isFirstFrame = true;
    boolean shaderValid = true;
    VideoEncoder encoder = new VideoEncoder();
    encoder.init();
    outputPath = FileUtils.createVideoPath();

    int vFrameRate;
    // A frame rate of 0 falls back to 25 for the encoder.
    if (frameRate == 0) {
      vFrameRate = 25;
    } else {
      vFrameRate = frameRate;
    }
    // The encoder shares eglCore, and makeCurrent sends all following drawing into the encoder's
    // input surface.
    encoder.setup(eglCore, exportWidth, exportHeight, bitRate, vFrameRate, outputPath);
    encoder.makeCurrent();

    GlViewport.set(exportWidth, exportHeight);
    GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
    GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
    LayerShader.init(); // 开始
    // Export always starts from time zero, whatever position the preview had reached.
    frameCounter = 0;
    currentTimeUs = 0;
    encoder.start();
    while (exporting.get()) {
      if (cancelled.get()) { // 编码中退出.
        break;
      }
      // The loop ends once currentTimeUs passes the composition's length, so frames from 0 to
      // the duration are encoded: 1.5 s at 25 fps gives 38 frames, the last at 1480000 us.
      if (currentTimeUs > getDurationUs()) {
        break;
      }

      // A failed check stops the export and marks it as failed, so its file is deleted below.
      if (!LayerShader.isLayerValid(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha, 3)) {// 在时间戳之前来激活着色器.
        notifyError(1204);
        shaderValid = false;
        break;
      }

      // Reports export progress as the composition time of this frame.
      notifyTimeChanged(currentTimeUs);

      // 背景图片层
      if (bgLayer != null) {
        bgLayer.onTimeChanged(currentTimeUs);
      }
      layerManager.updateLayersTime(currentTimeUs);

      if (bgLayer != null) {
        bgLayer.applyTransform();
      }

      layerManager.refreshLayers();

      GlViewport.set(exportWidth, exportHeight);
      GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
      GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
      if (bgLayer != null) {
        bgLayer.refreshTexture();
      }
      layerManager.processLayers();

      // 渲染完毕后释放着色器
      LayerShader.flushLayers();

      if (currentTimeUs > getDurationUs()) {
        currentTimeUs = getDurationUs();
      }
      // Each frame is tagged with its composition time in microseconds.
      encoder.encodeFrame(currentTimeUs);

      // Draining starts from the second frame. A result of -2 reports 1200, but encoding
      // continues.
      if (!isFirstFrame) {
        long fret = encoder.drainEncoder();
        if (fret == -2) {
          notifyError(1200);
        }
      }
      frameCounter++;
      // Time is computed from the frame count rather than summed, so rounding never builds up:
      // frame 7 at 30 fps is 1000000 * 7 / 30 = 233333 us.
      if (frameRate == 0) {
        currentTimeUs = 1000000l * frameCounter / 25;
      } else {
        currentTimeUs = 1000000l * frameCounter / frameRate;
      }
      isFirstFrame = false;
    }

    encoder.stop();

    LayerShader.shutdown();
    if (bgLayer != null) {
      bgLayer.release();
    }

    layerManager.clearAllLayers();
    this.audioManager.releaseAll();

    encoder.release();
    if (eglCore != null) {
      eglCore.release();
      eglCore = null;
    }

    // Cleared before the result is reported, so isExporting is false inside the completion
    // callback.
    exporting.set(false);

    // A cancelled or failed export deletes the silent temp file. Otherwise the mixed audio is merged into a
    // new file and the silent one removed; if there is no audio file or the merge fails, the
    // silent video is reported as the result.
    if (cancelled.get() || !shaderValid) {
      FileUtils.deleteFile(outputPath);
    } else {
      String newAudF = audioMixer.getOutputPath();
      String lastDstFile = FileUtils.createVideoPath();
      if (FileUtils.fileExist(newAudF) && DrawPadAllRunnable2.mergeAudioVideo(outputPath, newAudF, lastDstFile)) {

        // 合并了音频, 这里把无音频的视频删除
        FileUtils.deleteFile(outputPath);
        // The state returns to 601 before completion is reported, so a listener sees the renderer
        // as idle.
        state.set(601);
        notifyExportCompleted(lastDstFile);
      } else {
        state.set(601);
        notifyExportCompleted(outputPath);
      }
    }
    return shaderValid;
  }

  /**
   * 将渲染的状态设置为暂停状态.
   * 必须与resume函数成对调用
   */
  public void pause() {
    // Does nothing when already paused. Otherwise it stops the clock, the layers and the audio
    // together.
    if (timer != null && !paused.get()) {

      paused.set(true);
      timer.setPaused(true);
      layerManager.setLayersPaused(true);
      audioManager.setAllPlaying(false);
    }
  }

  /**
   * 取消渲染状态的暂停状态.
   */
  public void resume() {
    // A pending seek target becomes the current time before playback continues, and any seek in
    // progress is cleared.
    if (timer != null && paused.get()) {

      if (seeking.get() && seekTargetUs >= 0) {
        currentTimeUs = seekTargetUs;
        seekTargetUs = -1;
      }

      seeking.set(false);
      paused.set(false);
      timer.setPaused(false);
      layerManager.setLayersPaused(false);
      audioManager.setAllPlaying(true);
    }
  }

  /**
   * 注意这里的timeUs为 微秒
   *
   * @param timeUs
   */
  public void seekToTimeUs(long timeUs) {
    // Pauses, moves the clock and records the target. Playback stays paused until resume is
    // called.
    if (timer != null) {
      //seek时暂停一下
      if (!paused.get()) {
        pause();
      }
      timer.seekTo(timeUs);

      seeking.set(true);
      seekTargetUs = timeUs;

    }

  }

  /**
   * The composition's length is also the clock's duration.
   */
  @Override
  public void setDurationUs(long durationUs) {
    super.setDurationUs(durationUs);
    timer.setDurationUs(durationUs);
  }

  /**
   * @return 返回总时长,
   */
  public long getDurationUs() {
    // The duration lives in the clock, so this returns 0 only if no clock exists.
    if (timer != null) {
      return timer.getDurationUs();
    } else {
      return 0;
    }
  }

  public void setLooping(boolean loop) {
    // Passes looping on to the clock, which decides whether playback restarts at the end.
    if (timer != null) {
      timer.setLooping(loop);
    }
  }

  /**
   * 当需要退出时, 必须调用此函数一次, 否则线程不停.
   */
  public void cancel() {
    // Does nothing before setup. The flag ends the GL thread's loops, and a helper thread waits up
    // to about one second for the end, then clears the static reference.
    if (state.get() >= 602) {   // 初始状态为601,  其他状态为正常状态.
      cancelled.set(true);
      LSOEditCompositionRender.renderThread = new Thread(new CancelRunnable(this));
      LSOEditCompositionRender.renderThread.start();
    }
  }

  /**
   * @return 是否工作, 在暂停时返回false;
   */
  public boolean isPlaying() {
    // True only in state 604 and not paused.
    if (state.get() > 603 && !paused.get()) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * 是否在运行
   *
   * @return
   */
  public boolean isRunning() {
    // True in state 604 even while paused.
    if (state.get() > 603) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * @return 是否是导出的状态.
   */
  public boolean isExporting() {
    return exporting.get();
  }

  public LSOBGBitmapLayer setBackGroundBitmapAsset(LSOBitmapAsset asset) {
    // A null asset logs a warning and returns null. The new background gets the current sizes,
    // loops, and is cropped to fill the composition.
    if (asset != null) {
      // The previous background moves to oldBgLayer, and the GL thread releases it on its next
      // pass.
      if (bgLayer != null) {
        synchronized (bgLock) {
          oldBgLayer = bgLayer; // 这里要异步删除, 否则底下正在使用;
        }
      }
      bgLayer = new LSOBGBitmapLayer(asset);
      bgLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
      bgLayer.setLooping(true);
      bgLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
      return bgLayer;
    } else {
      LSOLog.w("setBackGroundBitmapAsset error byteBuffer is null");
      return null;
    }
  }

  /**
   * Called by setup on the caller's thread. It returns once the GL thread has either finished
   * setting up or failed.
   */
  private void waitForReady() {
    synchronized (readyLock) {
      // Loops until the render thread moves the state off 602: to 603 once the GL context is
      // ready, or back to 601 if setup threw. The 200 ms timed wait re-checks the state even if
      // the notify came before this thread started waiting.
      while (state.get() == 602) {
        try {
          readyLock.wait(200);
        } catch (InterruptedException ie) { }
      }
    }
  }

  @Override
  public void release() {
    // Release works by cancelling, which stops the GL thread and ends its resources.
    this.cancel();
  }

  @Override
  public void finalize() {
    // Cancels when the object is collected, if cancel was not called before.
    this.release();
  }

  /**
   * 等待渲染线程结束, 最多等待5次, 每次200毫秒.
   */
  static void waitForFinish(LSOEditCompositionRender render) {
    // finished is cleared first and then awaited for at most five waits of 200 ms, ending early on
    // notify. An interrupted wait is not counted, and the flag is cleared again afterwards for the
    // next cancel.
    render.finished = false;
    synchronized (render.readyLock) {
      int count = 0;
      while (!render.finished && count < 5) {
        try {
          render.readyLock.wait(200L);
          count++;
        } catch (InterruptedException e) { }
      }
    }
    render.finished = false;
  }

  /**
   * Always returns null after clearing the shared helper reference.
   */
  static Thread clearCancelThread() {
    renderThread = null;
    return null;
  }

  /**
   * Runs on the helper thread started by cancel, so the caller of cancel never blocks.
   */
  private static final class CancelRunnable implements Runnable {
    private final LSOEditCompositionRender render;

    CancelRunnable(LSOEditCompositionRender render) {
      this.render = render;
    }

    @Override
    public void run() {
      waitForFinish(render);
      clearCancelThread();
    }
  }

  /**
   * Reports how far a video being added is prepared, as add progress of that layer.
   */
  private static final class ConcatFrameListener implements ProgressCallback {
    private final LSOEditCompositionRender render;

    ConcatFrameListener(LSOEditCompositionRender render) {
      this.render = render;
    }

    @Override
    public boolean onProgress(int percent) {
      render.notifyAddAssetProgress(percent, render.layerIndex, render.layerCount);
      return false;
    }
  }
}
