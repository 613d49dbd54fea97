/*
 * Mixes audio file segments onto a tone layer of fixed length and encodes the result with
 * AacEncoder into a temporary file. head is the tone layer and tail is the last segment appended.
 * Each addSegment links a new AudioFileLayer after tail, and the pad input is attached after the
 * final tail when encoding begins. start runs AudioMixEncodeTask on a new thread, and waitForPath
 * blocks until it finishes. encode does the same work on the caller's thread. initHead must be
 * called before addSegment, start or encode, because each of them uses tail.
 */
package com.lansosdk.box;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 含有多个音频素材, 对多个音频素材进行合并后编码输出.<br>
 * 启动start()后在另一个线程合并, 合并后的文件路径通过waitForPath()获取.
 *
 */
public final class AudioMixEncodePad extends LSOObject {

	AudioToneLayer head;
	AudioLayerBase tail=null;

	ArrayList<AudioFileLayer> segments;

	IAudioLayerInput input;

	Thread thread = null;
	AtomicBoolean running = new AtomicBoolean(false);

	String outputPath;
	AacEncoder encoder;

	public AudioMixEncodePad(){
		super();
		segments = new ArrayList<>();
		encoder=new AacEncoder();
		outputPath=FileUtils.createTempPath();
		input=new AudioEncodePadInput(this);
	}

	/**
	 * 初始化总音轨长度
	 * @param timeUs 总时长
	 */
	public void initHead(long timeUs){

		// head and tail start as the same tone layer. Segments are chained after it, and chunks
		// are pulled from head.
		head=new AudioToneLayer(timeUs);
		tail=head;

	}
	/**
	 * 添加音频素材, 文件不存在时返回null
	 * @param path 路径
	 * @param timeUs 素材时间
	 * @param offsetUs 素材偏移
	 * @return 添加的素材
	 */
	public AudioFileLayer addSegment(String path, long timeUs, long offsetUs){

		// A missing file returns null and leaves the chain and the segment list unchanged.
		if(FileUtils.fileExist(path)) {
			AudioFileLayer clip = new AudioFileLayer(path, timeUs);
			clip.setOffset(offsetUs);
			segments.add(clip);

			// The clip is linked after the current tail and becomes the new tail, so segments form
			// a chain in the order they were added.
			tail.addInput(clip);
			tail=clip;
			return clip;
		}else{
			return null;
		}

	}

	public boolean start() {

		if(running.get()){
			return true;
		}else if(thread==null){

			thread = new Thread(new AudioMixEncodeTask(this));

			thread.start();

			return true;

		}

		return false;
	}
	/**
	 * 开始进行encode.合成文件
	 * 在当前线程中执行.
	 */
	public boolean encode(){
		// Runs synchronously and does not set finished or clear thread. After a call to encode,
		// waitForPath returns the path at once.
		running.set(true);

		// Attaching the input after the last segment sends each chunk pulled from head through
		// every segment before it reaches the encoder.
		tail.addInput(input);

		encoder.start(outputPath, 2, 44100, 128000);

		while (running.get() && head.fillNextChunk());

		// Each segment is reset and the list is emptied once the loop ends, whether it ended by
		// running out of chunks or by release.
		Iterator<AudioFileLayer> it=segments.iterator();
		while(it.hasNext()){
			AudioLayerBase layer=it.next();
			layer.reset();
		}
		segments.clear();

		if(encoder!=null){
			encoder.stop();
			encoder=null;
		}

		running.set(false);
		return  true;
		}

	public String getPath(){
		return outputPath;
	}


	protected final Object lock = new Object();
	protected volatile boolean finished = false;

	/**
	 * 阻塞等待合并线程结束
	 * @return 是否已结束
	 */
	private boolean waitUntilFinished() {
		synchronized (lock) {
			while (!finished) {
				try {
					// Polls every 100 ms. Interrupts are ignored, so this returns only once the
					// task sets finished.
					lock.wait(100);
				} catch (InterruptedException e) { }
			}
		}
		return finished;
	}


	public String waitForPath(){

		// outputPath is null here if the task was cancelled, because the task deletes the file and
		// clears the field.
		if(thread!=null || running.get()) {
			waitUntilFinished();
		}

		return  outputPath;
	}



	@Override
	public void release() {
		if(running.get()){
			LSOLog.d("pcm  to wav thread  force release....");
		}
		// Clearing running stops the chunk loop of start or encode. With start, the task then
		// deletes the partial output.
		running.set(false);
	}
}
