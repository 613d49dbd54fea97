/*
 * Video layer whose frames come either from a VideoFrameFeeder or from a VideoAsset, both read at
 * currentTime as YUV bytes. On its first call, applyEffects builds a LazyYuvRenderTarget and a
 * w*h*3/2 frame buffer. Each call then fills the buffer for the current time, uploads it and
 * passes the resulting texture to the base layer. clearTasks releases the feeder and the renderer.
 */
package com.lansosdk.box;

/**
 * 视频图层, 每帧从 {@link VideoFrameFeeder} 读取YUV数据并渲染.
 */
public final class VideoLayerSource  extends BaseLayer {

	private MediaSource videoInfo;
	private VideoFrameFeeder frameFeeder;

	public VideoLayerSource(VideoFrameFeeder videoFeeder) {
		super(7);
		videoInfo=videoFeeder.getVideoInfo();
	    int w = videoInfo.getWidth();
	    int h = videoInfo.getHeight();
		
       frameFeeder = videoFeeder;
		
	    initialize(videoInfo.filePath,w, h, videoInfo.getDurationUs());
	    // The layer ends at the video's duration.
	    endTime = videoInfo.getDurationUs();
	}

	private VideoAsset videoAsset;

	/**
	 * The frames come from a cached VideoAsset, which the caller prepares through getVideoLayer().
	 */
	public VideoLayerSource(VideoAsset asset) {
		super(7);
		videoInfo=asset.source;
		videoAsset=asset;
	    initialize(videoInfo.filePath,videoInfo.getWidth(), videoInfo.getHeight(), videoInfo.getDurationUs());
	    endTime = videoInfo.getDurationUs();
	}

	VideoAsset getVideoLayer() {
		return videoAsset;
	}
	private volatile boolean prepareComplete = false;
	private Object lock=new Object();
	
	@Override
    protected   int prepareRender(){
        super.prepareRender();
        setScaleType(LSOScaleType.FILL_COMPOSITION);
        synchronized (lock) {
        	prepareComplete = true;
            lock.notify();
        }
        return 0;
    }
	
	  /**
	   * Blocks until the feeder's decode thread finishes, and does nothing for an asset-based
	   * layer.
	   */
	  public void waitForFeeder(){
	        if(frameFeeder!=null){
	        	frameFeeder.waitUntilDone();
	        }
	  }
	
	
	private boolean isFirstDraw = false;
    @Override
    protected void  onDraw(){
        isFirstDraw =true;
    }
    private boolean isPause = false;
    @Override
    protected void onPrepare(){
        isPause=true;
    }
    @Override
    protected void onStart(){
    	isPause=false;
    }

	private long lastTimeUs = -1;
	
	@Override
	protected void applyEffects(){
		
        lastTimeUs = currentTime;
        // With neither source, textureId stays -1.
        if(frameFeeder!=null || videoAsset!=null){
           
            if(videoRenderer==null){
                // An asset supplies its own frame size, while a feeder supplies the video size.
                int w=videoAsset!=null ? videoAsset.getFrameWidth() : frameFeeder.getVideoInfo().getWidth();
                int h=videoAsset!=null ? videoAsset.getFrameHeight() : frameFeeder.getVideoInfo().getHeight();
                
                videoRenderer=new LazyYuvRenderTarget(w,h, w,h);
                videoFrame=TimeUtil.allocBytes(w * h * 3 / 2);
                // The buffer is prefilled by fillChromaGray before any frame is read into it.
                TimeUtil.fillChromaGray(videoFrame, w, h);
             }
            
            if(videoAsset!=null){
                videoAsset.readFrame(currentTime, videoFrame);
            }else{
                // feedFrame's result is ignored, so the buffer is uploaded with whatever readFrame
                // left in it.
                frameFeeder.feedFrame(videoFrame, currentTime);
            }
            videoRenderer.feedFrame(videoFrame, 0, false, true);
            videoRenderer.render();
            textureId=videoRenderer.getTextureId();
        }
		setFilterIndex(textureId);
		super.applyEffects();
	}
	private int textureId =-1; 
    private LazyYuvRenderTarget videoRenderer=null;
    private byte[] videoFrame;
    
	   
    @Override
    protected void clearTasks(){
    	// The feeder is released and dropped; videoAsset is not released here.
    	super.clearTasks();
    	if(frameFeeder!=null){
    		frameFeeder.release();
    		frameFeeder=null;
    	}
    	if(videoRenderer!=null){
    		videoRenderer.release();
    		videoRenderer=null;
    	}
    }

   
   }
