package com.lansosdk.box;

import android.media.AudioRecord;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 非线程安全,<br>
 * 音频录制; 开始录制,结束录制后, 得到录制的wav文件路径; <br>
 *  [Non-thread-safe. Audio recorder; after recording is started and stopped,
 *  the recorded wav file path is available.]
 */

public class LSOAudioRecorder {

	protected volatile long firstFrameTime=0;
	protected volatile long sampleCount;

	volatile AtomicBoolean recording=new AtomicBoolean(false);

	AudioRecord audioRecord;
	FileOutputStream fileStream=null;
	BufferedOutputStream bufferedStream=null;

	private Semaphore recordLock = new Semaphore(1);

	private AudioRecordThread recordThread;
	String wavPath;
	private boolean initialized =false;
	
	
	
	public  void start() {
		if(recording.get()){//当前正在录制.
			return;
		}
		// The wav path and thread are created again for each recording once the previous thread has been started.
		if((false == initialized) || recordThread.getState() != Thread.State.NEW)
		{
			wavPath= FileUtils.createTempPath(LanSoEditorBox.getTempFileDir(),".wav");
			recordThread = new AudioRecordThread(this);
			initialized =true;
		}
		try {
			recordLock.acquire();
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}  

		recording.set(true);
		
		recordThread.start();
		int i=0;
		// Waits up to about 3 seconds (300 x 10 ms) for the first audio frame before returning.
		while(firstFrameTime==0 && i<300){
			TimeUtil.sleepMillis(10);
			i++;
		}
	}
	public boolean isRecording(){
		return  recording.get();
	}
	
	/**
	 * 结束录制,得到录制的文件;<br>
	 * 结束后, 在文件开头写入wav头; <br>
	 *         [After stopping, the wav header is written at the start of the file.]
	 * @return 返回WAV格式的文件; 
	 */
	public String stop(){
		if(recording.get()){
			try{
				recording.set(false);
				// Waits up to 2 seconds for the thread; the lock is released even if the join
				// fails.
				recordThread.join(2000);
			}catch (Exception e) {
	            e.printStackTrace();
	        }finally{
	        	
	        	recordLock.release();
	        }
		}
		if(FileUtils.fileExist(wavPath)){

			File root=new File(wavPath);
			// The header is written over the 44 bytes kept for it at the start of the file.
			byte[] wavHeader = FfmpegCommands.createWavHeader((int)root.length()-44);
			try {
				RandomAccessFile  randomAccessFile = new RandomAccessFile(wavPath, "rw");
				randomAccessFile.seek(0);
				randomAccessFile.write(wavHeader);
				randomAccessFile.close();
				return wavPath;
			} catch (IOException e) {
				e.printStackTrace();
				LSOLog.e("AudioPadSaveWav::convert to audio wav file is error.");
				return wavPath;
			}
		}
		return null;
	}
	public void release(){
		if(recording.get()){
			stop();
		}
	}

	// 打开录制数据要写入的文件;
	static void openOutputFile(LSOAudioRecorder recorder, File file) {
		try {
			recorder.fileStream = new FileOutputStream(file);
			recorder.bufferedStream = new BufferedOutputStream(recorder.fileStream);
			// Only the buffered stream is kept; closing it also closes the file stream under it.
			recorder.fileStream = null;
		} catch (IOException e) {
			LSOLog.e("video yuvEncoder cannot open write file: ", e);
		}
	}

	static void processAudioData(byte[] src, byte[] dst, int size) {
		LayerShader.gxo7(src, dst, size);
	}

	static void writeToFile(LSOAudioRecorder recorder, byte[] data) {
		if (recorder.bufferedStream != null) {
			try {
				recorder.bufferedStream.write(data);
			} catch (IOException e) {
				LSOLog.e(" write file error." + e);
			}
			return;
		}
		LSOLog.e("video encoder write file error bos is null");
	}

	static void closeOutputFile(LSOAudioRecorder recorder) {
		try {
			if (recorder.bufferedStream != null) {
				recorder.bufferedStream.close();
			}
			if (recorder.fileStream != null) {
				recorder.fileStream.close();
			}
		} catch (IOException e) {
			LSOLog.e(" write file close error.");
		}
	}
}
