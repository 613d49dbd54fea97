/*
 * Plays a video file as a layer. A VideoTextureObject decodes into a GL texture, and each draw
 * with a new frame renders that texture through a LayerRenderer into a composition-sized
 * FrameBuffer3, whose texture then goes to the base layer. Playback starts muted and looping on
 * the first draw; it pauses in onEnter and resumes in onExit if it had been playing. initLayer
 * must run first on the GL thread, and isRenderDisabled blocks until it has.
 */
package com.lansosdk.box;

import android.content.Context;

/**
 * 播放视频层, 适用于原始视频.
 *
 */
public final class VideoPlayerLayer2 extends LSOCamLayer {
    private Object lock = new Object();
    private final VertexBuffer textureMatrixHolder=new VertexBuffer(GlConstants.MATRIX_BOX);
    private int[] textureIds = new int[1];
    private float[]  transformMatrix;
    private volatile boolean ready = false;
    private FrameBuffer3  shaderProgram = null;
    private GlRenderState  cameraTexture = null;
    private VideoTextureObject mediaPlayer = null;
    private long durationUs ;
    private LayerRenderer filter =null;
    private boolean playbackStarted=false;
    private boolean started=false;
    private boolean wasPlaying=false;
    private boolean rendered=false;
    private int width,height;

    public VideoPlayerLayer2(Context c,MediaSource info) {
        super(10);
        mediaPlayer=new VideoTextureObject(c,info.filePath);
        mediaPlayer.setVolume(0f);
        width=info.getWidth();
        height=info.getHeight();
        durationUs=info.getDurationUs();
        super.setOriginalSource(info.filePath,width, height, durationUs);
        setLooping(true);//默认是循环播放的
        filter = new LayerRenderer(textureMatrixHolder);
    }

    @Override
    protected final int initLayer() {
        super.initLayer();
        // Setup runs only once per layer.
        if(started){
            return 0;
        }else{
            started=true;
        }
        if(scaleType==LSOScaleType.NONE){
            setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
        }
        cameraTexture = new GlRenderState();
        this.transformMatrix=new float[16];
        // The player is bound to a newly created texture object, which drawLayer later samples.
        textureIds[0] = FBOProgram.createTextureObject();
        mediaPlayer.initTexture(textureIds[0]);

        shaderProgram = new FrameBuffer3(compWidth, compHeight);
        // Full scale, composition-sized and centred, so the frame covers the whole framebuffer.
        filter.setScale(1.0f,1.0f);
        filter.setSize(compWidth, compHeight);
        filter.setPosition(compWidth/2.0f, compHeight/2.0f);
            
        synchronized(lock) {
            ready=true;
            lock.notify();
        }
        return  0;
    }
    @Override
    protected final boolean isRenderDisabled() {
        // Blocks until initLayer has set ready, swallowing interrupts; it then always returns
        // true.
        synchronized(lock) {
            while (!ready) {
                try {
                    lock.wait();
                } catch (InterruptedException ie) { }
            }
        }
        return ready;
    }
    
    @Override
    public final void setAudioVolume(float volume){
    	super.setAudioVolume(volume);
        if(mediaPlayer!=null){
            mediaPlayer.setVolume(volume);
        }
    }
    @Override
    public final void setLooping(boolean aLoop) {
        super.setLooping(aLoop);
    }
    
    @Override
    protected final void onEnter() {
    	super.onEnter();
        //记录播放状态, 然后暂停..
        if(mediaPlayer!=null){
            // Records whether the player was running, so onExit restarts only playback that this
            // pause stopped.
            wasPlaying=mediaPlayer.getPlayer().isPlaying();
            mediaPlayer.getPlayer().pause();
        }
    }
    
    @Override
    protected final void onExit() {
    	super.onExit();
        if(mediaPlayer!=null && wasPlaying){
            mediaPlayer.getPlayer().start();
        }
    }
    @Override
    protected final void onPrepare() {
        if(mediaPlayer!=null){
           mediaPlayer.updateTexture(transformMatrix);
        }
    }
    
    @Override
    protected final void drawLayer() {
        synchronized (this) {
            // Playback begins on the first draw, not in initLayer.
            if(!playbackStarted){
                mediaPlayer.startPlayback();
                playbackStarted=true;
            }
            if(mediaPlayer==null || shaderProgram==null ||filter==null){
                return;
            }
            // Without a new frame the method returns before super.drawLayer, so nothing is drawn
            // this time.
            if(!mediaPlayer.isFrameAvailable()){
            	return;
            }
            // Marks that a frame has been drawn at least once; renderOutput checks this.
            rendered=true;
            mediaPlayer.updateTexture(transformMatrix);

            shaderProgram.bind();

            // Renders the player's texture with its transform into the bound framebuffer, whose
            // texture is what the base layer receives.
            filter.draw(cameraTexture, textureIds[0], transformMatrix);
            GlUtils.activeTexture(0);
            
            prepareFrameBuffers( shaderProgram.getTextureId() );
        }
        super.drawLayer();
    }

    @Override
    protected final void renderOutput() {
        // Produces no output until the first frame has been drawn.
        if(rendered){
            super.renderOutput();
        }
    }

    @Override
    protected final void releaseResources() {
       super.releaseResources();
       // Holds the same lock as drawLayer, so resources are never freed during a draw.
       synchronized (this) {
            if(textureIds[0]>0){
               GlUtils.deleteTextures(1, textureIds);
               textureIds[0] = 0;
            }
            if(mediaPlayer!=null){
               mediaPlayer.release();
               mediaPlayer=null;
            }
            if(filter!=null){
               filter =null;
            }
            if (shaderProgram != null) {
               shaderProgram.release();
               shaderProgram = null;
            }
        }
    }
}
