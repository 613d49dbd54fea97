/*
 * Decodes a source video with FrameExtractor and feeds its YUV frames straight to a YuvEncoder
 * that writes a temp file, with optional crop, output size, time range and speed change but no GL
 * drawing. Setters store settings. prepare starts decoding, picks the encoder size, starts the
 * encoder and then sets running. processFrames pumps frames from decoder to encoder until the
 * source finishes or cancel clears running, then stops, drains and releases, deleting the temp
 * file after a cancel.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import java.util.concurrent.atomic.AtomicBoolean;

/**   
以YUV方式解码原视频, 可裁剪, 缩放, 变速, 然后直接编码输出到临时文件.
*/
public final class VideoYuvTask{
	
	private final Object lock= new Object();
	
	
    private String filePath;
    private AtomicBoolean running = new AtomicBoolean(false);
    private volatile boolean finished=false;
    private long durationUs;
    private MediaSource mediaInfo;
    
    private int speedMode=0;
    private float speedFactor=1.0f;
    
    private boolean canceled=false;

    private int bitRate=0;
    
    private boolean hasCrop=false;
    private int cropX=0;
    private int cropY=0;
    /**
     * Holds the crop width after TimeUtil.alignEven, and the next field holds the crop height;
     * both become the encoder size when no output size is set.
     */
    private int cropAlign=0;
    private int cropPadding=0;
    
    private long startUs=0;
    /**
     * The default end of Long.MAX_VALUE is handed to setSliceRange as is.
     */
    private long endUs=Long.MAX_VALUE;

    private int outWidth=0;
    private int outHeight=0;
    
    private boolean useShader=false;//是否用了shader
    private EncodedPacket currentFrame=null;
    protected FrameListener5  listener=null;
    
    
    private String tempPath;//视频解码,编码输出的临时文件位置
    private FrameExtractor frameSource;
    private YuvEncoder encoder;
    
    //YUV的构造 需要一个mediaInfo对象
	public VideoYuvTask(MediaSource info) {
		filePath = info.filePath;
		this.mediaInfo = info;
		durationUs = mediaInfo.getDurationUs();
	}

	/**
	 * 当显示的速度发生变化时, 需要在调用prepare前调用,可实现慢放的功能
	 * @param mode
	 * @param scale -慢放的系数;
	 */
	public void setSpeed(int mode, float scale){
		this.speedMode=mode;
		this.speedFactor=scale;
	}
	
	public Bitmap getFrameBitmap(){
		if(frameSource!=null){
			return frameSource.getPreviewBitmap();
		}else{
			return null;
		}
	}
	
	
	/**
	 * 裁剪原视频的一部分区域.<br>
	 * @param x 裁剪的x
	 * @param y 裁剪的y
	 * @param width 裁剪视频的宽度
	 * @param height 裁剪视频的高度
	 */
	public void setCrop(int x,int y, int width,int height ){
		// Values are stored without range checks, and only the width goes through
		// TimeUtil.alignEven.
		hasCrop=true;
		cropX=x;
		cropY=y;
		this.cropAlign = TimeUtil.alignEven(width);
		this.cropPadding =height;
	}
	/**
	 * 设置编码的起始和结束的时间
	 * @param startUs,视频开始时间,从0开始， 微妙单位.
	 * @param endUs, 视频结束的时间, 微妙单位
	 */
	public void setTimeRange(long startUs,long endUs){
		// No checks are made: durationUs is end minus start, so (1,000,000, 4,000,000) gives
		// 3,000,000.
		this.startUs=startUs;
		this.endUs=endUs;
		this.durationUs=endUs-startUs;
	}
	/**
	 * 设置输出的宽高,这里一般是针对不裁剪,也不旋转视频来说的, 对于裁剪或者旋转的视频,请使用setCrop实现;
	 *如果原片素材为480x720, 需要输出一个480x640的视频, 则可以使用如下代码
	   setOutputSize(480,640);
     */ 
	public void setOutputSize(int width,int height)
	{
		if(width>0 && height>0){
			this.outWidth=width;
			this.outHeight=height;
		}
	}
	/**
	 * 设置编码时的码率, 为0时根据原片宽高计算.
	 * @param bit 
	 */
	public void setBitRate(int bit){
		this.bitRate=bit;
	}

	/**
	 * 是否使用shader来进行一些颜色处理, 默认不用.
	 */
	public void useShaderFlag(){
		this.useShader=true;
	}
	
    /**
     * 准备完成.
     * @throws Exception
     */
	public void prepare() throws Exception {
		frameSource=new FrameExtractor(mediaInfo);
		tempPath= FileUtils.createTempPath();
		encoder = new YuvEncoder();
		// A bit rate of 0 is replaced with TimeUtil.maxBitrate for the source pixel count.
		if(bitRate==0){
			bitRate= TimeUtil.maxBitrate(mediaInfo.vWidth*mediaInfo.vHeight,bitRate);
		}
		
		if(hasCrop){
			frameSource.setCropRect(cropX, cropY, cropAlign, cropPadding);
		}
		if(outWidth>0 && outHeight>0){
			frameSource.setOutputSize(outWidth, outHeight);
		}
		// Without crop or output size the frames stay unrotated, and the encoder receives the
		// source angle in the last branch below instead.
		if(hasCrop==false && outWidth<=0 && outHeight<=0){
			frameSource.autoRotate=false;
		}

		frameSource.setSliceRange(startUs, endUs);
		if(speedMode>0){
			frameSource.setPreviewFrames(speedMode, speedFactor);
		}
		
		frameSource.startPreview();

		if(useShader){ 
			LayerShader.enableAo();
		}
		
        // Encoder size is taken from the output size first, then the crop size, then the source
        // vWidth/vHeight. Only that last branch starts the encoder with the source rotation angle.
        if(outHeight>0 && outWidth >0){
        	encoder.configure(outWidth, outHeight, bitRate,(int)mediaInfo.vFrameRate,tempPath);
        	encoder.start();
        }else{
        	if(hasCrop){
        		encoder.configure(cropAlign, cropPadding,bitRate,(int)mediaInfo.vFrameRate,tempPath);
        		encoder.start();
        	}else{
        		encoder.configure(mediaInfo.vWidth, mediaInfo.vHeight, bitRate,(int)mediaInfo.vFrameRate, tempPath);
        		encoder.startWithOrientation((int)mediaInfo.vRotateAngle);
        	}
        }
        running.set(true);
	}
	
	
	 /** 运行解码和编码 
	 * @throws Exception
	 */
	public void processFrames() throws Exception {
       // Runs on the caller's thread after prepare and exits when the source finishes or cancel
       // clears running.
       while (frameSource!=null && !frameSource.isFinished() && running.get()) {

            // A frame the encoder refused stays in currentFrame and is retried before a new one is
            // pulled, so a full encoder input does not make a decoded frame get skipped.
            if (currentFrame!=null) { //上一帧还没有送入编码器, 继续送入.
                if (encoder.queueInput(currentFrame.data, currentFrame.timestamp)) {
                	currentFrame = null;
                	
                }
            } else if(frameSource.hasFrames()){
            	currentFrame = frameSource.nextFrame();
            	if(currentFrame!=null && currentFrame.data!=null){
            		if (encoder.queueInput(currentFrame.data, currentFrame.timestamp)) {
                    	currentFrame = null;
                	}
            	}
            }
            // Only a result of 0 or more reaches the listener, passed as the timestamp that
            // FrameListener5.onFrame receives.
            long result=encoder.readOutput();
            if(result>=0 && listener!=null){
            	listener.onFrame(result);
            }
        }
       if(frameSource!=null){
    	   frameSource.stop();
       }
       // After the loop, remaining encoder output is drained before release.
       encoder.drainEncoder();
       encoder.release();
       encoder=null;
       
       // Here the canceled flag, not running, decides whether the temp file is deleted.
       if (canceled) {
			FileUtils.deleteFile(tempPath);
			LSOLog.d("Video YUV driver canceled...");
	    }
       running.set(false);
	}
	
	public String getTempPath(){
		return tempPath;
	}
	
	
    
	/**
	 * 取消编码进行中的任务.
	 */
	public void cancel(){
		// Only clears the flags; processFrames exits at its next loop check and does the cleanup
		// itself.
		if(running.get()){
			canceled=true;
			running.set(false);
		}
		if(frameSource!=null){
			frameSource.releasePreview();
		}
	}

	protected void cancelNow(){
		if(running.get()){
			canceled=true;
			running.set(false);
		}
		if(frameSource!=null){
			frameSource.releasePreview();
		}
	}
}
