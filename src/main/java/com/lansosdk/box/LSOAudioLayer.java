/*
 * Places an audio file on a composition timeline: the segment cut from the file starts at
 * startTimeOfComp and lasts cutEndTimeUs minus cutStartTimeUs. The render thread calls
 * updatePlayback with the current time, which starts the AudioPlayer at the matching position
 * inside the segment and pauses it outside. suspend, resume and setSuspended pause and restore
 * output, for example while the progress bar is dragged. Looping is not supported.
 */
package com.lansosdk.box;

import java.util.concurrent.atomic.AtomicBoolean;

public class LSOAudioLayer extends LSOObject {

    /**
     * Opened in the constructor; null after release, which turns updatePlayback into a no-op.
     */
    private AudioPlayer audioSource;
    private long playbackPositionUs;
    private long cutStartTimeUs;
    private long cutEndTimeUs;
    /**
     * Records that updatePlayback has started playback.
     */
    private boolean started;


    private long startTimeOfComp = 0;

    /**
     * Set by suspend and setSuspended; while it is set, updatePlayback returns at once.
     */
    private AtomicBoolean paused = new AtomicBoolean(false);

    private long originalDurationUs;//原始的音频播放时长;

    private float volume=1.0f;
    /**
     * -1 means no target; otherwise it holds the file position computed while audio was playing,
     * which resume applies.
     */
    private long pendingSeekUs = -1;
    /**
     * While true, updatePlayback pauses the audio even inside the segment.
     */
    private boolean suspended;

    private String filePath;    //本音频的路径
    private long compDurationUs;

    public LSOAudioLayer(MediaSource inputAudio){
        this(inputAudio,false);
    }
    
    /**
     * 用音频文件创建音频图层;
     * @param inputAudio
     * @param isLoop 未使用.
     */
    public LSOAudioLayer(MediaSource inputAudio, boolean isLoop) {
        this.filePath=inputAudio.filePath;

        audioSource = new AudioPlayer(inputAudio);
        originalDurationUs = audioSource.getDurationUs();
        cutStartTimeUs = 0;
        cutEndTimeUs = originalDurationUs;
    }
 

    protected final void setCurrentTimeUs(long playbackTime){
        this.playbackPositionUs=playbackTime;
    }
    
    
    /**
     * 设置音频显示的开始时间, 相对于视频画面的开始时间;<br>
     * 时间不能小于0;
     * @param startTimeUs
     */
    public void setStartTimeOfComp(long startTimeUs) {
        if (startTimeUs >= 0) {
            startTimeOfComp = startTimeUs;
        }
    }

    public long getStartTimeOfComp() {
        return startTimeOfComp;
    }
    
    
    /**
     * 对音频进行裁剪;<br>
     * 默认显示整个时长;<br>
     * 注意: 对音频裁剪后的实际长度, 应该是 end-start;
     * @param startUs
     * @param endUs
     */
    public void setCutDurationUs(long startUs,long endUs){
        // Ignored unless end is after start; start is clamped to 0 and end to the original
        // duration, so (-500,000, 12,000,000) on a 10,000,000 file gives 0 to 10,000,000.
        if(endUs> startUs ){
            if(startUs < 0){
                startUs=0;
            }
            if(endUs > originalDurationUs){
                endUs=originalDurationUs;
            }
            this.cutStartTimeUs = startUs;
            this.cutEndTimeUs = endUs;
        }
    }
    
 
    
    public long getCutStartTimeUs() {
        return cutStartTimeUs;
    }

    public long getCutEndTimeUs() {
        return cutEndTimeUs;
    }

    public long getDisplayDurationUs(){
        // Length of the segment, not a position in the file.
        return (cutEndTimeUs - cutStartTimeUs);
    }
    public long getOriginalDurationUs() {
        return originalDurationUs;
    }
    
    public void setLooping(boolean looping){
    	LSOLog.e("lso audio layer not support looping.");
    }

    /**
     * 音频图层不支持循环, 始终返回false.
     */
    public boolean isLooping(){
    	return false;
    }

    /**
     * AudioPlayer已在构造时打开, 这里无需再做准备.
     */
    protected final void prepare(){
    }

    /**
     * 记录合成的总时长.
     */
    protected final void setCompDurationUs(long durationUs){
    	this.compDurationUs=durationUs;
    }
    /**
     * 渲染线程同步音频时调用本函数<br>
     * [Called by the render thread to synchronize the audio.]
     * @param nowTimePds 当前时间<br>
     */
    final void updatePlayback(long nowTimePds) {
        if(paused.get() ||audioSource==null ){
            return ;
        }
        final long applyNowTimeUs=nowTimePds;
        
        boolean isInPlay = false;
        // Both ends of the segment count as inside here.
        if (applyNowTimeUs < startTimeOfComp || 
        		applyNowTimeUs > (startTimeOfComp + getDisplayDurationUs())) {
            isInPlay = false;
        } else {
            isInPlay = true;
        }
         
        if (isInPlay && !suspended) {
            // 当前时间点 播放音频的开始时间点;
            long seekTime=applyNowTimeUs- startTimeOfComp + cutStartTimeUs;
            if(seekTime>=0){
		    	// While the audio plays, the target is kept and applied by resume.
		    	if(!audioSource.isPlaying()){
		    		// The player seeks and starts only when it is not already playing; otherwise
		    		// the target is just stored.
		    		audioSource.seekTo(seekTime);
		    		audioSource.play();
		    		started=true;
		    	}else{
		    		pendingSeekUs=seekTime;
		    	}
            }else{
            	if(started){
            		pauseAudio();
            		started=false;
            	}
	        }
         } else {// 不在播放范围内, 或者已暂停时, 暂停音频;
        	 // Outside the segment, or while suspended, the audio is paused on every call.
        	 pauseAudio();
        	 started=false;
         }
	}
    
    private void pauseAudio() {
		if(audioSource!=null){
   	    	audioSource.pause();
        }
	}
    protected final String getAudioFilePath(){
    	if(audioSource!=null){
    		return audioSource.getProcessedPath();
    	}else{
    		return null;
    	}
    	   
    }
    /**
     * 本函数渲染进程使用;
     * 暂停声音输出, 比如在拖动进度条时;<br>
     */
   protected final void suspend() {
	   if(paused.get() || audioSource ==null){
		   return;
	   }
	   paused.set(true);
	   audioSource.pause();
	   
   }

   /**
    * 渲染进程使用该函数恢复声音输出;
    */
   protected final void resume() {
	   if(paused.get()==false || audioSource ==null){
		   return;
	   }
	   paused.set(false);
	   // Seeks to the last target stored while the audio was playing, if any.
	   if(pendingSeekUs>=0){
		   audioSource.seekTo(pendingSeekUs);
	   }
   }
   
   
   /**
    * 设置为true时, 暂停音频.<br>
    * the player call this.
    */
   protected final void setSuspended(boolean sus) {
       
	   suspended = sus;
	   // Passing false does not clear paused, so resume is still needed to restart output.
	   if (suspended) {
		    paused.set(true);
		    audioSource.pause();
	   }
	}
 
   /**
    * 设置音量, 最大为5.0f;<br>
    *       [Set the volume, the max value is 5.0f.]
    * @param volume
    *            0-5x
    */
   public void setAudioVolume(float volume) {
       // Values above 5.0 are logged and ignored; no lower bound is checked.
       if (volume > 5.0f) {
    	   LSOLog.e("setAudioVolume error. audio volume max value is 5.0f");
           return;
       }
       this.volume=volume;
       if(audioSource!=null){
    	   audioSource.setVolume(volume);
       }
   }
   public void setMuting(){
	   setAudioVolume(0);
   }
   
   public float getAudioVolume() {
   	return volume;
   }
   
   @Override
   public void release(){
	   super.release();
	   if(audioSource!=null){
		   audioSource.release();
		   audioSource = null;
	   }
   }
   
   
}
