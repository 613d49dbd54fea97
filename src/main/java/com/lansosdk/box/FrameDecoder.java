/*
 * Re-encodes a MediaSource into a temporary video file through a Compositor and a VideoEncoder.
 * Along the way, it draws a scaled copy of a frame into a FrameCollector each time decoding passes
 * the next one-second mark. Progress goes through ProgressReporter, whose listener can cancel the
 * run. busy is set only after compressSlice completes without cancellation. That lets seekFrame
 * read frames back from the temporary file through a lazily opened handle, and lets getBitmaps
 * return the collected images. release stops a run and deletes the file.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.lansosdk.LanSongAe.loader.AexJsonLoader;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 把视频压缩成临时切片文件,同时按固定间隔抽取图片.
 */
public final class FrameDecoder extends ProgressReporter { 
	
    private int outHeight;
    private int outWidth;

    private MediaSource videoInfo = null;
    private long currentTimeUs = 0;
    private long decodedDurationUs = 0;
    private FrameCollector bitmapCollector;
    private String tempPath;

    private long decoderHandle = 0;

    private FrameTimer intervalChecker=new FrameTimer(" ");
    
    /**
     * Base of the acceptance window in seekFrame; replaced by the source's frame interval when a
     * frame rate is known.
     */
    private long toleranceUs=40000;

    /**
     * 下一次抽取图片的时间,从第一帧开始.
     */
    private long nextFrameTimeUs;
    
    private long frameStepUs=(long) (1*1000*1000);//抽取图片的间隔,默认是1s.
    
    private Compositor decodeLayer;
    private int scaledWidth, scaledHeight;
    private final Object syncLock = new Object();


    private long lastPts;
    private long lastPtsUs = -1;

    private AtomicBoolean decoding = new AtomicBoolean(false);   //是否在解码中
    private volatile boolean cancelled = false;  
    private boolean decodeFailed=false;
    
    /***
     * FrameDecoder
     * @param info 输入的文件参数.
     * 
     */
    public FrameDecoder(MediaSource info) {
        videoInfo = info;

        if(videoInfo.vFrameRate>0){
        	toleranceUs=videoInfo.getFrameIntervalUs();
        }
        Vector2 encodeSize;

        // Sizes that pass isStandardRatio are encoded as they are; others go through
        // computeEncodeSize.
        if (TimeUtil.isStandardRatio(info.getWidth(), info.getHeight())) {
            encodeSize = new Vector2(info.getWidth(), info.getHeight());
        } else {
            encodeSize = TimeUtil.computeEncodeSize(info.getWidth(), info.getHeight());
        }
        
        this.outWidth = (int) encodeSize.x;
        this.outHeight = (int) encodeSize.y;
        // Starts as the source duration and is replaced by the measured duration when
        // compressSlice ends.
        this.decodedDurationUs = videoInfo.getDurationUs();
        this.setDurationUs(videoInfo.getDurationUs());
        }
    
    /**
     * 获取单个切片的宽度
     * @return
     */
    public final int getOutWidth(){
    	return this.outWidth;
    }
    /**
     * 获取单个切片的高度
     * @return
     */
    public final int getOutHeight(){
    	return this.outHeight;
    }
  
    /**
     * 获取文件的持续时间
     * @return
     */
	public final long getDurationUs() {
		return decodedDurationUs;
	}


	 /**
     * 从压缩后的切片中读取指定时间的帧.
     * 
     * @param buffer
     * @param timeUs
     * @return 读取到的帧在误差范围内返回true
     */
    public final synchronized boolean seekFrame(byte[] buffer, final long timeUs){
    	// The target is clamped into 0..decodedDurationUs before seeking.
    	long tUs=timeUs;
        if (tUs >= decodedDurationUs) {
            tUs = decodedDurationUs;
        }
        if (tUs < 0) {
            tUs = 0;
        }

        
        if (this.busy.get() && this.tempPath != null  ) {

            // The handle is opened on the first call that gets this far and reused until release
            // closes it.
            if (this.decoderHandle == 0) {
                this.decoderHandle = LayerShader.fox1(this.tempPath);
            }
            long readUs=0;
            int seekCount=0;
            int maxCount=15;
           
            // The first read seeks to tUs; the retries pass -1 to take the next frame in sequence.
            readUs = AexJsonLoader.readFrame(decoderHandle, tUs, buffer);
            // Unless the seeking read already lands within 40,000 µs of the target, this reads up
            // to 15 more frames in sequence. It stops when one lands within 40,000 µs of the
            // target or when LayerShader.fox4 returns true.
            while( !(readUs>=0 && TimeUtil.absLong(readUs-tUs)<40000) && !LayerShader.fox4(decoderHandle)  && seekCount<maxCount){
            	readUs = AexJsonLoader.readFrame(decoderHandle,-1, buffer);
            	if(readUs>=0 && TimeUtil.absLong(readUs-tUs)<40000){
            		break;
            	}
            	seekCount++;
			} 
            
            // This final check is looser than the loop's 40,000 µs. With toleranceUs at 40,000 the
            // window is 92,000 µs, so a frame read at 1,050,000 µs for a 1,000,000 µs target
            // returns true.
            if(TimeUtil.absLong(readUs-tUs)<(toleranceUs*2.3f)){
            	return true;
            }else{
            	return false;
            }
        }else {
        	return false;
        }

    }
 
    public final List<Bitmap> getBitmaps(){
    	if(bitmapCollector!=null && busy.get()){
    		return bitmapCollector.getFrames();
    	}else{
    		return null;
    	}
    	
    }

    /**
     * 把视频压缩成切片,同时按照指定的间隔生成bitmap.
     * <p>
     * 注意,原始文件和输出图片的比例一致.
     * <p>
     * 注意, 由于是中间视频压缩过程, 时间间隔可能会有些误差.
     */
    public final void compressSlice(EglCore shareContext) throws Exception {
    	// Once a compression has succeeded, busy is set and further calls return without doing
    	// anything.
    	if (this.busy.get()){
            return;
        }

        bitmapCollector = new FrameCollector();
        bitmapCollector.init();

        // The bitmap size fits the output aspect into the collector's width and height.
        Vector2 outputBitmapSize = TimeUtil.fitSize(outWidth, outHeight, bitmapCollector.getWidth(), bitmapCollector.getHeight());
        scaledWidth = (int) outputBitmapSize.x;
        scaledHeight = (int) outputBitmapSize.y;
  
        
        VideoEncoder encoder = null;
        encoder = new VideoEncoder();
        encoder.init();
        tempPath=FileUtils.createTempPath();
        encoder.setup(shareContext, outWidth, outHeight, 0, 25, tempPath);
        encoder.start();
        // Making the encoder current directs the GL drawing below to the encoder.
        encoder.makeCurrent();
        
        decodeLayer=new Compositor(videoInfo);  //解码器
        decodeLayer.setCompAndViewSize(outWidth,outHeight,outWidth,outHeight);
        decodeLayer.initTransform();
        decodeLayer.setScaledValue(outWidth, outHeight);
      
        // forceRefresh is passed as true only until the first frame decodes successfully.
        boolean applyInterframe=true;
        decoding.set(true);

        GlViewport.set(outWidth,outHeight);
        GlViewport.apply();
        GlUtils.clearColor(0f, 0f, 0f, 0f);
        GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
        LayerShader.init();
       
        decodeFailed=false;
        boolean result=true;

        // The loop ends at decode end, when decoding is cleared (encoder state -2, a failed layer
        // check, or release from another thread), or when the progress listener asks to stop.
        while (!decodeLayer.isDecodeEnd() && decoding.get()  && !decodeFailed  ) {
        	
        	decodeLayer.isDecodeEnd();
			if(encoder.getEncodeState()==-2){  
	               decoding.set(false);
	        }
			lastPtsUs=decodeLayer.getCurrentPtsUs();

            result = decodeLayer != null ? decodeLayer.advanceFrame(applyInterframe) : false;
            
        	if(result){
				applyInterframe=false;
				if(intervalChecker.shouldRender(lastPtsUs)){
				// Setting lastPts to -1 here means the check below passes for any non-negative
				// pts, so progress is reported for every rendered frame.
				lastPts=-1;
				long currentTimeUs=lastPtsUs;

				decodeLayer.onTimeChanged(currentTimeUs);
				if(!LayerShader.isLayerValid(0f, 0f, 0f, 0f, 2))
				{
					decoding.set(false);
					continue ;
				}
                decodeLayer.setScaledValue(outWidth, outHeight);
                decodeLayer.applyTransform();
				GlViewport.set(outWidth,outHeight);
				GlViewport.apply();
				GlUtils.clearColor(0f, 0f, 0f, 0f);
				GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
				decodeLayer.refreshTexture();
				
				LayerShader.flushLayers();
				 
				encoder.encodeFrame(currentTimeUs);
	                 
				// nextFrameTimeUs starts at 0, so the first rendered frame is captured, and the
				// mark advances by one step per capture. With frames at 0 and 2.5 s, the second
				// frame is captured and moves the mark to 2 s, so a frame at 2.54 s is captured
				// too.
				if(currentTimeUs>=nextFrameTimeUs){   //到了抽取时间,绘制并读取一张图片.
				    	bitmapCollector.drainEncoder();
				    	decodeLayer.drawFrame(scaledWidth, scaledHeight);
				    	bitmapCollector.readFrame();
				        
			 			nextFrameTimeUs+=frameStepUs;  //按照步伐进行.
				 }
						
				if(lastPtsUs>lastPts &&  lastPtsUs>=0){
					decodeFailed = this.reportProgress(lastPtsUs);
					lastPts = lastPtsUs;
				}
							
			
			  if(0L > 0L && currentTimeUs>=0){
				  decoding.set(false);
			  }
			  
				}
        	}else{
        		// No frame was ready; a 5 ms pause keeps the loop from spinning.
        		TimeUtil.sleepMillis(5);
        	}
        }
 
        /***
    	 * 处理最后一帧.
    	 */
    	if(decodeLayer.isDecodeEnd() && !decodeFailed)
		{
    		// The final decoded frame is drawn and captured as one more bitmap; it is not passed
    		// to encodeFrame.
    		lastPtsUs=decodeLayer.getCurrentPtsUs();
    		
        	GlViewport.set(this.outWidth,this.outHeight);
        	GlViewport.apply();
			GlUtils.clearColor(0f, 0f, 0f, 0f);
			GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);

			decodeLayer.onTimeChanged(lastPtsUs);
            decodeLayer.applyTransform();
	
			bitmapCollector.drainEncoder(); 
	        decodeLayer.beginRendering();
 			decodeLayer.refreshTexture();  				
			bitmapCollector.readFrame(); 			 
			
			nextFrameTimeUs+=frameStepUs;  //按照步伐进行.
			decodeLayer.endRendering();
			
		}
        
        LayerShader.shutdown();
       
        long encoderDurationUs=encoder.getEndTimeUs();
        // The duration comes from the encoder's end time if positive, else from the last decoded
        // pts, else from the source duration.
        if(encoderDurationUs>0){
        	this.decodedDurationUs=encoderDurationUs;
        }else{
        	this.decodedDurationUs=lastPtsUs;
        }
       
        if(this.decodedDurationUs<=0){
        	this.decodedDurationUs=videoInfo.getDurationUs();
        }
       
        //结束.
        decodeLayer.releaseResources();
        encoder.release();
        
		if(bitmapCollector!=null){
			bitmapCollector.releaseEncoder();
		}
		
		// On cancellation the temporary file is deleted and busy stays false, so seekFrame and
		// getBitmaps keep returning false and null.
		if(!decodeFailed){
			this.busy.set(true);
		}else{
			FileUtils.deleteFile(tempPath);
		}
		
		decoding.set(false);
		
		LSOLog.d("compress slice hw lastDecodePtsUs:"+this.decodedDurationUs);
    }
    
    /**
     * 停止并删除临时文件.
     */
    @Override
    public final void release(){
    	// Stops a running compression, closes the slice reader and deletes the slices; busy is
    	// left as it was.
    	this.decoding.set(false);
    	if (this.decoderHandle != 0) {
    		LayerShader.fox3(this.decoderHandle);
    		this.decoderHandle = 0;
    	}
    	FileUtils.deleteFile(this.tempPath);
		// Dropping the collector makes getBitmaps return null afterwards.
		if(bitmapCollector!=null){
			bitmapCollector.destroy();
			bitmapCollector=null;
		}
    }
}
