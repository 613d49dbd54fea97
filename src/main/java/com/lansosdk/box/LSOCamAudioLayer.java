/*
 * Plays one audio source in step with a composition clock: syncPlayback() turns the composition
 * time into a source position through an AudioTimeline and starts, seeks or pauses the AudioPlayer
 * to match. Cut ranges and looping are passed to both the timeline and the player so both use the
 * same range. The pause and hold flags stop syncing until resumePlayback() is called, and the last
 * in-range position is kept to seek to on resume.
 */
package com.lansosdk.box;

import java.util.concurrent.atomic.AtomicBoolean;

public class LSOCamAudioLayer extends LSOObject {
private String filePath;

 private AudioPlayer audioPlayer;
    private AudioTimeline cutRange;
    private long originalDurationUs;    // 源文件的时长还是要记录一下.
     
    private AtomicBoolean paused = new AtomicBoolean(false);
    private boolean held;
    private float audioVolume = 1.0f;
    private long lastPositionUs;
    private boolean audioStarted;
    private long resumePositionUs = -1;
	private AtomicBoolean looping = new AtomicBoolean(false);
	
	 private long startTimeOfComp=0; // 播放的开始时间
	 
	 private long displayDurationUs=0; //显示的时长
    
    public LSOCamAudioLayer(MediaSource clipInfo) {

        filePath =clipInfo.filePath;
        // The source duration is multiplied by 1,000,000 to get microseconds, so 2.5 gives
        // 2500000.
        originalDurationUs=(long)(clipInfo.aDuration*1000.0f*1000.0f);
        displayDurationUs=originalDurationUs;
        
        cutRange =new AudioTimeline(originalDurationUs); //时长是微妙

        audioPlayer = new AudioPlayer(clipInfo);
    }
    
    
    protected final void setLoopEndUs(long timeUs) {
    	lastPositionUs=timeUs;
    }
    /**
     * 获取本素材图层在合成中的开始时间.
     */
    public long getStartTimeOfComp() {
    	return  startTimeOfComp;
    }
    /**
     * 设置本素材在合成中的开始时间；<br>
     * 如果不设置,则默认从0 开始。小于0的值被忽略.<br>
     * 
     * @param us
     */
    public void setStartTimeOfComp(long us) {
    	if(us>=0){
    		startTimeOfComp=us;
    	} 
    }
    /**
     * 获取本素材最后显示的长度时间.<br>
     * @return 循环时为循环结束时间减去开始时间, 否则为裁剪后的时长.
     */
    public long getDisplayDurationUs(){
    	if(isLooping()){
    		// When looping, the length runs from the composition start time to the loop end set by
    		// setLoopEndUs(); a loop end of 9000000 with a start of 2000000 gives 7000000.
    		return  (lastPositionUs-startTimeOfComp);
    	}else{
    		return  displayDurationUs;
    	}
    }
    /**
     * 本素材原来的时长.
     */
    public long getOriginalDurationUs(){
    	return originalDurationUs;
    }
    /**
     * Skips work while paused, released or before the layer's start time; a held layer pauses the
     * player.
     */
    final void syncPlayback(long time){
		  if (paused.get()) {
	            return;
	        }
		  if(audioPlayer==null){
			  return ;
		  }
		  if(time <startTimeOfComp){ // 小于本图层起始时刻,先不播放.
			  return ;
		  }
		  
		   if (held) {
	            audioPlayer.pause();
	            audioStarted = false;
	            return;
	          }
         // With a start of 2000000 and a composition time of 3500000, the timeline is asked about
         // source time 1500000 and returns a position inside the cut range, or -1 outside it.
         long timeParam=time-startTimeOfComp;

         long position = cutRange.wrapPosition(timeParam); //根据时间, 查看是否在cutRange中.不在则返回-1

        if(position >= 0){
                if (!audioPlayer.isPlaying()) {
                    audioPlayer.seekTo(position);
                    audioPlayer.play();
                    audioStarted = true;
                } else if(cutRange.seekDetected.get()) { //需要重新开始播放.
                    cutRange.seekDetected.set(false);
                    audioPlayer.seekTo(position);
                    audioPlayer.play();
                    audioStarted = true;
                } else { //暂存一个恢复播放时需要seek的值.
                	// While already playing with no seek pending, the player keeps running and the
                	// position is only kept for resumePlayback().
                	resumePositionUs = position;
                }
            } else if(audioStarted) {
            	audioPlayer.pause();
          	   audioStarted = false;
            }
	}

	protected final String deleteFiles() {
		if(audioPlayer!=null){
			return audioPlayer.getProcessedPath(); 
		}else{
			return null;
		}
	}

	
	/**
	 * 裁剪一段时间区域, 单位：微妙. 裁剪后图层就根据裁剪的时间播放,比如5-8(秒)区域, 就播放3秒的时间到display长度.
	 * @param startTimeUs
	 * @param endTimeUs
	 */
	public void setCutDurationUs(long startTimeUs, long endTimeUs) {
		
		if(endTimeUs>originalDurationUs){  //截取结束时间, 超过原时长了,则直接截取到最后 
			endTimeUs= originalDurationUs;
		}
		if(startTimeUs<0){  //起始时间, 已经小于0了, 直接从0开始剪切.
			startTimeUs=0;
		}
		// The end is clamped to the source length and the start to 0, and ranges of 300 ms or less
		// are rejected; 5000000 to 8000000 sets a 3000000 us display time, while 5000000 to
		// 5200000 is logged and ignored.
		if(endTimeUs>(startTimeUs+300*1000)){ //只有当大于给定阀值，才进行一系列赋值。
			cutRange.setRange(startTimeUs, endTimeUs);
			audioPlayer.setLoopRange(startTimeUs, endTimeUs);
			
			displayDurationUs=cutRange.getRangeEnd()-cutRange.getRangeStart(); // 然后确定时间.
		}else{
			LSOLog.e("The minimum time is at least 300ms \u88c1\u526a\u81f3\u5c11300\u6beb\u79d2. ");
		}
		
	}
	/**
	 * 设置是否重复播放.
	 */
	public void setLooping(boolean loop) {
		looping.set(loop);
        if(audioPlayer!=null)
     	   {
        	  // The flag is always stored, but the timeline and player are updated only while the
        	  // player exists.
        	  cutRange.setLoopEnabled(loop);
        	  audioPlayer.setLooping(loop);
     	   }
	}
	
    protected final boolean isLooping(){
        return looping.get();
    }
	
    /**
     * 获取设置的起始裁剪时间
     * @return 微秒
     */
    public long getCutStartTimeUs(){
    	
    	return cutRange.getRangeStart();
    }
    
    /**
     * 获取设置的结束裁剪时间
     * @return 微秒
     */
    public long getCutEndTimeUs(){
    	
    	return cutRange.getRangeEnd();
    }

	 protected final void pausePlayback() {
	        if (!paused.get() && audioPlayer != null) {
	            paused.set(true);
	            audioPlayer.pause();
	        }
	    }
	 protected final void resumePlayback() {
	        if (paused.get() && audioPlayer != null) {
	            paused.set(false);

	            // resumePositionUs stays -1 until syncPlayback() has recorded a position, in which
	            // case no seek is done.
	            if (resumePositionUs >=0) {
	              audioPlayer.seekTo(resumePositionUs);
	            }
	        }
	    }
	 protected final void setHeld(boolean held) {
	        this.held = held;
	        // Holding also sets the pause flag, and clearing the hold does not clear it, so
	        // playback continues only after resumePlayback().
	        if(held) {
		        paused.set(true);
		        audioPlayer.pause();
	    	}
	    }
	 public void setAudioVolume(float volume) {
		 // Values above 5.0 are logged and leave both the stored and the player volume unchanged.
		 if(volume>5.0f){
			LSOLog.e("setAudioVolume error. audio volume max value is 5.0f");
			 return ;
		 }
		 audioVolume=volume;
           if(audioPlayer!=null){
               audioPlayer.setVolume(volume);
           }
	 }
	public float getAudioVolume(){

	 	 return audioVolume;
	 }
	@Override
	public void release() {
	 	super.release();
		// The player is set to null so later syncPlayback() calls return early.
		if(audioPlayer!=null){
			audioPlayer.release();
			audioPlayer=null;
		}
	}
}
