/*
 * Plays a file's bytes as 16-bit stereo 44100 Hz PCM through an AudioTrack on its own thread, in
 * 4096-byte slices. The constructor starts that thread paused; play, pause and seekTo only change
 * atomic flags and the read position, which the thread checks each pass. Short inputs are held in
 * memory and rewind to the start and pause at their end; longer ones are read from the file slice
 * by slice and pause at its end. Each slice is replaced by silence or a volume-scaled copy before
 * it is written, and release ends the loop so the thread frees the track.
 */
package com.lansosdk.box;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class AudioSamplePlayer extends LSOObject implements Runnable{
    private AtomicBoolean running = new AtomicBoolean(false);
    private AudioTrack audioTrack;

    private int sampleRate=44100;
    private int channels=2;
    private AtomicBoolean paused = new AtomicBoolean(true);

    /**
     * Byte offset into the PCM data, set by seekTo and advanced by the playback thread.
     */
    private AtomicInteger readPosition=new AtomicInteger(0);
    /**
     * Three 4096-byte slices: the raw data, its volume-scaled copy, and zeros written when muted.
     */
    private  byte[] sliceBuffer=null;
    private  byte[] volumeBuffer=null;
    private  byte[] silenceBuffer=null;
    private String videoPath;


    private byte[] audioCache=null;

    private Object volumeLock=new Object();
    private float volume=1.0f;

    private AtomicBoolean muted = new AtomicBoolean(false);

    private Runnable listener;


    public AudioSamplePlayer(String videoPath, long duration) {
        if(FileUtils.fileExist(videoPath)){
            this.sampleRate=44100;
            this.channels=2;
            this.videoPath=videoPath;

            // Inputs with a duration under 20000000 are loaded whole into audioCache; longer ones
            // stay on disk and are read per slice.
            if(duration < 20000000){
                File file= new File(videoPath);
                audioCache=new byte[ (int)file.length()];
                TimeUtil.readFile(videoPath, audioCache,0);
            }

            sliceBuffer=new byte[4096];
            volumeBuffer=new byte[4096];
            silenceBuffer=new byte[4096];
            // The thread starts paused, so nothing is heard until play.
            if(!running.get()){
                paused.set(true);
                running.set(true);
                new Thread(this).start();
            }
        }else{
            LSOLog.e("sample videoPath is not exist. audio out..."+videoPath);
        }
    }
    public final void setVolume(float volume) {
        synchronized (volumeLock) {
            this.volume = volume;
        }
    }
    public final void seekTo(long seek_us){
        // Bytes per second: (2 * 44100) << 1 = 176400, so seeking 1500000 us gives byte 264600.
        int rate=this.channels* this.sampleRate <<1;
        int curPosition=(int)(rate *(seek_us/1000000.0f));

        readPosition.set(TimeUtil.alignEven(curPosition));
    }

    public final void pause(){
        if(!paused.get()){
            paused.set(true);
            if(audioTrack!=null){
                audioTrack.pause();
            }
        }
    }

    public final boolean isPlaying(){
        return !paused.get();
    }

    /**
     * Runs on the playback thread each time the audio reaches its end.
     */
    public final void setListener(Runnable listener){
        this.listener=listener;
    }

    public final void play(){
        if(paused.get()){
            paused.set(false);
            if(audioTrack!=null){
                audioTrack.play();
            }
        }
    }


    @Override
    public final void run() {

        int track_channel = channels ==2 ? AudioFormat.CHANNEL_OUT_STEREO :AudioFormat.CHANNEL_OUT_MONO;
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, track_channel, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,  track_channel, AudioFormat.ENCODING_PCM_16BIT,
                bufferSize, AudioTrack.MODE_STREAM);
        // Covers play having been called before this thread created the track.
        if(!paused.get()){
            audioTrack.play();
        }

        while (running.get() ) {
            if(paused.get()){
                TimeUtil.sleepMillis(5);
            }else{
                try {
                    boolean canPlaying=false;
                    if(sliceBuffer!=null){
                        int pos=readPosition.get();
                        // Positions must fall on a whole stereo 16-bit frame of 4 bytes, e.g. 1002
                        // becomes 1000.
                        if(pos % 4 !=0){
                            pos=(pos/4)<<2;
                            LSOLog.w("get slice frame is not multi 4. convert to 4 multi.");
                        }
                        if(audioCache!=null){
                            // On a short tail the position rewinds to 0, and since nothing plays
                            // this pass the player also pauses below.
                            if(audioCache.length >= pos+sliceBuffer.length){
                                TimeUtil.safeArrayCopy(audioCache, pos,sliceBuffer,0,sliceBuffer.length);
                                readPosition.set(pos+sliceBuffer.length);
                                canPlaying=true;
                            }else{
                                readPosition.set(0);
                                LSOLog.e(" audio sample get from memory error. reset to  zero");
                                notifyEnd();
                            }
                        }else{
                            int readSize=TimeUtil.readFileChecked(videoPath,sliceBuffer,pos);
                            // A short read at the end of the file leaves the position unchanged,
                            // and the player pauses below.
                            if(readSize==sliceBuffer.length){
                                readPosition.set(pos+readSize);
                                canPlaying=true;
                            }
                        }
                    }
                    if(canPlaying){
                        byte[] data=getNextSlice();
                        // In stream mode write blocks until the track takes the slice, which paces
                        // this loop.
                        audioTrack.write(data, 0, data.length);
                    }else{
                        this.paused.set(true);
                        notifyEnd();
                    }

                } catch (Exception e) {
                    // Any exception ends the loop, after which the track is stopped and released.
                    e.printStackTrace();
                    break;
                }
            }
        }

        audioTrack.stop();
        audioTrack.release();
        audioTrack=null;

        this.audioCache=null;
    }

    private void notifyEnd() {
        Runnable end = listener;
        if (end != null) {
            // Runs on the calling thread, which is the playback thread.
            end.run();
        }
    }

    private byte[] getNextSlice() {
        synchronized (volumeLock) {
            // Muted or zero volume writes zeros; a positive volume other than 1 writes a scaled
            // copy; 1 or a negative volume writes the raw slice.
            if (this.muted.get() || this.volume == 0) {
                return silenceBuffer;
            }else if(this.volume >= 0 && this.volume != 1.0f){
                AudioMix.adjustSampleVolume(2, sliceBuffer,this.volume,volumeBuffer);
                return volumeBuffer;
            }
            return sliceBuffer;
        }
    }


    @Override
    public final void release() {
        // Only clears the flag; the playback thread exits at its next check and releases the
        // AudioTrack itself.
        running.set(false);
    }
}
