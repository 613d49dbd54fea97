/*
 * Same pipeline as a video layer with a callback, but no frame listener is given:
 * MediaPlayerSource decodes into a SurfaceTexture, and each draw renders the newest frame into a
 * composition-sized FrameBuffer3 whose texture feeds the base layer. initLayer must run on the GL
 * thread first; it starts preparation, builds the texture and framebuffer, and unblocks
 * isRenderDisabled. Volume and looping go straight to the MediaPlayer, and releaseResources frees
 * everything under the draw lock.
 */
package com.lansosdk.box;

import android.media.MediaPlayer;

/**
 * 播放一个视频的图层, 会播放声音.
 */
public final class MediaVideoLayerPlain extends LSOCamLayer {

    private int videoWidth;
    private int videoHeight;

    /**
     * Created in the constructor and set to null in releaseResources; most methods check it for
     * null first.
     */
    private MediaPlayerSource mediaSource = null;
    private FrameBuffer3 programDrawer = null;
    private VertexBuffer drawer = new VertexBuffer(GlConstants.MATRIX_BOX);//将数据绘制到此
    private LayerRenderer frameRenderer = null;
    private int[] textureIds = new int[1];
    
    private boolean setupDone = false;
    /**
     * 16-float transform written by updateTexture; it is null until initLayer runs.
     */
    private float[] textureMatrix;
    private float audioVolume = 1.0f;
    private boolean wasPlaying = false;
    private Object frameLock = new Object();
    /**
     * Volatile and set once by initLayer; isRenderDisabled waits on frameLock until it is true.
     */
    private volatile boolean frameReady = false;
    private boolean playbackStarted = false;
    private boolean hasFrame = false;
    private GlRenderState renderState = null;

    private long durationUs;

    /**
     *构造函数, 新建一个视频图层.
     * @param mediaInfo  MediaInfo类
     * @param volume   音量, 取值(0.0---1.0);  0.0表示静音
     */
    public MediaVideoLayerPlain(MediaSource mediaInfo, float  volume) {
        super(10);
        this.audioVolume = volume;
        // A null listener means no render request is made when the first frame arrives.
        mediaSource = new MediaPlayerSource(mediaInfo.filePath, null, volume);
        this.videoWidth = mediaInfo.getWidth();
        this.videoHeight = mediaInfo.getHeight();
        this.durationUs = mediaInfo.getDurationUs();

        super.setOriginalSource(mediaInfo.filePath, videoWidth, videoHeight, durationUs);

        // Looping is the default, and the call also reaches the already-built MediaPlayer.
        setLooping(true);

        frameRenderer = new LayerRenderer(drawer);
    }

    /**
     * Returns whether initLayer's one-time setup has run.
     */
    public final boolean ensureColorFilter() {
        return setupDone;
    }



    @Override
    protected final int initLayer() {
        super.initLayer();
        // Setup runs only once; repeated calls still run the base initLayer first.
        if (setupDone) {
            return 0;
        }
        // Begins async preparation of the player before the texture is attached below.
        mediaSource.deleteFiles();
        setupDone = true;
        // If no scale type has been set, the layer crop-fills the composition.
        if (scaleType == LSOScaleType.NONE) {
            setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
        }
        renderState=new GlRenderState();
        textureMatrix = new float[16];

        // The SurfaceTexture is created on this texture, so it has to exist before attachTexture.
        textureIds[0] = FBOProgram.createTextureObject();
        mediaSource.attachTexture(textureIds[0]);
        // The framebuffer uses the composition size, so every frame is scaled to it regardless of
        // videoWidth and videoHeight.
        programDrawer = new FrameBuffer3(compWidth, compHeight);
        
        frameRenderer.setScale(1.0f, 1.0f);
        frameRenderer.setSize(compWidth,compHeight);
        //the mid point.
        frameRenderer.setPosition( compWidth/2.0f, compHeight/2.0f);

        // Releases a thread waiting in isRenderDisabled; later callers see the flag and do not
        // wait.
        synchronized (frameLock) {
            frameReady = true;
            frameLock.notify();
        }
        return 0;
    }
    /**
     * 得到MediaPlayer,  如果用户在原视频上有操作的需要的话, 可在此进行操作
     */
    public final MediaPlayer getMediaPlayer() {
        if (mediaSource != null) {
            return mediaSource.getPlayer();
        }
        return null;
    }

    @Override
    protected final boolean isRenderDisabled() {
        synchronized (frameLock) {
            // Blocks until initLayer has notified, unless it already has; the result is always
            // true.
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
     * @param looping true表示循环播放, false表示不循环.
     */
    @Override
    public final void setLooping(boolean looping) {
        super.setLooping(looping);
        if (mediaSource != null && mediaSource.getPlayer() != null) {
            mediaSource.getPlayer().setLooping(looping);
        }
    }

    /**
     * Saves whether the player was playing and pauses it, so that onExit restarts only a player
     * that was running.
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
        if (mediaSource != null) {
            mediaSource.updateTexture(textureMatrix);
        }
    }


    @Override
    protected final void drawLayer() {
        // Same lock as releaseResources, so the player and framebuffer are not freed mid-draw.
        synchronized (this) {
            // Playback starts on the first draw, and only once.
            if (!playbackStarted) {
                mediaSource.startPlayback();
                playbackStarted = true;
            }
            // With no frame reported yet, the method returns before super.drawLayer, so the base
            // layer draws nothing either.
            if (mediaSource == null || programDrawer == null
                    || frameRenderer == null || !mediaSource.isFrameAvailable()) {
                return;
            }
            // Draw frame:
            hasFrame = true;
            mediaSource.updateTexture(textureMatrix);
            
            // Render frame:
            programDrawer.bind(); //绑定到framebuffer的渲染缓冲区.
            //此处将视频的纹理绘制到framebuffer的渲染缓冲区.
            frameRenderer.draw(renderState,textureIds[0],textureMatrix);
            
            GlUtils.bindFramebuffer(0); // 解绑.

            // 将渲染结果的纹理交给图层.
            prepareFrameBuffers(programDrawer.getTextureId());
        }
        super.drawLayer();
    }

    /**
     * 只有在画过视频帧之后才输出.
     */
    @Override
    protected final void renderOutput() {
        if (hasFrame) {
            super.renderOutput();
        }
    }

    @Override
    protected final void releaseResources() {
        super.releaseResources();
        // The base resources go first; a texture id of 0 marks the video texture as already
        // deleted.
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
