/*
 * Describes one audio input for mixing, either a media file or an existing raw 16-bit PCM file,
 * and turns a media file into PCM when needed. prepare reads the sample rate, channel count and
 * duration, either from the media file's metadata or from the PCM file's size. normalize then
 * decodes a media file with ffmpeg to PCM, converts mono to stereo, resamples to 44100 Hz and
 * applies trimStartMs/trimEndMs, deleting each intermediate file as it goes. release deletes the
 * PCM file according to how the clip was built.
 */
package com.lansosdk.box;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 *  音频片段,  包含如下数据:  
 *  1,原始文件路径, 
 *  2，PCM文件路径.
 *  3,采样率
 *  4,文件时间
 *  5,截取的开始和结束时间
 */
public final class AudioClip{
	/**
	 * 原始文件 
	 */
	protected String sourcePath; 
	/**
	 * 编码名称
	 */
 	protected String codecName;  
	  
	protected String fileSuffix; 
	
	protected int sampleRate;
	/**
	 * 音频通道数量, 支持1/ 或2 
	 */
	int channels;
	/**
	 * Length in ms; prepare fills it in, and the PCM constructors take it from the caller.
	 */
	long durationMs;
	/**
	 * 混音时在主音频中的开始时间, 毫秒
	 */
	long startMs=0;
	
	/***********处理后的PCM数据**************/
	public String pcmPath=null;
	/**
	 * Trim bounds in ms; normalize applies them only when trimEndMs > 0, trimStartMs >= 0 and
	 * trimStartMs < trimEndMs, so the defaults of 0 mean no trim.
	 */
	public long trimStartMs=0; 
	public long trimEndMs=0; 
	
	/**
	 * When true, release deletes pcmPath.
	 */
	private boolean ownsSource;
	
	/**
	 * Set when normalize has produced pcmPath from sourcePath.
	 */
	private boolean hasTempFile;
	
    
    /**
     * 创建的时候传入一个文件路径.
     */
    public AudioClip(String path){
    	super();
    	this.sourcePath=path; 
    	// pcmPath stays null so that normalize will decode the source file.
    	this.ownsSource=false;
    	this.pcmPath=null;
    } 
    
    /**
     * 创建一个AudioClip实例
     * @param pcmPath 加载的PCM文件路径
     * @param sampleRate 采样率
     * @param channels 通道数
     * @param durationMs 时长, 毫秒
     * @param ownsSource 释放时是否删除pcm文件
     */
    public AudioClip(String pcmPath,int sampleRate,int channels,long durationMs,boolean ownsSource){ 
    	this.pcmPath=pcmPath;
        this.sampleRate=sampleRate;
        this.channels=channels;
    	this.durationMs=durationMs;
    	this.ownsSource=ownsSource;
     }

    /**
     * 创建一个用于混音的AudioClip; 混音的结果写回主音频的pcm.
     * @param isMain 是否为主音频
     * @param copy 主音频时先拷贝一份pcm再混音, 以免改动原文件; 释放时删除pcm文件
     */
    public AudioClip(String pcmPath,int sampleRate,int channels,long durationMs,boolean isMain,boolean copy){
    	// ownsSource takes the value of copy, so any clip built with copy true has its pcm deleted
    	// on release; if the copy fails, pcmPath keeps the caller's file.
    	this(pcmPath,sampleRate,channels,durationMs,copy);
    	if(isMain && copy){
    		String copied=FileUtils.createTempPath(LanSoEditorBox.getTempFileDir(), ".pcm");
    		if(TimeUtil.copyFile(pcmPath, copied)){
    			this.pcmPath=copied;
    		}
    	}
    }
    
    /**
     * 读取音频的采样率,通道数,时长等信息.
     */
	public final boolean prepare(){ 
		  
	      // A source file takes priority; its duration arrives in seconds and is stored as ms, and
	      // the clip is refused unless it has a codec name, a positive rate and duration, and 1 or
	      // 2 channels.
	      if(sourcePath!=null){
		    MediaSource info=new MediaSource(sourcePath);
	     	
		    if(info.prepare()){
		    	sampleRate=info.aSampleRate;
		    	channels=info.aChannels;
		    	codecName=info.aCodecName; 
		    	durationMs=(long)( info.aDuration*1000);
		    	
		    	fileSuffix=info.fileSuffix;
		    	
		    	if(codecName==null || sampleRate<=0 || (channels!=1 && channels!=2) || durationMs<=0){
		    		return false;
		    	}else{
		    		return true;
		    	}
			    }else{
			    	LSOLog.e("Audio file insert error, info:"+info);
			    	return false;
			    }
		    }else if(pcmPath!=null){
		    	File file=new File(pcmPath);
		    	long length=file.length();
		    	
		    	if(length>0){
		    		 // Without a source, the PCM size gives the duration, at 2 bytes per sample
		    		 // with the sampleRate and channels passed to the constructor: 176400 bytes at
		    		 // 44100 Hz stereo gives 176400 / 44100 / 2 / 2 * 1000 = 1000 ms.
		    		 durationMs=(long) ( (float)length/sampleRate/channels/2 *1000 );
		    		 return true;
		    	 }else{ 
			    	 return false;
		    	 }
		    }else{
		    	return false;
		    }
	}
	
	protected final void normalize(){
		
		// A clip that already has PCM is left as it is: no channel conversion, resampling or trim
		// is done for it.
		if(pcmPath !=null){
			return;
		}
		/**
		 * 如果没有PCM数据, 执行如下的操作
		 */
		pcmPath=FileUtils.createTempPath(LanSoEditorBox.getTempFileDir(), ".pcm");
		// Decodes with the channel count and rate that prepare read, so prepare must have
		// succeeded first.
		new FfmpegCommands().executeVideoEditor(new String[]{"-i",sourcePath,"-y","-f","s16le","-ac",String.valueOf(channels),"-ar",String.valueOf(sampleRate),pcmPath});
		hasTempFile=true;
        
		// Mono output is upmixed into a second file and the mono file is deleted, so the later
		// steps always see two channels.
		if(channels==1){ //单通道转换为双通道.
            String bgmChannel2=FileUtils.createTempPath(LanSoEditorBox.getTempFileDir(), ".pcm"); 	
            FfmpegCommands channelCommands=new FfmpegCommands();
            List<String> cmdList=new ArrayList<String>();
            cmdList.add("-f");
            cmdList.add("s16le");
            cmdList.add("-ac");
            cmdList.add("1");
            cmdList.add("-ar");
            cmdList.add(String.valueOf(sampleRate));
            cmdList.add("-i");
            cmdList.add(pcmPath);
            cmdList.add("-y");
            cmdList.add("-f");
            cmdList.add("s16le");
            cmdList.add("-ac");
            cmdList.add("2");
            cmdList.add("-ar");
            cmdList.add(String.valueOf(sampleRate));
            cmdList.add(bgmChannel2);
            String[] command=new String[cmdList.size()];
            for(int i=0;i<cmdList.size();i++){
            	command[i]=cmdList.get(i);
            }
            channelCommands.executeVideoEditor(command);
    		FileUtils.deleteFile(pcmPath);
    		pcmPath=bgmChannel2;
			channels=2;
		}
		
		// Any rate other than 44100 is resampled into a new file, and sampleRate is then set to
		// 44100 to match.
		if(sampleRate!=44100){
			String bgmResample=FileUtils.createTempPath(LanSoEditorBox.getTempFileDir(), ".pcm"); 	
			FfmpegCommands ffmpegCommands=new FfmpegCommands();
			ffmpegCommands.resamplePcm(pcmPath, sampleRate, bgmResample);
		
			FileUtils.deleteFile(pcmPath);
    		pcmPath=bgmResample;
			sampleRate=44100;
		}
			
		// 用户设置了开始到结束时间. 
		if(trimEndMs>0 && trimStartMs>=0  && trimStartMs<trimEndMs) {
			File file=new File(pcmPath);
			String mergeResult=FileUtils.createTempPath(LanSoEditorBox.getTempFileDir(), ".pcm");
			// Sub-second parts are kept: 2500 ms becomes 441000 bytes at
			// 44100 Hz stereo.
			long end=TimeUtil.alignTo4((int) (trimEndMs*(sampleRate*channels<<1)/1000));
			long start=TimeUtil.alignTo4((int) (trimStartMs*(sampleRate*channels<<1)/1000));
			trimPcm(pcmPath, start, end, mergeResult);
			FileUtils.deleteFile(pcmPath); //删除裁剪前的文件
			pcmPath=mergeResult;
 	   }
  }
	
	/**
	 * Copies the bytes from start to end of a pcm file into out.
	 */
	private static void trimPcm(String pcm, long start, long end, String out) {
		FileInputStream in = null;
		FileOutputStream os = null;
		try {
			in = new FileInputStream(pcm);
			os = new FileOutputStream(out);
			// Copies end - start bytes starting at offset start; an IOException is only logged,
			// and both streams are closed in finally.
			FileUtils.copy(in, start, end - start, os);
		} catch (IOException e) {
			LSOLog.e("trim pcm error.", e);
		} finally {
			FileUtils.closeQuietly(in);
			FileUtils.closeQuietly(os);
		}
	}

	/**
	 * 释放函数,删除pcm文件
	 */
	public final void release(){
		// An owned PCM file is deleted and its path cleared.
		if(ownsSource && FileUtils.fileExist(pcmPath)){
			FileUtils.deleteFile(pcmPath);
			pcmPath=null;
		}
			
		// A clip built from a source file also deletes pcmPath, which normalize created.
		if(sourcePath!=null){
			FileUtils.deleteFile(pcmPath);
			pcmPath=null;
		}
		
		if(hasTempFile){
			FileUtils.deleteFile(pcmPath);
		}
	}
}
