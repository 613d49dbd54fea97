/*
 * Draws a video played by a VideoTextureLayer, but only while the pad's currentTimeUs lies within
 * a display time range. prepare creates a texture, attaches it to the player, fits the layer
 * inside the pad and releases isReady. Each frame, applyAnimations starts or resets the player as
 * time enters, leaves or moves back through the range. It then renders the player's texture
 * through a frame buffer and the filter, and drawContent composites it once a frame has been
 * drawn.
 */
package com.lansosdk.box;

import android.content.Context;

import com.lansosdk.LanSongFilter.LanSongFilter;

public class VideoLayer2 extends Layer {
    private Object readyLock = new Object();

    private final VertexBuffer vertexBufferHolder = new VertexBuffer(GlConstants.MATRIX_BOX);

    private int[] textureId = new int[1];
    private float[] positionMatrix = new float[16];
    private float[] transformMatrix;
    private volatile boolean frameReady = false;

    private int videoWidth;
    private int videoHeight;

    private FrameBuffer3 frameBuffer = null;
    private GlRenderState textureFilter = null;
    private VideoTextureLayer mediaPlayer = null;

    private long startTimeUs = 0;
    /**
     * With these defaults the range is open-ended, so the video shows from time 0 on.
     */
    private long endTimeUs = Long.MAX_VALUE;
    private long durationUs;

    private boolean playing = false;
    private boolean outOfRange = false;
    private float audioVolume = 1.0f;

    private SubLayerManager subLayerManager;

    private long textureTimestampUs;
    /**
     * Pad time seen at the previous in-range frame, used to detect time moving backwards.
     */
    private long lastPositionUs;

    /**
     * Stays false until applyAnimations first renders successfully, so drawContent never
     * composites an empty texture.
     */
    private boolean frameDrawn = false;

    public VideoLayer2(Context context, MediaSource info, int padWidth, int padHeight,
                       LanSongFilter filter,
                       DrawPadUpdateMode updateMode) {
        super(padWidth, padHeight, filter, updateMode);

        // The player exists from construction, but it gets its texture only in prepare.
        mediaPlayer = new VideoTextureLayer(context, info.filePath);
        videoWidth = info.getWidth();
        videoHeight = info.getHeight();
        durationUs = info.getDurationUs();

        transform = new LayerRenderer(vertexBufferHolder);
    }

    /**
     * 设置显示的时间范围;便于从一个视频中,显示某一段时间的视频.
     * 
     * @param startUs
     * @param endUs
     */
    @Override
    public void setDisplayTimeRange(long startUs, long endUs){
    	
    	 // The values are not checked: a start after the end makes isInRange false for every time.
    	 this.startTimeUs=startUs;
    	 this.endTimeUs=endUs;
    }
    
    @Override
    protected final int prepare() {
        super.prepare();
        transform.setScale(1, 1);
        transform.setPosition(padWidth / 2f, padHeight / 2f);

        MatrixUtils.setOrthographic(positionMatrix, 0, padWidth, 0, padHeight);

        // The fitted size is truncated to whole pixels.
        Vector2 size = TimeUtil.fitInside(videoWidth, videoHeight, padWidth, padHeight);
        layerWidth = (int) size.x;
        layerHeight = (int) size.y;
        transform.setSize(layerWidth, layerHeight);

        textureFilter = new GlRenderState();
        transformMatrix = new float[16];

        textureId[0] = FBOProgram.createTextureObject();
       

        if (mediaPlayer != null) {
            mediaPlayer.attachTexture(textureId[0]);
        }
  
        frameBuffer = new FrameBuffer3(padWidth, padHeight);

        subLayerManager = new SubLayerManager(this.padWidth,
        		this.padHeight, 1);  //视频层的子层.

        subLayerManager.setSize(layerWidth, layerHeight);

        // Runs after transform and the texture exist, so pending settings have something to act
        // on.
        applyPendingSettings();

        synchronized (readyLock) {
            frameReady = true;
            readyLock.notify();
        }
        return 0;
    }

    @Override
    protected final boolean isReady() {
        // Same handshake as the other video layer: waits for prepare() to set the flag.
        synchronized (readyLock) {
            while (!frameReady) {
                try {
                    readyLock.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
        return frameReady;
    }

    public void setAudioVolume(float volume) {
        audioVolume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setScale(volume);
        }
    }

    /**
     * Does nothing if the player or its inner player is missing.
     */
    public void setPlayerLooping(boolean loop){
    	if(mediaPlayer!=null && mediaPlayer.getPlayer()!=null){
    		mediaPlayer.getPlayer().setLooping(loop);
    	}
    }
    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public long getDurationUs() {
        return durationUs;
    }

    /**
     * true pauses the inner player and false starts it.
     */
    public void setPlayerPause(boolean value){
    	if(mediaPlayer!=null){
    		if(value){
    			mediaPlayer.getPlayer().pause();
    		}else{
    			mediaPlayer.getPlayer().start();
    		}
    		
    	}
    }
    /**
     * 定位到指定时间.
     * @param timeUs
     */
    public void seekTo(long timeUs){
    	if(mediaPlayer!=null){
    		 // Microseconds become milliseconds for the player, for example 2500000 us becomes
    		 // 2500.
    		 mediaPlayer.getPlayer().seekTo((int)(timeUs/1000));
    	}
    }
    
    @Override
    public void setTAG(String tag){
    	super.setTAG(tag);
    	if(mediaPlayer!=null){
    		mediaPlayer.setTag(tag);
    	}
    }
    
    @Override
    protected final void onAttached() {
        if (mediaPlayer != null) {
            mediaPlayer.updateTexture(transformMatrix);
        }
    }

    private boolean isInRange() {
      
        // Both bounds are inclusive: with a range of 1 s to 3 s, exactly 3 s still draws.
        if (currentTimeUs < startTimeUs || currentTimeUs > endTimeUs) {   //超过其时间范围，不进行绘制；
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected final void applyAnimations() {
        if (!isInRange()) {
            // outOfRange makes the reset happen once on leaving the range, not on every frame
            // outside it.
            if (!outOfRange) {
                outOfRange = true;
                if (mediaPlayer != null) {
                    mediaPlayer.reset();
                }
                playing = false;
            }
            return;
        } 
        // Pad time going backwards, for example after a seek, resets the player so it restarts
        // instead of continuing.
        if (lastPositionUs > currentTimeUs) {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
            }
            playing = false;
        }

        lastPositionUs = currentTimeUs;
        outOfRange = false;

        // Rendering starts once each time the range is entered or after a reset.
        if (!playing) {
            if (mediaPlayer != null) {
                mediaPlayer.startRendering();
            }
            playing = true;
        }

        // Draw the new video frame to the frame buffer.
        int texture = -1;
        // Draws only when the player reports ready. Otherwise it logs and returns before
        // filtering, and frameDrawn keeps its previous value.
        if (mediaPlayer != null && mediaPlayer.isReady()) {
            frameBuffer.bind();
            transform.draw(textureFilter, textureId[0], transformMatrix);
            GlUtils.activeTexture(0);
            textureTimestampUs = mediaPlayer.getTimestamp();
            texture = frameBuffer.getTextureId();
        }
        if (texture == -1) {
        	LSOLog.e(" getTextureFromBody ERROR....");
            return;
        }

        // Apply filter, draw to texture.
        drawFrame(texture);

        int targetTexture = getTextureId();

        if (subLayerManager != null) {
            subLayerManager.updateTexture(texture, targetTexture);
        }

        super.applyAnimations();

        frameDrawn = true;
    }

    @Override
    protected final void drawContent() {
        if (!isInRange()) {
            return;
        }

        // Blocks compositing until applyAnimations has rendered at least one frame.
        if (!frameDrawn) {
            return;
        }

        transform.draw(colorAdjuster, getTextureId(), positionMatrix, GlHelper.IDENTITY_MATRIX);
        if (subLayerManager != null) {
            subLayerManager.drawSubLayers();
        }
        frameDrawn = true;
    }

    public SubLayer addSubLayer() {
        if (subLayerManager != null) {
            return subLayerManager.addSubLayer();
        }else{
        	return null;
        }
    }

    public SubLayer addSubLayerUseMainFilter(boolean isUsed) {
        if (subLayerManager != null) {
            return subLayerManager.addSubLayerUseMainFilter(isUsed);
        }else{
        	return null;
        }
    }

    public void removeSubLayer(SubLayer subLayer) {
        if (subLayer != null) {
            if (subLayerManager != null) {
                subLayerManager.removeSubLayer(subLayer);
            }
        }
    }

    public int getSubLayerSize() {
        if (subLayerManager != null) {
            return subLayerManager.getSubLayerSize();
        }else{
        	return 0;
        }
    }

    public void removeAllSubLayer() {
        if (subLayerManager != null) {
            subLayerManager.removeAllSubLayer();
        }
    }

    @Override
    protected final void enableTransform() {
        if (transform != null) {
            transform.enable();
        }
        if (subLayerManager != null) {
            subLayerManager.enableTransform();
        }
    }

    @Override
    protected final void disableTransform() {
        if (transform != null) {
            transform.disable();
        }
        if (subLayerManager != null) {
            subLayerManager.disableTransform();
        }
    }

    @Override
    protected final void updateFilters() {
        super.updateFilters();
        if (subLayerManager != null) {
            subLayerManager.updateFilters();
        }
    }

    @Override
    protected final void release() {
        super.release();

        // The texture is deleted before the player is released, and fields are cleared so a
        // repeated release skips them.
        if (textureId[0] > 0) {
            GlUtils.deleteTextures(1, textureId);
            textureId[0] = 0;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (frameBuffer != null) {
            frameBuffer.release();
            frameBuffer = null;
        }

        if (subLayerManager != null) {
            subLayerManager.release();
            subLayerManager = null;
        }
    }

  
}
