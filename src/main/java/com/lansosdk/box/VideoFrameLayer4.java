/*
 * Shows a video as a layer: a SliceDecodeTask writes decoded frames into a YUV byte buffer, which
 * a LazyYuvRenderTarget uploads on each render. enqueue starts the producer on a new thread. On
 * first use, renderFrame creates the target and buffer. Each call asks the producer for the frame
 * at the layer-relative time, feeds that frame to the target and passes its texture to the base
 * layer. releaseResources frees both.
 */
package com.lansosdk.box;

/**
 * 利用GPU进行帧读取显示的Layer
 *
 */
public final class VideoFrameLayer4  extends LSOVLogLayer {
    private int textureId;
    
	private MediaSource source;
	
	private Object lock = new Object();
    private volatile boolean ready = false;
   
	
    private LazyYuvRenderTarget frameWriter=null;
    private SliceDecodeTask frameProducer;
    
    /**
     * Sized fw*fh*3/2, a full-size luma plane plus quarter-size chroma planes; a 1280x720 source
     * needs 1,382,400 bytes.
     */
    private byte[] frameBuffer=null;
   
    public VideoFrameLayer4(MediaSource ms){
		
		super(6);	//纹理类型为6
		this.textureId = -1;
		this.source = ms;
		
		
		int fw = ms.getWidth();
        int fh = ms.getHeight();
        long fd = ms.getDurationUs();
        super.setSourceInfo(null, fw, fh, fd); 
        this.displayDurationUs = ms.getDurationUs();
        
        frameProducer = new SliceDecodeTask(this.source);
	}
    
    
    public final void enqueue(Callback listener){
        if (this.frameProducer != null) {
          // The listener is set before the producer's thread starts.
          frameProducer.setListener(listener);
          SliceDecodeTask producer = this.frameProducer;
          int count = SliceDecodeTask.activeCount.get();
          count++;
          SliceDecodeTask.activeCount.getAndAdd(count);
          new Thread(producer).start();
        }
    }
    
    
    @Override
	protected int initialize() {
		super.initialize();
		this.setScaleType(LSOScaleType.VIDEO_SCALE_TYPE);
		return 0;
	}

    
	@Override
	protected void renderFrame() {
		
		long startUs=this.getStartTimeOfComp();
		// Layer-relative time: a layer that starts at 2,000,000 us asks for frame 500,000 at
		// composition time 2,500,000.
		long currentUs=currentTimeUs-startUs;
		
		if(frameWriter==null){
			
			int fw = source.getWidth();
	        int fh = source.getHeight();
	        
			frameWriter= new LazyYuvRenderTarget(sourceWidth,sourceHeight,fw,fh);
			frameBuffer = TimeUtil.allocBytes(fw*fh*3/2);
			// Chroma is filled with gray before any frame has been written into the buffer.
			TimeUtil.fillChromaGray(frameBuffer,fw,fh);
		}
		
		frameProducer.writeFrame(frameBuffer,currentUs);
		
		frameWriter.feedFrame(frameBuffer, 0, false, true);
		frameWriter.render();
		
		textureId=frameWriter.getTextureId();
		
		this.setTextureId(textureId);
	    super.renderFrame();
	}

	@Override
	protected void drawFrame(boolean isFirst) {
		
	}
	
	@Override
	protected void releaseResources() {
		super.releaseResources();
		if(this.frameWriter!=null){
			this.frameWriter.release();
			this.frameWriter=null;
		}
		
		if(this.frameProducer!=null){
			this.frameProducer.release();
			this.frameProducer=null;
		}
	}
}
