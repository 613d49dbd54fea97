/*
 * Builds ffmpeg-style argument lists and runs them through executeVideoEditor, where a result of 0
 * means success. Each method fills a List, copies it into a String array and then executes it. The
 * static methods run on a new BoxVideoEditor, and the instance methods use the inherited one. The
 * command paths split a file into its video stream, change its volume, join a separate audio and
 * video input, or resample raw PCM. Most outputs go to paths from FileUtils.createTempPath, and
 * the caller gets back either a path, a result code or a boolean.
 */
package com.lansosdk.box;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class FfmpegCommands extends BoxVideoEditor
{



	/**
	 * Allocates a 44-byte array and lets genwavH fill it from the given audio length, using the
	 * fixed arguments 2, 44100 and 16.
	 */
	public static byte[] createWavHeader(int totalAudioLen) {
		byte[] header = new byte[44];
		genwavH(totalAudioLen,2,44100,16,header);
		return header;
	}
	
	
	/**
	 * Copies the video stream as it is ("-vcodec copy") and drops audio ("-an") into a fresh temp
	 * file, with "-y" allowing the file to be overwritten.
	 */
	@Override
	public final String executeGetVideoTrack(String input)
	{
		String outPath=FileUtils.createTempPath();
        List<String> cmd = new ArrayList<String>();
        cmd.add("-i");
        cmd.add(input);
        cmd.add("-vcodec");
        cmd.add("copy");
        cmd.add("-an");
        cmd.add("-y");
        cmd.add(outPath);
        
        String[] command=new String[cmd.size()];
        for (int i = 0; i < cmd.size(); i++)
        	command[i] = cmd.get(i);
        
        BoxVideoEditor editor=new BoxVideoEditor();
        int result=editor.executeVideoEditor(command);
        // A non-zero result returns the input path unchanged, so the caller cannot tell failure
        // from success by the return value's type alone.
        if(result==0)
        {
        	return outPath;
        }
        else
        {
        	return input;
        }
	}
	
	 public final String adjustVolume(String videoPath,float leftVolume)
	 {
    	
			String output=FileUtils.createTempPath();
			
			List<String> cmds = new ArrayList<>();
			cmds.add("-i");
			cmds.add(videoPath);
			
			// A fixed locale keeps the decimal point, since a comma, e.g. "volume=0,500000", may be
			// rejected by the filter parser.
			String temp = String.format(Locale.US,"volume=%f", leftVolume); 
			cmds.add("-af");
			cmds.add(temp);
			
			// Video is copied, but audio must be re-encoded because ffmpeg cannot apply an audio
			// filter to a copied stream; the output is libfaac at 2 channels, 44100 Hz and 128000
			// bit/s.
			cmds.add("-vcodec");
			cmds.add("copy");
			cmds.add("-acodec");
			cmds.add("libfaac");
			cmds.add("-ac");
			cmds.add("2");
			cmds.add("-ar");
			cmds.add("44100");
			cmds.add("-b:a");
			cmds.add("128000");
			cmds.add("-y");
			cmds.add(output);
			String[]  command=new String[cmds.size()];
			for (int i = 0; i < cmds.size(); i++)
			{
			    command[i] = cmds.get(i);
			}
			
			int ffmpegReceive= executeVideoEditor(command);
			if(ffmpegReceive==0)
			{
				return output;
			}
		 return videoPath;
    }
	
	 public static int  muxAudioWithVideo(String videoPath,String audioPath,String outPutPath)
	 {
		 float voiceStartTime=0.0f;
      final List<String> cmds = new ArrayList<>();
		  if(voiceStartTime<0.0f)
		  {   
			  cmds.add("-t");
			  cmds.add(voiceStartTime+"");
		  }
		
		// Audio is input 0 and video is input 1, so "-map 0:a" and "-map 1:v" take one stream from
		// each, and both are copied without re-encoding.
		cmds.add("-i");
		cmds.add(audioPath);
		cmds.add("-i");
		cmds.add(videoPath);
		cmds.add("-map");
		cmds.add("0:a");
		cmds.add("-map");
		cmds.add("1:v");
		cmds.add("-acodec");
		cmds.add("copy");
		cmds.add("-vcodec");
		cmds.add("copy");
		// The aac_adtstoasc bitstream filter rewrites ADTS-framed AAC into the form an MP4-style
		// container expects.
		cmds.add("-absf");
		cmds.add("aac_adtstoasc");
		cmds.add("-y");
		cmds.add(outPutPath);
		
		String[]  command=new String[cmds.size()];
		for (int i = 0; i < cmds.size(); i++)
		{
		    command[i] = cmds.get(i);
		}
			
		
		BoxVideoEditor tempEditor=new BoxVideoEditor();

		return 	tempEditor.executeVideoEditor(command) ;
	 }
	 
	 /**
	  * Raw PCM has no header, so the format options placed before "-i" describe the input: with
	  * srcSampleRate 48000 the input is read as s16le stereo at 48000 Hz. The options after it
	  * write s16le stereo at 44100 Hz.
	  */
	 protected final int resamplePcm(String inPcmPath,int srcSampleRate,String desPath)
	 {
		 List<String> commands = new ArrayList<>();
		 
		 commands.add("-f");
		 commands.add("s16le");
		 commands.add("-ac");
		 commands.add("2");
		 commands.add("-ar");
		 commands.add(String.valueOf(srcSampleRate));
		 commands.add("-i");
		 commands.add(inPcmPath);
		 commands.add("-y");
		 commands.add("-f");
		 commands.add("s16le");
		 commands.add("-ac");
		 commands.add("2");
		 commands.add("-ar");
		 commands.add("44100");
		 commands.add(desPath);
			
			String[]  command=new String[commands.size()];
			for (int i = 0; i < commands.size(); i++)
			{
			    command[i] = commands.get(i);
			}
		return executeVideoEditor(command);	
	 }
	 public static boolean muxVideoWithAudio(String videoPath,float secs,String audioPath,String outPutPath)
	 {
		 List<String> cmdList=new ArrayList<String>();
		 cmdList.add("-i");
		 cmdList.add(videoPath);
		 // In ffmpeg, an option before an "-i" applies to that input, so "-t secs" limits how much
		 // of the audio input is read, not the video.
		 cmdList.add("-t");
		 cmdList.add(String.valueOf(secs));
		 cmdList.add("-i");
		 cmdList.add(audioPath);
		 cmdList.add("-map");
		 cmdList.add("0:v");
		 cmdList.add("-map");
		 cmdList.add("1:a");
		 cmdList.add("-vcodec");
		 cmdList.add("copy");
		 cmdList.add("-acodec");
		 cmdList.add("copy");
		 cmdList.add("-absf");
		 cmdList.add("aac_adtstoasc");
		 cmdList.add("-y");
		 cmdList.add(outPutPath);
		 
		 String[]  command=new String[cmdList.size()];
		 for (int i = 0; i < cmdList.size(); i++)
		 {
		     command[i] = cmdList.get(i);
		 }
		
		 BoxVideoEditor editor=new BoxVideoEditor();

		 int ret=editor.executeVideoEditor(command);
		 if(ret==0)
			 return true;
		 else
			 return false;
	 }
}
