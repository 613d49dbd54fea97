/*
 * Supplies audio frames to the layer pipeline, either decoded from a media file or as silence of a
 * given length. For a file, prepare opens it and records its duration, setTrim may then narrow the
 * range, processSource extracts PCM into a separate file, and readNextFrame passes that file on in
 * 4096-byte chunks. Silent mode skips the file steps and repeats one zeroed buffer. release
 * deletes the extracted PCM file.
 */
package com.lansosdk.box;

/**
 * 输入一个音频文件作为音频层.<br>
 * This class is the extract audio file, and pass to canvas.<br>
 *
 */
public final class FileAudioLayer extends AudioLayer {
	/**
	 * 音频输入的文件路径
	 * */
	private String sourcePath;
	private MediaSource mediaInfo = null;
	/**
	 * Trim window in microseconds; endUs stays -1 until setTrim succeeds.
	 */
	private long startUs, endUs;
	private boolean trimmed = false;
	private int readOffset=0;//读取音频数据的偏移量

	private String processedPath;
	private byte[] sampleBuffer = new byte[4096];
	/**
	 * 是否为静音数据.
	 * true表示传递的是long型时长,false表示传递的是文件路径.
	 * */
	boolean silent;
	private float totalDurationUs;
	private byte[] volumeBuffer=new byte[4096];
	
	/**
	 * 构造函数,音频从文件输入.
	 *  
	 * @param pathName 输入引用的MP4或其他音频文件路径.
	 */
	public FileAudioLayer(String pathName) {
		sourcePath = pathName;
		startUs=0;
		endUs=-1;
	}
	
	/**
	 * 构造函数,音频从文件输入, 并设置音量.
	 */
	public FileAudioLayer(String pathName, float volume) {
		this(pathName);
		setVolume(volume);
	}

	/**
	 * 构造函数,音频从静音数据输入.
	 * @param durationUs  静音数据的时长.
	 */
	public FileAudioLayer(long durationUs) {
		// A non-positive duration is replaced by one second (1,000,000 µs) rather than rejected.
		if(durationUs<=0){
			LSOLog.e("audio total duration value is ERROR. your set is "+durationUs);
			durationUs=1000*1000L;
		}
		
		for(int i=0;i<4096;i++){
			sampleBuffer[i]=0x00;
		}
		silent=true;
		totalDurationUs=durationUs;
		sourcePath=null;
		volume=1.0f;
	}


	@Override
	public final boolean prepare() {
		if(silent==false){
			mediaInfo=new MediaSource(sourcePath);
			if(mediaInfo.prepare() && mediaInfo.hasAudio()){
				durationUs=mediaInfo.getDurationUs();
			}else{
				return false;
			}
		}
		return  true;
	}

	/**
	 * 设置音频的截取.<br>
	 * @param startTimeUs 开始时间.单位微妙
	 * @param endTimeUs 结束时间.单位微妙
	 */
	public final void setTrim(long startTimeUs, long endTimeUs) {
		// Ignored before prepare has created mediaInfo, and when the range is empty or starts
		// below zero; it must run before processSource to affect extraction. With a 10 s file,
		// setTrim(8 s, 15 s) keeps 8 s to 10 s.
		if (mediaInfo != null && endTimeUs > startTimeUs && startTimeUs>=0) {
			startUs = startTimeUs;
			endUs = endTimeUs;
			if (endUs > mediaInfo.getDurationUs()) endUs = mediaInfo.getDurationUs();
			if (startUs >= mediaInfo.getDurationUs()) startUs = 0;
			trimmed = true;
		}
	}

	@Override
	public final void processSource(){
		if(silent==false){
			AudioCommandEditor ce =new AudioCommandEditor();
			if (trimmed) {
				float start_time = startUs / 1000000f;
				float durationSec = (endUs - startUs) / 1000000f;
				processedPath=ce.extractPcmSegment(sourcePath,start_time,durationSec);
			}else{
				processedPath=ce.extractPcm(sourcePath);	
			}
		}
	}
	
	public final boolean readNextFrame() {
		boolean ret = false;
		if (silent) {
			// Each call advances one 1024-sample frame at 44100 Hz, so frame 1 is stamped about
			// 23,219 µs; output stops once the stamp reaches the duration plus 30 ms.
			long usec= (long)((frameCounter++ << 10) * 1000000.0 / 44100.0);
			if (usec < totalDurationUs + 30000.0f) {
				dispatchSamples(sampleBuffer,usec);
				ret = true;
			}

		} else {
			ret = readNextSampleFrame();
		}
		return ret;
	}
	
	private boolean readNextSampleFrame() {
		boolean ret = false;
		long	usec = (long)((frameCounter++ << 10) * 1000000.0 / 44100.0);
		if(mixed){
			if(usec <= (long)(mediaInfo.aDuration*1000.0f*1000.0f)){
				dispatchSamples(mixBuffer, usec);
				ret = true;
			}
		}else{
			// A read shorter than the buffer ends the stream, so a final partial chunk is not
			// dispatched.
			int readCount =	TimeUtil.readFile(processedPath, sampleBuffer, readOffset) ;
			if (readCount == sampleBuffer.length) {
				readOffset+=readCount;
				ret = true;
			}
			
			if (ret) {
				// A negative volume or exactly 1 sends the raw chunk; otherwise a scaled copy goes
				// into volumeBuffer under volumeLock.
				if (volume >=0 && (volume != 1.0f)) {
					synchronized (volumeLock) {
						AudioMix.adjustSampleVolume(2, sampleBuffer, volume, volumeBuffer);
					}
					dispatchSamples(volumeBuffer, usec);
				} else {
					dispatchSamples(sampleBuffer, usec);
				}
			}
		}
		return ret;
	}
	
	@Override
	public final void release(){
		FileUtils.deleteFile(processedPath);
	}
}
