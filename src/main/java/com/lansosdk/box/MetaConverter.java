/*
 * Chooses how the frames of one video are fetched, and reports size, rotation and duration for
 * whichever path is in use. deleteFiles picks the SliceDecodeTask path when the frame size and
 * memory allow it; otherwise it picks a FrameConverter for short sources. setDecoder can attach an
 * external FrameDecoder. The getters and decodeFrame check the paths in a fixed order: sampleMeta,
 * then sliceMeta, then decoder. The size and rotation getters skip sampleMeta and fall back to the
 * source values. start must follow deleteFiles, since it does nothing when no path has been
 * chosen.
 */
package com.lansosdk.box;

/**
 * 提取转换meta信息.
 */
public final class MetaConverter extends LSOObject {
	private SliceDecodeTask sampleMeta; //使用28采样.

	
	private int videoWidth;
	private int videoHeight;
	private int rotation;
	private long durationUs;
	private MediaSource videoInfo;
	private int frameWidth;
	private int frameHeight;
	
	
	private FrameDecoder decoder; //外部设置的解码器.
	private FrameConverter sliceMeta; //备选方案, 使用硬解.
	
	public  MetaConverter(MediaSource videoInfo){
		this.videoWidth     = videoInfo.vWidth;
		this.videoHeight    = videoInfo.vHeight;
		this.frameWidth     = videoInfo.getWidth();
		this.frameHeight    = videoInfo.getHeight();
		
		this.videoInfo      = videoInfo;
		// The rotation is reported only when neither sliceMeta nor decoder is set; those paths
		// report 0.
		this.rotation       =(int)videoInfo.vRotateAngle;
		this.durationUs     = videoInfo.getDurationUs();
		this.decoder        = null;
    	LSOLog.d("convertMeta  size is :"+ frameWidth+" x "+frameHeight);
	}

	public boolean deleteFiles() {
		boolean result=false;

		int frameSize=frameHeight*frameWidth;
		// A frame qualifies if its pixel count is one of the listed values or both sides are
		// multiples of 16, and the pixel count also stays below 2073600. For example, 640x480
		// (307200 pixels) qualifies.
		boolean yuv28=(frameSize==944640 || frameSize==518400 || frameSize==522240
				|| (frameHeight%16==0 && frameWidth%16==0)) && frameSize<2073600;  //在28矩阵系列中.
		if(yuv28 && (videoInfo.vPixelFmt != null)){
			
			if(TimeUtil.closeNativeHandle(videoInfo.filePath ) ){

				// The memory needed is width times height times frame rate times vDuration times
				// 1.5.
				int needMem =(int)(videoInfo.getWidth()*videoInfo.getHeight()*videoInfo.vFrameRate*videoInfo.vDuration*3.0f/2.0f);
				
				// 15*60*1000000 is 900,000,000 µs, which is 15 minutes.
				if(TimeUtil.hasEnoughMemory(needMem)  && (durationUs<=15*60*1000000) ){
					//15分钟以内的时长.
						sampleMeta=new SliceDecodeTask(videoInfo); //28采样结构.
						result=true;
						LSOLog.d("convertMeta frame to sample meta. use 28");
						
				}
				
			}
		}
		
		
		
		if(result == false){
			// This fallback is taken only for sources of at most 40,000,000 µs (40 s), and only
			// while TimeUtil.isAuthorized() returns false. Otherwise result stays false and no
			// path is set.
			if(!TimeUtil.isAuthorized() && durationUs<=40*1000000){
			    sliceMeta =new FrameConverter(videoInfo);
			    result =true;
			    LSOLog.d("convertMeta frame to slice meta. use hw .");
			}
		}
		
	
		
		return result;
	}

	public int getOutputWidth() {
		if(sliceMeta!=null){
			return sliceMeta.getOutWidth();
		}else if(decoder!=null){
			return decoder.getOutWidth();
		}else{
			return videoWidth;
		}
	}
	public int getOutputHeight() {
		if(sliceMeta!=null){
			return sliceMeta.getOutHeight();
		}else if(decoder!=null){
			return decoder.getOutHeight();
		}else{
			return videoHeight;
		}
	}
	
	public int getRotation(){
		if(sliceMeta!=null || decoder!=null){
			return 0;
		}else{
			return rotation;
		}
	}
	
	public long getDurationUs(){  //微秒.
		// Once a path has finished, its last decoded timestamp replaces the source duration.
		if(sampleMeta!=null && sampleMeta.isFinished()){
			return sampleMeta.getLastDecodePtsUs();
		}else if(sliceMeta!=null && sliceMeta.isReady()){
			return sliceMeta.getLastTimestamp();
		}else if(decoder!=null){
			return decoder.getDurationUs();
		}else{
			return durationUs;
		}
	}
	public void flush() {
		if(this.sampleMeta!=null){
			this.sampleMeta.stop();
		}else if(sliceMeta!=null){
			sliceMeta.cancel();
		}
	}
	
	public int getFrameWidth() {
		if(sliceMeta!=null){
			return sliceMeta.getOutWidth();
		}else if(decoder!=null){
			return decoder.getOutWidth();
		}else{
			return frameWidth;
		}
	}
	public int getFrameHeight() {
		if(sliceMeta!=null){
			return sliceMeta.getOutHeight();
		}else if(decoder!=null){
			return decoder.getOutHeight();
		}else{
			return frameHeight;
		}
	}
		
	public synchronized boolean decodeFrame(byte[] image,long ptsUs) {
		// result stays false when no path has been set.
		boolean result=false;
		//时间大于原始时长时, 循环回到时长以内.
		if(ptsUs>durationUs){
			// Wraps times past the end back into range. With durationUs 10,000,000, a ptsUs of
			// 25,000,000 becomes 5,000,000. A ptsUs equal to the duration is kept, and a zero or
			// negative duration leaves ptsUs unchanged.
			while(ptsUs>durationUs && durationUs>0){ 
				ptsUs-=durationUs;
			}
		}
		
		if(sampleMeta!=null){
			result=sampleMeta.writeFrame(image, ptsUs);
		}else if(sliceMeta != null){
			result = sliceMeta.readFrameAt(image,ptsUs);
		}else if(decoder!=null){
			result=decoder.seekFrame(image, ptsUs);
		}
		return result;
	}
	public void setDecoder(FrameDecoder decoder){
		this.decoder=decoder;
	}
	public boolean isReady(){
		if(sampleMeta!=null){
			return sampleMeta.isFinished();
		}else if(sliceMeta!=null){
			return sliceMeta.isReady();
		}else if(decoder!=null){
			return true;  //外部解码器, 不具备此功能.
		}else{
			return false;
		}
	}
	public void setCallback(FrameListener4  callback){
		if(sampleMeta!=null){
			sampleMeta.setFrameSink(callback);
			return;
		}
		if(sliceMeta!=null){
			// For sliceMeta, the callback reaches only its renderer, and only if one exists. With
			// the external decoder, the callback is ignored.
			if(sliceMeta.renderer!=null){
				sliceMeta.renderer.setCallback(callback);
			}
		}
	}
	public void start(){
		if(sampleMeta!=null){
			SliceTaskScheduler.getInstance().addTask(sampleMeta);
		}else if(sliceMeta!=null){
			sliceMeta.start();
		}
	}
	 
	
	@Override
	public void release(){
		
		// Unlike flush, which handles only the first path set, release stops or releases every
		// path that is set.
		if(sampleMeta != null){
			sampleMeta.stop();
			sampleMeta =null;
		}
		if(sliceMeta!=null){
			sliceMeta.release();
			sliceMeta=null;
		}
		if(decoder!=null){
			decoder.release();
			decoder=null;
		}
		
	}

    
	
}
