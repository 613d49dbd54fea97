/*
 * Decodes a video with VideoDecoder2 and redraws each decoded frame into an offscreen FrameBuffer3
 * of the given size, returning that buffer's texture id. After construction, initialize must run
 * once to prepare the decoder and build the buffer, shader and orthographic matrix. Each frame
 * then goes through decodeFrame, getTimestampUs and drawFrame, while readFrame reports the end of
 * the stream. release frees only the decoder.
 */
package com.lansosdk.box;

/**
 * 获取视频每一帧的数据
 * 
 * 需要解码
 * 
 */
public final class VideoFrameSource2 {
	private Object lock = new Object();
	
	private final VertexBuffer vertexBuffer=new VertexBuffer(GlConstants.MATRIX_BOX);
	
	private float[] matrix=new float[16];
	
	private  volatile boolean running=false;
	
	private VideoDecoder2 decoder=null;
	private MediaSource videoInfo=null;
	
	private boolean frameAvailable=false;
	
	private ImageShapeShader frameTexture;	//一个画普通图片的shader 
	private LayerRenderer drawer = null;
	private FrameBuffer3 frameOutput = null;
	
	private int width;
	private int height;
	
	/**
	 * 构造方法.
	 * @param info
	 */
	public VideoFrameSource2(MediaSource info,int w, int h) {
		this.width = w;
		this.height = h;
		drawer = new LayerRenderer(vertexBuffer);
		
		videoInfo=info;
		decoder=new VideoDecoder2(videoInfo,w,h); 
	}
	
	
	/**
	 * Returns 0 whether or not prepare succeeds; on failure only an error is logged, and the frame
	 * buffer and shader are not created.
	 */
	protected int initialize(long currentTimeUs){
		if(decoder.prepare()){
			decoder.start(currentTimeUs);
			
			frameOutput = new FrameBuffer3(width,height);
			frameTexture = new ImageShapeShader();
			frameTexture.setFrameSize(width, height);
			
			
			drawer.setMirror(false, true);//翻转.
			// The quad is centred in the buffer, for example at (320, 180) for a 640x360 output,
			// and the orthographic matrix spans 0..width and 0..height, so a full-size quad covers
			// the whole buffer.
			drawer.setPosition(this.width / 2.0f, this.height / 2.0f);
			MatrixUtils.setOrthographic(matrix,0.0f, width,0.0f, height);  //设置正交矩阵.
			drawer.setSize(this.width, this.height);
			
		}else{
			LSOLog.e("Video error,may be not support this format!");
		}
		frameAvailable=false;
		return 0;
	}
	
    
	//设置原始视频需要显示的尺寸.
	public void setScale(float sx, float sy){
	  	drawer.setSize(sx, sy);
	}
	
	/**
	 * 检查是否读到了文件尾部, 是则返回true;
	 * @return
	 */
	protected boolean readFrame(){ 
		if(decoder!=null){
			// frameAvailable holds the decoder's end-of-stream flag; once it is true,
			// getTimestampUs returns -1 without draining.
			frameAvailable=decoder.isEnded();
			return frameAvailable;
		}
		return false;
	}
	
	/**
	 * 获取可用的时间戳
	 * @return
	 */
	protected long getTimestampUs(){
		if(frameAvailable){ //如果已经读取完毕,返回-1.
			return -1L;
		}else if(decoder!=null){
			return decoder.drainOutput();
		}
		return -1;
	}
	
	
	protected int drawFrame(){
		
		int result=-1;
		int mTexture = decoder.drawFrame();
		
        frameOutput.bind();
        drawer.draw(frameTexture, mTexture, matrix, GlHelper.IDENTITY_MATRIX);
        // Framebuffer 0 is rebound after the draw, so any later drawing goes to the default
        // surface and not to frameOutput.
        GlUtils.bindFramebuffer(0);
 
        result=frameOutput.getTextureId();
        return result;

	}
	
	protected boolean decodeFrame(boolean waitForEOS){ 
		// waitForEOS is passed on to awaitFrame, and the result is false once release has cleared
		// the decoder.
		if(decoder!=null && decoder.awaitFrame(waitForEOS) ){
			return true;
		}
		return false;
	}
  
	/**
	 * 释放解码器
	 */
	protected void release(){
		if(decoder!=null){
			decoder.release();
			decoder=null;
		}
	}

}
