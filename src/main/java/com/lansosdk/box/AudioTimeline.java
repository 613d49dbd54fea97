package com.lansosdk.box;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 *  对时间戳进行循环,返回范围内的位置.
 *  
 *  上一次和本次时间差异较大的话, 就设置为 "Seek了"
 */
public final class AudioTimeline {

	
	private long lastInput=-1;
	private long lastOutput=-1;
	
	private long rangeStart;
	private long rangeEnd;
	
	private long rangeLength;
	private AtomicBoolean loopEnabled = new AtomicBoolean(false);// true to enable looping,
	protected AtomicBoolean seekDetected = new AtomicBoolean(false);// 是否是快进/后退

	
    /**
     * Constructs an audio clock.
     * 
     * @param duration The audio clock duration, in microseconds.
     */
    public AudioTimeline(long duration) {
        rangeStart = 0;
        rangeEnd = duration;
    }

    /**
     * Negative starts are clamped to 0, and a range whose end is not after its start is ignored,
     * keeping the previous range.
     */
    public final void setRange(long start, long end) {

        if (start < 0){
            start = 0;
        }
        if (end > start){
            rangeEnd = end;
            rangeStart = start;
            rangeLength = rangeEnd - rangeStart;
        }

    }

    public final long getRangeStart(){
        return rangeStart;
    }

    public final long getRangeEnd(){
        return rangeEnd;
    }

    /**
     * Whether to loop at the end of the audio clock
     * 
     * @param loop true to enable looping
     */
    public final void setLoopEnabled(boolean loop) {
        loopEnabled.set(loop);
    }

    /**
     * Calculates the loop and range position based on the provided input.
     * 
     * @param pos The position to wrap, relative to the range start
     * @return The wrapped position, or -1 if past the end and not looping
     */
    public final long wrapPosition(long pos) {
        long position = pos + rangeStart;
        if (position >= rangeEnd && !loopEnabled.get()){
            return -1;
        }
        
        // Counts as a seek on the first call, when the input moves backwards, or when it jumps
        // more than 500,000 µs past the previous input.
        if(lastInput==-1||(pos<lastInput || (pos>lastInput+500*1000 )) ){ //0.5s
        	 seekDetected.set(true);
        }else{
        	 seekDetected.set(false);
        }
        lastInput=pos;
        long length = rangeEnd - rangeStart;
        // Example: with a range of 1,000,000 to 3,000,000 and pos 5,000,000, the position is
        // 6,000,000 and wraps to 2,000,000.
        if (position >= rangeEnd) {
            position -= rangeStart;
            while (position >= length)
                position -= length;
            position += rangeStart;
        }
     
        // A wrap back to an earlier output also counts as a seek, even when the input moved
        // forward normally.
        if(lastOutput>position){
        	seekDetected.set(true);
        }
        lastOutput=position;
        
        return position;
    }
}
