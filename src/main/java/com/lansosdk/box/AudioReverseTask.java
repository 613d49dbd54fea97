/*
 * Reverses the audio of the runnable's source file on its own thread and hands the result back to
 * the owning LSOVideoReverseRunnable. run stores a new AudioCommandEditor and the output path on
 * the runnable and appends that path to tempFilePaths. Only after that does it call
 * finishAudioReverse, so both values are already set when the runnable is notified.
 */
package com.lansosdk.box;

import java.util.ArrayList;
import java.util.List;

/**
 * 把视频中的音频倒序, 完成后通知LSOVideoReverseRunnable.
 *
 */
final class AudioReverseTask implements Runnable {
	
	private LSOVideoReverseRunnable runnable;
	
	AudioReverseTask(LSOVideoReverseRunnable lsoVideoRunnable) {
		this.runnable=lsoVideoRunnable;
	}

	@Override
	public final void run() {
		runnable.audioEditor = new AudioCommandEditor();
		runnable.reversedAudioPath = runAudioReverse(runnable.audioEditor, runnable.mediaInfo.filePath);
		runnable.tempFilePaths.add(runnable.reversedAudioPath);
		LSOVideoReverseRunnable.finishAudioReverse(runnable);
	}
		
	/**
	 * 把输入文件的音频倒序后保存到临时文件.
	 * @param aee
	 * @param inPath
	 * @return 倒序后的音频路径, 失败返回null
	 */
	private String runAudioReverse(AudioCommandEditor aee,String inPath){
		// Stays null when the input file does not exist, and in that case no temp path is created.
		String outPath = null;
		
		if(FileUtils.fileExist(inPath)){
			List<String> cmdList = new ArrayList<String>();  
			
			outPath=FileUtils.createTempPath();
			
			// ffmpeg -i input.mp4 -vn -af areverse -y output.aac

			cmdList.add("-i");
			cmdList.add(inPath);

			cmdList.add("-vn");
			
			cmdList.add("-af");
			cmdList.add("areverse");
			
			cmdList.add("-y");
			cmdList.add(outPath);
			
			String[] cmds=new String[cmdList.size()];
			for(int i=0;i<cmdList.size();i++){
				cmds[i]=cmdList.get(i);
			}
			
			// Any nonzero return counts as failure, and the temp path chosen above is dropped by
			// returning null.
			int ret =aee.executeVideoEditor(cmds);
			if(ret!=0){
				outPath=null;
				LSOLog.e("Audio Reverse error. error code:210");
			}
		}else{
			LSOLog.e("Audio Reverse error. error code:202");
		}
		return outPath;
	}

}
