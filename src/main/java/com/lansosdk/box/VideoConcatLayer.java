/*
 * Draws one segment of a concatenated timeline. While currentTimeUs lies between concatStartUs and
 * concatEndUs, it takes the texture at the segment-local time from a MediaClip, draws it, passes
 * it to any sub-layers and composites the result. Outside that range it stops the clip and draws
 * nothing. The context constructor builds a playing preview clip, and the other builds an optional
 * silent clip that also supplies frames when no preview clip exists. prepare() fits the layer to
 * the pad's aspect and creates the texture, frame buffer and sub-layer manager, then sets ready,
 * which isReady() blocks on; pause, resume, reset and release go to the clip and sub-layers.
 */
package com.lansosdk.box;

import android.content.Context;
import android.opengl.Matrix;

/**
 * 连接视频的层，将视频纹理层和音频输出层集成在一起。
 */
public class VideoConcatLayer extends Layer {

    private Object lock = new Object();
    private final VertexBuffer drawer = new VertexBuffer(GlConstants.MATRIX_BOX);
    /**
     * Texture created in prepare() and deleted in release() when its id is above zero.
     */
    private int[] textureIds = {0};
    private float[] projectionMatrix = new float[16];
    private float[] transformMatrix; // 贴图大小的转换矩阵
    private volatile boolean ready = false;
    private int videoWidth;
    private int videoHeight;
    
    /**
     * Sized to the pad in prepare() and freed in release().
     */
    private FrameBuffer3 frameBuffer=null;
    
    
    /**
     * 读取视频的类
     */
    private LSOVideoAssetOld videoAsset = null;
    
    private MediaClip videoTextureLayer = null;

    private MediaClip audioLayer=null;
    
    
    /**
     * 开始,结束时间,都是微秒为单位.
     */
    long concatStartUs = 0;
    private long concatEndUs = 0;

    private LSOVideoOption2 option;
    private boolean reversed = false;
    /**
     * Set only after a first frame has been drawn; drawContent() skips composition until then.
     */
    private boolean drawn = false;
    private SubLayerManager subLayerManager;

    /**
     * This form (preview) reads the cut range through a MediaClip that also plays the video's
     * sound, and makes no export reader.
     */
    public VideoConcatLayer(Context context, LSOVideoAssetOld asset, LSOVideoOption2 option, int width, int height){

        super(width, height, null, DrawPadUpdateMode.AUTO_FLUSH);

        videoAsset = asset;
        // The asset's pixel decoder is started before the clip is built from the same media info.
        videoAsset.startDecoder();
        this.option = option;
        videoTextureLayer =  new MediaClip(ExportHolder.getInstance().getOrCreate(videoAsset.mediaInfo));
        // The clip spans from the cut start for the cut duration that TimeUtil derives from the
        // asset's length and the option's cut end.
        videoTextureLayer.setRange(option.cutStartUS, option.cutStartUS + TimeUtil.getCutDurationUs(videoAsset.getDurationUs(), option.cutStartUS, option.cutEndUS));
        videoTextureLayer.setAudioVolume(option.audioVolume);

        this.videoWidth = asset.mediaInfo.getWidth();
        this.videoHeight = asset.mediaInfo.getHeight();
        this.transform = new LayerRenderer(drawer);
    }

    /**
     * @param asset
     * @param option
     * @param processVideoSound    为true时,创建读取裁剪范围内视频的MediaClip.
     * @param width
     * @param height
     */
    public VideoConcatLayer(LSOVideoAssetOld asset,LSOVideoOption2 option,boolean processVideoSound, int width, int height){
        super(width, height, null, DrawPadUpdateMode.AUTO_FLUSH);

        videoAsset = asset;
        videoAsset.startDecoder();

        this.videoWidth = asset.mediaInfo.getWidth();
        this.videoHeight = asset.mediaInfo.getHeight();
        this.transform = new LayerRenderer(drawer);

        this.option=option;

        // This form leaves videoTextureLayer null, so frames come from audioLayer when sound
        // processing was asked for.
        long needTime= TimeUtil.getCutDurationUs(videoAsset.getDurationUs(), option.cutStartUS, option.cutEndUS);
        if(processVideoSound){
            this.audioLayer=new MediaClip(ExportHolder.getInstance().getOrCreate(videoAsset.mediaInfo));
            this.audioLayer.setRange(option.cutStartUS, option.cutStartUS+needTime);
            // The export mixes the sound from the file itself, so the reader stays silent.
            this.audioLayer.setSilent(true);
        }
    }

    /**
     * 初始化完成返回0
     *
     */
    @Override
    protected final int prepare() {
        super.prepare();
        // Clips are prepared here rather than at construction.
        if (this.audioLayer != null) {
            this.audioLayer.prepare();
        }
        if (this.videoTextureLayer != null) {
            this.videoTextureLayer.prepare();
        }

        this.transform.setScale(1f, 1f);
        // The transform is centred on the pad, and the projection maps pad pixels with the origin
        // at the bottom left, since orthoM gets bottom 0 and top padHeight.
        this.transform.setPosition(padWidth / 2f, padHeight / 2f);
        Matrix.orthoM(projectionMatrix, 0, 0, padWidth, 0, padHeight, -1.0f, 1.0f);

        float drawScale = (float) videoWidth / videoHeight;

        // Within 0.02 of the pad's aspect the layer simply fills the pad, e.g. 1920x1080 on a
        // 1280x720 pad.
        if (TimeUtil.absFloat(drawScale - (float) padWidth / padHeight) < 0.02f) {

            this.layerWidth = padWidth;
            this.layerHeight = padHeight;
            setScaledToPadSize();// 直接和主线设置为一样的。
        } else {
            // Otherwise the video is fitted inside: portrait 720x1280 on a 1280x720 pad gets
            // height 720 and width 720*720/1280 = 405; landscape takes the pad width and scales
            // the height; square takes the smaller pad side for both.
            int h, w;
            if (drawScale < 1) {
                h = padHeight;
                w = (int) ((float) videoWidth * padHeight / videoHeight);
            } else if (drawScale == 1) {
                if (padWidth > padHeight) {
                    h = padHeight;
                    w = padHeight;
                } else {
                    h = padWidth;
                    w = padWidth;
                }
            } else {
                w = padWidth;
                h = (int) ((float) videoHeight * padWidth / videoWidth);
            }
            this.layerWidth = w;
            this.layerHeight = h;
            this.transform.setSize(this.layerWidth, this.layerHeight);
        }
        transformMatrix = new float[16];
        
        textureIds[0]=FBOProgram.createTextureObject();
     
        frameBuffer=new FrameBuffer3(padWidth,padHeight);
        
        // Sub-layers are sized to the fitted layer, not to the pad.
        subLayerManager = new SubLayerManager(padWidth, padHeight, 1);
        subLayerManager.setSize(this.layerWidth,this.layerHeight);
        
        // Settings queued before preparation are applied before ready is set.
        applyPendingSettings();
       

        // ready is set last so a thread freed from isReady() finds every object above already
        // created.
        synchronized (lock) {
            ready = true;
            lock.notify();
        }

        return 0;
    }

    @Override
    protected final boolean isReady() {
        synchronized (lock) {
            // Waits without timeout until prepare() has run, also when it ran first; an interrupt
            // does not stop the wait.
            while (!ready) {
                try {
                    lock.wait();
                } catch (InterruptedException ie) {
                }
            }
        }
        // Returns only after the loop has seen ready become true.
        return ready;
    }

    @Override
    public void setTAG(String name) {
        super.setTAG(name);
        if (this.videoTextureLayer != null) {
            this.videoTextureLayer.setTag(name);
        }
    }

    private boolean isAtStart() {
        // True while currentTimeUs is inside the layer's concat range.
        if (currentTimeUs >= concatStartUs && currentTimeUs <= concatEndUs) { // 在指定的开始时间内.
            // Both ends are inclusive, e.g. a range of 5,000,000 to 8,000,000 us still draws at
            // exactly 8,000,000.
            return true;
        }
        return false;
    }

    @Override
    protected final void applyAnimations() {

        // Outside its range the clip's sound is stopped and nothing is composited.
        if (!isAtStart()) {
            if (this.videoTextureLayer != null) {
                this.videoTextureLayer.onStop();
            }
            return;
        }

        // -1 marks no texture, and it stays so when neither clip exists.
        int texId = -1;

        if (this.videoTextureLayer != null) {
            // Segment-local time, e.g. currentTimeUs 7,000,000 with concatStartUs 5,000,000 asks
            // the clip for 2,000,000.
            texId = this.videoTextureLayer.seekFrame(currentTimeUs - concatStartUs);
        } else if (this.audioLayer != null) {
            texId = this.audioLayer.seekFrame(currentTimeUs - concatStartUs);
        }

        if (texId == -1) {
            LSOLog.e(" getTextureFromBody ERROR....");
            return;
        }
        drawFrame(texId);

        // Sub-layers draw from the clip texture into the layer's own texture.
        int toTexture = getTextureId();
        if (subLayerManager != null) {
            subLayerManager.updateTexture(texId, toTexture);
        }
  
        super.applyAnimations();
        // drawn is set only after a frame was drawn, so drawContent() composites nothing before
        // the first frame.
        drawn = true;
    }


    @Override
    protected final void drawContent() {
        // Composites the layer texture, then the sub-layers on top, only inside the range and
        // after a first frame.
        if (!isAtStart()) {
            return;
        }
        if (!drawn) {
            return;
        }
        this.transform.draw(colorAdjuster, getTextureId(), projectionMatrix, GlHelper.IDENTITY_MATRIX);
        if (subLayerManager != null) {
            subLayerManager.drawSubLayers();
        }
        drawn = true;
    }

    /**
     * Sets where this segment lies on the concat timeline, in microseconds.
     */
    void setConcatTimeRange(long startUs, long endUs) {
        concatStartUs = startUs;
        concatEndUs = endUs;
    }

    /**
     * The last segment stays shown after its end, until the end of the pad.
     */
    void setLastSegment() {
        // With the end at Long.MAX_VALUE the range check in isAtStart() stays true past the
        // segment's own end.
        concatEndUs = Long.MAX_VALUE;
    }

    /**
     * 添加叠加层.
     */
    public SubLayer addSubLayer(){
        // Null before prepare() has created the manager.
        return subLayerManager!=null ?subLayerManager.addSubLayer():null;
    }
    
    public SubLayer addSubLayerUseMainFilter(boolean isRotaionBlend){
    	return subLayerManager!=null ?subLayerManager.addSubLayerUseMainFilter(isRotaionBlend):null;
    }

    public void removeSubLayer(SubLayer subLayer){
        if(subLayer!=null && subLayerManager!=null){
        	subLayerManager.removeSubLayer(subLayer);
        }
    }
    public int getSubLayerSize(){
        return  subLayerManager!=null ?subLayerManager.getSubLayerSize():0;
    }
    public void removeAllSubLayer(){
    	if(subLayerManager!=null){
    		subLayerManager.removeAllSubLayer();
    	}
    }

    @Override
    protected final void pauseLayer() {
        // Only the preview clip and the sub-layers are paused; audioLayer is left as is.
        if (videoTextureLayer != null) {
            videoTextureLayer.suspend();
        }
        if (subLayerManager != null) {
            subLayerManager.pause();
        }
    }

    @Override
    protected final void resumeLayer() {
        if (videoTextureLayer != null) {
            videoTextureLayer.resume();
        }
        if (subLayerManager != null) {
            subLayerManager.resume();
        }
    }

    @Override
    protected final void resetLayer() {

        super.resetLayer();
        if (subLayerManager != null) {
            subLayerManager.reset();
        }
    }


    @Override
    protected final void release() {
        // The GL texture, frame buffer, both clips and sub-layers are freed and nulled, so a
        // repeated call skips them.
        super.release();

        if (textureIds[0] > 0) {
            GlUtils.deleteTextures(1, textureIds);
            textureIds[0] = 0;
        }
       
        if(frameBuffer!=null){
        	frameBuffer.release();
        	frameBuffer=null;
        }

        if (audioLayer!=null){
            audioLayer.release();
            audioLayer=null;
        }

        if (videoTextureLayer!=null){
            videoTextureLayer.release();
            videoTextureLayer=null;
        }
        if (subLayerManager != null) {
        	subLayerManager.release();
            subLayerManager = null;
        }
    }
    
	 /**
     * 视频切换动画, 时间微秒,负数表示从最后开始;
     */
    public void switchAnimationAtEnd(LSOAnimationOld anim) {

		// -1,000,000 us places the animation one second before the end, by the negative-from-end
		// rule in the comment above.
		super.addAnimationAtTimeUs(anim, -1000000);
		 
		 
	 }
}
