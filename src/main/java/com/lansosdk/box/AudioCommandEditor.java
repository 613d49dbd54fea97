/*
 * Builds command-line arguments in ffmpeg's option syntax for audio jobs and runs them through
 * executeVideoEditor, where a return code of 0 means success. Each method writes to a fresh path
 * from FileUtils and returns it on success. On failure replaceAudioTrack returns the input video
 * path, and the others return null. convertToWav and reverseAudio hold a shared static lock, so
 * only one of them runs at a time across all instances.
 */
package com.lansosdk.box;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频编辑类,主要提供将视频中音频抽取处理的函数.
 */
public final class AudioCommandEditor extends  BoxVideoEditor{
	/**
	 * Serializes convertToWav and reverseAudio; the extraction methods and replaceAudioTrack do
	 * not take it.
	 */
	private static Object LOCK = new Object();
	

	/**
	 * 替换视频的音轨,将videoPath中的音轨删除,并新增audioPath的音轨.
	 * @param videoPath  视频的路径
	 * @param audioPath  要添加到视频的音频路径.
	 * @return
	 * 路径永远不会为空,如果指定的路径 或者合成过程中错误,则返回视频路径.
	 */
	public static String replaceAudioTrack(String videoPath, String audioPath) {
		String dstVideoPath;
		
		dstVideoPath = FileUtils.createVideoPath();
		
		List<String> cmd = new ArrayList<String>();
		
		// Input 0 is the audio file and input 1 the video, so the maps below take audio from the
		// first and video from the second, dropping the video's own audio.
		cmd.add("-i"); cmd.add(audioPath);
		cmd.add("-i"); cmd.add(videoPath);
        
		cmd.add("-map"); cmd.add("0:a");
		cmd.add("-map"); cmd.add("1:v");
		
		// Both streams are copied without re-encoding; the aac_adtstoasc bitstream filter rewrites
		// ADTS-framed AAC so it can be stored in the output container.
		cmd.add("-acodec"); cmd.add("copy");
		cmd.add("-vcodec"); cmd.add("copy");
		cmd.add("-absf"); cmd.add("aac_adtstoasc");
		
		cmd.add("-y"); cmd.add(dstVideoPath);

		String[] command = new String[cmd.size()];
		for (int i = 0; i < cmd.size(); i++) command[i] = cmd.get(i);
		
		// A new BoxVideoEditor is created because the method is static and has no instance to call
		// executeVideoEditor on.
		BoxVideoEditor exec = new BoxVideoEditor();
		int c = exec.executeVideoEditor(command);
		
		if (c == 0) return dstVideoPath;

		return  videoPath;
	}
	
	/**
	 * 视频或者音频抽取成PCM音频,pcm音频格式是44100 双通道S16le格式.
	 * @param inPath 原始路径.
	 * @return 返回的是pcm结尾的路径, 失败返回null.
	 */
	public final String extractPcm(String inPath){
		String outPath = null;
		if (FileUtils.fileExist(inPath)){
			outPath = FileUtils.createTempPath("pcm");
	        List<String> cmd = new ArrayList<String>();
	        
	        // -vn drops video; the output is raw signed 16-bit little-endian stereo at 44100 Hz
	        // with no header, so readers must know these parameters.
	        cmd.add("-i");     cmd.add(inPath);
	        cmd.add("-vn");
	        cmd.add("-f");   cmd.add("s16le");
			cmd.add("-acodec");     cmd.add("pcm_s16le");
			cmd.add("-ac");       cmd.add("2");  
			cmd.add("-ar");       cmd.add("44100"); 
			
			cmd.add("-y");       cmd.add(outPath);            
			
	        String[] command = new String[cmd.size()];
			for (int i = 0; i < command.length; i++) command[i] = cmd.get(i);
			
			// A non-zero result turns the return value into null.
			if (executeVideoEditor(command) == 0) {
				
			}else{
				LSOLog.e("Audio Reverse error. error code:205  "+inPath);
				outPath=null;
			}
		}else{
			LSOLog.e("Audio Reverse error. error code:206  "+inPath);
			outPath=null;
		}
		return outPath;
	}
	
	public final String extractPcmSegment(String inPath,float pts,float duration){
		String outPath = null;
		if (FileUtils.fileExist(inPath)){
			outPath = FileUtils.createTempPath("pcm");
	        List<String> cmd = new ArrayList<String>();
	        
	        cmd.add("-i");     cmd.add(inPath);
	        cmd.add("-vn");
	        
	        // -ss and -t come after the input, so they trim the output: pts is the start and
	        // duration the length, in seconds, e.g. 2.5 and 1.0 give the audio from 2.5 s to 3.5
	        // s.
	        cmd.add("-ss");
			cmd.add(String.valueOf(pts));	
			
			cmd.add("-t");
		    cmd.add(String.valueOf(duration)); 
			 
	        cmd.add("-f");   cmd.add("s16le");
			cmd.add("-acodec");     cmd.add("pcm_s16le");
			cmd.add("-ac");       cmd.add("2");  
			cmd.add("-ar");       cmd.add("44100"); 
			
			cmd.add("-y");       cmd.add(outPath);            
			
	        String[] command = new String[cmd.size()];
			for (int i = 0; i < command.length; i++) command[i] = cmd.get(i);
			
			if (executeVideoEditor(command) == 0) {
				
			}else{
				LSOLog.e("Audio Reverse error. error code:207");
				outPath=null;
			}
		}else{
			LSOLog.e("Audio Reverse error. error code:208");
			outPath=null;
		}
		return outPath;
	}
	
	/** 
	 * pcm转换为wav格式, 输出44100 双通道.
	 */  
	public final String convertToWav(String pcmPath,int channel,int sampleRate)
	{
		synchronized (LOCK) {
			String outPath=FileUtils.createTempPath(".wav");
			List<String> cmd = new ArrayList<String>();
			
			// Raw PCM has no header, so its format, channel count and sample rate are declared
			// before -i; the second -ac and -ar resample the output to stereo 44100 Hz whatever
			// the input was.
			cmd.add("-f");       cmd.add("s16le");
			cmd.add("-ac");       cmd.add(String.valueOf(channel));  
			cmd.add("-ar");       cmd.add(String.valueOf(sampleRate));  
			cmd.add("-i");       cmd.add(pcmPath);
		
			cmd.add("-ac");       cmd.add("2");  
			cmd.add("-ar");       cmd.add("44100"); 
			cmd.add("-acodec");     cmd.add("pcm_s16le"); 
			cmd.add("-y");       cmd.add(outPath);  
		        
		    String[] command = new String[cmd.size()];
		    for (int i = 0; i < command.length; i++) command[i] = cmd.get(i);
			
			int ret = executeVideoEditor(command);
			if (ret == 0){
				return outPath;
			}
			
			LSOLog.e("executeConvertToWav 失败, 请查看打印信息");
			return null;
		}
	}
	
	 /**
	   * 反转pcm音频
	   */
	  public final String reverseAudio(String pcmPath,int channel,int sampleRate) {
		  synchronized (LOCK) {
			  String outPath = null;
			  if (FileUtils.fileExist(pcmPath)){
				  List<String> cmd=new ArrayList<String>();
		        
				  outPath = FileUtils.createTempPath("pcm");
				  
				  // The input is described by channel and sampleRate, the areverse filter reverses
				  // the samples, and the output keeps the same layout, so a 1 s stereo 44100 Hz
				  // clip comes back as 1 s of the same format played backward.
				  cmd.add("-f");       cmd.add("s16le");
				  cmd.add("-ac");       cmd.add(String.valueOf(channel));  
				  cmd.add("-ar");       cmd.add(String.valueOf(sampleRate));  
				  cmd.add("-i");       cmd.add(pcmPath);    
					
				  cmd.add("-af"); cmd.add("areverse");
					
				  cmd.add("-f");       cmd.add("s16le");
				  cmd.add("-ac");       cmd.add(String.valueOf(channel));  
				  cmd.add("-ar");       cmd.add(String.valueOf(sampleRate)); 
									  
				  cmd.add("-acodec");     cmd.add("pcm_s16le"); 
				  cmd.add("-y");       cmd.add(outPath);  
				  	        
				  String[] command = new String[cmd.size()];
				  for (int i = 0; i < command.length; i++) command[i] = cmd.get(i);
					
				  if (executeVideoEditor(command) == 0){
					  
				  }else{
					  LSOLog.e("Audio Reverse error. error code:210");
					  outPath=null;
				  }
			  }else{
				  LSOLog.e("Audio Reverse error. error code:202");
				  outPath=null;
			  } 
			  return outPath;
		  }
	}
}
