/*
 * Base for audio producers that stamp each block of samples with a time and hand the same byte
 * array to every attached input. Subclasses read samples into the shared buffer, take timestamps
 * from nextTimeUs, and call dispatchSamples. applyTimeFreeze lets them grow freezeOffsetUs while
 * playback is inside a frozen range. Volume, mute and the decoder time edits can be set from other
 * threads: volume and the decoder time edits are guarded by volumeLock, and the input list by
 * inputLock.
 */
package com.lansosdk.box;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class AudioSource {
    protected int sampleRate = 44100;

    protected long baseTimeUs = 0;
    /**
     * Grows by one 1024-sample frame duration for each call of applyTimeFreeze that lands inside a
     * frozen range.
     */
    protected long freezeOffsetUs = 0;

    protected byte[] buffer = new byte[4096];
    protected float volume = 1.0f;
    protected boolean disabled = false;
    protected Object volumeLock = new Object();

    protected AudioDecoder decoder = null;
    /**
     * Count of 1024-sample frames already stamped; nextTimeUs reads and increments it, and
     * resetFrameCount sets it back to zero.
     */
    int frameCount = 0;

    private List inputs;
    private Object inputLock = new Object();

    /**
     * Frozen ranges, checked in insertion order; each one stops matching once playback passes its
     * end.
     */
    private ArrayList freezeRanges = new ArrayList();

    /**
     * Constructor: Create an audio source without inputs.
     */
    public AudioSource() {
        this.inputs = new ArrayList();
        this.frameCount = 0;
        //清零
        for (int i = 0; i < 4096; i++) {
            this.buffer[i] = 0;
        }
    }

    abstract void open();

    abstract boolean readSamples(int sample);

    public void setVolume(float value) {
        synchronized(this.volumeLock) {
            this.volume = value;
        }
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void setMute(boolean disabled) {
        this.disabled = disabled;
    }

    public void setLooping(boolean reload) {
        if ( reload && this.decoder != null ) {
            this.decoder.setLooping(reload);
        }else{
        	Log.e("aSource","decoder maybe null;");
        }
    }



    public boolean seek(long mUs){
    	if(this.decoder != null){
    		return this.decoder.seek(mUs);
    	}
    	return false;
    }
    
    /** 时间冻结一段中间的时间.
     * @param startUs   时间
     * @param endUs
     */
    public void addTimeFreeze(long startUs,long endUs){
    	TimeRange mTimeRange=new TimeRange(startUs, endUs);
    	this.freezeRanges.add(mTimeRange);
    }

    
    
    /**
     * 时间重复一段
     * @param startUs
     * @param endUs
     * @param repeatCount
     */
    public void addTimeRepeat(long startUs,long endUs,int repeatCount){
		synchronized(this.volumeLock) {
			if (this.decoder != null) {
				this.decoder.addTimeRepeat(startUs, endUs, repeatCount);
			}  
		}
    }
    
    /**
     * 
     * @param speed 注意范围0.5f ---2.0f
     * @param startUs
     * @param endUs  
     */
    public void addTimeStretch(long startUs,long endUs,float speed){
    	// Speeds outside 0.5 to 2.0 are ignored without a log, so no stretch is recorded.
    	if(!(speed>=0.5f && speed<=2.0f)){
    		return;
    	}
        synchronized(this.volumeLock) {
            if( this.decoder != null ){
                this.decoder.addTimeStretch(speed,startUs, endUs,false);
            }else{
            	Log.i("lansongsdk"," ADS ERROR CODE 12548");
            }
        }         
    }
    
     
    
    /** 检查当前时间是否要冻结,是否在时间段内,如果是,则给freezeOffsetUs添加时间,并返回true*/
	protected final boolean applyTimeFreeze(long currentTimeUs){
		boolean  have=false;  
		
		if(freezeRanges.size()==0){ return have; }
		
		for(TimeRange mTimeRange:(ArrayList<TimeRange>) freezeRanges){
			
			if(mTimeRange.active){
				 
				 // Only the first active range containing the time counts, and both ends are
				 // inclusive.
				 if(currentTimeUs>=mTimeRange.startUs && currentTimeUs<=mTimeRange.endUs){
			 			 	 			 
					 //计算时间间隔
					 long témo=(long)(1.024E09 /this.sampleRate);
					 
					 freezeOffsetUs+=témo;
							 
					 have=true;
					 break;
				 }
				 
				// Once time moves past a range, the range is deactivated for good, so later checks
				// skip it even if playback seeks back.
				if(currentTimeUs>mTimeRange.endUs){
					mTimeRange.active=false;
				}
			}
		}
		return have;
	}
    
    
    /**
     * Adds an audio input to this source.
     * @param input The audio input to add.
     */
    protected final synchronized void addInput(IAudioSourceInput input) {
        synchronized(this.inputLock) {
            this.inputs.add(input);
        }
    }
    
    /**
     * Computes the timestamp of the next sample.
     * @return The timestamp of the next sample.
     */
    protected final long nextTimeUs() {
    	// The post-increment makes the first call return 0; at 44100 Hz the second returns 1e6 *
    	// 1024 / 44100 = 23219 us and the third 46439 us.
    	return (long) ((1000000.0d * (frameCount++ << 10)) / this.sampleRate);
    }

    /**
     * Sends the specified samples to all attached inputs.
     * @param samples The samples to send.
     * @param samplesTime The timestamp of the samples.
     */
    protected final synchronized void dispatchSamples(byte[] samples, long samplesTime) {
        synchronized(this.inputLock) {
            // Every input receives the same array instance, not a copy.
            for(Object n : this.inputs) {
            	IAudioSourceInput input = (IAudioSourceInput)n;
                input.samplesInput(samples, samplesTime);
            }
        }
    }
    
    protected void resetFrameCount(){
    	this.frameCount=0;
    }
}
