/*
 * Builds a chain of audio layers and encodes what comes out of its end into a temporary file using
 * AacEncoder. The chain holds one main file or silence layer (currentLayer) and any number of PCM
 * layers linked behind it. start runs AudioEncodeTask on a new thread. That task reads this
 * object's package fields (running, thread, layers, lastLayer, currentLayer, encoder, outputPath,
 * lock, finished) directly. Add the main layer and the PCM layers first, then call start, then
 * call getOutputPath, which blocks until the task sets finished. Calling release while the task is
 * running cancels it.
 */
package com.lansosdk.box;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 把多个音频层按链表顺序混合后, 编码输出到文件.<br>
 *
 */
public final class AudioEncodePad extends LSOObject {

	/**
	 * The single main layer, which is pulled frame by frame during encoding. Each file or silence
	 * add replaces it, and start refuses to run while it is null.
	 */
	protected FileAudioLayer currentLayer;

	/**
	 * Tail of the PCM chain. The encode task links the pad input after this layer, or after
	 * currentLayer when no PCM layer exists.
	 */
	PcmInputAudioLayer lastLayer=null;
	/**
	 * Head of the PCM chain. It is recorded so that a main layer added later can link the existing
	 * PCM layers behind itself.
	 */
	private PcmInputAudioLayer firstLayer=null;

	ArrayList<AudioLayer> layers;
	AudioEncodePadListener listener;

	IAudioLayerInput input;

	Thread thread = null;
	AtomicBoolean running = new AtomicBoolean(false);
	AacEncoder  encoder;

	protected void setListener(AudioEncodePadListener obj){
		listener=obj;
	}


	private boolean started = false;

	private float volume = 1f;
	private boolean cancelled=false;


	String outputPath;

	public AudioEncodePad() {
		super();
		layers = new ArrayList<>();
		encoder=new AacEncoder();
		outputPath= FileUtils.createTempPath();

		input=new AudioEncodePadInput(this);
	}

	/**
	 * 添加一个文件层。
	 *
	 * @param audioPath 文件路径
	 * @return 如果返回null, 说明之前添加的文件或本文件有问题, 否则正常
	 */
	public FileAudioLayer addFileLayer(String audioPath) {

		// The old main layer is removed and released before the new one is prepared. If the new
		// prepare fails, currentLayer is left null and start then returns false.
		if (currentLayer != null) {
			if (layers.contains(currentLayer)) {
				layers.remove(currentLayer);
			}
			currentLayer.release();
			currentLayer = null;
		}
		FileAudioLayer newLayer = new FileAudioLayer(audioPath);
		if (newLayer.prepare()) {
			currentLayer = newLayer;
			// Handles PCM layers added before this main layer: linking firstLayer attaches the
			// whole existing PCM chain behind the new main layer.
			if(firstLayer!=null){
				currentLayer.addInput(firstLayer);
			}
			layers.add(newLayer);
			return newLayer;
		} else {
			currentLayer = null;
			LSOLog.e("audio process error. code is A8001");
			return null;
		}
	}

	/**
	 * 对音频文件剪切后再添加.
	 * @param audiopath 文件路径.
	 * @param inPoint 开始时间:us
	 * @param outPoint 结束时间:us
	 * @return 如果返回null, 说明本文件有问题, 否则正常
	 */
	public FileAudioLayer addTrimmedFileLayer(String audiopath, long inPoint, long outPoint){
		if (currentLayer != null) {
			if (layers.contains(currentLayer)) {
				layers.remove(currentLayer);
			}
			currentLayer.release();
			currentLayer = null;
		}
		FileAudioLayer newLayer = new FileAudioLayer(audiopath);
		if (newLayer.prepare()) {
			// The trim is applied only after prepare succeeds, so a failed file is never trimmed.
			newLayer.setTrim(inPoint, outPoint);

			currentLayer = newLayer;
			if(firstLayer!=null){
				currentLayer.addInput(firstLayer);
			}
			layers.add(newLayer);
			return newLayer;
		} else {
			currentLayer = null;
			LSOLog.e("audio process error. code is A8001");
			return null;
		}
	}




	/**
	 * 添加一个静音层到音频pad画布上. <br>
	 *
	 * @param timeUs 持续时间,单位us
	 * @return 如果返回null, 说明之前添加的文件或本文件有问题, 否则正常
	 */
	public FileAudioLayer addSilenceLayer( long timeUs) {
		if (currentLayer != null) {
			if (layers.contains(currentLayer)) {
				layers.remove(currentLayer);
			}
			currentLayer.release();
			started = false;
			currentLayer = null;
		}
		// A silence layer has no source file; it is built only from its duration in microseconds.
		FileAudioLayer newLayer = new FileAudioLayer(timeUs);
		if (newLayer.prepare()) {
			currentLayer = newLayer;
			layers.add(newLayer);
			if (firstLayer != null) {
				currentLayer.addInput(firstLayer);
			}
			started = true;
			return newLayer;
		} else {
			currentLayer = null;
			return null;
		}
	}

    /**
     * 添加pcm数据输出
     * @param pcmFilePath 输入的pcm数据文件路径
     * @return PcmInputAudioLayer layer对象
     */
    public PcmInputAudioLayer addPcmLayer(String pcmFilePath){
        // A null path returns null without logging. A PCM file that fails prepare also returns
        // null, and nothing is added.
        if (pcmFilePath == null) {

            return null;
        }
        PcmInputAudioLayer pcmInputAudioLayer=new PcmInputAudioLayer(pcmFilePath);
        if(pcmInputAudioLayer.prepare()) {
            appendLayer(pcmInputAudioLayer);
            return  pcmInputAudioLayer;
        }
        return null;

    }

	/**
	 * 添加一个PCM输入.
	 * @param pcmFilePath 输入的pcm 文件path
	 * @param startTimeUs 本pcm文件的开始时间.
	 * @param trimInPointUs 本pcm文件中, 剪切的起点时间.
	 * @param trimOutPointUs 本Pcm文件中, 剪切的终点时间.
	 * @return PcmInputAudioLayer 返回添加后的layer
	 */
	public PcmInputAudioLayer addTrimmedPcmLayer(String pcmFilePath, long startTimeUs, long trimInPointUs, long trimOutPointUs){
		if (pcmFilePath == null) {

			return null;
		}
		PcmInputAudioLayer pcmInputAudioLayer=new PcmInputAudioLayer(pcmFilePath);

		// The start time and trim are set only after prepare succeeds. A failed prepare logs the
		// error, and the chain is left unchanged.
		if(pcmInputAudioLayer.prepare()) {
			pcmInputAudioLayer.setStartTimeUs(startTimeUs);
			pcmInputAudioLayer.setTrim(trimInPointUs, trimOutPointUs);
			appendLayer(pcmInputAudioLayer);
			return  pcmInputAudioLayer;
		}else{

			LSOLog.e("addAudioLayer error"+pcmFilePath);

			return null;
		}
	}

	private void appendLayer(PcmInputAudioLayer newLayer){
		// When a tail exists, the new layer is linked after it. Otherwise it becomes the head and
		// is linked to the main layer if there is one. With main M then PCM A, B this gives M→A→B.
		// With A, B added first, it gives A→B, and M→A is linked later when M is added.
		if (lastLayer != null) {
			lastLayer.addInput(newLayer);//加入链表中
		}else {
			if(currentLayer!=null){
				currentLayer.addInput(newLayer);//加入链表中
			}
			if(firstLayer==null){
				firstLayer=newLayer;
			}
		}
		lastLayer = newLayer;

		layers.add(newLayer);
	}


	
	public boolean start() {
		// start returns true at once if the task is already running. running is only set inside
		// the task, so a second call made before the task begins sees thread non-null and returns
		// false.
		if(running.get())
			return true;

		if(currentLayer!=null && thread==null){

			thread = new Thread(new AudioEncodeTask(this));

			thread.start();
			return true;

		}
		return false;
	}


	
	protected final Object lock = new Object();

    /** 编码线程结束后置为true。 */
    protected volatile boolean finished = false;
    
    /**
     * 阻塞等待编码线程结束
     * @return 是否已结束
     */
    private boolean waitUntilFinished() {
        // The wait times out every 1 s and checks finished again. Interrupts are swallowed, so
        // this returns only after the task has set finished to true.
        synchronized (lock) {
            while (!finished) {
                try {
                    lock.wait(1000);
                } catch (InterruptedException e) {

                }
            }
        }
        return finished;
    }

	/**
	 * 获取输出文件路径.<br>
	 * 本方法会阻塞到编码结束.
	 *
	 * @return 返回输出路径, 被取消时返回null
	 */
	public String getOutputPath() {

		// This blocks only if encoding was started. Without start, it returns the temp path even
		// though nothing was encoded there.
		if(thread!=null || running.get() ) {
			waitUntilFinished();
		}

		// A cancelled encode deletes the output file and returns null instead of a path.
		if (cancelled ) {

			FileUtils.deleteFile(outputPath);
			return null;
		}

		return outputPath;
	}


	@Override
	public void release() {
		// release acts only while the task is running. Clearing running ends the task's read loop,
		// and the task then deletes the unfinished output.
		if(running.get()){
			cancelled=true;
			running.set(false);
			LSOLog.d("pcm  to wav thread  force release....");
		}
	}




}
