/*
 * Turns one video file into a drawable GL pen. init builds the filter program and an external
 * texture wrapped by a SurfaceTexture, plus a SurfaceVideoDecoder that decodes into that texture.
 * The draw pad thread pushes frames through feedDecoder and drainDecoder, then awaitFrameAvailable
 * waits until onFrameAvailable, on the SurfaceTexture callback thread, sets frameAvailable;
 * resetFrameInvalid clears the flag and latches the image. drawFBO copies the texture into an FBO,
 * and draw renders that FBO through the filter. fitToView sizes the pen to the video's aspect
 * ratio inside the pad, and the position, scale and rotation setters adjust the renderer.
 */
package com.lansosdk.box;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

import jp.co.cyberagent.lansongsdk.gpuimage.GPUImageFilter;

/**
 * VideoDrawPad使用的画笔类,
 * 一个VideoPen管理一个SurfaceTexture用来接收画面.
 * 
 */
public class VideoPen extends Pen implements SurfaceTexture.OnFrameAvailableListener {

    private int frameCount = 0;
    /**
     * Shared with the renderer; updateMatrices resets its vertex scale to 1.
     */
    private final VertexBuffer rectDrawer = new VertexBuffer(GlConstants.FULL_SCREEN_BOX);  //Prepare a drawing object
    private SurfaceTexture videoTexture; //texture for video frame.
    private int[] textureIds = new int[1]; //video textureID
    /**
     * Orthographic projection over the view size, set in fitToView.
     */
    private float[] projectionMatrix = new float[16];  //outside projection Matrix.

    //some params for renderer.
    private float posX, posY;//中心点的屏幕坐标
    /**
     * Full drawn width and height in view pixels; the renderer receives half of each.
     */
    private float scaleX, scaleY; //缩放操作
    private float[] textureMatrix;
    /**
     * Set by the frame callback and cleared by updateTexImage; isAvailable reports it.
     */
    private boolean hasNewFrame = false;
    private GPUImageFilter filter;

    private FrameBuffer3 fbo = null;
    /**
     * View size divided by pad size, used as the texture scale.
     */
    private float ratioX, ratioY;//视频和输出分辨率的差值.


    private FrameCallback frameListener;
    private String outputPath = null;
    private SurfaceVideoDecoder decoder = null;

    private int videoWidth;
    private int videoHeight;
    /**
     * Stays true until the first frame arrives, so earlier draw calls do nothing.
     */
    private boolean skipDraw = true;

    /**
     * Makes fitToView run once; later calls are ignored.
     */
    private boolean sizeInitialized = false;

    private Object frameWaitLock = new Object();
    /**
     * Guarded by frameWaitLock, where the waiters block.
     */
    private boolean frameAvailable = false;// 主用于等待其完成
    private boolean mainVideo = false;
    private Object initLock = new Object();

    /**
     * Set by init under initLock; volatile so waitInit sees it.
     */
    private volatile boolean initialized = false;

    /**
     * Waits until init has run on the GL thread; interrupts are ignored, so the wait continues.
     */
    @Override
    public void waitInit() {
        synchronized (initLock) {
            while (!initialized) {
                try {
                    initLock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * 构造VideoPen
     *
     * @param listener
     * @param path
     * @param videoWidth
     * @param videoHeight
     * @param filter
     * @param mode
     */
    public VideoPen(FrameCallback listener, String path, int videoWidth, int videoHeight, int outWidth, int outHeight, GPUImageFilter filter, DrawPadUpdateMode mode) {
        // Only records settings; GL objects are created later in init, on the thread that owns the
        // EGL context.
        super(outWidth, outHeight, mode);
        frameListener = listener;
        outputPath = path;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;

        this.filter = filter;//设置filter
        renderer = new LayerRenderer(rectDrawer);
    }

    @Override
    public int init() {
        textureMatrix = new float[16];

        // A null filter is replaced with a plain GPUImageFilter, so the program always has a
        // fragment shader.
        if (filter == null) {
            filter = new GPUImageFilter();
        }
        program = new GlRenderState(filter.getFragmentShader());
        filter.init(program.getProgramHandle());
        filter.onOutputSizeChanged(penWidth, penHeight);

        textureIds[0] = FBOProgram.createTextureObject();
        renderer.setTextureId(textureIds[0]);
        videoTexture = new SurfaceTexture(textureIds[0]);
        videoTexture.setOnFrameAvailableListener(this);
        // Without a path there is no decoder, and the pen gets frames only from whatever renders
        // into its SurfaceTexture.
        if (outputPath != null) {
            decoder = new SurfaceVideoDecoder(new Surface(videoTexture), outputPath);
            decoder.prepare();
            decoder.start();
        }

        // The pad is 0 by 0 or smaller when penWidth or penHeight is not positive, so no fit and
        // no FBO are made.
        if (penWidth > 0 && penHeight > 0) {
            fitToView(penWidth, penHeight);
            fbo = new FrameBuffer3(penWidth, penHeight);
        }
        synchronized (initLock) {
            // notify wakes the thread blocked in waitInit.
            initialized = true;
            initLock.notify();
        }
        return 0;
    }

    public boolean isEndofFile() {
        if (decoder != null) {
            return decoder.isEndOfStream();
        }
        return false;
    }


    public boolean feedDecoder() {
        if (decoder != null) {
            return decoder.feedInput();
        }
        return false;
    }

    /**
     * 工作线程调用的,取帧,
     * 但是不更新画面,只取pts
     *
     * @return
     */
    public long drainDecoder() {
        // Returns -1 when there is no decoder; the draw pad treats 0 or more as a decoded frame.
        if (decoder != null) {
            return decoder.drainOutput();
        }
        return -1;
    }

    public void runTask() {

    }

    public void setZoom(int zoom) {

    }

    @Override
    public void setPosition(float x, float y) {
        // For example, with a 640x480 pad and a 1280x720 video the view is 640x360, so
        // setPosition(320, 240) gives videoRatio 1.333, posY 180 and then 360 - 180 = 180, which
        // is the view center.
        float videoRatio;
        if (viewWidth > viewHeight) {
            videoRatio = penHeight / (float) viewHeight;
            posX = x;
            posY = y / videoRatio;
        } else {
            videoRatio = penWidth / (float) viewWidth;
            posX = x / videoRatio;
            posY = y;
        }

        posY = (viewHeight - posY);
        renderer.setPosition(posX, posY);
    }

    public float getPositionX() {
        float x;
        // Inverts setPosition: in the example above, getPositionY gives (360 - 180) * 1.333 = 240.
        if (viewWidth < viewHeight) {
            float videoRatio = penWidth / (float) viewWidth;
            x = posX * videoRatio;
        } else {
            x = posX;
        }
        return x;
    }

    public float getPositionY() {
        float y = posY;
        y = (viewHeight - y);
        if (viewWidth > viewHeight) {
            float videoRatio = penHeight / (float) viewHeight;
            y = y * videoRatio;
        }
        return y;
    }

	@Override
	public void setScale(float scaleFactor) {
		// The factor is relative to the view size, so 1 restores the size that fitToView set.
		this.scaleX = viewWidth * scaleFactor;
		this.scaleY = viewHeight * scaleFactor;
		updateMatrices();
	}
	
	public void setScale(float scaleX, float scaleY) {
		this.scaleX = viewWidth * scaleX;  
		this.scaleY= viewHeight * scaleY;
		updateMatrices();
	}

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    private void updateMatrices() {
        renderer.setScale(scaleX * 0.5f, scaleY * 0.5f);
        renderer.setPosition(posX, posY);
        rectDrawer.setVertexScale(1f, 1f);
    }

    protected final void fitToView(int wpixels, int hpixels) {
        if (sizeInitialized) return;

        sizeInitialized = true;

        // For example, a 720x1280 video on a 640x480 pad gives vratio 0.5625, view 270x480, ratioX
        // 0.42 and ratioY 1; a 1280x720 video gives view 640x360, ratioX 1 and ratioY 0.75.
        float vratio = videoWidth / (float) videoHeight;
        if (vratio < 1) {
            // 视频宽度小于高度的
            viewHeight = hpixels;
            viewWidth = (int) (hpixels * videoWidth / (float) videoHeight);
        } else {
            viewWidth = wpixels;
            viewHeight = (int) (wpixels * videoHeight / (float) videoWidth);
        }

        Matrix.orthoM(projectionMatrix, 0, 0, viewWidth, 0, viewHeight, -1, 1);


        scaleX = viewWidth;
        scaleY = viewHeight;
        posX = viewWidth / 2.0f; //添加时, 位置在中心点.
        posY = viewHeight / 2.0f;
        updateMatrices();

        ratioX = (float) viewWidth;
        ratioX = ratioX / wpixels;
        ratioY = (float) viewHeight;
        ratioY = ratioY / hpixels;

        renderer.setTextureScale(ratioX, ratioY);
    }

    private boolean isScaleValid() {
        // Both ratios must lie in (0, 1]; they are 0 before fitToView, and a 1280x960 video fit to
        // a 640x320 pad gives ratioY 1.5, so the rotation setters then do nothing.
        if (Math.abs(ratioX) <= 1.0f && Math.abs(ratioX) > 0.0f && Math.abs(ratioY) <= 1.0f && Math.abs(ratioY) > 0.0f) {
            return true;
        } else {
            return false;
        }
    }

    public void setRotate0() {
        if (isScaleValid()) {
            renderer.setRotation(0);
            renderer.setTextureScale(ratioX, ratioY);
        }
    }

    public void setRotate90() {
        if (isScaleValid()) {
            renderer.setRotation(90);
            // A quarter turn swaps the two ratios and negates both.
            renderer.setTextureScale(-ratioY, -ratioX);
        }
    }

    /**
     * 设置旋转180度.
     */
    public void setRotate180() {
        if (isScaleValid()) {
            // Rendered as 180 degrees by keeping rotation 0 and negating both texture scales,
            // which flips both axes.
            renderer.setRotation(0);
            renderer.setTextureScale(-ratioX, -ratioY);
        }
    }

    public void setRotate270() {
        if (isScaleValid()) {
            renderer.setRotation(270);
            renderer.setTextureScale(-ratioY, -ratioX);
        }
    }

    /**
     * 工作线程调用的, 返回是否将要释放.
     *
     * @return
     */
    @Override
    public boolean isWillRelease() {
        synchronized (this) {
            return willRelease;
        }
    }

    @Override
    public void release() {
        // Deletes GL textures and the program, so it must run on the thread that owns the EGL
        // context.
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
        if (videoTexture != null) {
            videoTexture.release();
            videoTexture = null;
        }
        if (filter != null) {
            filter.onDestroy();
            filter = null;
        }

        if (textureIds[0] > 0) {
            GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
            textureIds[0] = 0;
        }
        if (program != null) {
            program.release();
            program = null;
        }
        if (fbo != null) {
            fbo.release();
            fbo = null;
        }
    }

    @Override
    public boolean isAvailable() {
        // True when the pen is marked for release, in AUTO_FLUSH mode or when state is 4;
        // otherwise it reports whether a frame arrived since the last updateTexImage.
        if (willRelease) {
            return true;
        }
        if (updateMode == DrawPadUpdateMode.AUTO_FLUSH || state == 4) { //自动刷新时均返回true
            return true;
        } else {
            synchronized (this) {
                return hasNewFrame;
            }
        }
    }

    @Override
    public void updateTexImage() {
        videoTexture.updateTexImage();
        videoTexture.getTransformMatrix(textureMatrix);
        hasNewFrame = false;
    }

    @Override
    public boolean getFrameAvailable() {
        if (willRelease) {
            return true;
        }
        // A finished video counts as ready, so ALL_VIDEO_READY does not stall waiting on a video
        // that has ended.
        if (isEndofFile()) {
            return true;
        }
        synchronized (this) {
            return frameAvailable;
        }
    }

    /**
     * 重置为无效帧, 以便下次帧到来. 同时更新videoTexture
     */
    public void resetFrameInvalid() {
        // Does nothing before the first frame arrives, so the texture is never latched with no
        // frame pending.
        if (frameAvailable) {
            synchronized (frameWaitLock) {
                frameAvailable = false;
            }
            //目的是为了onFrameAvailable 重新回调.
            videoTexture.updateTexImage();
            videoTexture.getTransformMatrix(textureMatrix);
        }
    }

    @Override
    public SurfaceTexture getVideoTexture() {
        return videoTexture;
    }

    public Surface getSurface() {
        if (videoTexture != null) {
            // Each call wraps the texture in a new Surface.
            return new Surface(videoTexture);
        }
        return null;
    }

    @Override
    public void drawFBO() {
        if (willRelease) { //如果将要被release掉,则不用draw
            return;
        }
        if (skipDraw) {
            return;
        }

        // Copies only when state is 0.
        if (state == 0) {
            renderer.drawToFrameBuffer(fbo, textureIds[0]);
        }
    }

    @Override
    public void draw() {
        if (willRelease) { //如果将要被release掉,则不用draw
            return;
        }
        if (skipDraw) {
            return;
        }
        if (state == 4) {
            return;
        }
        if (state == 0) {
            renderer.draw(program, fbo.getTextureId(), projectionMatrix, textureMatrix, filter);
        }
    }

    /**
     * 切换VideoPen里的滤镜参数
     *
     * @param gpuimageFilter
     * @return
     */
    public boolean switchFilter(GPUImageFilter gpuimageFilter) {
        // Must run on the GL thread; a null filter becomes a plain GPUImageFilter, and the result
        // is always true.
        if (filter != null) {
            filter.onDestroy();
        }
        if (gpuimageFilter == null) {
            gpuimageFilter = new GPUImageFilter();
        }
        filter = gpuimageFilter;

        program.switchShader(filter.getFragmentShader());//替换
        filter.init(program.getProgramHandle()); //刷新本滤镜的init初始化
        filter.onOutputSizeChanged(penWidth, penHeight);
        return true;
    }

    /**
     * 等待新的一帧到来, 超时或被中断时返回false.
     */
    @Override
    public boolean awaitFrameAvailable() {
        // Returns at once if the pen is marked for release, a frame is already pending or the
        // stream has ended; otherwise it waits a single 500 ms slice.
        synchronized (this) {
            if (willRelease) {
                return true;
            }
        }
        if (frameAvailable) {
            return true;
        }
        //支持已经到结束的, 也要返回
        if (decoder != null && decoder.isEndOfStream()) {
            return true;
        }
        synchronized (frameWaitLock) {
            while (!frameAvailable) {
                try {
                    frameWaitLock.wait(500);
                    if (!frameAvailable) { // 防止某种状态下, 没有来, waiting一直不来, 就造成永远等待.. 所以我们设置一个超时返回
                        Log.w("VideoPen", logId + " awaitFrameAvailable--->wait timed out,return false ");
                        return false;
                    }
                } catch (InterruptedException ie) {
                    Log.w("VideoPen", logId + " awaitFrameAvailable--->InterruptedException,return false ");
                    return false;
                }
            }
        }
        return true;
    }

    public void setMainVideo(boolean is) {
        // Only decides which timestamp onFrameAvailable passes to the listener.
        mainVideo = is;
    }

    public boolean isMainVideo() {
        return mainVideo;
    }

    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (this) {
            // The listener is called only in ALL_VIDEO_READY mode: the main video passes the frame
            // timestamp, and other videos pass -1.
            if (surfaceTexture == videoTexture) {
                long stamp = surfaceTexture.getTimestamp();
                skipDraw = false;
                hasNewFrame = true;
                if(frameListener!=null){
                    if (updateMode == DrawPadUpdateMode.ALL_VIDEO_READY) {
                        if (mainVideo) { //回调主video每帧的时间戳.
                            frameListener.onFrame(stamp);
                        } else {
                            frameListener.onFrame(-1);
                        }
                    }
                }

            }
        }
        skipDraw = false;
        // notifyAll wakes any thread blocked in awaitFrameAvailable.
        synchronized (frameWaitLock) {
            frameAvailable = true;
            frameWaitLock.notifyAll();
        }
    }

}
