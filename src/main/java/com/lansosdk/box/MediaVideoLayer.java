/*
 * Plays a video file through MediaPlayerSource and, on each draw, copies the newest decoded frame
 * into a composition-sized FrameBuffer3 whose texture then feeds the base layer's drawing.
 * initLayer must run on the GL thread before drawing: it starts preparation, creates the video
 * texture and framebuffer, and releases any thread waiting in isRenderDisabled. The listener
 * passed in is asked to render once, on the first frame. Volume and looping pass straight to the
 * player, and releaseResources frees the texture, player and framebuffer.
 */
package com.lansosdk.box;

import android.media.MediaPlayer;

/**
 * 播放一个视频的图层, 并且可以播放声音.
 */
public final class MediaVideoLayer extends LSOCamLayer {

    private int videoWidth;
    private int videoHeight;

    
    private MediaPlayerSource mediaSource = null;
    private FrameBuffer3 programDrawer = null;
    private VertexBuffer drawer = new VertexBuffer(GlConstants.MATRIX_BOX);
    private LayerRenderer frameRenderer = null;
    private int[] textureIds = new int[1];
    
    private boolean setupDone = false;
    private float[] textureMatrix;
    private float audioVolume = 1.0f;
    private boolean wasPlaying = false;
    private Object frameLock = new Object();
    private volatile boolean frameReady = false;
    private boolean playbackStarted = false;
    private boolean hasFrame = false;
    private GlRenderState renderState = null;

    private long durationUs;

    /**
     * 构造函数, 新建一个视频图层.
     * @param mediaInfo  视频信息
     * @param listener 当第一帧可用时,会触发此回调.
     * @param volume 音量
     */
    public MediaVideoLayer(MediaSource mediaInfo, FrameListener2 listener, float volume) {
        super(10);
        this.audioVolume = volume;
        mediaSource = new MediaPlayerSource(mediaInfo.filePath, listener, volume);
        this.videoWidth = mediaInfo.getWidth();
        this.videoHeight = mediaInfo.getHeight();
        this.durationUs = mediaInfo.getDurationUs();

        super.setOriginalSource(mediaInfo.filePath, videoWidth, videoHeight, durationUs);

        // The player already exists at this point, so looping is applied to the MediaPlayer as
        // well as to the base layer.
        setLooping(true);
        
        frameRenderer = new LayerRenderer(drawer);
    }

    /**
     * True once initLayer has done its one-time setup.
     */
    public final boolean ensureColorFilter() {
        return setupDone;
    }

    @Override
    protected final int  initLayer() {
        super.initLayer();
        // Only the first call does setup; later calls run the base init and return 0.
        if (setupDone) {
            return 0;
        }
        mediaSource.deleteFiles();
        setupDone = true;
        // A layer with no scale type falls back to crop-filling the composition.
        if (scaleType == LSOScaleType.NONE) {
            setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
        }
        renderState=new GlRenderState();
        // Receives the SurfaceTexture's 4x4 transform on each updateTexture call.
        textureMatrix = new float[16];

        textureIds[0] = FBOProgram.createTextureObject();
        // The texture must exist before attachTexture, which builds the SurfaceTexture on it.
        mediaSource.attachTexture(textureIds[0]);
        programDrawer = new FrameBuffer3(compWidth, compHeight);
        
        frameRenderer.setScale(1.0f, 1.0f);
        frameRenderer.setSize(compWidth,compHeight);
        //中心点设在中间
        frameRenderer.setPosition( compWidth/2.0f, compHeight/2.0f);

        // Wakes a thread blocked in isRenderDisabled; notify releases one waiter, and the flag
        // lets later callers pass without waiting.
        synchronized (frameLock) {
            frameReady = true;
            frameLock.notify();
        }
        return 0;
    }
   
    /**
     * 得到Android原生的MediaPlayer
     */
    public final MediaPlayer getMediaPlayer() {
        if (mediaSource != null) {
            return mediaSource.getPlayer();
        }
        return null;
    }

    @Override
    protected final boolean isRenderDisabled() {
        // Blocks the caller until initLayer has signalled, unless it already has; always returns
        // true.
        synchronized (frameLock) {
            while (!frameReady) {
                try {
                    frameLock.wait();
                } catch (InterruptedException e) {
                    // Ignored
                }
            }
        }
        return frameReady;
    }

    /**
     * 如果已经有视频帧,返回true,否则返回false.
     */
    public final boolean hasNewFrame() {
        if (mediaSource != null && mediaSource.isFrameAvailable()) {
            return true;
        }
        return false;
    }

    /**
     * 设置播放音量的大小
     *
     * @param volume 值为(0.0---1.0);
     */
    @Override
    public final void setAudioVolume(float volume) {
        audioVolume = volume;
        if (mediaSource != null) {
            mediaSource.setVolume(volume);
        }
    }

    /**
     * 设置此图层是否循环播放.
     *
     * @param looping  true表示循环播放, false表示不循环播放.
     */
    @Override
    public final void setLooping(boolean looping) {
        super.setLooping(looping);
        if (mediaSource != null && mediaSource.getPlayer() != null) {
            mediaSource.getPlayer().setLooping(looping);
        }
    }

    /**
     * Records whether the player was running and pauses it; onExit resumes only in that case.
     */
    @Override
    protected final void onEnter() {
        super.onEnter();
        if (mediaSource != null) {
            wasPlaying = mediaSource.getPlayer().isPlaying();
            mediaSource.getPlayer().pause();
        }
    }

    @Override
    protected final void onExit() {
        super.onExit();
        if (mediaSource != null && wasPlaying) {
            mediaSource.getPlayer().start();
        }
    }

    @Override
    protected final void onPrepare() {
        // Before initLayer there is no SurfaceTexture, so this call does nothing.
        if (mediaSource != null) {
            mediaSource.updateTexture(textureMatrix);
        }
    }

    @Override
    protected final void drawLayer() {
        // The first draw starts playback exactly once; until the SurfaceTexture reports a frame,
        // the whole draw is skipped, including the base draw.
        synchronized (this) {
            if (!playbackStarted) {
                mediaSource.startPlayback();
                playbackStarted = true;
            }
            if (mediaSource == null || programDrawer == null
                    || frameRenderer == null || !mediaSource.isFrameAvailable()) {
                return;
            }
            
            // From here on renderOutput produces output.
            hasFrame = true;
            mediaSource.updateTexture(textureMatrix);

            programDrawer.bind();
            //此处是将对应纹理的视频帧画到当前目标的RenderTarget缓冲范围内.
            frameRenderer.draw(renderState,textureIds[0],textureMatrix);
            
            // 解绑.
            GlUtils.bindFramebuffer(0);
            // The framebuffer's texture becomes the input for super.drawLayer below.
            prepareFrameBuffers(programDrawer.getTextureId());
        }
        super.drawLayer();
    }

    @Override
    protected final void renderOutput() {
        // Nothing is output until at least one video frame has been drawn.
        if (hasFrame) {
            super.renderOutput();
        }
    }

    @Override
    protected final void releaseResources() {
        super.releaseResources();
        // Uses the same lock as drawLayer, so resources are not freed while a frame is being
        // drawn; a texture id of 0 marks it as already deleted.
        synchronized (this) {
            if (textureIds[0] > 0) {
                GlUtils.deleteTextures( 1, textureIds);
                textureIds[0] = 0;
            }
            if (mediaSource != null) {
                mediaSource.release();
                mediaSource = null;
            }
            if (frameRenderer != null) {
                frameRenderer = null;
            }
            if (programDrawer != null) {
                programDrawer.release();
                programDrawer = null;
            }
        }
    }
}
